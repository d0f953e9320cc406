package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.heliopolis.Book;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Vector3f;

/**
 * The molecules of life drawn in dust motes: the elements nitrogen and
 * phosphorus, two base pairs, and a short double helix. Shapes assemble from
 * dust and scatter back the same way (see {@link HeliopolisAtom}).
 */
final class HeliopolisLife {

    private HeliopolisLife() {}

    // ══════════════════════════════════════════════════════════════
    // The elements
    // ══════════════════════════════════════════════════════════════

    /** Nitrogen and phosphorus side by side, slowly turning. */
    private static final HeliopolisMolecule ELEMENTS = elements();

    private static HeliopolisMolecule elements() {
        HeliopolisMolecule elements = new HeliopolisMolecule(7015L).spin(0.003f);
        elements.atom(HeliopolisAtom.NITROGEN, t -> new Vector3f(-1.2f, 0f, 0f));
        elements.atom(HeliopolisAtom.PHOSPHORUS, t -> new Vector3f(1.45f, 0f, 0f));
        return elements;
    }

    /** Draw the elements; clock/age as the book gives them. */
    static void elements(double clock, double age, double fade,
                         PoseStack pose, MultiBufferSource buffers, Camera camera) {
        ELEMENTS.render(clock, age, fade, pose, buffers, camera);
    }

    /**
     * Indexed by the element codes H, C, N, O, P. This array, BALL and BRIGHT need five entries in
     * that order.
     */
    private static final float[][] COLOURS = {
            HeliopolisAtom.PALE, HeliopolisAtom.PALE, HeliopolisAtom.GOLD,
            HeliopolisAtom.FLAME, {1f, 0.9f, 0.7f}};

    /** How widely an atom's motes scatter about it, per element. */
    private static final float[] BALL = {0.18f, 0.32f, 0.3f, 0.3f, 0.42f};

    /** Per-element brightness multiplier on top of {@link #COLOURS}. */
    private static final float[] BRIGHT = {0.45f, 0.8f, 1f, 1f, 1.3f};

    private static final int H = 0, C = 1, N = 2, O = 3, P = 4;

    /** Rung kinds: kind % 2 picks the pair, kinds 2 and 3 are the same pairs turned over. */
    private static final int AT = 0, GC = 1, TA = 2, CG = 3;

    // ══════════════════════════════════════════════════════════════
    // Base pairs, built atom by atom
    // ══════════════════════════════════════════════════════════════

    // Lengths are in Å and angles in degrees throughout.

    /** A regular hexagon's radius equals its side: the ring bond length. */
    private static final double RING = 1.39;

    /**
     * Ring centres 5.68 apart. With N1 at 0° and N3 at 180°, the two facing nitrogens sit at x =
     * ∓1.45, 2.90 apart.
     */
    private static final double PURINE_X = -2.84, PYRIMIDINE_X = 2.84;
    /** C1' distance from the helix axis. */
    private static final double C1_FROM_AXIS = 5.9;
    /** Phosphorus distance from the helix axis. */
    private static final double P_FROM_AXIS = 8.9;
    private static final double RISE = 3.38;
    private static final double TWIST_DEGREES = 34.3;

    /** One base pair with its pieces of both backbones. */
    private static final class Pair {
        final List<Vector3f> atoms = new ArrayList<>();
        final List<Integer> elements = new ArrayList<>();
        /** 0/1: which sugar-phosphate rail an atom belongs to. */
        final List<Integer> strand = new ArrayList<>();
        final List<int[]> bonds = new ArrayList<>();
        /** Hydrogen bonds between the two strands; not drawn as solid bonds. */
        final List<int[]> hydrogenBonds = new ArrayList<>();

        Vector3f axis;
        /** Unit vector, in the pair's plane, from the middle of C1'-C1' toward the helix axis. */
        Vector3f majorDirection;
        /** Per strand, filled by backbone(): the phosphorus and the 3'-oxygen. */
        final int[] phosphorus = new int[2], oxygen3 = new int[2];

        int add(int element, Vector3f at, int strand) {
            atoms.add(at);
            elements.add(element);
            this.strand.add(strand);
            // Indices are shared by atoms, elements and strand, so all three lists must grow
            // together.
            return atoms.size() - 1;
        }

        /**
         * The new atom joins the strand of the atom it hangs from. The direction must be non-zero.
         */
        int bonded(int from, int element, Vector3f direction, double length) {
            int atom = add(element,
                    new Vector3f(direction).normalize((float) length).add(atoms.get(from)),
                    strand.get(from));
            bonds.add(new int[]{from, atom});
            return atom;
        }

