/*
 * Draws the control chair's electron hologram each frame from the chair block entity's state:
 * whether it is open, the current and previous level (0 swirl, 1 atom, 2 nucleus), the chosen
 * group and element, and the timestamps of each change. render picks the scene and any transition,
 * then hands off to elements (a group's miniature atoms orbiting the table), atom (shells,
 * electrons, nucleons and haze), and atomLabels/callout for text. Frame-to-frame state lives in
 * static fields: lastFrame gives the time step, swirl and elements advance ORBIT_ANGLE and ease
 * HOVER, and hovered publishes the gazed element. Packed nuclei are cached by atomic number.
 * Within one model, haze and far electrons draw before the nucleons and the nearer electrons after
 * them.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.core.chair.Elements;
import io.github.branelia.lantea.core.chair.NucleusPacking;
import io.github.branelia.lantea.core.chair.StarMapTiming;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The electron chart. A group's elements orbit the hologram table as small models; one of
 * them can be shown as an atom — shells of electrons around a nucleus packed from protons
 * and neutrons — and zoomed in to its nucleus.
 */
public final class AtomHologram {
    /**
     * Proton and neutron sprite textures; nucleons draws each kind in its own emissive translucent
     * batch.
     */
    private static final ResourceLocation PROTON = texture("textures/misc/nucleon_proton.png");
    private static final ResourceLocation NEUTRON = texture("textures/misc/nucleon_neutron.png");
    /** Soft puff texture for the drifting haze. */
    static final ResourceLocation HAZE = texture("textures/misc/haze_puff.png");

    /**
     * The shared origin for the atom, the nucleus, the swirl, every haze bank and every call-out.
     * gazed compares swirl positions and the eye in this same space.
     */
    private static final Vector3f CENTRE = new Vector3f(0.0F, 2.85F, -1.25F);
    /** Blocks between adjacent nucleon centres, and a nucleon's half size. */
    private static final float SPACING = 0.0855F;
    /**
     * The sprite is 2 × 0.047 = 0.094 blocks wide, a little more than the 0.0855 spacing, so
     * neighbouring nucleons overlap slightly at zoom 1.
     */
    private static final float NUCLEON_HALF = 0.047F;

    /** Electron shell radii (blocks), innermost first. */
    private static final float[] SHELL_RADII = {0.52F, 0.92F, 1.28F, 1.6F, 1.88F, 2.12F, 2.32F};
    /** Relative angular speed per shell. */
    private static final float[] ELECTRON_SPEED = {2.3F, 1.35F, 0.95F, 0.7F, 0.55F, 0.45F, 0.38F};
    /** Shells compress so the outermost stays within this reach. */
    private static final float OUTER_SHELL = 1.3F;

    /** Trail samples behind each electron and their spacing in seconds. */
    private static final int TRAIL = 22;
    /**
     * The trail covers 22 × 0.011 = 0.242 seconds of the clock behind each head.
     */
    private static final float TRAIL_SECONDS = 0.011F;

    /**
     * Scale of the model at level 2. At this zoom atomLabels gets (5 − 1) / 4 = 1 as its
     * nucleus-view input.
     */
    private static final float NUCLEUS_ZOOM = 5.0F;
    /**
     * How long an outgoing scene is still drawn after a level change while its closing animation
     * plays.
     */
    private static final float FLIGHT_SECONDS = 0.8F;
    /** How long the closing animation runs. */
    private static final float CLOSE_SECONDS = 0.8F;
    /** Delay between the previous level's exit and the next one's entry. */
    private static final float HANDOVER_SECONDS = 0.3F;
    /**
     * Length of the zoom-in. It also sets the wait before gaze picking starts in the swirl.
     */
    private static final float ZOOM_IN_SECONDS = 1.4F;
    /**
     * Length of the zoom back out from the nucleus to the atom.
     */
    private static final float ZOOM_OUT_SECONDS = 1.2F;
    /**
     * A "seconds since entry" value well past every entry delay used here. Passing it shows a
     * model already fully formed, with no pop-in.
     */
    private static final float LANDED = 100.0F;

    /** Scale of the haze around the swirl. */
    private static final float SWIRL_CLOUD = 0.5F;
    /** The compact model: each chart atom at this fraction of the standing scale; a hovered
     * one grows by a further 35%. */
    private static final float MINI = 0.11F;
    /**
     * Size factor for each miniature's nucleons. elements multiplies it by the model's arrival and
     * hover scale.
     */
    private static final float MINI_NUCLEUS = 0.35F;

    /**
     * Full-size nuclei, keyed by atomic number. They are filled lazily by computeIfAbsent and kept
     * for the life of the class.
     */
    private static final Map<Integer, Nucleus> NUCLEI = new HashMap<>();
    /**
     * Abridged nuclei for the swirl miniatures, keyed by atomic number in the same way.
     */
    private static final Map<Integer, Nucleus> SMALL_NUCLEI = new HashMap<>();
    /** Coarse whole-nucleon lattices for the small swirl models, keyed by count. */
    private static final Map<Integer, double[][]> COARSE = new HashMap<>();
    /**
     * Cap on nucleons in a miniature nucleus. It also bounds the number of distinct COARSE
     * lattices.
     */
    private static final int SWIRL_NUCLEONS = 48;

    /** Haze puffs around the atom and its nucleus, and dust motes for the atom and the swirl. */
    private static final float[][] ATOM_PUFFS = puffs(140, 1.1F, 1.5F, 0.30F, 0.25F, 11L);
    /**
     * Same layout as ATOM_PUFFS but tighter (radius 0.28) and less bunched (exponent 1.2), for the
     * pocket around the nucleus.
     */
    private static final float[][] NUCLEUS_PUFFS = puffs(40, 0.28F, 1.2, 0.10F, 0.08F, 13L);
    /**
     * Atom motes sit 0.08–0.36 from the centre and turn at 0.2–0.6 rad per clock unit. The fixed
     * seed gives the same motes every session.
     */
    private static final float[][] DUST = dust(60, 0.08F, 0.36F, 0.20F, 0.60F, 21L);
    /**
     * Swirl motes span the wider 0.12–1.15 band so they reach out among the orbiting models.
     */
    private static final float[][] SWIRL_DUST = dust(160, 0.12F, 1.15F, 0.12F, 0.45F, 23L);

    /**
     * Half-angle of the gaze cone. gazed starts its search with this as the best angle, so nothing
     * outside it is picked.
     */
    private static final float GAZE_DEGREES = 4.5F;
    /**
     * Base text scale for labels; the first call-out line draws at 1.4 times this.
     */
    private static final float LABEL_SCALE = 0.0045F;
    /**
     * Scale of the symbols tucked under each swirl model.
     */
    private static final float SYMBOL_SCALE = 0.006F;

    /* Per-element swirl state, indexed by atomic number - 1. */
    private static final float[][] ORBITS = orbits();
    /**
     * Each element's current orbit angle in radians. It starts from startAngles and is advanced
     * and wrapped by swirl every frame.
     */
    private static final float[] ORBIT_ANGLE = startAngles();
    /**
     * Eased hover amount per element, from 0 to 1. It slows that element's orbit by up to 85%,
     * enlarges it by 35% and brightens its glow.
     */
    private static final float[] HOVER = new float[Elements.SHOWN.size()];
    /**
     * Atomic number gazed at in the latest render, or 0. It is overwritten at the end of every
     * render call.
     */
    private static int hovered;

    /**
     * Nanosecond timestamp of the previous render. 0 means no frame yet, which gives the first
     * frame a time step of zero.
     */
    private static long lastFrame;

    /**
     * Static-only holder; it is never instantiated.
     */
    private AtomHologram() {
    }

    /** The translated element name, or the bare atomic number when it isn't named. */
    private static String title(Elements.Element element) {
        // The unnamed key receives the atomic number as its argument, so unnamed elements still
        // read distinctly.
        return element.named() ? Component.translatable(element.key()).getString()
                : Component.translatable("lantea.atoms.unnamed", element.number()).getString();
    }

