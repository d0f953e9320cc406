package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.heliopolis.Book;

import java.util.Random;

import org.joml.Vector3f;

/// An atom drawn in points: a nucleus of touching nucleons and a cloud of electrons in shells,
/// plus the shared motion of the motes that gather up from the dome and wander home again.
final class HeliopolisAtom {

    /// The electron shells, innermost first; shell 0 stays empty.
    static final int INNER = 1, OUTER = 2, THIRD = 3;
    /**
     * Rows are indexed by shell number, so INNER, OUTER and THIRD pick them directly. The row
     * count also sizes each atom's electrons array.
     */
    static final double[][] SHELLS = {
            {},
            {0.72, 0.045, 1.5},
            {1.30, 0.027, 1.2},
            {1.85, 0.018, 1.0},
    };
    static final float NUCLEON_OUT = 0.13F;      // How far out the icosahedron's corners sit.
    static final float NUCLEON_RADIUS = 0.058F;  // Each nucleon's radius.
    /**
     * Gather timing: the climb before the draw-in starts, then how long the draw-in takes.
     */
    static final double CLIMB = 10, SWEEP = 18;

    /**
     * The arguments are seed, protons, neutrons, then electrons for shell 1 upward; at most
     * SHELLS.length - 1 counts fit. Carbon's twelve nucleons take the icosahedron, so its seed is
     * never read.
     */
    static final HeliopolisAtom HYDROGEN = new HeliopolisAtom(1001, 1, 0, 1, 0);
    static final HeliopolisAtom CARBON = new HeliopolisAtom(774, 6, 6, 2, 4);
    static final HeliopolisAtom OXYGEN = new HeliopolisAtom(1008, 8, 8, 2, 6);
    static final HeliopolisAtom NITROGEN = new HeliopolisAtom(1007, 7, 7, 2, 5);
    static final HeliopolisAtom PHOSPHORUS = new HeliopolisAtom(1015, 15, 16, 2, 8, 5);

    /// The nucleus's points, and which of them are protons.
    final Vector3f[] nucleons;
    final boolean[] protons;
    final int[] electrons;  // Electrons per shell; shell 0 stays empty.

    private HeliopolisAtom(long seed, int protons, int neutrons, int... electrons) {
        this.nucleons = nucleons(protons + neutrons, seed);
        this.protons = new boolean[this.nucleons.length];
        // Protons take the even places, and fill the last places if any are still left over.
        int charge = protons;
        for (int i = 0; i < this.nucleons.length; i++) {
            // For these atoms the even places alone hold every proton, for example 15 of 31 for
            // phosphorus. With 3 protons in 4 places, places 0 and 2 take two and the last place
            // takes the third. With twelve nucleons, 2i and 2i+1 are opposite corners, so each
            // opposite pair gets exactly one proton.
            this.protons[i] = charge > 0 && (i % 2 == 0 || this.nucleons.length - i <= charge);
            if (this.protons[i]) {
                charge--;
            }
        }
        this.electrons = new int[SHELLS.length];
        // Counts land from index 1, leaving shell 0 at zero.
        System.arraycopy(electrons, 0, this.electrons, 1, electrons.length);
    }

    int electronCount() {
        int n = 0;
        for (int e : electrons) {
            n += e;
        }
        return n;
    }

    /// Which shell electron {@code e} is in, counting electrons from the innermost shell outward.
    int shellOf(int e) {
        // For 2, 8, 5, electrons 0-1 are in shell 1, 2-9 in shell 2 and 10-14 in shell 3. Anything
        // past the total falls in the outermost shell.
        int start = 0;
        for (int shell = 1; shell < electrons.length; shell++) {
            start += electrons[shell];
            if (e < start) {
                return shell;
            }
        }
        return electrons.length - 1;
    }

    int indexInShell(int e) {
        int start = 0;
        // For example, electron 10 of 2, 8, 5 is index 0 of shell 3.
        for (int shell = 1; shell < shellOf(e); shell++) {
            start += electrons[shell];
        }
        return e - start;
    }