        void bond(int a, int b) { bonds.add(new int[]{a, b}); }

        Vector3f at(int atom) { return atoms.get(atom); }
    }

    /** Lay a direction flat, in the plane of the rung. */
    private static Vector3f flat(double degrees) {
        double r = Math.toRadians(degrees);
        return new Vector3f((float) Math.cos(r), (float) Math.sin(r), 0f);
    }

    /** A corner of a six-membered ring about x = {@code x}, at {@code degrees}. */
    private static Vector3f ring(double x, double degrees) {
        return flat(degrees).mul((float) RING).add((float) x, 0, 0);
    }

    private static int[] sixRing(Pair pair, double centre, int[] elements,
                                 double[] angles, int strand) {
        int[] ring = new int[6];
        for (int i = 0; i < 6; i++) ring[i] = pair.add(elements[i], ring(centre, angles[i]), strand);
        for (int i = 0; i < 6; i++) pair.bond(ring[i], ring[(i + 1) % 6]);
        return ring;
    }

    /**
     * The purine: a six-ring (N1 C6 C5 C4 N3 C2) with the five-ring built off
     * its C5-C4 edge. Fills {@code donors} with the atoms the pair's hydrogen
     * bonds join, and N9 last.
     *
     * @return the direction from the five-ring's centre out through N9
     */
    private static Vector3f purine(Pair pair, boolean guanine, int[] donors) {
        int[] ring = sixRing(pair, PURINE_X,
                new int[]{N, C, C, C, N, C}, new double[]{0, 60, 120, 180, 240, 300}, 0);
        int n1 = ring[0], c6 = ring[1], c5 = ring[2], c4 = ring[3], c2 = ring[5];

        // The five-ring closes the C5-C4 edge: a regular pentagon on that
        // side, walked round from C5.
        Vector3f mid = new Vector3f(pair.at(c4)).add(pair.at(c5)).mul(0.5f);
        // Points from the six-ring's centre through the middle of the C4-C5 edge, so the
        // pentagon's centre lands outside the hexagon.
        Vector3f out = new Vector3f(mid).sub((float) PURINE_X, 0, 0).normalize();
        // Apothem and circumradius of a regular pentagon with the ring bond as its side: 1.39 / (2
        // tan 36°) ≈ 0.957 and 1.39 / (2 sin 36°) ≈ 1.182.
        float apothem = (float) (RING / (2 * Math.tan(Math.PI / 5)));
        float radius = (float) (RING / (2 * Math.sin(Math.PI / 5)));
        Vector3f center = new Vector3f(out).mul(apothem).add(mid);
        double a4 = Math.atan2(pair.at(c4).y - center.y, pair.at(c4).x - center.x);
        double a5 = Math.atan2(pair.at(c5).y - center.y, pair.at(c5).x - center.x);
        // The signed angle from C4 to C5 about the pentagon's centre, kept within ±π so the walk
        // turns the short way. Stepping on from C5 by the same angle places N7, C8 and N9 in turn,
        // and a fifth step would land back on C4.
        double sweep = Math.IEEEremainder(a5 - a4, 2 * Math.PI);

        double angle = a5 + sweep;
        int n7 = pair.add(N, point(center, radius, angle), 0);
        angle += sweep;
        int c8 = pair.add(C, point(center, radius, angle), 0);
        angle += sweep;
        int n9 = pair.add(N, point(center, radius, angle), 0);
        pair.bond(c5, n7); pair.bond(n7, c8); pair.bond(c8, n9); pair.bond(n9, c4);
        pair.bonded(c8, H, new Vector3f(pair.at(c8)).sub(center), 1.08);

        if (guanine) {
            int o6 = pair.bonded(c6, O, flat(60), 1.23);
            int h1 = pair.bonded(n1, H, flat(0), 1.01);
            int n2 = pair.bonded(c2, N, flat(300), 1.34);
            int h2a = pair.bonded(n2, H, flat(0), 1.01);
            pair.bonded(n2, H, flat(240), 1.01);
            donors[0] = o6; donors[1] = h1; donors[2] = h2a;
        } else {
            int n6 = pair.bonded(c6, N, flat(60), 1.34);
            int h6a = pair.bonded(n6, H, flat(0), 1.01);
            pair.bonded(n6, H, flat(120), 1.01);
            pair.bonded(c2, H, flat(300), 1.08);
            donors[0] = h6a; donors[1] = n1;
        }
        donors[3] = n9;
        // The outward direction through N9, used for the glycosidic bond both here and in pair().
        return new Vector3f(pair.at(n9)).sub(center);
    }