    /** The chart tile mark: symbol, or the atomic number when it isn't named. */
    private static String mark(Elements.Element element) {
        // Unnamed elements show their atomic number, keeping tiles and call-outs non-empty.
        return element.named() ? element.symbol() : String.valueOf(element.number());
    }

    /**
     * The full nucleus for an element, packed on first use and reused on every later frame.
     */
    private static Nucleus nucleus(Elements.Element element) {
        return NUCLEI.computeIfAbsent(element.number(), n -> Nucleus.of(element));
    }

    /**
     * The abridged nucleus for the swirl, cached separately from the full one because the two
     * differ in nucleon count.
     */
    private static Nucleus smallNucleus(Elements.Element element) {
        return SMALL_NUCLEI.computeIfAbsent(element.number(), n -> Nucleus.small(element));
    }

    /**
     * Lattices are keyed only by count with a fixed seed, so every element with 48 or more
     * nucleons shares one coarse lattice.
     */
    private static double[][] coarse(int count) {
        return COARSE.computeIfAbsent(count, n -> NucleusPacking.pack(n, 5L));
    }

    /**
     * tryBuild yields null for an invalid path. requireNonNull turns that into a failure when the
     * class loads rather than a later null texture.
     */
    private static ResourceLocation texture(String path) {
        return Objects.requireNonNull(ResourceLocation.tryBuild("lantea", path));
    }

    /** Packed nucleons: centres in nucleon-radius units, protons/phases in the matching slots,
     * and a radius for the zoom-in to normalise to. */
    private record Nucleus(Vector3f[] places, boolean[] protons, float[] phases, float reach) {
        /**
         * Uses the full packing with the element's real proton and neutron counts.
         */
        static Nucleus of(Elements.Element element) {
            return of(element, NucleusPacking.pack(element.nucleons(), element.number()),
                    element.number(), element.neutrons());
        }

        /** An abridged nucleus (≤ 48 nucleons) that keeps the element's proton/neutron
         * balance, for the swirl models. */
        static Nucleus small(Elements.Element element) {
            // Example: 197 nucleons and 79 protons gives count = min(48, 197) = 48.
            int count = Math.min(SWIRL_NUCLEONS, element.nucleons());
            // Continuing the example: round(48 × 79 / 197) = round(19.25) = 19 protons, leaving 29
            // neutrons. max(1, …) keeps at least one proton when the ratio rounds to zero.
            int protons = Math.max(1, Math.round((float) (count * element.number()) / element.nucleons()));
            return of(element, coarse(count), protons, count - protons);
        }

        /**
         * Turns packed coordinates into vectors, gives each nucleon a tremble phase and measures
         * the farthest centre. The proton/neutron assignment comes from NucleusPacking.protons.
         */
        private static Nucleus of(Elements.Element element, double[][] packed, int protons, int neutrons) {
            Vector3f[] places = new Vector3f[packed.length];
            float[] phases = new float[packed.length];
            // Seeded by atomic number, so an element's phases are the same on every build.
            Random random = new Random(element.number() * 7L);
            float reach = 0.0F;
            for (int i = 0; i < packed.length; i++) {
                places[i] = new Vector3f((float) packed[i][0], (float) packed[i][1], (float) packed[i][2]);
                // 6.2831855 is 2π in float, giving a phase anywhere round the circle.
                phases[i] = random.nextFloat() * 6.2831855F;
                reach = Math.max(reach, places[i].length());
            }
            // reach is floored at 0.5 so a one-nucleon nucleus does not divide by zero when
            // nucleons normalises distances and atomLabels sizes the call-out.
            return new Nucleus(places, NucleusPacking.protons(protons, neutrons, element.number()),
                    phases, Math.max(0.5F, reach));
        }
    }

    /** Haze puffs: {@code [0..2]} position, {@code [3]} size, {@code [4]} strength,
     * {@code [5]} bob phase. */
    private static float[][] puffs(int count, float radius, double bunching, float size, float strength, long seed) {
        // A fixed seed gives the same puff layout every session.
        Random random = new Random(seed);
        float[][] puffs = new float[count][];
        for (int i = 0; i < count; i++) {
            Vector3f direction = randomDirection(random);
            // Raising a uniform value to a power above 1 pulls puffs inward. For example, 0.5^1.5
            // ≈ 0.35 of the radius.
            float distance = radius * (float) Math.pow(random.nextDouble(), bunching);
            // The brightness falloff is squared on the next line. A puff at the full radius keeps
            // (1 − 1/1.1)² ≈ 0.008 of its strength, while one at the centre keeps all of it.
            float falloff = 1.0F - distance / (radius * 1.1F);
            puffs[i] = new float[] {direction.x * distance, direction.y * distance, direction.z * distance,
                    size * (1.0F + 0.8F * random.nextFloat()), strength * falloff * falloff,
                    random.nextFloat() * 6.28F};
        }
        return puffs;
    }

    /** Dust motes: {@code [0]} distance, {@code [1]} start angle, {@code [2]} flatness,
     * {@code [3]} angular speed, {@code [4]} brightness. */
    private static float[][] dust(int count, float nearest, float farthest, float slowest, float fastest, long seed) {
        // Each mote gets a distance in [nearest, farthest), a start angle, a flatness in [−0.8,
        // 0.8), a speed in [slowest, fastest) and a brightness of 0.25–0.70.
        Random random = new Random(seed);
        float[][] dust = new float[count][];
        for (int i = 0; i < count; i++) {
            dust[i] = new float[] {nearest + random.nextFloat() * (farthest - nearest),
                    random.nextFloat() * 6.28F, random.nextFloat() * 1.6F - 0.8F,
                    slowest + random.nextFloat() * (fastest - slowest), 0.25F + random.nextFloat() * 0.45F};
        }
        return dust;
    }

    /** Swirl slots {@code {radius, tilt, ascend, speed, phase, delay}} per element
     * (0-indexed). */
    private static float[][] orbits() {
        // A fixed seed keeps the swirl layout stable across sessions. Values are drawn in group
        // and place order, so a change in any group's membership reshuffles every later slot.
        Random random = new Random(5L);
        float[][] orbits = new float[Elements.SHOWN.size()][];
        for (Elements.Group group : Elements.Group.values()) {
            List<Elements.Element> shown = Elements.of(group);
            for (int place = 0; place < shown.size(); place++) {
                // place % 3 cycles models through three bands at 0.55, 0.84 and 1.13 blocks, each
                // jittered by ±0.05.
                float radius = 0.55F + 0.29F * (place % 3) + (random.nextFloat() - 0.5F) * 0.10F;
                // Slots are indexed by atomic number − 1 so swirl, HOVER and ORBIT_ANGLE line up
                // with element numbers.
                orbits[shown.get(place).number() - 1] = new float[] {radius,
                        (random.nextFloat() - 0.5F) * 1.0F, random.nextFloat() * 6.28F,
                        0.20F + random.nextFloat() * 0.18F, random.nextFloat() * 6.28F,
                        random.nextFloat() * 0.7F};
            }
        }
        return orbits;
    }

    /** Start angles spread evenly round the swirl in group order. */
    private static float[] startAngles() {
        // Places within a group wind three times round the circle.
        float[] angles = new float[Elements.SHOWN.size()];
        for (Elements.Group group : Elements.Group.values()) {
            List<Elements.Element> shown = Elements.of(group);
            for (int place = 0; place < shown.size(); place++) {
                // For a group of 6: 6.28 × 3 / 6 = 3.14 per place, so consecutive places sit half
                // a turn apart. max(1, …) guards an empty group.
                angles[shown.get(place).number() - 1] = place * 6.28F * 3 / Math.max(1, shown.size());
            }
        }
        return angles;
    }