    /// Where the points of a nucleus rest: one for hydrogen, an icosahedron's corners for twelve,
    /// and otherwise random points pushed apart until they just touch.
    private static Vector3f[] nucleons(int count, long seed) {
        if (count == 1) {
            return new Vector3f[]{new Vector3f()};
        }

        if (count == 12) {
            float g = (float) ((1 + Math.sqrt(5)) / 2);
            // These are half the corners, the cyclic turns of (0, ±1, ±g); each is paired with its
            // opposite below.
            float[][] half = {{0, 1, g}, {0, 1, -g}, {1, g, 0}, {1, -g, 0}, {g, 0, 1}, {-g, 0, 1}};
            Vector3f[] nucleons = new Vector3f[12];
            for (int i = 0; i < half.length; i++) {
                Vector3f corner = new Vector3f(half[i][0], half[i][1], half[i][2]).normalize(NUCLEON_OUT);
                nucleons[2 * i] = corner;
                nucleons[2 * i + 1] = new Vector3f(corner).negate();
            }
            return nucleons;
        }

        // Seeding per atom makes the same nucleus form every time.
        Random r = new Random(seed * 31);
        Vector3f[] nucleons = new Vector3f[count];
        for (int i = 0; i < count; i++) {
            nucleons[i] = new Vector3f(r.nextFloat() - 0.5F, r.nextFloat() - 0.5F, r.nextFloat() - 0.5F).mul(0.3F);
        }
        // This is the centre distance at which two nucleons touch: 2.2 × NUCLEON_RADIUS.
        float touch = 0.1276F;
        for (int step = 0; step < 400; step++) {  // Push overlapping pairs apart...
            for (int i = 0; i < count; i++) {
                for (int j = i + 1; j < count; j++) {
                    Vector3f apart = new Vector3f(nucleons[i]).sub(nucleons[j]);
                    float d = apart.length();
                    if (d < touch) {
                        // Each nucleon of the pair moves half the overlap, so this pair ends
                        // exactly touch apart.
                        apart.normalize((touch - d) * 0.5F);
                        nucleons[i].add(apart);
                        nucleons[j].sub(apart);
                    }
                }
            }
            for (Vector3f p : nucleons) {
                p.mul(0.97F);   // ...and the slow pull keeps the cluster packed.
            }
        }
        return nucleons;
    }

    /// One point of the nucleus, drawn as a streak: protons hot, neutrons dimmer and paler.
    static void nucleon(VertexConsumer light, PoseStack pose, Vector3f was, Vector3f at, float size, Vector3f left, Vector3f up,
                        float glow, boolean proton) {
        if (proton) {
            ChairHolo.streak(light, pose, was, at, size, left, up, glow, 0.55F * glow, 0.15F * glow);
        } else {
            float dim = 0.75F * glow;
            ChairHolo.streak(light, pose, was, at, size, left, up, dim, 0.88F * dim, 0.62F * dim);
        }
    }

    /// A point of an electron's trail, {@code lag} behind its head out of {@code tail}: the head
    /// brighter and larger, the rest fading the further back it is.
    static void electron(VertexConsumer light, PoseStack pose, Vector3f was, Vector3f at, float size, Vector3f left, Vector3f up,
                         float glow, double lag, double tail) {
        // The first 0.06 of the trail is the head.
        if (lag < 0.06) {
            glow *= 1.3F;
            size *= 1.5F;
        } else {
            // Brightness fades with lag. Halfway down the tail the factor is 0.5^1.5 × 0.9 ≈ 0.32,
            // and at the tail's end it is 0.
            glow *= (float) Math.pow(1 - lag / tail, 1.5) * 0.9F;
        }
        ChairHolo.streak(light, pose, was, at, size, left, up, glow, 0.5F * glow, 0.1F * glow);
    }

    /// The gather: a mote rises off the dome in a widening spiral, then is drawn in to its place.
    static Vector3f gather(float[] mo, double since, Vector3f place, double climb, double sweep, double height) {
        // The draw-in begins once since passes climb, and reaching 1 returns the place itself.
        double s = Book.smooth((since - climb) / sweep);
        if (s >= 1) {
            return place;
        }
        // u runs over the whole climb and draw-in, which is 28 for the address's 10 and 18.
        double u = Math.min(1, since / (climb + sweep));
        // This eases the climb so that u = 0.5 gives about 0.69.
        double eased = 1 - Math.pow(1 - u, 1.7);
        double y = Book.DOME_TOP + height * eased;     // Rising fast at first, then slowing.
        // mo[THIRD] reads field 3, the starting radius set in dust.
        double radius = mo[THIRD] + 0.25 * u;          // Widening as it climbs.
        // The starting angle plus the turn from dust, spread over the whole rise.
        double angle = mo[2] + mo[4] * u;
        Vector3f rising = new Vector3f((float) (Math.cos(angle) * radius), (float) y, (float) (Math.sin(angle) * radius));
        return rising.lerp(place, (float) s);
    }

    /// How far home a mote has gone, from {@code 0} to {@code 1}; each one sets off a little later by its phase.
    private static double homeward(double fade, float phase) {
        // A phase in [0, 2π) delays the start by up to 0.35, so the smooth's input reaches 1
        // somewhere between fade 19.5 and 30.
        double delay = phase / (Math.PI * 2) * 0.35;
        return Book.smooth((fade / 30 - delay) / 0.65);
    }

    /// Where a mote is on its way home: spiralling round and down into the dome top.
    static Vector3f back(Vector3f place, double fade, float phase) {
        double s = homeward(fade, phase);
        if (s <= 0) {
            return place;
        }
        // Start from the point's own radius and angle round the vertical axis.
        double r0 = Math.hypot(place.x, place.z);
        double a0 = Math.atan2(place.z, place.x);
        // The path ends 0.15 from the axis, and at s = 0.5 it swings 1.3 wider than the straight
        // path.
        double radius = r0 + (0.15 - r0) * s + 1.3 * Math.sin(Math.PI * s);   // In toward the middle, swinging wide on the way
        double angle = a0 + 3.2 * s;
        double y = place.y + (Book.DOME_TOP - place.y) * Math.pow(s, 1.3);     // Down to the dome top
        return new Vector3f((float) (Math.cos(angle) * radius), (float) y, (float) (Math.sin(angle) * radius));
    }