    private static Vector3f point(Vector3f center, float radius, double angle) {
        return new Vector3f((float) Math.cos(angle) * radius, (float) Math.sin(angle) * radius, 0f)
                .add(center);
    }

    /**
     * The pyrimidine ring and its exocyclic atoms. Fills {@code donors} like
     * {@link #purine}, with N1 last.
     */
    private static void pyrimidine(Pair pair, boolean cytosine, int[] donors) {
        int[] ring = sixRing(pair, PYRIMIDINE_X,
                new int[]{N, C, C, C, N, C}, new double[]{180, 120, 60, 0, 300, 240}, 1);
        // The purine's angles mirrored, so N3 at 180° faces the purine's N1.
        int n3 = ring[0], c4 = ring[1], c5 = ring[2], c6 = ring[3], n1 = ring[4], c2 = ring[5];

        int o2 = pair.bonded(c2, O, flat(240), 1.23);
        pair.bonded(c6, H, flat(0), 1.08);
        if (cytosine) {
            int n4 = pair.bonded(c4, N, flat(120), 1.34);
            int h4a = pair.bonded(n4, H, flat(180), 1.01);
            pair.bonded(n4, H, flat(60), 1.01);
            pair.bonded(c5, H, flat(60), 1.08);
            donors[0] = h4a; donors[1] = n3; donors[2] = o2;
        } else {
            int o4 = pair.bonded(c4, O, flat(120), 1.23);
            int h3 = pair.bonded(n3, H, flat(180), 1.01);
            int methyl = pair.bonded(c5, C, flat(60), 1.5);
            Vector3f along = flat(60), across = flat(150);
            for (int i = 0; i < 3; i++) {
                // Three hydrogens 120° apart about the C-CH3 bond, turned by 60°. 0.334 and 0.943
                // are the cosine and sine of about 70.5°, the tetrahedral tilt from the bond line.
                // 0.334² + 0.943² ≈ 1.
                double rotation = i * Math.PI * 2 / 3 + Math.PI / 3;
                Vector3f direction = new Vector3f(along).mul(0.334f)
                        .add(new Vector3f(across).mul(0.943f * (float) Math.cos(rotation)))
                        .add(0, 0, 0.943f * (float) Math.sin(rotation));
                pair.bonded(methyl, H, direction, 1.09);
            }
            donors[0] = o4; donors[1] = h3;
        }
        donors[3] = n1;
    }