    /**
     * Picks z uniformly in [−1, 1] and an azimuth uniformly, which spreads directions evenly over
     * the unit sphere.
     */
    private static Vector3f randomDirection(Random random) {
        double u = random.nextDouble() * 2 - 1;
        double a = random.nextDouble() * Math.PI * 2;
        double s = Math.sqrt(1 - u * u);
        // s = √(1 − u²) is the ring radius at height u, so the vector has unit length.
        return new Vector3f((float) (s * Math.cos(a)), (float) (s * Math.sin(a)), (float) u);
    }

    /** The element under the reader's gaze in the swirl (0 = none). */
    public static int hovered() {
        // Reflects the last render only; it stays 0 until a rider has looked at the swirl long
        // enough.
        return hovered;
    }

    /**
     * Called once per frame for the chair. now is in nanoseconds, clock drives every animation,
     * and left, up and eye describe the viewer. look and rider only matter for gaze picking.
     */
    static void render(ControlChairBlockEntity chair, PoseStack pose, MultiBufferSource buffers,
                       long now, float clock, Vector3f left, Vector3f up, Quaternionf facing,
                       Vector3f eye, Vector3f look, boolean rider) {
        // Time step in seconds, capped at 0.1 so a stall does not jump orbit angles or hover
        // easing.
        float frame = lastFrame == 0 ? 0.0F : Math.min(0.1F, (now - lastFrame) / 1.0e9F);
        lastFrame = now;

        boolean open = chair.atomsOpen();
        // Seconds since the hologram was last opened or closed, which drives entry and closing
        // timing.
        float sinceOpen = (now - chair.atomsChangedAt()) / 1.0e9F;
        int level = chair.atomLevel();
        int before = chair.atomLevelBefore();
        // A zero change timestamp means the level has never changed, so sinceLevel stays 0 and the
        // plain open timing applies.
        boolean moved = chair.atomLevelChangedAt() != 0L;
        float sinceLevel = moved ? (now - chair.atomLevelChangedAt()) / 1.0e9F : 0.0F;
        // The element shown at levels 1 and 2; it is also folded away when leaving them.
        Elements.Element element = Elements.byNumber(chair.atomElement());

        // Bundles this frame's pose, buffers and view vectors for the drawing helpers.
        Frame view = new Frame(pose, buffers, clock, left, up, eye);
        int gazed = 0;
        // Computed on every frame, even when no swirl is visible, so orbit angles keep advancing
        // in the background.
        Vector3f[] swirl = swirl(frame, clock);
        // The group index is clamped into range. For example, −1 becomes the first group and
        // anything too large becomes the last.
        List<Elements.Element> entry = Elements.of(
                Elements.Group.values()[Math.max(0, Math.min(Elements.Group.values().length - 1, chair.atomGroup()))]);
        // Closed: only a closing animation, timed from sinceOpen, is drawn.
        if (!open) {
            if (level == 0) {
                // Instant leave: the swirl falls (negative since = no entry delay, no hover).
                elements(view, swirl, -1.0F, sinceOpen, 0, frame, entry);
            } else {
                // Closing: the held atom (or nucleus) folds away.
                boolean nucleus = level == 2;
                // At level 2 the closing model keeps the nucleus zoom with electrons off, so it
                // folds away as seen.
                atom(view, element, LANDED, sinceOpen, nucleus ? NUCLEUS_ZOOM : 1.0F,
                        nucleus ? 0.0F : 1.0F);
            }
        } else if (level == 0) {
            // The swirl: an atom being left folds away first (one handover).
            float since = moved ? sinceLevel - HANDOVER_SECONDS : sinceOpen;
            // Coming back from an atom, the old atom closes for FLIGHT_SECONDS using sinceLevel as
            // its closing time. The swirl enters HANDOVER_SECONDS later.
            if (moved && sinceLevel < FLIGHT_SECONDS) {
                atom(view, element, LANDED, sinceLevel, 1.0F, 1.0F);
            }
            // Gaze picking waits until the swirl has fully entered (1.4 s) and only runs for the
            // seated rider.
            if (rider && since > ZOOM_IN_SECONDS) {
                gazed = gazed(swirl, eye, look, entry);
            }
            // Closing is −1, so elements plays the entry timed by since, which is negative during
            // the handover and hides the swirl until then.
            elements(view, swirl, since, -1.0F, gazed, frame, entry);
        } else if (!moved) {
            // The standing model, at atom or nucleus zoom.
            boolean nucleus = level == 2;
            // No level change yet, so everything is timed from opening. Level 2 shows the nucleus
            // with electrons off.
            atom(view, element, sinceOpen, -1.0F, nucleus ? NUCLEUS_ZOOM : 1.0F,
                    nucleus ? 0.0F : 1.0F);
            atomLabels(view, element, sinceOpen, nucleus ? NUCLEUS_ZOOM : 1.0F, facing);
        } else if (level == 1 && before == 0) {
            // From the swirl to an atom: the swirl folds away while the atom forms.
            if (sinceLevel < FLIGHT_SECONDS) {
                // The swirl closes using sinceLevel. The atom's seconds stay negative for the
                // first 0.3 s, so it starts only after that handover.
                elements(view, swirl, -1.0F, sinceLevel, 0, frame, entry);
            }
            atom(view, element, sinceLevel - HANDOVER_SECONDS, -1.0F, 1.0F, 1.0F);
            atomLabels(view, element, sinceLevel - HANDOVER_SECONDS, 1.0F, facing);
        } else if (level == 1) {
            // Zooming out from the nucleus: the shells fade back in.
            float t = GalaxyHologram.smooth(sinceLevel / ZOOM_OUT_SECONDS);
            // Zoom goes from 5 back to 1. At t = 0.5, 5 − 4 × 0.5 = 3.
            float zoom = NUCLEUS_ZOOM - (NUCLEUS_ZOOM - 1.0F) * t;
            // Electrons fade back in over 0.8 s, starting 0.4 s into the zoom-out.
            atom(view, element, LANDED, -1.0F, zoom,
                    GalaxyHologram.smooth((sinceLevel - 0.4F) / 0.8F));
            atomLabels(view, element, LANDED, zoom, facing);
        } else {
            // Zooming in to the nucleus: the shells fade out.
            float zoom = 1.0F + (NUCLEUS_ZOOM - 1.0F) * GalaxyHologram.smooth(sinceLevel / ZOOM_IN_SECONDS);
            // Zoom grows over ZOOM_IN_SECONDS while the electrons fade out faster, over
            // CLOSE_SECONDS.
            atom(view, element, LANDED, -1.0F, zoom,
                    1.0F - GalaxyHologram.smooth(sinceLevel / CLOSE_SECONDS));
            atomLabels(view, element, LANDED, zoom, facing);
        }

        // Published after the scene is chosen; it is 0 in every branch except the open swirl with
        // a rider gazing.
        hovered = gazed;
        if (gazed > 0) {
            Elements.Element shown = Elements.byNumber(gazed);
            // The negated left vector offsets the name 0.176 blocks to the right of the gazed
            // model.
            Vector3f beside = new Vector3f(left).mul(-0.176F).add(swirl[gazed - 1]);
            // Named elements get "Name · number". Unnamed ones use title alone, which already
            // carries the number.
            String named = shown.named() ? title(shown) + "  \u00b7  " + shown.number() : title(shown);
            text(pose, buffers, facing, beside, named, 0xFFE6F4FF, LABEL_SCALE, false);
        }

        // Recomputes the swirl's entry time so the symbols follow the same handover as the models.
        if (open && level == 0) {
            float since = moved ? sinceLevel - HANDOVER_SECONDS : sinceOpen;
            // Symbols fade in during the half second after the swirl has run for one second.
            float shown = GalaxyHologram.smooth((since - 1.0F) / 0.5F);
            // Below about 5% the labels are skipped rather than drawn at the minimum alpha.
            if (shown > 0.05F) {
                for (Elements.Element each : entry) {
                    // Label tucked beneath the small model.
                    Vector3f below = new Vector3f(up).mul(-0.1595F)
                            .add(swirl[each.number() - 1]);
                    // Alpha is capped at 80% of the fade, and colour keeps it at 16 or above.
                    text(pose, buffers, facing, below, mark(each), colour(0.8F * shown, 0xDDEEFF),
                            SYMBOL_SCALE, true);
                }
            }
        }
    }

