/*
 * Builds a hologram of atoms as dust motes: callers register atoms (some split off a parent at a
 * given age), bonds and lobes, then send single electrons to a bond or lobe with toBond and
 * toLobe. The first render call freezes all of this into a seeded mote table through motes(), so
 * the structure has to be declared before then. Each frame, render asks HeliopolisAtom.track for
 * positions through place, which puts nucleons around the atom centre and electrons on shell
 * orbits, then blends bound electrons toward their bond loop or lobe as bonding ramps up after
 * bondAt. Every position is finally spun about the vertical axis and lifted above the dome top.
 */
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
 * Atoms drawn as motes: nucleons and orbiting electrons. Atoms can split off from a parent,
 * and from a set age their electrons move over to bonds between atoms or to lone lobes.
 */
final class HeliopolisMolecule {
    static final double SCALE = 1.2;

    private static final float SMALL = 0.6f;
    private static final float NUCLEUS_SMALL = 0.8f;
    private static final int PER_NUCLEON = 22;
    private static final int PER_ELECTRON = 130;
    /**
     * Angular speed, per clock unit, of an electron running around its bond loop or lobe.
     */
    private static final double RUN = 0.04;
    /**
     * Longest lag behind the leading mote in an electron's trail, and the tail length once an
     * electron is bonded.
     */
    private static final double TAIL = 1.2;
    /**
     * Stretch of age over which a split atom's glow comes up, instead of the 2.0 used for first
     * atoms.
     */
    private static final double SPLIT = 8.0;
    /**
     * Length of the smooth hand-over from shell orbits to bonds and lobes, starting at bondAt.
     */
    private static final double BONDING = 30.0;
    private static final double SWEEP = 20.0;

    /** Where an electron ends up: its own shell, a bond, or a lobe. */
    private static final int SHELL = 0;
    private static final int BOND = 1;
    private static final int LOBE = 2;

    /** Something placed in the world, over time. */
    interface Where {
        Vector3f at(double age);
    }

    /**
     * A parent of -1 and a split of -1.0 mark an atom that gathers in by itself rather than
     * splitting off another.
     */
    private record Atom(HeliopolisAtom letter, Where where, int parent, double split) {}
    private record Bond(int a, int b, float roll) {}
    private record Lobe(int atom, Vector3f out) {}

    private final long seed;
    private final List<Atom> atoms = new ArrayList<>();
    /**
     * Parallel to atoms: row a holds one {kind, index, partner} triple for each electron of atom
     * a.
     */
    private final List<int[][]> ends = new ArrayList<>();
    private final List<Bond> bonds = new ArrayList<>();
    private final List<Lobe> lobes = new ArrayList<>();
    /**
     * While left at this value, the argument given to Book.smooth in bonding stays hugely
     * negative.
     */
    private double bondAt = Double.MAX_VALUE;
    /**
     * Radians turned per clock unit by the whole molecule in world.
     */
    private float spin = 0.004f;
    private float[][] motes;

    HeliopolisMolecule(long seed) {
        this.seed = seed;
    }

    int atom(HeliopolisAtom letter, Where where) {
        return add(new Atom(letter, where, -1, -1.0));
    }

    /**
     * The new atom keeps its parent's letter and sets out at age at rather than at each mote's own
     * start.
     */
    int split(int parent, double at, Where where) {
        return add(new Atom(atoms.get(parent).letter(), where, parent, at));
    }

    /**
     * Returns the index used by bond, lobe, toBond and toLobe; every electron starts on its own
     * shell.
     */
    private int add(Atom atom) {
        atoms.add(atom);
        // Per electron: {kind, bond or lobe index, partner}.
        int[][] end = new int[atom.letter().electronCount()][];
        for (int e = 0; e < end.length; e++) {
            end[e] = new int[]{SHELL, 0, 0};
        }
        ends.add(end);
        return atoms.size() - 1;
    }

    int bond(int a, int b, float roll) {
        bonds.add(new Bond(a, b, roll));
        return bonds.size() - 1;
    }

    int lobe(int atom, Vector3f out) {
        lobes.add(new Lobe(atom, new Vector3f(out).normalize()));
        return lobes.size() - 1;
    }

    /**
     * The partner value shifts the electron's phase by half a turn per step, so partners 0 and 1
     * sit opposite each other on the same loop.
     */
    HeliopolisMolecule toBond(int atom, int e, int bond, int partner) {
        ends.get(atom)[e] = new int[]{BOND, bond, partner};
        return this;
    }