    /**
     * Hang one sugar-phosphate rail off a base's glycosidic nitrogen: the
     * sugar ring, C5'-O5' to this rung's phosphorus with its two free
     * oxygens, O3' reaching toward the next rung's phosphorus, and the
     * sugar's hydrogens.
     */
    private static void backbone(Pair pair, int anchor, Vector3f out, int strand) {
        // Glycosidic N-C1' bond endpoint, then the sugar ring over it.
        Vector3f c1At = new Vector3f(out).normalize(1.47f).add(pair.at(anchor));
        int c1 = pair.add(C, c1At, strand);
        pair.bond(anchor, c1);
        // The two rails run opposite ways along the axis.
        float dir = strand == 0 ? 1f : -1f;

        Vector3f radialOut = new Vector3f(c1At.x - pair.axis.x, c1At.y - pair.axis.y, 0);
        radialOut.normalize();
        Vector3f along = new Vector3f(0, 0, -dir);
        // Circumradius of a pentagon with side 1.5, ≈ 1.276. At i = 0, t = π gives centre −
        // bc·radialOut, which is C1' itself, so the ring closes on it.
        float bc = (float) (1.5 / (2 * Math.sin(Math.PI / 5)));
        Vector3f center = new Vector3f(radialOut).mul(bc).add(c1At);
        int[] ring = new int[5];
        ring[0] = c1;
        int[] element = {C, C, C, C, O};
        for (int i = 1; i < 5; i++) {
            double t = Math.PI + i * Math.PI * 2 / 5;
            Vector3f at = new Vector3f(radialOut).mul(bc * (float) Math.cos(t))
                    .add(new Vector3f(along).mul(bc * (float) Math.sin(t))).add(center);
            ring[i] = pair.add(element[i], at, strand);
            pair.bond(ring[i - 1], ring[i]);
        }
        pair.bond(ring[4], c1); // O4'

        int c2 = ring[2], c3 = ring[3];
        // These equal half of TWIST_DEGREES and half of RISE. The O3' aim point p1 therefore
        // coincides with the next rung's p0 once that rung is turned and raised a full step.
        // Change them together.
        double half = 17.15;
        Vector3f p0 = rim(pair, radialOut, -half * dir, -1.69 * dir);
        Vector3f p1 = rim(pair, radialOut, half * dir, 1.69 * dir);

        // C5' is 1.51 from the atom at ring[3] and 2.45 from the phosphorus, leaving room for O5'
        // to bridge them at 1.43 and 1.6.
        Vector3f c5At = off(pair.at(c3), p0, 1.51, 2.45, radialOut);
        int c5 = pair.add(C, c5At, strand);
        int o5 = pair.add(O, bridge(c5At, p0, 1.43, 1.6, radialOut), strand);
        int phosphorus = pair.add(P, p0, strand);
        // The free oxygens tilt about 39° (atan 0.8) above and below the line out through the
        // phosphorus.
        Vector3f outward = new Vector3f(p0.x - pair.axis.x, p0.y - pair.axis.y, 0).normalize();
        pair.bond(c3, c5); pair.bond(c5, o5); pair.bond(o5, phosphorus);
        // The phosphate's two free oxygens, one above the rail and one below.
        pair.bonded(phosphorus, O, new Vector3f(outward).add(0, 0, 0.8f), 1.48);
        pair.bonded(phosphorus, O, new Vector3f(outward).add(0, 0, -0.8f), 1.48);
        // No phosphorus is added at p1; that atom belongs to the next rung.
        int o3 = pair.add(O, bridge(pair.at(c2), p1, 1.43, 1.6, radialOut), strand);
        pair.bond(c2, o3);
        pair.phosphorus[strand] = phosphorus;
        pair.oxygen3[strand] = o3;

        hydrogens(pair, c1, ring[1], ring[4], anchor); // H1'
        hydrogens(pair, ring[1], c1, c2);                        // H2', H2''
        hydrogens(pair, c2, ring[1], c3, o3);                    // H3'
        hydrogens(pair, c3, c2, ring[4], c5);                    // H4'
        hydrogens(pair, c5, c3, o5);                             // H5', H5''
    }

    /** A phosphorus on the rim: {@code angle} about the helix axis from {@code radialOut}, {@code z} along it. */
    private static Vector3f rim(Pair pair, Vector3f radialOut, double angle, double z) {
        double a = Math.toRadians(angle);
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        return new Vector3f(radialOut.x * c - radialOut.y * s, radialOut.x * s + radialOut.y * c, 0)
                .mul((float) P_FROM_AXIS).add(pair.axis.x, pair.axis.y, (float) z);
    }

    /** The point {@code radius} from {@code from} and {@code chord} from {@code to},
     * on whichever side of the segment {@code bulge} points. */
    private static Vector3f off(Vector3f from, Vector3f to, double radius, double chord, Vector3f bulge) {
        Vector3f g = new Vector3f(to).sub(from);
        double d = g.length();
        g.normalize();
        // The part of bulge square to the segment, which picks the side. Bulge must not lie along
        // the segment.
        Vector3f up = new Vector3f(bulge).sub(new Vector3f(g).mul(bulge.dot(g))).normalize();
        // Law of cosines: the cosine of the angle at from between the segment and the point. The
        // clamp below turns a triangle that cannot close into a point on the line, rather than
        // NaN.
        double cosine = (radius * radius + d * d - chord * chord) / (2 * radius * d);
        double angle = Math.acos(Math.max(-1, Math.min(1, cosine)));
        return new Vector3f(g).mul((float) (radius * Math.cos(angle)))
                .add(up.mul((float) (radius * Math.sin(angle)))).add(from);
    }

    private static Vector3f bridge(Vector3f from, Vector3f to, double bond1, double bond2, Vector3f bulge) {
        return off(from, to, bond1, bond2, bulge);
    }