    /** One frame's shared view vectors and drawing buffers for the atom tree. */
    private record Frame(PoseStack pose, MultiBufferSource buffers, float clock,
                         Vector3f left, Vector3f up, Vector3f eye) {
        /**
         * Pose matrix of the current stack top, read fresh on each call so it reflects any push
         * made by the caller.
         */
        Matrix4f matrix() {
            return pose.last().pose();
        }

        /**
         * Normal matrix of the same stack top, used to turn vertex normals.
         */
        Matrix3f normal() {
            return pose.last().normal();
        }
    }

    /**
     * seconds is the time since entry and closing the time since closing began, with −1 meaning
     * not closing. zoom scales the whole model about CENTRE and electrons dims the rings and
     * electrons.
     */
    private static void atom(Frame view, Elements.Element element, float seconds, float closing,
                             float zoom, float electrons) {
        // Nothing is drawn once closing has run its full length, or before entry starts, such as
        // during a handover.
        if (closing >= CLOSE_SECONDS || seconds < 0) {
            return;
        }
        Nucleus nucleus = nucleus(element);
        float clock = view.clock();

        // The slow turn applied to the nucleons, tilted 20° off vertical.
        Matrix3f spin = new Matrix3f().rotateZ(0.5F * clock).rotateX((float) Math.toRadians(20));
        // Shells and dust shrink away while closing.
        float shrink = closing < 0 ? 1.0F : 1.0F - GalaxyHologram.smooth(closing / 0.35F);

        // The haze: surrounding vapour, a denser pocket around the nucleus, and drifting dust.
        float cloud = closing < 0 ? GalaxyHologram.smooth((seconds - 0.6F) / 1.4F)
                : 1.0F - GalaxyHologram.smooth(closing / 0.5F);
        // Vapour and dust share one haze buffer for the puff texture.
        VertexConsumer haze = LiveBuffer.of(view.buffers(), RenderType.eyes(HAZE));
        // Vapour dims with the square of the zoom: at zoom 5 it is cloud / 25, so it clears from
        // view while zooming in.
        puffs(view, haze, ATOM_PUFFS, CENTRE, zoom, cloud / (zoom * zoom), 1.0F, 0.10F, 0.18F, 0.05F);
        // The nucleus pocket thins as the view zooms in.
        puffs(view, haze, NUCLEUS_PUFFS, CENTRE, zoom, cloud / (float) Math.sqrt(zoom), 1.0F, 0.25F, 0.16F, 0.12F);
        // Rings, dust and the electrons behind the nucleus share this glow buffer.
        VertexConsumer light = LiveBuffer.of(view.buffers(), RenderType.eyes(GalaxyHologram.STAR));
        // Dust fades in over 0.6 s starting at 1 s of entry, or shrinks with the shells while
        // closing.
        float dust = closing < 0 ? GalaxyHologram.smooth((seconds - 1.0F) / 0.6F) : shrink;
        dust(view, light, DUST, zoom, dust);
        // Electron counts per shell, innermost first; the list also indexes SHELL_RADII and
        // ELECTRON_SPEED.
        List<Integer> shells = element.shells();
        // Electrons farther from the eye than the nucleus draw before the nucleons; the rest
        // follow after them.
        Vector3f middle = new Vector3f(CENTRE);
        // Distance from the eye to the model centre, used to split electrons between the pass
        // behind the nucleus and the pass in front of it.
        float middleDistance = middle.distance(view.eye());

        for (int shell = 0; shell < shells.size(); shell++) {
            // Each ellipse carries up to two electrons. For example, 8 electrons use 4 ellipses
            // and 3 electrons use 2.
            int pairs = (shells.get(shell) + 1) / 2;
            for (int index = 0; index < pairs; index++) {
                // Each ellipse of a shell gets its own fixed orientation from ringBasis.
                Matrix3f basis = ringBasis(shell, index, pairs);
                // Inner shells start sooner, and later ellipses of a shell lag by 0.1 s each.
                float delay = ringDelay(shell, index);
                // Each shell grows from the centre on its own delay through the overshoot spring.
                float grow = closing < 0
                        ? (float) StarMapTiming.overshoot((seconds - delay) / 0.7F) : shrink;
                // Skips ellipses that have not grown yet and all electron work once they have
                // faded out.
                if (grow <= 0 || electrons <= 0.005F) {
                    continue;
                }
                // The base radius is scaled by the growth spring, so the ring swells from the
                // centre.
                float radius = shellRadius(element, shell) * grow;
                // The ring width thickens with the zoom.
                ring(view, light, basis, CENTRE, radius, 120, zoom,
                        0.0025F * (float) Math.sqrt(zoom), 0.25F * electrons);
                // Rings draw from their delay, but their electrons appear only 0.2 s later.
                if (closing < 0 && seconds < delay + 0.2F) {
                    continue;
                }
                // With 3 electrons, ellipse 1 holds min(2, 3 − 2) = 1.
                int count = Math.min(2, shells.get(shell) - 2 * index);
                for (int e = 0; e < count; e++) {
                    // The e × π term puts the two electrons on opposite sides; + index staggers
                    // ellipses so their pairs are out of step.
                    Vector3f head = electron(basis, radius, ELECTRON_SPEED[shell],
                            e * (float) Math.PI + index, clock, zoom);
                    // Only electrons at least as far from the eye as the centre are drawn here,
                    // ahead of the nucleons that should sit in front of them.
                    if (head.distance(view.eye()) >= middleDistance) {
                        electronWithTrail(view, light, basis, radius, ELECTRON_SPEED[shell],
                                e * (float) Math.PI + index, zoom, electrons, 1.0F);
                    }
                }
            }
        }

        // The nucleus draws between the two electron passes so depth reads correctly without
        // sorting.
        nucleons(view, nucleus, CENTRE, spin, zoom, seconds, closing, 1.0F);

        // A fresh glow consumer is taken after the nucleon batches for the near-electron pass.
        light = LiveBuffer.of(view.buffers(), RenderType.eyes(GalaxyHologram.STAR));
        // Repeats the ring walk with the same skip rules, now drawing only electrons nearer the
        // eye than the centre so they cover the nucleons.
        for (int shell = 0; shell < shells.size(); shell++) {
            int pairs = (shells.get(shell) + 1) / 2;
            for (int index = 0; index < pairs; index++) {
                float delay = ringDelay(shell, index);
                float grow = closing < 0
                        ? (float) StarMapTiming.overshoot((seconds - delay) / 0.7F) : shrink;
                // This pass uses the same growth and fade checks as the first, so the two passes
                // agree on which electrons exist.
                if (grow <= 0 || electrons <= 0.005F
                        || (closing < 0 && seconds < delay + 0.2F)) {
                    continue;
                }
                Matrix3f basis = ringBasis(shell, index, pairs);
                float radius = shellRadius(element, shell) * grow;
                int count = Math.min(2, shells.get(shell) - 2 * index);
                for (int e = 0; e < count; e++) {
                    Vector3f head = electron(basis, radius, ELECTRON_SPEED[shell],
                            e * (float) Math.PI + index, clock, zoom);
                    if (head.distance(view.eye()) < middleDistance) {
                        electronWithTrail(view, light, basis, radius, ELECTRON_SPEED[shell],
                                e * (float) Math.PI + index, zoom, electrons, 1.0F);
                    }
                }
            }
        }
    }