    HeliopolisMolecule toLobe(int atom, int e, int lobe, int partner) {
        ends.get(atom)[e] = new int[]{LOBE, lobe, partner};
        return this;
    }

    HeliopolisMolecule bondAt(double age) {
        bondAt = age;
        return this;
    }

    HeliopolisMolecule spin(float radians) {
        spin = radians;
        return this;
    }

    /**
     * The motes, made once. Slot 7 is 0 for a nucleon and 1 for an electron, slot 8 the atom,
     * slot 9 the nucleon or electron, and slots 10 to 12 its own offsets.
     */
    private float[][] motes() {
        // Built once and cached, so atoms or electrons added after the first render get no motes.
        if (motes != null) {
            return motes;
        }
        Random random = new Random(seed);
        List<float[]> made = new ArrayList<>();
        for (int a = 0; a < atoms.size(); a++) {
            HeliopolisAtom letter = atoms.get(a).letter();
            for (int n = 0; n < letter.nucleons.length; n++) {
                for (int k = 0; k < PER_NUCLEON; k++) {
                    float[] mote = HeliopolisAtom.dust(random, 6);
                    Vector3f point = HeliopolisAtom.ball(random, 0.058f);
                    mote[8] = a;
                    mote[9] = n;
                    mote[10] = point.x;
                    mote[11] = point.y;
                    mote[12] = point.z;
                    made.add(mote);
                }
            }
            for (int e = 0; e < ends.get(a).length; e++) {
                for (int k = 0; k < PER_ELECTRON; k++) {
                    float[] mote = HeliopolisAtom.dust(random, 6);
                    mote[7] = 1.0f;
                    mote[8] = a;
                    mote[9] = e;
                    // Raising to 2.2 packs most lags near zero: a draw of 0.5 gives 0.5^2.2 × 1.2
                    // ≈ 0.26, so the trail is dense at its head.
                    mote[10] = (float) (Math.pow(random.nextDouble(), 2.2) * TAIL);
                    mote[11] = (float) (random.nextGaussian() * 0.03);
                    mote[12] = (float) (random.nextGaussian() * 0.025);
                    made.add(mote);
                }
            }
        }
        motes = made.toArray(new float[0][]);
        return motes;
    }

    private Vector3f world(Vector3f local, double clock) {
        // Same turn and height for every mote, so atoms keep their places relative to one another.
        return local.rotateY((float) (clock * spin % (Math.PI * 2.0))).add(0, (float) (Book.DOME_TOP + 7.0), 0);
    }

    /** The age at which a mote sets out: its own for a first atom, the split for a split one. */
    private double leaves(float[] mote) {
        Atom atom = atoms.get((int) mote[8]);
        // Split atoms use the split age for all their motes, so they appear together.
        return atom.parent() < 0 ? mote[1] : atom.split();
    }

    private double bonding(double age) {
        return Book.smooth((age - bondAt) / BONDING);
    }

    private Vector3f place(float[] mote, double clock, double age) {
        int a = (int) mote[8];
        Atom atom = atoms.get(a);
        double since = age - leaves(mote);
        // Null until the mote's atom has set out, which track treats as not drawn.
        if (since < 0) return null;

        Vector3f centre = atom.where().at(age);
        HeliopolisAtom letter = atom.letter();
        Vector3f local;
        if (mote[7] == 0.0f) {
            int n = (int) mote[9];
            // Slight breathing of the nucleus, offset per atom by its index.
            float swell = 1.0f + 0.05f * (float) Math.sin(clock * 0.12 + a);
            local = new Vector3f(letter.nucleons[n]).mul(swell * NUCLEUS_SMALL)
                    .add(0.01f * (float) Math.sin(clock * 0.21 + n),
                            0.01f * (float) Math.cos(clock * 0.17 + 2.0 * n),
                            0.01f * (float) Math.sin(clock * 0.19 + 3.0 * n))
                    .add(new Vector3f(mote[10], mote[11], mote[12]).mul(NUCLEUS_SMALL))
                    .add(centre);
        } else {
            local = electron(mote, a, centre, clock, age);
        }
        Vector3f at = world(local, clock);
        // Only first atoms fly in through gather; split atoms start at their centre, which follows
        // where.at(age).
        return atom.parent() < 0 ? HeliopolisAtom.gather(mote, since, at, HeliopolisAtom.CLIMB, SWEEP, 7.8) : at;
    }