    /// How much is left of each: {@code 1} waiting, {@code 0} once fully home.
    static float back(double fade, float phase) {
        // A negative fade means the trip home has not begun; track uses the same test.
        if (fade < 0) {
            return 1;
        }
        // Dimming begins as homeward passes 0.8, and the input reaches 1 once the mote is fully
        // home.
        return (float) (1 - Book.smooth((homeward(fade, phase) - 0.8) / 0.2));
    }

    /// A mote's shared fields, followed by {@code own} more for the caller.
    static float[] dust(Random r, int own) {
        // The shared fields are 1 to 6, and OWN, which is 7, is the first index left for the
        // caller.
        float[] mo = new float[OWN + own];
        // Between 0 and 16, weighted early by the power.
        mo[1] = (float) Math.pow(r.nextFloat(), 1.3) * 16;      // When it starts to gather
        mo[2] = r.nextFloat() * 6.2832F;                                  // Its starting angle round the dome
        mo[3] = (float) Math.sqrt(r.nextFloat()) * 0.2F;                  // ...and its starting radius
        mo[4] = (1 + r.nextFloat() * 1.5F) * (r.nextBoolean() ? 1 : -1);  // How far round it turns while gathering, either way
        // PHASE staggers the trip home and sets the sky's twinkle.
        mo[PHASE] = r.nextFloat() * 6.2832F;
        // SIZE runs from 0.6 to 1.4 and scales both glow and streak width.
        mo[SIZE] = 0.6F + r.nextFloat() * 0.8F;
        return mo;
    }

    /// A uniformly random point inside a ball of the given radius.
    static Vector3f ball(Random r, double radius) {
        // The cube root spreads points evenly through the volume instead of crowding the centre. A
        // uniform z with a uniform angle gives an even direction, with z used as the vertical.
        double r2 = radius * Math.cbrt(r.nextDouble());
        double theta = r.nextDouble() * Math.PI * 2, z = r.nextDouble() * 2 - 1;
        double s = Math.sqrt(1 - z * z);
        return new Vector3f((float) (r2 * s * Math.cos(theta)), (float) (r2 * z), (float) (r2 * s * Math.sin(theta)));
    }

    /// Where a mote was a moment ago and where it is now, taken home once {@code fade} has begun.
    static Vector3f[] track(Place place, float[] mo, double clock, double age, double fade) {
        // A null place means the mote is not shown this frame.
        Vector3f now = place.at(mo, clock, age);
        if (now == null) {
            return null;
        }
        // The sample one step earlier gives the streak's tail. If the mote was not shown then, the
        // streak has no length.
        Vector3f was = place.at(mo, clock - 1, age - 1);
        if (was == null) {
            was = now;
        }
        if (fade >= 0) {
            now = back(now, fade, mo[PHASE]);
            // The tail uses the fade from one step earlier, held at 0 so it never reads from
            // before the trip began.
            was = back(was, Math.max(0, fade - 1), mo[PHASE]);
        }
        return new Vector3f[]{was, now};
    }

    /// A point on an ellipse round the segment from {@code start} to {@code end}, at {@code angle}:
    /// reaching {@code beyond} past either end, {@code width} to the side, turned {@code roll} round the axis.
    static Vector3f loop(Vector3f start, Vector3f end, double angle, double roll, float beyond, float width) {
        Vector3f axis = new Vector3f(end).sub(start);
        float half = axis.length() * 0.5F + beyond;
        axis.normalize();
        // A direction across the axis, turned by roll round it.
        Vector3f a = new Vector3f(axis).cross(0.3F, 0.9F, 0.2F).normalize();
        Vector3f b = new Vector3f(axis).cross(a);
        // Turns a by roll within the plane across the axis.
        a.mul((float) Math.cos(roll)).add(b.mul((float) Math.sin(roll)));
        // Measured from the midpoint, angle 0 lands beyond past end, π lands beyond past start,
        // and π/2 lands width to the side.
        return new Vector3f(start).add(end).mul(0.5F)
                .add(axis.mul(half * (float) Math.cos(angle)))
                .add(a.mul(width * (float) Math.sin(angle)));
    }

    /// One mote, drawn as a streak from where it was to where it is.
    static void mote(VertexConsumer light, PoseStack pose, Vector3f[] s, float size, Vector3f left, Vector3f up,
                     float glow, float[] col) {
        ChairHolo.streak(light, pose, s[0], s[1], size, left, up, glow * col[0], glow * col[1], glow * col[2]);
    }

    /**
     * Returns null while a mote is not shown.
     */
    interface Place {
        Vector3f at(float[] mo, double clock, double age);
    }

    /**
     * Colour multipliers that mote applies to glow.
     */
    static final float[] FLAME = {1, 0.55F, 0.15F};
    static final float[] PALE = {0.75F, 0.66F, 0.465F};
    static final float[] GOLD = {1, 0.8F, 0.45F};
    /**
     * Indices into dust's shared fields.
     */
    static final int PHASE = 5, SIZE = 6, OWN = 7;
}
