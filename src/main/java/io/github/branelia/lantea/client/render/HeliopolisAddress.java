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

/// The address, drawn in motes. Six constellation glyphs gather up from the dome one after
/// another, a thread is drawn between each pair of them, then the way from Heliopolis to Abydos,
/// a marker at Abydos and the seventh symbol at Heliopolis. As the scene fades, every mote
/// wanders home.
final class HeliopolisAddress {

    // Each star's position {x, y} in a 0-100 frame over the glyph; each line a pair of star indices.
    private static final int[][][] STARS = {
            {{50, 70}, {40, 55}, {30, 40}, {15, 20}, {60, 55}, {70, 40}, {85, 22}, {50, 85}},
            {{10, 30}, {20, 18}, {28, 32}, {40, 50}, {55, 55}, {68, 72}, {80, 65}, {92, 82}},
            {{15, 25}, {35, 55}, {60, 80}, {88, 40}, {70, 35}, {45, 30}},
            {{18, 18}, {40, 40}, {55, 52}, {85, 45}, {60, 85}},
            {{20, 50}, {35, 40}, {50, 35}, {60, 50}, {50, 65}, {30, 65}, {75, 38}, {85, 60}},
            {{25, 15}, {75, 20}, {40, 48}, {50, 50}, {60, 52}, {30, 85}, {72, 88}},
    };
    /**
     * Each pair indexes the stars of the same pattern, so an index must stay below that pattern's
     * star count. Pattern 3 has five stars, so 4 is its highest index.
     */
    private static final int[][][] LINES = {
            {{7, 0}, {0, 1}, {1, 2}, {2, 3}, {0, 4}, {4, 5}, {5, 6}},
            {{0, 1}, {1, 2}, {2, 0}, {2, 3}, {3, 4}, {4, 5}, {5, 6}, {6, 7}},
            {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 0}},
            {{0, 1}, {1, 2}, {2, 3}, {2, 4}},
            {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 0}, {2, 6}, {6, 3}, {3, 7}},
            {{0, 2}, {1, 4}, {2, 3}, {3, 4}, {2, 5}, {4, 6}},
    };

    private static final float GLYPH = 0.9F;     // glyph size, in block units
    private static final float OUT = 2.5F;       // How far from the middle the glyphs sit

    /**
     * Abydos, Heliopolis and the glyph centres are offsets from middle(). Abydos must stay inside
     * the sphere of radius OUT, or centres() takes the root of a negative number.
     */
    private static final Vector3f ABYDOS = new Vector3f(0.9F, 0.45F, -0.5F);
    private static final Vector3f HELIOPOLIS = new Vector3f(-1.1F, -0.7F, 0.6F);
    /**
     * These must be unit length, because centres() solves for the sphere crossings assuming |w| =
     * 1.
     */
    private static final Vector3f[] WAYS = {
            new Vector3f(1.0F, 0.2F, 0.35F).normalize(),
            new Vector3f(-0.25F, 1.0F, 0.3F).normalize(),
            new Vector3f(0.3F, -0.15F, 1.0F).normalize()
    };
    /// Six glyph centres: where each of the three ways through Abydos meets the sphere of radius
    /// OUT round the middle. Each pair is joined by a thread.
    private static final Vector3f[] CENTRES = centres();

    // The address's timing, against the scene's age.
    private static final double FIRST = 55.0;    // When the first glyph lights
    private static final double EACH = 20.0;     // ...then one every twenty.
    private static final double DRAWING = 24.0;  // How long a thread takes to draw.
    /**
     * The threads start drawing at 81, 121 and 161 and are all done by 185, just before this.
     */
    private static final double FOUND = 189.0;   // When the marker at Abydos lights.
    private static final double ORIGIN = 205.0;  // When the seventh symbol lights.
    private static final double ROUTE = 215.0;   // When the way from Heliopolis to Abydos starts drawing.
    private static final double ROUTING = 35.0;  // How long that way takes to draw.

    /**
     * These are indices into a mote's fields. The own fields start at HeliopolisAtom.OWN, which is
     * 7, so what, which, a, b and c sit at 7 to 11. The kind values share these names but are
     * separate numbers.
     */
    private static final int SKY = 0, STAR = 1, EDGE = 2, LINE = 3, WAY = 4,
            MARK = 5, SEVENTH = 6, WHAT = 7, WHICH = 8, A = 9;
    private static final float[][] MOTES = motes();

    /**
     * Every render overwrites these from the camera before any place call, so glyph() builds
     * glyphs that face the viewer.
     */
    private static Vector3f right = new Vector3f(1, 0, 0);
    private static Vector3f up = new Vector3f(0, 1, 0);

    private HeliopolisAddress() {
    }

    private static Vector3f[] centres() {
        Vector3f[] centres = new Vector3f[6];
        for (int k = 0; k < 3; k++) {
            Vector3f w = WAYS[k];
            float top = ABYDOS.dot(w);
            // This solves |ABYDOS + t w| = OUT. With Abydos inside the sphere the root is always
            // real, since its argument is at least 6.25 - 1.2625 = 4.9875.
            float root = (float) Math.sqrt(top * top - ABYDOS.lengthSquared() + OUT * OUT);
            // The two crossings lie on opposite sides of Abydos, so thread k, from centre 2k to
            // 2k+1, runs straight through it.
            centres[2 * k] = new Vector3f(w).mul(-top - root).add(ABYDOS);
            centres[2 * k + 1] = new Vector3f(w).mul(-top + root).add(ABYDOS);
        }
        return centres;
    }

    // Each mote: the dust fields, then what it is, which glyph or thread it belongs to, and its own a, b, c.
    private static float[] mote(Random r, int what, int which, float a, float b, float c) {
        // Five own fields: what, which, a, b and c.
        float[] m = HeliopolisAtom.dust(r, 5);
        m[WHAT] = what;
        m[WHICH] = which;
        m[A] = a;
        // WHICH + 2 and WHICH + 3 are A + 1 and A + 2, which is where place and glow read b and c.
        m[WHICH + 2] = b;
        m[WHICH + 3] = c;
        return m;
    }

    private static float[][] motes() {
        // A fixed seed keeps the motes the same on every load. All motes draw from one generator
        // in order, so changing any count reshuffles every mote made after it.
        Random r = new Random(1994);
        List<float[]> m = new ArrayList<>();
        // The sky: a loose shell of motes round the middle.
        for (int i = 0; i < 300; i++) {
            // Flattened vertically by 0.7, then pushed out to a radius between 1.4 and 3.3.
            Vector3f p = new Vector3f((float) r.nextGaussian(), (float) r.nextGaussian() * 0.7F, (float) r.nextGaussian())
                    .normalize(1.4F + r.nextFloat() * 1.9F);
            m.add(mote(r, SKY, 0, p.x, p.y, p.z));
        }
        // The six patterns, star by star and line by line...
        for (int w = 0; w < 6; w++) {
            for (int s = 0; s < STARS[w].length; s++) {
                int dots = s == 0 ? 20 : 12;                // the leading star of each pattern is fuller and brighter
                float spread = s == 0 ? 2.6F : 1.8F;
                for (int i = 0; i < dots; i++) {
                    // c is 1 only for the leading star, and glow brightens those motes by 1.3.
                    m.add(mote(r, STAR, w, STARS[w][s][0] + (float) r.nextGaussian() * spread,
                            STARS[w][s][1] + (float) r.nextGaussian() * spread, s == 0 ? 1.0F : 0.0F));
                }
            }
            for (int[] l : LINES[w]) {
                float ax = STARS[w][l[0]][0], ay = STARS[w][l[0]][1];
                float bx = STARS[w][l[1]][0], by = STARS[w][l[1]][1];
                // t runs from 0.1 to 0.9, leaving the ends to the stars' own motes.
                for (int i = 1; i <= 9; i++) {
                    float t = i / 10F;
                    m.add(mote(r, EDGE, w, ax + (bx - ax) * t, ay + (by - ay) * t, 0));
                }
            }
        }
        // ...the three threads, each between a pair of glyphs...
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < 150; i++) {
                // a is the position along the thread, from 0 to 1; b and c are small sideways
                // offsets.
                m.add(mote(r, LINE, k, r.nextFloat(), (float) r.nextGaussian() * 0.02F, (float) r.nextGaussian() * 0.02F));
            }
        }
        // ...the way from Heliopolis to Abydos...
        for (int i = 0; i < 160; i++) {
            m.add(mote(r, WAY, 0, r.nextFloat(), (float) r.nextGaussian() * 0.025F, (float) r.nextGaussian() * 0.025F));
        }
        // ...a small cluster marking Abydos...
        for (int i = 0; i < 40; i++) {
            Vector3f p = HeliopolisAtom.ball(r, 0.07);
            m.add(mote(r, MARK, 0, p.x, p.y, p.z));
        }
        // ...and the seventh symbol: a ring with four rays, each ending in a bright cluster.
        seventh(r, m);
        return m.toArray(new float[0][]);
    }

    private static void seventh(Random r, List<float[]> m) {
        for (int i = 0; i < 36; i++) {
            double a = i * Math.PI * 2.0 / 36;
            m.add(mote(r, SEVENTH, 0, 50 + 12 * (float) Math.cos(a), 50 + 12 * (float) Math.sin(a), 0));
        }
        for (int q = 0; q < 4; q++) {
            double a = Math.toRadians(45 + q * 90);
            float dx = (float) Math.cos(a), dy = (float) Math.sin(a);
            for (int i = 0; i <= 8; i++) {
                // Rays run from 18 to 44, starting clear of the ring of radius 12.
                float t = 18 + 26 * i / 8F;
                m.add(mote(r, SEVENTH, 0, 50 + t * dx, 50 + t * dy, 0));
            }
            for (int i = 0; i < 10; i++) {
                // c = 1 marks the end clusters, which glow brightens by 1.2.
                m.add(mote(r, SEVENTH, 0, 50 + 44 * dx + (float) r.nextGaussian() * 2.5F,
                        50 + 44 * dy + (float) r.nextGaussian() * 2.5F, 1));
            }
        }
    }

    private static Vector3f middle() {
        // Every position in this scene is an offset from here, seven blocks above the dome top.
        return new Vector3f(0, (float) (Book.DOME_TOP + 7), 0);
    }

    private static Vector3f glyph(Vector3f centre, float x, float y) {
        // Maps the 0-100 frame onto a GLYPH-wide square, with 50, 50 at the centre and y growing
        // downward. For example, 85, 22 lands 0.315 right and 0.252 up.
        return new Vector3f(right).mul((x - 50) / 100 * GLYPH)
                .add(new Vector3f(up).mul((50 - y) / 100 * GLYPH)).add(centre);
    }

    private static double lit(int w) {
        return FIRST + w * EACH;
    }

    private static double drawn(int k) {
        return lit(2 * k + 1) + DRAWING / 4;   // a thread draws once the second of its two glyphs has lit
    }

    private static double head(float[] mo, double age) {
        // Threads start at drawn(k) and the way at ROUTE. The result is compared with each mote's
        // a to reveal it.
        double from = mo[WHAT] == LINE ? drawn((int) mo[WHICH]) : ROUTE;
        return Book.smooth((age - from) / (mo[WHAT] == LINE ? DRAWING : ROUTING));
    }

    private static Vector3f place(float[] mo, double time, double age) {
        double since = age - mo[1];
        Vector3f target;
        switch ((int) mo[WHAT]) {
            case STAR, EDGE -> target = glyph(CENTRES[(int) mo[WHICH]], mo[A], mo[A + 1]);
            case SEVENTH -> target = glyph(HELIOPOLIS, mo[A], mo[A + 1]);
            // Threads and the way appear in place rather than gathering, so their gather start is
            // ignored.
            case LINE, WAY -> {
                // Motes past the drawing head are hidden, and returning null makes track skip
                // them.
                if (head(mo, age) < mo[A]) {
                    return null;
                }
                Vector3f from;
                Vector3f to;
                if (mo[WHAT] == LINE) {
                    from = CENTRES[2 * (int) mo[WHICH]];
                    to = CENTRES[2 * (int) mo[WHICH] + 1];
                } else {
                    from = HELIOPOLIS;
                    to = ABYDOS;
                }
                float s = mo[A];
                Vector3f p = new Vector3f(from).lerp(to, s);
                // The way arches up to 0.35 at its midpoint and has no rise at either end.
                float rise = mo[WHAT] == WAY ? 0.35F * (float) Math.sin(Math.PI * s) : 0;
                // b shifts x and z in opposite directions, and c shifts y.
                return p.add(mo[A + 1], mo[A + 2] + rise, -mo[A + 1]).add(middle());
            }
            case MARK -> target = new Vector3f(mo[A], mo[A + 1], mo[A + 2]).add(ABYDOS);
            default -> target = new Vector3f(mo[A], mo[A + 1], mo[A + 2]);
        }
        // A mote is not drawn before its gather start.
        if (since < 0) {
            return null;
        }
        // The mote rises 7.8 above the dome top, climbing for CLIMB before being drawn in over SWEEP.
        return HeliopolisAtom.gather(mo, since, target.add(middle()), HeliopolisAtom.CLIMB, HeliopolisAtom.SWEEP, 7.8);
    }

    private static float flare(double age, double lit) {
        double d = age - lit;
        // This is 1 at the moment of lighting and falls by a factor of e every 8 of age; it is 0
        // before lighting.
        return d < 0 ? 0 : (float) Math.exp(-d / 8);
    }

    private static float glow(float[] mo, double time, double age) {
        int w = (int) mo[WHICH];
        return switch ((int) mo[WHAT]) {
            // The sky twinkles between 0.15 and 0.35, each mote at its own phase.
            case SKY -> 0.25F + 0.1F * (float) Math.sin(time * 0.07 + mo[HeliopolisAtom.PHASE]);
            case STAR -> (0.3F + 0.7F * (float) Book.smooth((age - lit(w)) / 6)
                    + 1.5F * flare(age, lit(w))) * (mo[A + 2] > 0 ? 1.3F : 1);
            case EDGE -> 0.15F + 0.3F * (float) Book.smooth((age - lit(w)) / 6);
            case LINE, WAY -> {
                double h = head(mo, age);
                double d = h - mo[A];
                float floor = mo[WHAT] == WAY ? 0.8F : 0.45F;
                // A bright band rides at the head, dropping to 1/e about 0.063 behind it.
                yield floor + 1.2F * (float) Math.exp(-d * d / 0.004);
            }
            // The marker stays dark until FOUND, then shows a pulsing glow with a flare.
            case MARK -> (float) Book.smooth((age - FOUND) / 6) * (1.1F + 0.3F * (float) Math.sin(time * 0.15)
                    + 2.0F * flare(age, FOUND));
            // Only SEVENTH reaches here, and its end clusters glow brighter.
            default -> (0.3F + 0.7F * (float) Book.smooth((age - ORIGIN) / 6) + 1.5F * flare(age, ORIGIN))
                    * (mo[A + 2] > 0 ? 1.2F : 1);
        };
    }

    static void render(double time, double age, double fade, PoseStack pose, MultiBufferSource buffers, Camera camera) {
        Vector3f left = new Vector3f(camera.getLeftVector());
        // These are set before the loop, since place reads up and right through glyph().
        up = new Vector3f(camera.getUpVector());
        right = new Vector3f(left).negate();
        VertexConsumer light = ChairHolo.lights(buffers);
        for (float[] mo : MOTES) {
            // track samples place now and one step earlier, to draw a streak.
            Vector3f[] s = HeliopolisAtom.track((m, clock, rage) -> place(m, clock, rage), mo, time, age, fade);
            if (s == null) {
                continue;
            }
            int what = (int) mo[WHAT];
            // Gathering motes fade in over 2 from their start; threads and the way show at full
            // strength once revealed.
            float out = what == LINE || what == WAY ? 1 : (float) Book.smooth((age - mo[1]) / 2);
            float g = out * glow(mo, time, age) * mo[HeliopolisAtom.SIZE] * HeliopolisAtom.back(fade, mo[HeliopolisAtom.PHASE]);
            float span = 0.02F * mo[HeliopolisAtom.SIZE];
            switch (what) {
                case SKY -> HeliopolisAtom.mote(light, pose, s, span * 0.7F, left, up, g, HeliopolisAtom.PALE);
                case EDGE -> HeliopolisAtom.mote(light, pose, s, span * 0.7F, left, up, g, HeliopolisAtom.PALE);
                case LINE, WAY -> HeliopolisAtom.mote(light, pose, s, span, left, up, g, HeliopolisAtom.FLAME);
                case MARK -> HeliopolisAtom.mote(light, pose, s, span * 1.3F, left, up, g, HeliopolisAtom.GOLD);
                default -> HeliopolisAtom.mote(light, pose, s, span, left, up, g, HeliopolisAtom.GOLD);
            }
        }
    }
}