    private Vector3f electron(float[] mote, int a, Vector3f centre, double clock, double age) {
        HeliopolisAtom letter = atoms.get(a).letter();
        int e = (int) mote[9];
        float lag = mote[10];
        int kind = letter.shellOf(e);
        int index = letter.indexInShell(e);
        double[] shell = HeliopolisAtom.SHELLS[kind];
        // Electrons share a shell evenly: with two in a shell, indices 0 and 1 sit at 0 and π;
        // subtracting the lag puts each trail mote behind its leader.
        double angle = index * Math.PI * 2.0 / letter.electrons[kind] + clock * shell[1] - lag;
        double radius = (shell[0] + mote[11]) * SMALL;
        Vector3f own = new Vector3f((float) (Math.cos(angle) * radius), mote[12], (float) (Math.sin(angle) * radius));
        // Each shell lies in its own plane, turned differently per atom.
        if (kind == 1) {
            own.rotateX(0.5f + a * 0.7f);
        } else if (kind == 2) {
            own.rotateZ(-0.65f).rotateY(0.9f + a * 1.1f);
        } else {
            own.rotateX(-0.8f).rotateY(0.4f + a * 1.3f);
        }
        own.add(centre);

        int[] end = ends.get(a)[e];
        double over = bonding(age);
        // Shell electrons, and every electron before bonding begins, stay on their orbit.
        if (end[0] == SHELL || over <= 0) return own;

        // Phase along the bond or lobe: half a turn per partner step, 0.7 per bond or lobe index,
        // advancing with the clock and trailing by the lag.
        double run = end[2] * Math.PI + end[1] * 0.7 + clock * RUN - lag;
        Vector3f target;
        if (end[0] == BOND) {
            Bond bond = bonds.get(end[1]);
            target = HeliopolisAtom.loop(atoms.get(bond.a()).where().at(age), atoms.get(bond.b()).where().at(age),
                    run, bond.roll(), 0.2f, 0.22f);
        } else {
            Lobe lobe = lobes.get(end[1]);
            // A lobe is an ellipse centred 0.48 out from its atom, 0.36 along the lobe direction
            // and 0.16 across it.
            Vector3f middle = new Vector3f(lobe.out()).mul(0.48000002f).add(atoms.get(lobe.atom()).where().at(age));
            Vector3f across = new Vector3f(lobe.out()).cross(0.3f, 0.9f, 0.2f).normalize();
            target = new Vector3f(lobe.out()).mul(0.36f * (float) Math.cos(run))
                    .add(across.mul(0.16f * (float) Math.sin(run)))
                    .add(middle);
        }
        // over runs from the shell orbit at 0 to the full bond or lobe path at 1.
        return own.lerp(target, (float) over);
    }

    void render(double clock, double age, double fade, PoseStack pose, MultiBufferSource buffers, Camera camera) {
        Vector3f left = new Vector3f(camera.getLeftVector());
        Vector3f up = new Vector3f(camera.getUpVector());
        VertexConsumer light = ChairHolo.lights(buffers);
        for (float[] mote : motes()) {
            Vector3f[] track = HeliopolisAtom.track(this::place, mote, clock, age, fade);
            if (track == null) continue;
            int a = (int) mote[8];
            Atom atom = atoms.get(a);
            double since = age - leaves(mote);
            // Glow comes up over 2.0 age units for first atoms and over SPLIT for split ones, and
            // drops as the fade carries the mote away.
            float glow = (float) Book.smooth(since / (atom.parent() < 0 ? 2.0 : SPLIT)) * mote[HeliopolisAtom.SIZE]
                    * HeliopolisAtom.back(fade, mote[HeliopolisAtom.PHASE]);
            float size = 0.021f * mote[HeliopolisAtom.SIZE];
            if (mote[7] == 0.0f) {
                HeliopolisAtom.nucleon(light, pose, track[0], track[1], size, left, up, glow,
                        atom.letter().protons[(int) mote[9]]);
            } else {
                int e = (int) mote[9];
                // Bonded electrons switch to the long TAIL once the hand-over is half done; shell
                // electrons keep the tail length of their shell.
                double tail = ends.get(a)[e][0] != SHELL && bonding(age) >= 0.5 ? TAIL
                        : HeliopolisAtom.SHELLS[atom.letter().shellOf(e)][2];
                HeliopolisAtom.electron(light, pose, track[0], track[1], size, left, up, glow, mote[10], tail);
            }
        }
    }
}
