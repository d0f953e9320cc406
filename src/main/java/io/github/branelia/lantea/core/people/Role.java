package io.github.branelia.lantea.core.people;

/** What kind of folk a person is: the skins its kind wears and its build. */
public interface Role {

    float CHILD_SCALE = 0.72F;

    String id();

    int variants();

    boolean slim();

    /** Small-built: drawn at {@link #CHILD_SCALE}. */
    boolean child();

    boolean female();

    boolean storied();

    default int variant(int wanted) {
        // Any wanted index wraps into [0, variants()), negatives included. A variants() of zero
        // throws ArithmeticException.
        return Math.floorMod(wanted, variants());
    }

    default String skin(int variant) {
        // A kind with one variant uses its id alone. Otherwise the wrapped index is appended, as
        // in id_2.
        return variants() == 1 ? id() : id() + "_" + variant(variant);
    }
}