    /** Call-outs beside the model: name, mass, kind, state and particles in the atom view,
     * the nucleon counts in the nucleus view. */
    private static void atomLabels(Frame view, Elements.Element element, float seconds,
                                   float zoom, Quaternionf facing) {
        // Zoom 1 gives 0 and zoom 5 gives smooth(1), marking how far the view has moved into the
        // nucleus.
        float nucleusView = GalaxyHologram.smooth((zoom - 1.0F) / 4.0F);
        String name = title(element);
        // The leader line starts drawing at 2 s and the text follows at 2.4 s.
        float line = GalaxyHologram.smooth((seconds - 2.0F) / 0.6F);
        float shown = GalaxyHologram.smooth((seconds - 2.4F) / 0.5F);
        // atomPart is positive only below a nucleus view of 0.5 and nucleusPart only above it, so
        // the two call-out sets never show together.
        float atomPart = Math.max(0.0F, 1.0F - nucleusView * 2.0F);
        float nucleusPart = Math.max(0.0F, nucleusView * 2.0F - 1.0F);

        // The nucleus radius at this zoom, where the call-outs start.
        float nucleus = nucleus(element).reach() * SPACING * zoom + 0.03F;
        if (atomPart > 0.01F) {
            // The outermost shell radius sets how far the atom call-out extends.
            float outer = shellRadius(element, element.shells().size() - 1);
            // stripTrailingZeros drops padding, so 12.0 prints as "12" while 1.008 stays "1.008".
            String numbers = Component.translatable("lantea.atoms.mass",
                    BigDecimal.valueOf(element.mass()).stripTrailingZeros().toPlainString())
                    .getString()
                    + "  \u00b7  " + Component.translatable(element.kind().key()).getString()
                    + "  \u00b7  " + Component.translatable(element.state().key()).getString();
            // Three lines: the title with symbol and number, mass · kind · state, and the particle
            // counts. Their colours follow in a matching array.
            callout(view, facing, nucleus, outer, line * atomPart, shown * atomPart,
                    new String[] {
                            element.named() ? name + "   " + element.symbol() + "   " + element.number() : name,
                            numbers,
                            Component.translatable("lantea.atoms.particles",
                                    element.number(), element.neutrons(), element.number()).getString()},
                    new int[] {0xE6F4FF, 0xB8D6EE, 0xB8D6EE}, 0.55F, 0.6F, 0.8F);
        }
        if (nucleusPart > 0.01F) {
            // In the nucleus view the call-out extends 0.25 past the nucleus edge, and its line
            // drawing follows the zoom progress.
            callout(view, facing, nucleus, nucleus + 0.25F, nucleusPart, shown * nucleusPart,
                    new String[] {
                            Component.translatable("lantea.atoms.nucleus", mark(element),
                                    element.nucleons()).getString(),
                            Component.translatable("lantea.atoms.nucleons",
                                    element.number(), element.neutrons()).getString()},
                    new int[] {0xFFE2D6, 0xE8C4B8}, 1.0F, 0.95F, 0.85F);
        }
    }

    /** One call-out: a bent line drawn in by length fraction {@code drawn}, with its point
     * dot and a text block that appears at {@code text}. */
    private static void callout(Frame view, Quaternionf facing, float from, float past,
                                float drawn, float text, String[] lines, int[] colours,
                                float r, float g, float b) {
        // An undrawn line means no dot and no text either.
        if (drawn <= 0.005F) {
            return;
        }
        // The negated left vector points right, so call-outs extend to the viewer's right.
        Vector3f right = new Vector3f(view.left()).negate();
        Vector3f up = view.up();
        float rise = 0.18F;
        // The line starts on the nucleus edge, offset up and to the right of the centre.
        Vector3f start = new Vector3f(right).mul(from * 0.8F).add(new Vector3f(up).mul(from * 0.6F)).add(CENTRE);
        // The bend sits at least 0.12 beyond the start, or at 45% of the target reach if that is
        // farther.
        float out = Math.max(from + 0.12F, past * 0.45F);
        Vector3f bend = new Vector3f(right).mul(out).add(new Vector3f(up).mul(rise)).add(CENTRE);
        Vector3f dip = new Vector3f(right).mul(out + 0.08F).add(new Vector3f(up).mul(rise - 0.05F)).add(CENTRE);
        Vector3f end = new Vector3f(right).mul(past + 0.18F).add(new Vector3f(up).mul(rise - 0.05F)).add(CENTRE);
        // The leader is a four-point polyline: start, bend, a slight dip, and the end where the
        // text hangs.
        Vector3f[] points = {start, bend, dip, end};
        float total = 0.0F;
        // The total length lets drawn, a fraction, map to a length along the line.
        for (int i = 1; i < points.length; i++) {
            total += points[i].distance(points[i - 1]);
        }
        VertexConsumer light = LiveBuffer.of(view.buffers(), RenderType.eyes(GalaxyHologram.STAR));
        // Length still to draw, spent segment by segment below.
        float left = total * drawn;
        // The point dot the call-out starts from.
        spot(view, light, start, 0.018F, r * 0.9F, g * 0.9F, b * 0.9F);
        // Example: total 1 with segments 0.4, 0.2 and 0.4, and drawn = 0.5. The first draws whole
        // with its joint dot; the second reaches part 0.5 with no dot; then left drops below zero
        // and the loop stops.
        for (int i = 1; i < points.length && left > 0.0F; i++) {
            float length = points[i].distance(points[i - 1]);
            float part = Math.min(1.0F, left / length);
            Vector3f to = new Vector3f(points[i - 1]).lerp(points[i], part);
            segment(view, light, points[i - 1], to, 0.0022F, r * 0.55F, g * 0.55F, b * 0.55F);
            if (part >= 1.0F) {
                spot(view, light, points[i], 0.012F, r * 0.7F, g * 0.7F, b * 0.7F);
            }
            left -= length;
        }
        // Text waits until the text fade passes 5%, even when the line is already drawn.
        if (text <= 0.05F) {
            return;
        }
        float lineHeight = 0.075F;
        for (int i = 0; i < lines.length; i++) {
            // The first line is the title, drawn 40% larger.
            float scale = i == 0 ? LABEL_SCALE * 1.4F : LABEL_SCALE;
            // Lines stack downward from just right of the end point, with an extra 0.02 gap under
            // the title.
            Vector3f at = new Vector3f(right).mul(0.05F)
                    .add(new Vector3f(up).mul(0.05F - i * lineHeight - (i > 0 ? 0.02F : 0.0F)))
                    .add(end);
            text(view.pose(), view.buffers(), facing, at, lines[i],
                    colour(text * (i == 0 ? 1.0F : 0.8F), colours[i]), scale, false);
        }
    }

    /** A view-facing flat ribbon between two world points; {@code width} is the half-width.
     * Drawn with front and back faces. */
    private static void segment(Frame view, VertexConsumer consumer, Vector3f from, Vector3f to,
                                float width, float r, float g, float b) {
        // The cross product of the segment direction and the direction to the eye lies across the
        // segment, facing the eye.
        Vector3f across = new Vector3f(to).sub(from).cross(new Vector3f(view.eye()).sub(from));
        // When the eye looks straight along the segment the cross product vanishes and nothing is
        // drawn.
        if (across.lengthSquared() < 1.0E-10F) {
            return;
        }
        across.normalize().mul(width);
        Vector3f p0 = new Vector3f(from).sub(across);
        Vector3f p1 = new Vector3f(from).add(across);
        Vector3f p2 = new Vector3f(to).add(across);
        Vector3f p3 = new Vector3f(to).sub(across);
        // Both windings are emitted so the ribbon shows from either side.
        GalaxyHologram.flat(consumer, view.matrix(), view.normal(), p0, p1, p2, p3, r, g, b);
        GalaxyHologram.flat(consumer, view.matrix(), view.normal(), p3, p2, p1, p0, r, g, b);
    }