    /**
     * Hydrogens on a backbone atom: with three heavy neighbours, one opposite
     * their resultant; with two, a pair splayed either side of the plane the
     * neighbours make.
     */
    private static void hydrogens(Pair pair, int atom, int... neighbours) {
        Vector3f at = pair.at(atom);
        // Any count other than three uses only the first two neighbours, so at least two are
        // required.
        if (neighbours.length == 3) {
            Vector3f resultant = new Vector3f();
            for (int d : neighbours) resultant.add(new Vector3f(pair.at(d)).sub(at).normalize());
            pair.bonded(atom, H, resultant.negate(), 1.09);
            return;
        }
        Vector3f u = new Vector3f(pair.at(neighbours[0])).sub(at).normalize();
        Vector3f v = new Vector3f(pair.at(neighbours[1])).sub(at).normalize();
        Vector3f away = new Vector3f(u).add(v).normalize().negate();
        Vector3f side = new Vector3f(u).cross(v).normalize();
        // 0.58 and 0.81 give unit-ish vectors about 109° apart (2·atan(0.81/0.58)), near
        // tetrahedral.
        pair.bonded(atom, H, new Vector3f(away).mul(0.58f).add(new Vector3f(side).mul(0.81f)), 1.09);
        pair.bonded(atom, H, new Vector3f(away).mul(0.58f).sub(new Vector3f(side).mul(0.81f)), 1.09);
    }

    private static Pair pair(boolean guanine) {
        Pair pair = new Pair();
        int[] p = new int[4], y = new int[4];
        Vector3f pOut = purine(pair, guanine, p);
        // Passing guanine as the cytosine flag pairs G with C and A with T.
        pyrimidine(pair, guanine, y);

        // The hydrogen bonds across the pair.
        if (guanine) {
            // Every hydrogen bond lists the hydrogen first and the acceptor second. Hold motes are
            // spread from the first toward the second.
            pair.hydrogenBonds.add(new int[]{y[0], p[0]}); // O6..H-N4
            pair.hydrogenBonds.add(new int[]{p[1], y[1]}); // N1-H..N3
            pair.hydrogenBonds.add(new int[]{p[2], y[2]}); // N2-H..O2
        } else {
            pair.hydrogenBonds.add(new int[]{p[0], y[0]}); // N6-H..O4
            pair.hydrogenBonds.add(new int[]{y[1], p[1]}); // N3-H..N1
        }

        // The axis stands off the middle of the C1'-C1' line, square to it,
        // so that both C1' lie C1_FROM_AXIS (5.9, squared 34.81) from it.
        Vector3f aT = new Vector3f(pOut).normalize(1.47f).add(pair.at(p[3]));
        Vector3f aB = flat(300).mul(1.47f).add(pair.at(y[3]));
        Vector3f mid = new Vector3f(aT).add(aB).mul(0.5f);
        Vector3f diff = new Vector3f(aB).sub(aT);
        float half = diff.length() * 0.5f;
        diff.normalize();
        Vector3f major = new Vector3f(-diff.y, diff.x, 0);
        // Of the two perpendiculars, keep the one with positive y. This fixes which side of the
        // rung the axis stands on.
        if (major.y < 0) major.negate();
        // Pythagoras: the axis sits offset along major so each C1' is 5.9 from it. If the C1'
        // atoms are more than 11.8 apart, the clamp puts the axis on their midpoint instead.
        float offset = (float) Math.sqrt(Math.max(0, 34.81 - half * half));
        pair.majorDirection = new Vector3f(major);
        pair.axis = major.mul(offset).add(mid);

        backbone(pair, p[3], pOut, 0);
        backbone(pair, y[3], flat(300), 1);
        return pair;
    }

    /**
     * Index 0 is A-T and 1 is G-C, matching kind % 2. Static fields initialise in textual order,
     * so this must stay above BASE_PAIRS and HELIX.
     */
    private static final Pair[] PAIRS = {pair(false), pair(true)};

    // ══════════════════════════════════════════════════════════════
    // The live molecule — dust becomes the pair; bonds draw in
    // ══════════════════════════════════════════════════════════════

    /** What a mote is for. */
    private static final int ATOM = 0, BOND = 1, HOLD = 2, GUIDE = 3;
    /** Slots 0-6 belong to HeliopolisAtom (dust). */
    private static final int WHAT = 7, WHICH = 8, STRAND = 9, ELEMENT = 10,
                             X = 11; // this mote's home in the pair's own frame

    /** Å to blocks for the base pairs. */
    private static final float PAIRS_SCALE = 0.24f;

    /** How far above and below the middle the two base pairs sit. */
    private static final float ROW = 1.25f;

    /** How far apart the two strands start before they meet. */
    private static final float WAITS = 1.4f;

    /** When the strands start to meet, how long that takes, and when the hydrogen bonds light. */
    private static final double MEET = 70, MEETING = 45, HELD = 120;

