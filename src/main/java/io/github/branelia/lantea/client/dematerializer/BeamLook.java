package io.github.branelia.lantea.client.dematerializer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.dematerializer.BeamCone;
import io.github.branelia.lantea.dematerializer.BeamShown;
import io.github.branelia.lantea.dematerializer.DematerializerNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side drawing of the dematerializer beam: a cone of rays traced against the world, a
 * haze along its axis, mist where rays land, and the columns drawn for taken things.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class BeamLook {

    static final ResourceLocation RAY =
            ResourceLocation.fromNamespaceAndPath("lantea", "textures/misc/dematerializer_ray.png");

    /** Texture for the columns drawn toward the lens for taken things. */
    static final ResourceLocation RAYS =
            ResourceLocation.fromNamespaceAndPath("lantea", "textures/misc/dart_beam_rays.png");

    // ─── cone ───────────────────────────────────────────────────────────────
    private static final int COUNT = 120;
    /**
     * Quads per stripe, joining PIECES + 1 stakes.
     */
    private static final int PIECES = 8;
    /** Length of a stripe's texture repeat in blocks. */
    private static final double RAY_LENGTH = 6.0;
    private static final double PAST = 0.4;
    /** How long a traced silhouette is kept, in game ticks. */
    private static final int TRACE_TICKS = 3;

    // ─── hold ───────────────────────────────────────────────────────────────
    private static final int TAKEN_TICKS = 10;

    // ─── taken things ───────────────────────────────────────────────────────

    /** A taken box, when it was taken, and the lens it is drawn toward. */
    private record Taken(double x, double y, double z, double width, double height, long at, Vec3 lens) {}

    /** Taken things still being drawn on this client. */
    private static final List<Taken> TAKEN = new ArrayList<>();

    /** What each beam was last traced to, and when; weakly keyed by the beam. */
    private static final Map<BeamShown, Rays> TRACED = new WeakHashMap<>();

    private BeamLook() {}

    // ─── taking ─────────────────────────────────────────────────────────────

    static void taken(DematerializerNetwork.TakenS2C message) {
        Minecraft minecraft = Minecraft.getInstance();
        // Entries are stamped with level time, so a message that arrives with no level is dropped.
        if (minecraft.level == null) return;
        TAKEN.add(new Taken(message.x(), message.y(), message.z(), message.width(), message.height(),
                minecraft.level.getGameTime(), new Vec3(message.lensX(), message.lensY(), message.lensZ())));
    }

    /** Forgets taken things and traces once there is no level. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (Minecraft.getInstance().level == null) {
            TAKEN.clear();
            TRACED.clear();
        }
    }

    // ─── the cone ───────────────────────────────────────────────────────────

    /** Deterministic noise in [0, 1) for a ray index and salt. */
    private static double hash(int i, int salt) {
        // The int index widens to long. Shifting right by 11 keeps 53 bits, so dividing by 2^53
        // gives a value in [0, 1) that a double holds exactly. Each salt gives a separate stream
        // per property.
        long h = i * -7046029254386353131L + salt * -4417276706812531889L;
        h ^= h >>> 31;
        h *= -4658895280553007687L;
        h ^= h >>> 29;
        return (h >>> 11) / (double) (1L << 53);
    }

    private static double angle(int i) {
        // Stepping by the golden ratio fraction spreads neighbouring indices evenly around the
        // circle. The hash adds up to 0.35 of a turn of jitter.
        return 2.0 * Math.PI * ((i * 0.6180339887 + 0.35 * hash(i, 1)) % 1.0);
    }

    /** 0 hugs the stem, 1 drives to the rim. */
    private static double out(int i) {
        // Every third ray sits between 0.8 and 1.0 of the rim. The rest take a square root of the
        // hash, spreading them evenly over the disc's area out to 0.92.
        return i % 3 == 0 ? 0.8 + 0.2 * hash(i, 2) : 0.92 * Math.sqrt(hash(i, 2));
    }

    private static double brightness(int i) {
        double h = hash(i, 3);
        // Squared so most rays are dim. The range is [0.3, 1.0).
        return 0.3 + 0.7 * h * h;
    }

    private static double footWidth(int i) {
        // Between 0.3 and 0.85 blocks.
        return 0.3 + 0.55 * hash(i, 4);
    }

    /**
     * Where each stripe struck the world, as a share of its way. Index {@code 120} is the
     * centre ray.
     */
    private static final class Rays {
        /** Share of the way at which each stripe stops. */
        final double[] stop = new double[COUNT + 1];

        /** Whether the stripe ended in something solid. */
        final boolean[] lands = new boolean[COUNT + 1];
        long tracedAt = Long.MIN_VALUE;
        /**
         * Null until the first trace; because a reach never equals null, a new entry always counts
         * as stale and is traced on first use.
         */
        BeamCone.Reach reach;
        double above = Double.NaN;

        /** Whether the trace is old, from the future, or was made for another reach or throat. */
        boolean stale(long now, BeamCone.Reach reach, double above) {
            // Retraces every TRACE_TICKS ticks, when game time goes backwards, or when the throat
            // moves more than 0.2 blocks.
            return now - tracedAt >= TRACE_TICKS
                    || now < tracedAt
                    || !reach.equals(this.reach)
                    || Math.abs(above - this.above) > 0.2;
        }
    }

    /** Stake 0 stands at the mouth; {@code along} measures from the ring, negative before it. */
    private record Cone(Vec3 mouth, Vec3 f, Vec3 u, Vec3 v, double above, double run, double footRadius,
                        boolean grounded) {
        Vec3 start(int i) {
            // Rays start on a small ring of radius up to 0.06 around the mouth. The centre ray
            // starts exactly at the mouth.
            return i == COUNT ? mouth : mouth.add(side(i).scale(0.06 * out(i)));
        }

        /** A stripe's whole way, from its start to where it lands at the far end of the cone. */
        Vec3 way(int i) {
            Vec3 land = i == COUNT
                    ? mouth.add(f.scale(run))
                    : mouth.add(f.scale(run)).add(side(i).scale(footRadius * out(i)));
            return land.subtract(start(i));
        }

        Vec3 side(int i) {
            double a = angle(i);
            return u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
        }

        /** Distance from the ring to a stake. */
        double along(double t) {
            // t = 0 is the mouth, giving -above, and t = 1 gives run - above, the reach length.
            // With above 0.5 and run 4.5, t = 0 gives -0.5 and t = 1 gives 4.0. share is the
            // inverse.
            return -above + t * run;
        }

        /** The stake a distance from the ring falls at. */
        double share(double along) {
            return (along + above) / run;
        }
    }

    /**
     * The cone for a beam: its mouth stands the throat's distance behind the lens, and its run
     * is the reach's length plus that throat.
     */
    private static Cone cone(BeamShown be, float partialTick) {
        BeamCone.Face face = be.beamFace();
        BeamCone.Reach reach = be.shownReach();
        double above = be.beamThroat(partialTick);
        Vec3 f = new Vec3(face.dx, face.dy, face.dz);
        double run = BeamCone.length(reach) + above;
        // The mouth stands the throat's distance behind the lens.
        return new Cone(BeamView.lens(face).subtract(f.scale(above)), f,
                new Vec3(face.u()[0], face.u()[1], face.u()[2]),
                new Vec3(face.v()[0], face.v()[1], face.v()[2]), above, run,
                BeamCone.radiusAt(run, run), reach.grounded());
    }

    private static Rays traced(BeamShown be, Cone cone, Vec3 corner) {
        Rays rays = TRACED.computeIfAbsent(be, k -> new Rays());
        Level level = be.beamLevel();
        long now = level == null ? 0L : level.getGameTime();
        // With no level, the last trace is reused. A fresh entry then has every stop at 0, so ray
        // and haze draw nothing.
        if (level == null || !rays.stale(now, be.shownReach(), cone.above())) {
            return rays;
        }
        // A grounded beam is traced past the end of its way.
        double most = cone.grounded() ? 1.4 : 1.0;
        for (int i = 0; i <= COUNT; i++) {
            // Cone points are corner-relative; clip needs world positions.
            Vec3 start = corner.add(cone.start(i));
            Vec3 way = cone.way(i);
            // Starting 1% along the way means stop is never below 0.01.
            Vec3 from = start.add(way.scale(0.01));
            Vec3 to = start.add(way.scale(most));
            BlockHitResult hit = level.clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (hit.getType() == HitResult.Type.BLOCK) {
                // Maps the hit back to a share of the whole way: from sits at 0.01 and to at most.
                // For example, with most 1.4 and a hit halfway between them, stop is 0.01 + 1.39 ×
                // 0.5 = 0.705. The max keeps a zero-length way from dividing by zero.
                rays.stop[i] = 0.01 + (most - 0.01)
                        * Math.sqrt(hit.getLocation().distanceToSqr(from)
                                / Math.max(1e-9, to.distanceToSqr(from)));
                rays.lands[i] = true;
            } else {
                // A miss runs the full way, up to 1.4 for a grounded beam.
                rays.stop[i] = most;
                rays.lands[i] = false;
            }
        }
        rays.tracedAt = now;
        rays.reach = be.shownReach();
        rays.above = cone.above();
        return rays;
    }

    // ─── the beam ───────────────────────────────────────────────────────────

    /**
     * Draws a beam: the ground shine when grounded, the rays of each lit run, the haze along
     * the axis, and mist where rays land.
     */
    static void beam(BeamShown be, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        BeamCone.Face face = be.beamFace();
        BeamCone.Reach reach = be.shownReach();
        boolean giving = be.shownGiving();
        double time = (double) (be.beamLevel() == null ? 0L : be.beamLevel().getGameTime()) + partialTick;
        BeamView.Light light = BeamView.of(be).light(be, time, partialTick);
        // Nothing lit: returns before tracing, so traces refresh only while the beam shows.
        if (!light.any()) return;
        double ground = reach.grounded() ? light.grounded() : 0.0;
        Vec3 corner = be.beamCorner(partialTick);
        // The cone is built relative to the beam corner, so the eye must be in the same frame for
        // the facing cross products.
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().subtract(corner);
        Cone cone = cone(be, partialTick);
        Rays rays = traced(be, cone, corner);

        // The shine where the cone meets the ground.
        if (ground > 0) {
            DematerializerRenderer.shine(pose, buffers.getBuffer(BeamRenderTypes.SHINE.apply(DematerializerRenderer.WHITE)),
                    face, reach, 0.6 * ground, giving);
        }

        // Only indices below COUNT are drawn as stripes; the centre ray is drawn as haze.
        VertexConsumer out = buffers.getBuffer(BeamRenderTypes.LIGHT.apply(RAY));
        for (BeamView.Flow run : light.runs()) {
            for (int i = 0; i < COUNT; i++) {
                ray(pose, out, cone, rays, i, run, ground, giving, eye);
            }
        }

        VertexConsumer glow = buffers.getBuffer(BeamRenderTypes.LIGHT.apply(DematerializerRenderer.GLOW));
        for (BeamView.Flow run : light.runs()) {
            haze(pose, glow, cone, rays, run, giving, eye);
        }

        if (ground > 0) mist(pose, glow, cone, rays, light, ground, giving, eye);
    }

    private static void ray(PoseStack pose, VertexConsumer out, Cone cone, Rays rays, int i, BeamView.Flow flow,
                            double ground, boolean giving, Vec3 eye) {
        double stop = rays.stop[i];
        // Turns the run's tail and head, which are distances from the ring, into shares. These are
        // clamped to the mouth and to where the stripe stops.
        double t0 = Math.max(0.0, cone.share(flow.tail()));
        double t1 = Math.min(stop, cone.share(flow.head()));
        if (t1 - t0 <= 0.001) return;

        Vec3 start = cone.start(i);
        Vec3 way = cone.way(i);
        Vec3 dir = way.normalize();
        double length = way.length();
        double foot = footWidth(i);
        double bright = brightness(i);
        double vShift = hash(i, 5);
        boolean lands = rays.lands[i];

        PoseStack.Pose last = pose.last();
        Vec3 prevA = null;
        Vec3 prevB = null;
        int[] prevC = null;
        double prevV = 0;
        for (int k = 0; k <= PIECES; k++) {
            double t = t0 + (t1 - t0) * k / PIECES;
            Vec3 p = start.add(way.scale(t));
            // At right angles to both the stripe and the line of sight, so each strip faces the
            // camera.
            Vec3 side = dir.cross(p.subtract(eye));
            if (side.lengthSqr() < 1e-9) {
                // Dead along the eyeline: skip the piece and break the chain so no quad
                // is joined across the gap it leaves.
                prevA = null;
                continue;
            }
            // Grows from 0.04 at the mouth to the foot width at t = 1, and stays there past it.
            double width = 0.04 + (foot - 0.04) * Math.min(1.0, t);
            side = side.normalize().scale(width * 0.5);
            double along = cone.along(t);
            // Rises from 0.35 at the mouth to 1.0 at t = 1, and reaches 1.62 at t = 1.4.
            double level = 0.35 + 0.65 * t * t
                    + 0.7 * flow.front(along);
            level *= flow.at(along);
            if (lands) {
                // Brighter near where the stripe strikes.
                level *= 1.0 + 0.8 * ground * Math.exp(-(stop - t) * length / 0.8);
            } else {
                // Smooth fade over the last stretch of a stripe that hits nothing.
                double k2 = Math.max(0.0, Math.min(1.0, (stop - t) / (0.35 * stop)));
                // Smoothstep: zero at stop, full 35% of the way before it.
                level *= k2 * k2 * (3.0 - 2.0 * k2);
            }
            int[] core = DematerializerRenderer.tint(0.3 * bright * level, giving);

            Vec3 a = p.subtract(side);
            Vec3 b = p.add(side);
            // Fixed texel density: one texture repeat per RAY_LENGTH blocks.
            double v = vShift + t * length / RAY_LENGTH;
            // The first usable stake only seeds the chain. Each later stake closes a quad with the
            // one before it.
            if (prevA != null) {
                corner(last, out, prevA, 0, prevV, prevC, dir);
                corner(last, out, prevB, 1, prevV, prevC, dir);
                corner(last, out, b, 1, v, core, dir);
                corner(last, out, a, 0, v, core, dir);
            }
            prevA = a;
            prevB = b;
            prevC = core;
            prevV = v;
        }
    }

    /** The glow along the centre ray, widening with the cone. */
    private static void haze(PoseStack pose, VertexConsumer out, Cone cone, Rays rays, BeamView.Flow flow,
                             boolean giving, Vec3 eye) {
        double stop = rays.stop[COUNT];
        double t0 = Math.max(0.0, cone.share(flow.tail()));
        double t1 = Math.min(stop, cone.share(flow.head()));
        if (t1 - t0 <= 0.001) return;

        PoseStack.Pose last = pose.last();
        Vec3 start = cone.start(COUNT);
        Vec3 way = cone.way(COUNT);
        Vec3 dir = way.normalize();
        Vec3 prevA = null;
        Vec3 prevB = null;
        int[] prevC = null;
        for (int k = 0; k <= PIECES; k++) {
            double t = t0 + (t1 - t0) * k / PIECES;
            Vec3 p = start.add(way.scale(t));
            Vec3 side = dir.cross(p.subtract(eye));
            if (side.lengthSqr() < 1e-9) {
                // Same eyeline break as in ray.
                prevA = null;
                continue;
            }
            // Radius grows from 0.06 at the mouth to footRadius at t = 1. The half-width is 1.6
            // times that.
            double radius = 0.06 + (cone.footRadius() - 0.06) * t;
            side = side.normalize().scale(radius * 1.6);
            // Ranges from 0.05 at the mouth to 0.10 at t = 1, scaled by the flow.
            double dim = 0.10 * (0.5 + 0.5 * t) * flow.at(cone.along(t));
            int[] c = DematerializerRenderer.tint(dim, giving);
            Vec3 a = p.subtract(side);
            Vec3 b = p.add(side);
            if (prevA != null) {
                // V is fixed, so the haze samples one texture row along its length.
                corner(last, out, prevA, 0, 0.5, prevC, dir);
                corner(last, out, prevB, 1, 0.5, prevC, dir);
                corner(last, out, b, 1, 0.5, c, dir);
                corner(last, out, a, 0, 0.5, c, dir);
            }
            prevA = a;
            prevB = b;
            prevC = c;
        }
    }

    /** Sprites where landing stripes strike, lit by the runs that cover that point. */
    private static void mist(PoseStack pose, VertexConsumer out, Cone cone, Rays rays, BeamView.Light light,
                             double ground, boolean giving, Vec3 eye) {
        for (int i = 0; i < COUNT; i++) {
            if (!rays.lands[i]) continue;
            double stop = rays.stop[i];
            // The brightest run covering the landing point.
            double along = cone.along(stop);
            double lit = 0;
            for (BeamView.Flow run : light.runs()) {
                // Inclusive at both ends. If no run covers the point, lit stays 0 and the sprite
                // is skipped.
                if (run.head() >= along && run.tail() <= along) {
                    lit = Math.max(lit, run.at(along));
                }
            }
            if (lit <= 0) continue;
            // Pulled back along the ray, off the surface it lands on.
            double size = 0.30 + 0.35 * hash(i, 6);
            Vec3 way = cone.way(i);
            // Pulled back by 0.7 of the sprite's size.
            Vec3 at = cone.start(i).add(way.scale(stop)).subtract(way.normalize().scale(size * 0.7));
            DematerializerRenderer.sprite(pose, out, at, eye, size,
                    DematerializerRenderer.tint(0.16 * brightness(i) * ground * lit, giving));
        }
    }

    private static void corner(PoseStack.Pose last, VertexConsumer out, Vec3 p, float u, double v, int[] c, Vec3 n) {
        // Alpha is always 255, so brightness rides on the colour alone.
        out.addVertex(last, (float) p.x, (float) p.y, (float) p.z)
                .setColor(c[0], c[1], c[2], 255)
                .setUv(u, (float) v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                // Full brightness.
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(last, (float) n.x, (float) n.y, (float) n.z);
    }

    // ─── taken things' columns ──────────────────────────────────────────────

    static boolean anyTaken() {
        return !TAKEN.isEmpty();
    }

    /**
     * Draws each taken thing as a column running from where it stood toward its lens, growing
     * and fading over {@link #TAKEN_TICKS} ticks; expired entries are dropped first.
     */
    static void drawTaken(PoseStack pose, MultiBufferSource buffers, Vec3 camera, double time) {
        // Drops entries older than TAKEN_TICKS, or stamped more than a tick ahead of the current
        // time.
        TAKEN.removeIf(t -> time - t.at() > TAKEN_TICKS || time < t.at() - 1);
        if (TAKEN.isEmpty()) return;
        VertexConsumer out = buffers.getBuffer(BeamRenderTypes.LIGHT.apply(RAYS));
        PoseStack.Pose last = pose.last();
        for (Taken t : TAKEN) {
            Vec3 middle = new Vec3(t.x(), t.y() + t.height() * 0.5, t.z()).subtract(camera);
            Vec3 toLens = t.lens().subtract(camera).subtract(middle);
            double reach = toLens.length();
            // If the lens coincides with the middle, the column points straight up.
            Vec3 axis = reach < 1e-4 ? new Vec3(0, 1, 0) : toLens.scale(1.0 / reach);
            // middle runs from the camera, so this side faces the viewer. The fallback covers
            // looking straight down the axis.
            Vec3 side = axis.cross(middle);
            if (side.lengthSqr() < 1e-9) {
                side = axis.cross(Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0));
            }
            side = side.normalize();

            // Half the box's extent along the axis. For example, an upward axis with height 2
            // gives 1.
            double depth = 0.5 * (Math.abs(axis.y) * t.height() + Math.hypot(axis.x, axis.z) * t.width());
            // The box's full extent across the side direction.
            double across = Math.abs(side.y) * t.height() + Math.hypot(side.x, side.z) * t.width();

            // Eased progress: the far end runs toward the lens, the near end follows.
            double k = Math.clamp((time - t.at()) / TAKEN_TICKS, 0, 1);
            // Ease-out: k = 0.5 gives rise 0.75.
            double rise = 1.0 - (1.0 - k) * (1.0 - k);
            // If the lens lies within the box's depth, the far end sits at the lens from the
            // start.
            double end = reach <= depth ? reach : depth + (reach - depth) * rise;
            // The near end moves from -depth to 0.2 × depth, and never passes the far end.
            double start = Math.min(end, -depth + 1.2 * depth * rise);
            if (end - start < 1e-3) continue;

            Column column = new Column(middle, axis, side, start, end, depth, reach,
                    across * 0.6 * (1.0 - 0.5 * rise));
            // Starts at 1.1 and falls to 0 when k reaches 1.
            double level = 1.1 * Math.pow(1.0 - k, 1.5);
            // A wide pass on the left half of the texture, then a core at 40% width using u from
            // 0.5 to 0.6.
            column.draw(last, out, 1.0, 0.0F, 0.5F, level);
            column.draw(last, out, 0.4, 0.5F, 0.6F, level * 0.9);
        }
    }

    /** Offsets across the column; brightness peaks at the centre and falls to nothing at the edges. */
    private static final double[] ACROSS = {-1, -0.5, 0, 0.5, 1};

    /**
     * A column placed in the world: eight sections along {@link #axis}, four strips across
     * {@link #side}. {@code body} is the distance along the axis over which the column keeps
     * its full half-width {@code half}, and {@code tip} the distance to the lens it tapers toward.
     */
    private record Column(Vec3 middle, Vec3 axis, Vec3 side, double start, double end,
                          double body, double tip, double half) {
        /**
         * Separate from the stripe count, though equal to it.
         */
        private static final int PIECES = 8;

        /** Half-width at a distance along the axis: full up to {@code body}, then tapering. */
        private double halfAt(double s) {
            // No taper when the lens lies within the body.
            if (s <= body || tip <= body) return half;
            // Narrows to 0.06 at the lens, before the draw scale is applied.
            return half + (0.06 - half) * Math.min(1, (s - body) / (tip - body));
        }

        void draw(PoseStack.Pose last, VertexConsumer out, double scale, float u0, float u1, double level) {
            for (int p = 0; p < PIECES; p++) {
                double t0 = (double) p / PIECES;
                double t1 = (double) (p + 1) / PIECES;
                double s0 = start + (end - start) * t0;
                double s1 = start + (end - start) * t1;
                double h0 = halfAt(s0) * scale;
                double h1 = halfAt(s1) * scale;
                // Fades in and out at both ends of the column.
                double g0 = level * Math.min(1, t0 / 0.15) * Math.min(1, (1.0 - t0) / 0.15);
                double g1 = level * Math.min(1, t1 / 0.15) * Math.min(1, (1.0 - t1) / 0.15);
                Vec3 m0 = middle.add(axis.scale(s0));
                Vec3 m1 = middle.add(axis.scale(s1));
                for (int c = 0; c < ACROSS.length - 1; c++) {
                    double a0 = ACROSS[c];
                    double a1 = ACROSS[c + 1];
                    // Maps ACROSS from [-1, 1] onto [u0, u1].
                    float ua0 = (float) (u0 + (u1 - u0) * (a0 + 1) * 0.5);
                    float ua1 = (float) (u0 + (u1 - u0) * (a1 + 1) * 0.5);
                    // Texture V runs from 1 at the start of the column to 0 at its end.
                    corner(last, out, m0.add(side.scale(a0 * h0)), ua0, 1.0 - t0, DematerializerRenderer.tint(g0 * (1 - a0 * a0), false), axis);
                    corner(last, out, m0.add(side.scale(a1 * h0)), ua1, 1.0 - t0, DematerializerRenderer.tint(g0 * (1 - a1 * a1), false), axis);
                    corner(last, out, m1.add(side.scale(a1 * h1)), ua1, 1.0 - t1, DematerializerRenderer.tint(g1 * (1 - a1 * a1), false), axis);
                    corner(last, out, m1.add(side.scale(a0 * h1)), ua0, 1.0 - t1, DematerializerRenderer.tint(g1 * (1 - a0 * a0), false), axis);
                }
            }
        }
    }
}