    /** {@code rgb} with the fade as alpha, never fully transparent. */
    private static int colour(float fraction, int rgb) {
        // Examples: 0 gives alpha 16, 0.5 gives 127, and anything from 1 up gives 255.
        int alpha = Math.max(16, Math.min(255, (int) (255.0F * fraction)));
        // Alpha goes into the top byte, and rgb supplies the low 24 bits.
        return (alpha << 24) | rgb;
    }

    /** Draws a nucleus's nucleons, one batch per nucleon texture. */
    private static void nucleons(Frame view, Nucleus nucleus, Vector3f centre, Matrix3f spin,
                                 float scale, float seconds, float closing, float size) {
        // Reused scratch vector for each nucleon's resting position.
        Vector3f target = new Vector3f();
        // Two passes, protons then neutrons, so each texture is bound to one consumer.
        for (boolean protons : new boolean[] {true, false}) {
            VertexConsumer consumer = LiveBuffer.of(view.buffers(),
                    RenderType.entityTranslucentEmissive(protons ? PROTON : NEUTRON));
            for (int i = 0; i < nucleus.places().length; i++) {
                if (nucleus.protons()[i] != protons) {
                    continue;
                }
                float reach;
                if (closing >= 0.0F) {
                    // Closing: nucleons fly back to the crystal, staggered by their distance
                    // from the centre.
                    double radius = nucleus.places()[i].length() / nucleus.reach();
                    reach = (float) StarMapTiming.closing(closing, Math.min(1.0, radius),
                            nucleus.phases()[i] / 6.28);
                } else {
                    // Entry: nucleons pop out one after another in index order.
                    float start = 0.15F + Math.min(0.06F, 1.0F / nucleus.places().length) * i;
                    if (seconds < start) {
                        continue;
                    }
                    // Each nucleon springs out over 0.8 s from its own start.
                    reach = (float) StarMapTiming.overshoot((seconds - start) / 0.8F);
                }
                if (reach <= 0) {
                    continue;
                }
                float phase = nucleus.phases()[i];
                // A small tremble on each nucleon's own phase.
                float clock = view.clock();
                // Three sine waves at different rates give each nucleon a jitter of 0.03 nucleon
                // units.
                Vector3f tremble = new Vector3f(
                        (float) Math.sin(clock * 9.0F + phase),
                        (float) Math.cos(clock * 7.0F + phase * 1.3F),
                        (float) Math.sin(clock * 8.0F + phase * 0.7F)).mul(0.03F);
                // Moves from nucleon units to blocks; size shrinks miniature nuclei.
                Vector3f local = new Vector3f(nucleus.places()[i]).add(tremble)
                        .mul(SPACING * size);
                // Turns the offset by the caller's spin before placing it in world space.
                spin.transform(local);
                target.set(place(local, centre, scale));
                // reach 0 sits at the crystal and reach 1 at the packed place, so nucleons fly
                // between the two.
                Vector3f at = new Vector3f(GalaxyHologram.CRYSTAL).lerp(target, reach);
                float half = NUCLEON_HALF * size * scale;
                // Opacity reaches full at half reach.
                float alpha = Math.min(1.0F, Math.max(reach, 0.0F) * 2.0F);
                sprite(view, consumer, at, half, 1.0F, 1.0F, 1.0F, alpha);
            }
        }
    }

    /** A point on the shell ellipse, turned from the model's local frame into world space. */
    private static Vector3f electron(Matrix3f basis, float radius, float speed, float phase,
                                     float clock, float zoom) {
        // The angle runs with the clock at the shell's speed; trails call this with earlier clock
        // values.
        double angle = clock * speed + phase;
        Vector3f local = basis.transform(new Vector3f(
                (float) Math.cos(angle), (float) Math.sin(angle), 0.0F)).mul(radius);
        // The point is computed on the unit circle, turned by the ellipse basis and scaled by
        // radius, then placed about CENTRE at the zoom.
        return place(local, CENTRE, zoom);
    }

    /** Fading glow samples trailing one electron, then its two-layer head. */
    private static void electronWithTrail(Frame view, VertexConsumer consumer,
                                          Matrix3f basis, float radius, float speed, float phase,
                                          float zoom, float strength, float size) {
        float clock = view.clock();
        // Samples go from oldest (k = 22) to newest so newer glows draw over older ones.
        for (int k = TRAIL; k >= 1; k--) {
            // fade runs from 0 at the oldest sample to 1 − 1/22 ≈ 0.95 at the newest, and glow
            // squares it.
            float fade = 1.0F - k / (float) TRAIL;
            Vector3f at = electron(basis, radius, speed, phase, clock - k * TRAIL_SECONDS, zoom);
            float glow = 0.9F * fade * fade * strength;
            // Spot size drops toward 25% at the tail and grows with √zoom, like the ring width.
            spot(view, consumer, at,
                    0.014F * size * (1.0F - 0.75F * k / TRAIL) * (float) Math.sqrt(zoom),
                    glow * 0.44F, glow * 0.75F, glow);
        }
        Vector3f head = electron(basis, radius, speed, phase, clock, zoom);
        // The head is a wide dim halo of half size 0.06 under a bright core of 0.02.
        spot(view, consumer, head, 0.06F * size * (float) Math.sqrt(zoom),
                0.105000004F * strength, 0.1925F * strength, 0.28F * strength);
        spot(view, consumer, head, 0.02F * size * (float) Math.sqrt(zoom),
                0.8F * strength, 0.95F * strength, strength);
    }

    /** When one shell ellipse starts to grow. */
    private static float ringDelay(int shell, int index) {
        // Examples: shell 0 starts at 1.2 s; shell 2, ellipse 1 starts at 1.2 + 0.5 + 0.1 = 1.8 s.
        return shell == 0 ? 1.2F : 1.2F + 0.25F * shell + 0.1F * index;
    }

    /** One shell's orbital radius, compressed as shells are added so the outermost stays
     * within {@link #OUTER_SHELL}. */
    private static float shellRadius(Elements.Element element, int shell) {
        // With 7 shells the outer radius is 2.32, so every radius is scaled by 1.3 / 2.32 ≈ 0.56.
        // With 3 shells the outer radius is 1.28 ≤ 1.3, so nothing is compressed.
        float outer = SHELL_RADII[element.shells().size() - 1];
        return SHELL_RADII[shell] * Math.min(1.0F, OUTER_SHELL / outer);
    }

    /** Fixed orientations for each shell's ellipses. */
    private static Matrix3f ringBasis(int shell, int index, int count) {
        // Shells 4 and up fan their ellipses evenly about Z, with a tilt that cycles through 30°,
        // 48° and 66°.
        if (shell >= 4) {
            return new Matrix3f().rotateZ((float) (Math.PI * index / count + 0.4 * shell))
                    .rotateX((float) Math.toRadians(30 + 18 * (shell % 3)));
        }
        if (shell == 3) {
            // Shell 3 spreads its ellipses by tilt angle, 25° apart, rather than by rotation about
            // Z.
            return new Matrix3f().rotateY((float) Math.toRadians(35)).rotateX((float) Math.toRadians(40 + 25 * index));
        }
        if (shell == 2) {
            return new Matrix3f().rotateZ((float) (Math.PI * index / count + 1.1)).rotateX((float) Math.toRadians(50));
        }
        if (shell == 0) {
            return new Matrix3f().rotateZ((float) Math.toRadians(30)).rotateY((float) Math.toRadians(15))
                    .rotateX((float) Math.toRadians(72));
        }
        // Reached only by shell 1, whose ellipses are fanned about Z and tilted 66°.
        return new Matrix3f().rotateZ((float) (Math.PI * index / count + 0.4)).rotateX((float) Math.toRadians(66));
    }