    /**
     * An atom of a rung relative to its helix axis; kinds 2 and 3 are the
     * pairs turned end for end about their dyad, strands swapped.
     */
    private static Vector3f fromAxis(int kind, int which) {
        Pair mol = PAIRS[kind % 2];
        Vector3f home = new Vector3f(mol.at(which)).sub(mol.axis.x, mol.axis.y, 0);
        if (kind < 2) return home;
        // Turn the pair over: keep the dyad component, flip the other two.
        Vector3f up = mol.majorDirection;
        // Keeps the component along majorDirection and negates the in-plane perpendicular and z.
        // This is a half turn about the majorDirection line through the axis, with no mirroring.
        Vector3f across = new Vector3f(-up.y, up.x, 0f);
        float dy = home.x * up.x + home.y * up.y;
        float dx = home.x * across.x + home.y * across.y;
        return new Vector3f(up).mul(dy).sub(new Vector3f(across).mul(dx)).add(0, 0, -home.z);
    }

    /** A dust mote tagged with what it is for, its rung, strand, element and home. */
    private static float[] mote(Random random, int what, int which, int strand, int element, Vector3f at) {
        float[] mote = HeliopolisAtom.dust(random, 7);
        mote[WHAT] = what;
        mote[WHICH] = which;
        mote[STRAND] = strand;
        mote[ELEMENT] = element;
        mote[X] = at.x;
        mote[12] = at.y;
        mote[13] = at.z;
        return mote;
    }

    /** An atom's strand, swapped on a turned-over rung. */
    private static int strandOf(Pair mol, int kind, int atom) {
        int strand = mol.strand.get(atom);
        // Matches the half turn in fromAxis, which carries each rail onto the other's side.
        return kind < 2 ? strand : 1 - strand;
    }

    /**
     * Precompute every rung's motes.
     *
     * @param kinds           the rungs' kinds, one per rung
     * @param balls           motes per hydrogen, then per heavier atom
     * @param strokeSamples   motes per bond
     * @param holds           whether inter-strand H-bond motes are included
     * @param hydrogensBonded whether bonds to hydrogens get motes
     */
    private static float[][] motes(long seed, int[] kinds, int[] balls, int strokeSamples,
                                  boolean holds, boolean hydrogensBonded) {
        Random random = new Random(seed);
        List<float[]> out = new ArrayList<>();
        for (int which = 0; which < kinds.length; which++) {
            int kind = kinds[which];
            Pair mol = PAIRS[kind % 2];
            for (int m = 0; m < mol.atoms.size(); m++) {
                int element = mol.elements.get(m);
                Vector3f goal = fromAxis(kind, m);
                int n = element == H ? balls[0] : balls[1];
                for (int i = 0; i < n; i++) {
                    out.add(mote(random, ATOM, which, strandOf(mol, kind, m), element,
                            HeliopolisAtom.ball(random, BALL[element]).add(goal)));
                }
            }
            for (int[] p : mol.bonds) {
                boolean involvesH = mol.elements.get(p[0]) == H || mol.elements.get(p[1]) == H;
                if (involvesH && !hydrogensBonded) continue;
                Vector3f a = fromAxis(kind, p[0]), b = fromAxis(kind, p[1]);
                for (int i = 1; i <= strokeSamples; i++) {
                    // With 5 samples the motes sit at 1/6 to 5/6. The endpoints are left out
                    // because the atoms have motes of their own.
                    float f = i / (strokeSamples + 1f);
                    Vector3f at = new Vector3f(a).lerp(b, f);
                    // Bonds never cross strands, because each base and its rail share one strand,
                    // so the first atom's strand serves.
                    out.add(mote(random, BOND, which, strandOf(mol, kind, p[0]), C, at));
                }
            }
            if (holds) {
                for (int[] h : mol.hydrogenBonds) {
                    Vector3f a = fromAxis(kind, h[0]), b = fromAxis(kind, h[1]);
                    for (int i = 1; i <= 5; i++) {
                        // Hold motes ride with strand 0 when the strands close. They stay hidden
                        // until age 120, after the meeting ends at 70 + 45 = 115.
                        out.add(mote(random, HOLD, which, 0, H, new Vector3f(a).lerp(b, i / 6f)));
                    }
                }
            }
        }
        return out.toArray(new float[0][]);
    }

    /** Molecules stand in the middle of the building. */
    private static Vector3f middle() {
        return new Vector3f(0, (float) (Book.DOME_TOP + 7), 0);
    }

