package io.github.branelia.lantea.core.dial;

import io.github.branelia.lantea.core.id.GateAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * What should be entered next while an address is being typed toward some target.
 */
public sealed interface DialGuide {
    /** Press this symbol next. */
    record Press(int symbol) implements DialGuide {}

    /** The whole address, including the point of origin, has been entered. */
    record Dial() implements DialGuide {}

    /** The entries so far do not match the target address. */
    record Mismatch() implements DialGuide {}

    DialGuide DIAL = new Dial();

    DialGuide MISMATCH = new Mismatch();

    /**
     * The guide for {@code typed} walking toward {@code target}.
     *
     * <p>The target's point of origin counts as the final press.
     */
    static DialGuide next(GateAddress target, List<Integer> typed) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(typed, "typed");
        // Copied so that appending the point of origin never touches the target's own list.
        List<Integer> owed = new ArrayList<>(target.symbols());
        owed.add(target.glyphSet().pointOfOrigin());
        // More presses than the address plus origin can never match, whatever they are.
        if (typed.size() > owed.size()) {
            return MISMATCH;
        }
        for (int i = 0; i < typed.size(); i++) {
            if (!owed.get(i).equals(typed.get(i))) {
                return MISMATCH;
            }
        }
        // For example, an address of six symbols owes seven presses. After three matching presses
        // the guide asks for owed symbol 3, and after all seven it says DIAL.
        return typed.size() == owed.size() ? DIAL : new Press(owed.get(typed.size()));
    }
}