    /** A closed orbit: quads between successive ellipse points turned to face the eye, drawn
     * with front and back faces. */
    private static void ring(Frame view, VertexConsumer consumer, Matrix3f basis, Vector3f centre,
                             float radius, int segments, float scale, float width, float strength) {
        // The first point only seeds previous, so quads start from the second point.
        Vector3f previous = null;
        // Looping through i = segments closes the ring: 121 points give 120 quads.
        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2;
            Vector3f local = basis.transform(new Vector3f(
                    (float) Math.cos(angle), (float) Math.sin(angle), 0.0F)).mul(radius);
            Vector3f at = place(local, centre, scale);
            if (previous != null) {
                Vector3f across = new Vector3f(at).sub(previous)
                        .cross(new Vector3f(view.eye()).sub(previous));
                // Quads facing edge-on to the eye are skipped rather than normalised from zero.
                if (across.lengthSquared() > 1.0E-10F) {
                    across.normalize().mul(width);
                    Vector3f p0 = new Vector3f(previous).sub(across);
                    Vector3f p1 = new Vector3f(previous).add(across);
                    Vector3f p2 = new Vector3f(at).add(across);
                    Vector3f p3 = new Vector3f(at).sub(across);
                    float r = strength * 0.44F, g = strength * 0.72F, b = strength;
                    GalaxyHologram.flat(consumer, view.matrix(), view.normal(), p0, p1, p2, p3, r, g, b);
                    GalaxyHologram.flat(consumer, view.matrix(), view.normal(), p3, p2, p1, p0, r, g, b);
                }
            }
            previous = at;
        }
    }

    /** A drift of puff sprites around a centre, turning on a slow cloud clock;
     * {@code strength} is the whole bank's brightness multiplier. */
    private static void puffs(Frame view, VertexConsumer consumer, float[][] puffs, Vector3f centre,
                              float scale, float strength, float r, float g, float b, float drift) {
        // A nearly dark bank is skipped entirely.
        if (strength <= 0.002F) {
            return;
        }
        float clock = view.clock();
        // The whole bank turns about the model's local vertical at drift radians per clock unit.
        float turn = clock * drift;
        float cos = (float) Math.cos(turn);
        float sin = (float) Math.sin(turn);
        for (float[] puff : puffs) {
            // Each puff bobs on its own phase.
            float bob = 0.04F * (float) Math.sin(clock * 0.6F + puff[5]);
            Vector3f local = new Vector3f(puff[0] * cos - puff[1] * sin,
                    puff[0] * sin + puff[1] * cos, puff[2] * (1.0F + bob));
            Vector3f at = place(local, centre, scale);
            float glow = puff[4] * strength;
            // Each puff is a camera-facing quad sized by its own size times the scale.
            GalaxyHologram.quad(consumer, view.matrix(), view.normal(), at,
                    new Vector3f(view.left()).mul(puff[3] * scale),
                    new Vector3f(view.up()).mul(puff[3] * scale),
                    r * glow, g * glow, b * glow);
        }
    }

    /** Drift motes orbiting {@code CENTRE}, brightness following {@code strength}. */
    private static void dust(Frame view, VertexConsumer consumer, float[][] motes, float scale, float strength) {
        // No motes are drawn before the dust fade begins.
        if (strength <= 0.0F) {
            return;
        }
        float clock = view.clock();
        for (float[] mote : motes) {
            // Each mote keeps its own start angle and speed.
            double angle = mote[1] + clock * mote[3];
            Vector3f local = new Vector3f((float) Math.cos(angle) * mote[0],
                    (float) Math.sin(angle) * mote[0],
                    mote[2] * mote[0] * 0.5F + 0.02F * (float) Math.sin(clock * 1.3F + mote[1]));
            Vector3f at = place(local, CENTRE, scale);
            float glow = mote[4] * strength;
            // Warm tint: green and blue are scaled down relative to red.
            spot(view, consumer, at, 0.006F, glow, glow * 0.69F, glow * 0.48F);
        }
    }

    /** The live swirl: every element on a bobbing, tilted orbit around the table, hovered
     * orbits slowing down. Returns world positions indexed by atomic number - 1. */
    private static Vector3f[] swirl(float frame, float clock) {
        // Every element slot advances, including other groups, so switching groups finds them
        // already mid-orbit.
        Vector3f[] at = new Vector3f[ORBITS.length];
        for (int i = 0; i < ORBITS.length; i++) {
            float[] orbit = ORBITS[i];
            // At full hover the speed falls to 15%; the modulo keeps the angle within one turn.
            ORBIT_ANGLE[i] = (ORBIT_ANGLE[i] + frame * orbit[3] * (1.0F - 0.85F * HOVER[i])) % 6.2831855F;
            Vector3f local = new Vector3f((float) Math.cos(ORBIT_ANGLE[i]) * orbit[0],
                    (float) Math.sin(ORBIT_ANGLE[i]) * orbit[0],
                    0.05F * (float) Math.sin(clock * 0.9F + orbit[4]));
            // The flat orbit is turned by its ascend angle about Z, then tilted about X.
            new Matrix3f().rotateZ(orbit[2]).rotateX(orbit[1]).transform(local);
            at[i] = place(local, CENTRE, 1.0F);
        }
        return at;
    }

    private static void elements(Frame view, Vector3f[] swirl, float seconds, float closing,
                                 int gazed, float frame, List<Elements.Element> shown) {
        // Stops after the closing animation, and before entry while seconds is negative.
        if (closing >= CLOSE_SECONDS || (closing < 0 && seconds < 0)) {
            return;
        }
        float clock = view.clock();
        float[] reach = new float[Elements.SHOWN.size()];
        Vector3f[] centres = new Vector3f[reach.length];
        for (Elements.Element element : shown) {
            int i = element.number() - 1;
            // Only the entered group's elements get reach, hover and centres; the arrays stay
            // empty for the rest.
            if (closing >= 0) {
                // Leaving mirrors arriving.
                reach[i] = (float) StarMapTiming.closing(closing, ORBITS[i][0], ORBITS[i][5]);
            } else {
                // Each model arrives after 0.1 s plus its own delay of up to 0.7 s, springing out
                // over 0.8 s.
                reach[i] = (float) StarMapTiming.overshoot((seconds - 0.1F - ORBITS[i][5]) / 0.8F);
            }
            // Hover eases toward 1 for the gazed element and 0 otherwise. At 60 fps (frame ≈
            // 0.017) about 17% of the gap closes per frame; a 0.1 s frame closes it at once.
            HOVER[i] += ((element.number() == gazed ? 1.0F : 0.0F) - HOVER[i])
                    * Math.min(1.0F, frame * 10.0F);
            // Models fly from the crystal to their orbit positions as reach grows.
            centres[i] = new Vector3f(GalaxyHologram.CRYSTAL).lerp(swirl[i], reach[i]);
        }
        // The haze: one pocket for the whole swirl, drifting motes, and a glow around each
        // element that swells on hover.
        float cloud = closing >= 0 ? (1.0F - GalaxyHologram.smooth(closing / 0.5F))
                : GalaxyHologram.smooth(seconds);
        VertexConsumer haze = LiveBuffer.of(view.buffers(), RenderType.eyes(HAZE));
        // The atom vapour bank, shrunk to half scale, as the swirl's central pocket.
        puffs(view, haze, ATOM_PUFFS, CENTRE, SWIRL_CLOUD, cloud, 1.0F, 0.10F, 0.18F, 0.05F);
        // A wider, fainter pocket from the nucleus puffs.
        puffs(view, haze, NUCLEUS_PUFFS, CENTRE, 1.6F, 0.70F * cloud, 1.0F, 0.25F, 0.16F, 0.12F);
        for (Elements.Element element : shown) {
            int i = element.number() - 1;
            if (reach[i] <= 0) {
                continue;
            }
            // Size is clamped to at least 20% so arriving models never collapse to nothing; hover
            // adds 35%.
            float size = MINI * Math.max(0.2F, Math.min(1.0F, reach[i])) * (1.0F + 0.35F * HOVER[i]);
            // The glow behind each model doubles at full hover.
            float glow = 0.22F * Math.min(1.0F, reach[i]) * (1.0F + HOVER[i]);
            GalaxyHologram.quad(haze, view.matrix(), view.normal(), centres[i],
                    new Vector3f(view.left()).mul(size * 0.7F), new Vector3f(view.up()).mul(size * 0.7F),
                    glow, glow * 0.15F, glow * 0.2F);
        }
        VertexConsumer light = LiveBuffer.of(view.buffers(), RenderType.eyes(GalaxyHologram.STAR));
        // Swirl motes follow the same fade as the haze.
        dust(view, light, SWIRL_DUST, 1.0F, cloud);
        for (Elements.Element element : shown) {
            int i = element.number() - 1;
            if (reach[i] <= 0) {
                continue;
            }
            float size = MINI * Math.max(0.2F, Math.min(1.0F, reach[i])) * (1.0F + 0.35F * HOVER[i]);
            float strength = Math.min(1.0F, reach[i]) * (0.7F + 0.3F * HOVER[i]);
            List<Integer> shells = element.shells();
            for (int shell = 0; shell < shells.size(); shell++) {
                // Miniatures use a single ellipse per shell, taken as ellipse 0 of 1.
                Matrix3f basis = ringBasis(shell, 0, 1);
                float radius = shellRadius(element, shell);
                // Rings are scaled by the model size about its own centre.
                ring(view, light, basis, centres[i], radius, 32, size, 0.0012F, 0.2F * strength);
                // Up to eight electrons per shell, each with a short trail.
                int electrons = Math.min(8, shells.get(shell));
                for (int e = 0; e < electrons; e++) {
                    // Three samples, 0.03 clock units apart, form a short tail; k = 0 is the head.
                    for (int k = 2; k >= 0; k--) {
                        double angle = (clock - 0.03F * k) * ELECTRON_SPEED[shell]
                                + e * 2 * Math.PI / electrons;
                        Vector3f local = basis.transform(new Vector3f(
                                (float) Math.cos(angle), (float) Math.sin(angle), 0.0F)).mul(radius);
                        float fade = (1 - k / 3.0F) * strength;
                        spot(view, light, place(local, centres[i], size),
                                (k == 0 ? 0.008F : 0.005F) * (0.6F + 0.4F * size / (MINI * 1.0F)),
                                0.6F * fade, 0.85F * fade, fade);
                    }
                }
            }
            // A ring around the hovered element, fading in on hover.
            if (HOVER[i] > 0.02F) {
                // The hover ring sits just outside the model, at 1.15 times its size.
                LocalStarsHologram.ringAround(light, view.matrix(), view.normal(), centres[i],
                        size * 1.15F, view.left(), view.up(), 0.8F * HOVER[i]);
            }
        }
        for (Elements.Element element : shown) {
            int i = element.number() - 1;
            if (reach[i] <= 0) {
                continue;
            }
            // This size leaves out MINI and is applied through MINI_NUCLEUS instead, so a landed
            // unhovered model gets 0.35 nucleon size.
            float size = Math.max(0.2F, Math.min(1.0F, reach[i])) * (1.0F + 0.35F * HOVER[i]);
            // Adding i to the spin stops all miniature nuclei turning in step.
            Matrix3f spin = new Matrix3f().rotateZ(0.5F * clock + i).rotateX((float) Math.toRadians(20));
            // LANDED with closing −1 shows every nucleon at rest; arrival comes from the moving
            // centre instead.
            nucleons(view, smallNucleus(element), centres[i], spin, 1.0F,
                    LANDED, -1.0F, MINI_NUCLEUS * size);
        }
    }

    /** The element the reader gazes nearest (within the cone), or 0. */
    private static int gazed(Vector3f[] swirl, Vector3f eye, Vector3f look, List<Elements.Element> shown) {
        // Keeps the smallest angle found inside the cone; the strict comparison keeps the earlier
        // element on an exact tie.
        int best = 0;
        float bestAngle = GAZE_DEGREES;
        for (Elements.Element element : shown) {
            int i = element.number() - 1;
            Vector3f towards = new Vector3f(swirl[i]).sub(eye);
            // Skips a model at the eye, whose direction cannot be normalised.
            if (towards.lengthSquared() < 1.0E-6F) {
                continue;
            }
            float angle = (float) Math.toDegrees(towards.normalize().angle(look));
            if (angle < bestAngle) {
                // Reports the atomic number, not the array index.
                best = i + 1;
                bestAngle = angle;
            }
        }
        return best;
    }

    /** Blender atom space to table space: Blender Z (vertical) up to table up. */
    private static Vector3f place(Vector3f blender, Vector3f centre, float scale) {
        // Maps local (x, y, z) to (−x, z, y), so local z becomes up, then scales and offsets. For
        // example, (1, 0, 2) at scale 0.5 becomes centre + (−0.5, 1, 0).
        return new Vector3f(-blender.x, blender.z, blender.y).mul(scale).add(centre);
    }

    /** A square glow patch of half size {@code half}, facing the eye. */
    private static void spot(Frame view, VertexConsumer consumer, Vector3f at, float half,
                             float r, float g, float b) {
        // Glow quads use the view's left and up, so they always face the eye.
        GalaxyHologram.quad(consumer, view.matrix(), view.normal(), at,
                new Vector3f(view.left()).mul(half), new Vector3f(view.up()).mul(half), r, g, b);
    }

    /** A full-UV sprite quad facing the eye, coloured and faded. */
    private static void sprite(Frame view, VertexConsumer consumer, Vector3f at, float half,
                               float r, float g, float b, float alpha) {
        // a and c are half-extents along the view's left and up for the four corners.
        Vector3f a = new Vector3f(view.left()).mul(half);
        Vector3f c = new Vector3f(view.up()).mul(half);
        // Corners go round the quad with full-UV coordinates, so the texture is mirrored in u
        // relative to the left vector.
        vertex(consumer, view, at.x - a.x - c.x, at.y - a.y - c.y, at.z - a.z - c.z, 1, 1, r, g, b, alpha);
        vertex(consumer, view, at.x - a.x + c.x, at.y - a.y + c.y, at.z - a.z + c.z, 1, 0, r, g, b, alpha);
        vertex(consumer, view, at.x + a.x + c.x, at.y + a.y + c.y, at.z + a.z + c.z, 0, 0, r, g, b, alpha);
        vertex(consumer, view, at.x + a.x - c.x, at.y + a.y - c.y, at.z + a.z - c.z, 0, 1, r, g, b, alpha);
    }

    private static void vertex(VertexConsumer consumer, Frame view,
                               float x, float y, float z, float u, float v, float r, float g, float b, float alpha) {
        // Every vertex gets the same normal: world up turned by the pose's normal matrix.
        Vector3f turned = view.normal().transform(new Vector3f(0, 1, 0));
        // Full-bright light and no overlay keep the sprite lit the same everywhere.
        consumer.addVertex(view.matrix(), x, y, z).setColor(r, g, b, alpha).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                .setNormal(turned.x(), turned.y(), turned.z());
    }

    static void text(PoseStack pose, MultiBufferSource buffers, Quaternionf facing, Vector3f at,
                     String text, int colour, float scale, boolean centred) {
        // Uses the client's shared font for measuring and drawing.
        Font font = Minecraft.getInstance().font;
        pose.pushPose();
        // Moves to the anchor, then turns the text to the given facing.
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(facing);
        // Negative x and y flip the font's pixel axes into world orientation, and scale shrinks
        // font pixels to block size.
        pose.scale(-scale, -scale, scale);
        // Centred text shifts left by half its width; otherwise the anchor is the left edge.
        float x = centred ? -font.width(text) / 2.0F : 0.0F;
        // The y offset centres the line vertically; SEE_THROUGH keeps labels visible through the
        // hologram geometry.
        font.drawInBatch(text, x, -font.lineHeight / 2.0F, colour, false, pose.last().pose(),
                buffers, Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
        // Pops the pose pushed above, so the caller's stack is left as it was.
        pose.popPose();
    }
}