    private static void draw(float[] mote, Vector3f[] track, float opacity, VertexConsumer lights,
                             PoseStack pose, Vector3f left, Vector3f up, float ballScale) {
        float size = 0.02f * mote[HeliopolisAtom.SIZE] * ballScale;
        if (mote[WHAT] == ATOM) {
            int element = (int) mote[ELEMENT];
            HeliopolisAtom.mote(lights, pose, track,
                    element == H ? size * 0.7f : size, left, up,
                    opacity * BRIGHT[element], COLOURS[element]);
        } else if (mote[WHAT] != BOND && mote[WHAT] != GUIDE) {
            // Hydrogen bonds across a pair.
            HeliopolisAtom.mote(lights, pose, track, size * 0.8f, left, up, opacity,
                    HeliopolisAtom.GOLD);
        } else {
            HeliopolisAtom.mote(lights, pose, track, size * 0.7f, left, up, opacity * 0.3f,
                    HeliopolisAtom.PALE);
        }
    }

    // ── the base pairs gather from the building's dust ──────

    /**
     * A-T above G-C: six motes per hydrogen and fourteen per heavier atom,
     * five per bond, and the hydrogen bonds between the strands.
     */
    private static final float[][] BASE_PAIRS = motes(1953L, new int[]{AT, GC},
            new int[]{6, 14}, 5, true, true);

    private static Vector3f basePairPlace(float[] mote, double clock, double age) {
        double raw = age - mote[1];
        // No place before the mote's start time mote[1].
        if (raw < 0) return null;
        // Before age 70 the strands sit 1.4 to either side, 2.8 apart, and they close over the
        // following 45. Strand 0 moves toward −x.
        float stagger = WAITS * (1 - (float) Book.smooth((age - MEET) / MEETING));
        // A-T sits above the middle and G-C below.
        float row = mote[WHICH] == 0 ? ROW : -ROW;
        Vector3f goal = new Vector3f(
            mote[X] * PAIRS_SCALE + (mote[STRAND] == 0 ? -stagger : stagger),
            mote[12] * PAIRS_SCALE + row,
            mote[13] * PAIRS_SCALE);
        // Taking the angle modulo 2π in double, before the cast to float, keeps precision as the
        // clock grows.
        goal.rotateY((float) (clock * 0.003 % (Math.PI * 2))).add(middle());
        return HeliopolisAtom.gather(mote, raw, goal, HeliopolisAtom.CLIMB, HeliopolisAtom.SWEEP, 7.8);
    }

    static void basePairs(double clock, double age, double fade, PoseStack pose,
                          MultiBufferSource buffers, Camera camera) {
        Vector3f left = new Vector3f(camera.getLeftVector());
        Vector3f up = new Vector3f(camera.getUpVector());
        VertexConsumer lights = ChairHolo.lights(buffers);
        float held = (float) Book.smooth((age - HELD) / 20);
        for (int i = 0; i < BASE_PAIRS.length; i++) {
            float[] mote = BASE_PAIRS[i];
            // Hold motes cost nothing until the hydrogen bonds start to light at age 120.
            if (mote[WHAT] == HOLD && held <= 0) continue;
            Vector3f[] track = HeliopolisAtom.track(HeliopolisLife::basePairPlace, mote, clock, age, fade);
            if (track == null) continue;
            // Each mote fades in over 2 after its start time.
            float opacity = (float) Book.smooth((age - mote[1]) / 2) * mote[HeliopolisAtom.SIZE]
                    * HeliopolisAtom.back(fade, mote[HeliopolisAtom.PHASE]);
            if (mote[WHAT] == HOLD) {
                // The phase offset by i keeps hold motes from pulsing together. The factor ranges
                // from 0.2 to 1.
                opacity *= held * (0.6f + 0.4f * (float) Math.sin(clock * 0.12 + i));
            }
            draw(mote, track, opacity, lights, pose, left, up, 1f);
        }
    }

    // ── the helix ────────────────

    /** The rungs, from the bottom of the ladder up. */
    private static final int[] SEQUENCE = {GC, AT, TA, CG, GC, AT, AT, CG, TA, GC, CG};

    private static final float HELIX_SCALE = 0.15f;
    private static final double TWIST = Math.toRadians(TWIST_DEGREES);

    /** When the ladder starts to twist, and how long the twisting takes. */
    private static final double TWISTS = 75, TWISTING = 80;

    /** Motes on each strand's link from one rung to the next. */
    private static final int LINK = 3;

    /**
     * Must stay below SEQUENCE, which helix() reads while the class initialises.
     */
    private static final float[][] HELIX = helix();

    /**
     * The rungs of {@link #SEQUENCE}, hydrogens left unbonded, and between
     * each rung and the next, {@link #LINK} motes along each strand.
     */
    private static float[][] helix() {
        // A lighter rung: 2 motes per hydrogen, 5 per heavy atom, 2 per bond, with no holds and no
        // bonds to hydrogens. Links use their own seed, so changing LINK leaves the rung motes
        // unchanged.
        List<float[]> out = new ArrayList<>(List.of(motes(1962L, SEQUENCE, new int[]{2, 5}, 2, false, false)));
        Random random = new Random(1963L);
        // Links run only between neighbouring rungs: 10 gaps × 2 strands × 3 = 60 guide motes.
        for (int base = 0; base + 1 < SEQUENCE.length; base++) {
            for (int strand = 0; strand < 2; strand++) {
                for (int i = 1; i <= LINK; i++) {
                    // For a guide mote, X holds the fraction along its link (0.25, 0.5, 0.75), not
                    // a position.
                    out.add(mote(random, GUIDE, base, strand, C, new Vector3f(i / (LINK + 1f), 0, 0)));
                }
            }
        }
        return out.toArray(new float[0][]);
    }

    private static Vector3f helixAt(int which, Vector3f goal, double clock, double age) {
        // Rung which ends up turned which × 34.3°. Rung 0 never turns. Until age 75 the ladder
        // stays flat.
        double swirl = TWIST * which * Book.smooth((age - TWISTS) / TWISTING);
        float cos = (float) Math.cos(swirl), sin = (float) Math.sin(swirl);
        float x = goal.x * cos - goal.y * sin, y = goal.x * sin + goal.y * cos;
        // Centred on the middle rung: with 11 rungs, (which − 5) × 3.38 runs from −16.9 to 16.9 Å,
        // about ±2.5 blocks after scaling.
        float z = (float) ((which - (SEQUENCE.length - 1) / 2.0) * RISE) + goal.z;
        // The helix axis stands upright, and the whole ladder slowly turns about it.
        return new Vector3f(x, z, -y).mul(HELIX_SCALE)
                .rotateY((float) (clock * 0.004 % (Math.PI * 2))).add(middle());
    }

    /** Where a strand's link from rung {@code base} ends: the lower rung's or the upper rung's backbone atom. */
    private static Vector3f linkEnd(int base, int strand, boolean last) {
        int which = last ? base + 1 : base;
        int kind = SEQUENCE[which];
        Pair mol = PAIRS[kind % 2];
        int own = kind < 2 ? strand : 1 - strand;
        // Strand 0 runs from this rung's O3' to the next rung's phosphorus, and strand 1 the other
        // way, so the rails are antiparallel. Own follows the same rail across turned-over rungs.
        boolean back = strand == 0 ? last : !last;
        return fromAxis(kind, back ? mol.phosphorus[own] : mol.oxygen3[own]);
    }

    private static Vector3f helixPlace(float[] mote, double clock, double age) {
        double raw = age - mote[1];
        if (raw < 0) return null;
        int base = (int) mote[WHICH];
        Vector3f goal;
        if (mote[WHAT] == GUIDE) {
            // A link mote lies along its strand between this rung and the next.
            int strand = (int) mote[STRAND];
            // Each end is placed with its own rung's twist, so links follow the ladder as it
            // winds, as straight chords.
            goal = helixAt(base, linkEnd(base, strand, false), clock, age)
                    .lerp(helixAt(base + 1, linkEnd(base, strand, true), clock, age), mote[X]);
        } else {
            goal = helixAt(base, new Vector3f(mote[X], mote[12], mote[13]), clock, age);
        }
        return HeliopolisAtom.gather(mote, raw, goal, HeliopolisAtom.CLIMB, HeliopolisAtom.SWEEP, 7.8);
    }

    static void helix(double clock, double age, double fade, PoseStack pose,
                      MultiBufferSource buffers, Camera camera) {
        Vector3f left = new Vector3f(camera.getLeftVector());
        Vector3f up = new Vector3f(camera.getUpVector());
        VertexConsumer lights = ChairHolo.lights(buffers);
        for (float[] mote : HELIX) {
            Vector3f[] track = HeliopolisAtom.track(HeliopolisLife::helixPlace, mote, clock, age, fade);
            if (track == null) continue;
            float opacity = (float) Book.smooth((age - mote[1]) / 2) * mote[HeliopolisAtom.SIZE]
                    * HeliopolisAtom.back(fade, mote[HeliopolisAtom.PHASE]);
            draw(mote, track, opacity, lights, pose, left, up, 0.8f);
        }
    }
}
