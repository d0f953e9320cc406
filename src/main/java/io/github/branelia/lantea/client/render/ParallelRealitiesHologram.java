package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.branelia.lantea.core.chair.ParallelRealitiesShow;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FastColor;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3f;

/**
 * The parallel-realities hologram: a tree grows from the seat, the room is scanned into light, and an
 * elliptical window opens in front of the chair, showing the scanned room reflected through it - as one
 * of four branches, or as this same room with the chair and its rider across the glass.
 *
 * <p>A spot is drawn only while the straight line from the eye to it crosses the aperture. All timing
 * comes from {@link ParallelRealitiesShow}, which also drives the captions. Outside the show nothing is
 * drawn.
 */
final class ParallelRealitiesHologram {
    /** The chair's centre, shared with {@link ChairHolo}. */
    private static final Vector3f CENTRE = ChairHolo.CENTRE;
    /** The window plane, 2.5 blocks in front of the chair. */
    private static final float WINDOW_Z = -2.5F;
    /** The aperture's half-extents when fully open. */
    private static final float WINDOW_WIDTH = 1.9F;
    private static final float WINDOW_HEIGHT = 1.55F;
    /** How far the aperture's centre sits below the seated eye. */
    private static final float WINDOW_BELOW_EYE = 0.35F;
    /** Hip height above the feet. */
    private static final float HIPS = 0.7F;
    /** Fallback seated eye, chair-relative, used when there is no rider. */
    private static final Vector3f SEATED_EYE = new Vector3f(0.0F, 2.1F, 0.1F);

    /** Tint of each branch's reflected room. */
    private static final float[][] TINTS = {
        {1.0F, 0.80F, 0.47F}, {0.82F, 0.43F, 0.35F}, {0.75F, 0.90F, 1.0F}, {0.63F, 0.55F, 0.86F}
    };

    /** Tint when the window shows this same room (branch -1). */
    private static final float[] SAME_TINT = {0.59F, 0.84F, 1.0F};
    /** The mirrored chair's points: x, y, z, and whether the point rises with the seat. */
    private static final float[][] CHAIR = chair();

    private static float[][] chair() {
        // Fixed seeds rebuild the same point clouds every run.
        final Random random = new Random(61);
        final List<float[]> p = new ArrayList<>();
        for (int i = 0; i < 160; i++) { // rim
            final double a = i / 160.0 * Math.PI * 2.0;
            p.add(new float[] { (float) Math.cos(a) * 1.0F, 0.12F, (float) Math.sin(a) * 1.0F, 0.0F });
            p.add(new float[] { (float) Math.cos(a) * 0.78F, 0.12F, (float) Math.sin(a) * 0.78F, 0.0F });
        }
        for (int i = 0; i < 240; i++) { // seat disc
            final double a = random.nextDouble() * Math.PI * 2.0;
            // The square root keeps points evenly spread over the disc area instead of bunching at
            // the centre.
            final float r = (float) Math.sqrt(random.nextFloat());
            p.add(new float[] { (float) Math.cos(a) * r, 0.12F, (float) Math.sin(a) * r, 0.0F });
        }
        for (int i = 0; i < 120; i++) { // pillar
            final double a = random.nextDouble() * Math.PI * 2.0;
            p.add(new float[] { (float) Math.cos(a) * 0.2F, -random.nextFloat() * 0.45F, (float) Math.sin(a) * 0.2F, 1.0F });
        }
        for (int i = 0; i < 160; i++) { // base
            p.add(new float[] { (random.nextFloat() - 0.5F) * 0.8F, -random.nextFloat() * 0.10F,
                (random.nextFloat() - 0.5F) * 0.7F, 1.0F });
        }
        for (int side = -1; side <= 1; side += 2) { // armrests
            for (int i = 0; i < 50; i++) {
                p.add(new float[] { side * (0.42F + random.nextFloat() * 0.06F),
                    0.18F + random.nextFloat() * 0.04F, -0.30F + random.nextFloat() * 0.65F, 1.0F });
            }
        }
        for (int i = 0; i < 260; i++) { // back
            final float up = random.nextFloat();
            p.add(new float[] { (random.nextFloat() - 0.5F) * 0.78F, up * 1.25F,
                -0.36F - up * 0.28F - random.nextFloat() * 0.06F, 1.0F });
        }
        for (int i = 0; i < 60; i++) { // back cap
            p.add(new float[] { (random.nextFloat() - 0.5F) * 0.4F, 1.25F + random.nextFloat() * 0.20F,
                -0.66F - random.nextFloat() * 0.06F, 1.0F });
        }
        return p.toArray(new float[0][]);
    }

    private static final float[][] FIGURE = figure();

    /** The emerging figure: points on the surfaces of a head, torso, arms and legs, each starting
     *  from a scattered position around its home.
     *  Layout: x, y, z (home) | x, y, z (scattered start) | start delay, phase. */
    private static float[][] figure() {
        final Random random = new Random(73);
        final float[][] p = new float[760][];
        for (int i = 0; i < p.length; i++) {
            // choose the part, and its home
            final float[] home;
            // Index ranges give 170 head, 230 torso, 120 arm and 240 leg points. Even and odd
            // indices alternate sides.
            if (i < 170) { // head
                home = box(random, 0.0F, HIPS + 0.92F, 0.0F, 0.22F, 0.22F, 0.22F);
            } else if (i < 400) { // torso
                home = box(random, 0.0F, HIPS + 0.4F, 0.0F, 0.23F, 0.33F, 0.12F);
            } else if (i < 520) { // arms
                final float side = i % 2 == 0 ? -1.0F : 1.0F;
                home = box(random, side * 0.35F, HIPS + 0.35F, 0.14F, 0.10F, 0.27F, 0.12F);
            } else { // legs
                final float side = i % 2 == 0 ? -1.0F : 1.0F;
                home = box(random, side * 0.12F, HIPS + 0.0F, 0.34F, 0.11F, 0.10F, 0.36F);
            }
            // The start lies up to 1.4 from home and is raised a further 0.3.
            final float[] apart = inBall(random, 1.4F);
            // home, then the scattered start it flies in from, then delay and phase
            p[i] = new float[] { home[0], home[1], home[2],
                home[0] + apart[0], home[1] + apart[1] + 0.3F, home[2] + apart[2],
                random.nextFloat() * 1.2F, random.nextFloat() };
        }
        return p;
    }

    private static float[] box(final Random random, final float cx, final float cy, final float cz,
            final float hx, final float hy, final float hz) {
        final float[] p = { (random.nextFloat() * 2.0F - 1.0F) * hx, (random.nextFloat() * 2.0F - 1.0F) * hy,
            (random.nextFloat() * 2.0F - 1.0F) * hz };
        // Pinning one coordinate to plus or minus its half-extent puts the point on a face. Each
        // axis is chosen with equal chance, whatever the face area.
        final int face = random.nextInt(3); // push the point onto one face
        final float[] h = { hx, hy, hz };
        p[face] = random.nextBoolean() ? h[face] : -h[face];
        return new float[] { cx + p[0], cy + p[1], cz + p[2] };
    }

    private static float[] inBall(final Random random, final float radius) {
        // A cosine drawn evenly in -1..1 gives evenly spread directions. The cube root spreads the
        // radius evenly by volume.
        final double u = random.nextDouble() * 2.0 - 1.0; // uniform direction
        final double a = random.nextDouble() * Math.PI * 2.0;
        final double s = Math.sqrt(1.0 - u * u);
        final float r = (float) Math.cbrt(random.nextDouble()) * radius;
        return new float[] { (float) (Math.cos(a) * s) * r, (float) u * r, (float) (Math.sin(a) * s) * r };
    }

    /** A walking figure's points, shown in branch 0. */
    private static final float[][] WALKER = walker();

    private static final float TEXT_SCALE = 0.0045F;
    /** The caption's offset from the seated eye, and its own plane. */
    private static final float CAPTION_ASIDE = 0.5F;
    private static final float CAPTION_ABOVE = 0.35F;
    private static final float CAPTION_Z = -1.2F;

    private ParallelRealitiesHologram() {}

    private static float[][] walker() {
        final Random random = new Random(67);
        final float[][] p = new float[150][];
        for (int i = 0; i < p.length; i++) {
            final float u = random.nextFloat();
            final float v = random.nextFloat();
            if (i < 40) {
                final double a = u * Math.PI * 2.0;
                final double b = v * Math.PI;
                p[i] = new float[] { (float) (Math.cos(a) * Math.sin(b)) * 0.16F, 1.7F + (float) Math.cos(b) * 0.18F,
                    (float) (Math.sin(a) * Math.sin(b)) * 0.16F };
            } else if (i < 100) {
                p[i] = new float[] { (u - 0.5F) * 0.5F, 0.85F + v * 0.7F, (random.nextFloat() - 0.5F) * 0.25F };
            } else {
                p[i] = new float[] { u < 0.5F ? -0.12F : 0.12F, v * 0.85F, (random.nextFloat() - 0.5F) * 0.15F };
            }
        }
        return p;
    }

    // ---- rendering ----

    static void render(final ChairHolograms.Frame frame, final boolean torn) {
        final double t = frame.seconds();
        // The torn show ends at 33 s, the steady one at 38 s.
        if (t < 0.0 || t > (torn ? 33.0 : 38.0)) {
            return;
        }
        // When not torn, instability is 0, which switches off every instability term below.
        final float instability = torn ? (float) ParallelRealitiesShow.instability(t) : 0.0F;
        final PoseStack matrices = frame.pose();
        final MultiBufferSource buffers = frame.buffers();
        final Vector3f left = frame.left();
        final Vector3f up = frame.up();
        final Vector3f right = new Vector3f(left).negate();
        final Vector3f eye = frame.eye();
        final VertexConsumer light = ChairHolo.lights(buffers);
        // ---- the seed, then the branching tree ----
        final float warm = smooth((t - 0.3) / 1.0) * (1.0F - smooth((t - 7.5) / 1.5));
        // warm rises from t 0.3 to 1.3 and fades from 7.5 to 9.0.
        if (warm > 0.0F) {
            final Vector3f seat = new Vector3f(up).mul(-0.75F).add(CENTRE);
            // For the first two seconds only a pulsing seed shows; then the tree grows.
            if (t < 2.0) {
                // The two seed halves pulse 0.03 to 0.09 either side of centre.
                final float hold = 0.06F + 0.03F * (float) Math.sin(t * 6.0);
                for (int s = -1; s <= 1; s += 2) {
                    ChairHolo.spot(light, matrices,
                        new Vector3f(right).mul(s * hold).add(seat).add(new Vector3f(up).mul(0.30F)),
                        0.03F, left, up, 0.7F * warm, 0.86F * warm, warm);
                }
                ChairHolo.spot(light, matrices, new Vector3f(up).mul(0.30F).add(seat),
                    0.018F, left, up, warm, 0.9F * warm, 0.75F * warm);
            } else {
                branch(light, matrices, seat, (float) (Math.PI / 2.0), 0.30F, 0, 200.0F,
                    ParallelRealitiesShow.grown(t), warm, (float) t, right, up, left);
            }
        }
        // ---- how far the window is open ----
        final float open = (float) (torn ? ParallelRealitiesShow.tornWindow(t) : ParallelRealitiesShow.window(t));
        // ---- the room scan: a radial sweep lights up the scanned points ----
        final float[][] scan = t >= 8.0 ? RoomScan.points(frame) : new float[0][];
        // Scanned points are fetched only from 8 s on. Before then the array is empty and both
        // scan loops draw nothing.
        final float cloud = smooth((t - 8.5) / 0.6) * (1.0F - smooth((t - 23.0) / 2.0));
        if (cloud > 0.0F) {
            final float reach = (float) ParallelRealitiesShow.scanned(t);
            for (final float[] point : scan) {
                final float flat = (float) Math.hypot(point[0], point[2]); // the sweep is radial, in plan
                if (flat > reach) {
                    continue;
                }
                // The brightness falls from the front of the sweep, so a point 0.4 behind it gets
                // 0.5 and one 0.8 or more behind gets 0.
                final float ahead = Math.max(0.0F, 1.0F - Math.abs(flat - reach) / 0.8F);
                final float spark = cloud * (0.07F + 0.75F * ahead); // the swept past stays faintly lit
                ChairHolo.spot(light, matrices, new Vector3f(point[0], point[1], point[2]),
                    0.012F, left, up, (0.47F + 0.5F * ahead) * spark, (0.67F + 0.33F * ahead) * spark, spark);
            }
        }
        // ---- what the window shows: one of four branches, or this same room (-1) ----
        int reality = ParallelRealitiesShow.branch(t);
        float lock = (float) ParallelRealitiesShow.steadiness(t);
        if (instability > 0.0F) { // while unstable, flicker between the branches
            // floor holds the same step, and so the same branch, for 1 / (3 + 14 * instability) seconds.
            // At instability 0.5 that is a tenth of a second.
            final long flick = (long) Math.floor(t * (3.0 + 14.0 * instability));
            // Multiplying the step count by a large odd constant scrambles consecutive steps, so
            // the picks do not cycle in order. floorMod keeps the result in 0..4, and 4 stands for
            // the same room.
            final int pick = (int) Math.floorMod(flick * 2654435761L, 5L);
            reality = pick == 4 ? -1 : pick;
            lock = 0.35F + 0.65F * (float) Math.abs(Math.sin(flick * 1.7));
        }
        final AbstractClientPlayer who = RoomScan.rider(frame);
        final Vector3f seatedEye = who == null ? SEATED_EYE : RoomScan.inChair(frame, who.getEyePosition());
        // The window follows the eye sideways and sits 0.35 below it.
        final Vector3f window = new Vector3f(seatedEye.x, seatedEye.y - WINDOW_BELOW_EYE, WINDOW_Z);
        // Only once the window is open, the viewer is in front of it, and the scan has spread.
        final boolean inView = open > 0.02F && eye.z > WINDOW_Z + 0.05F && t >= 11.0;
        // Requiring eye.z above WINDOW_Z + 0.05 is also what keeps the division in throughWindow
        // well defined for every call in this block.
        if (inView) {
            final float[] tint = reality == -1 ? SAME_TINT : TINTS[reality];
            final float day = open * lock;
            // Every scanned point, reflected through the window; branches 1 and 3 thin it out.
            for (final float[] point : scan) {
                // Each scanned point is x, y, z, then r, g, b, then a seed, then a flag that marks
                // it gold when positive.
                final float seed = point[6];
                final boolean gold = point[7] > 0.0F;
                if (reality == 1 && seed < 0.45F) {
                    continue; // branch 1 drops part of the room
                }
                if (reality == 3 && seed < 0.97F) {
                    continue; // branch 3 keeps only a few points
                }
                final Vector3f mirrored = reflect(point[0], point[1], point[2]);
                // The scramble and the sinking are applied before the aperture test, so clipping
                // uses the position that is actually drawn.
                if (instability > 0.0F) { // instability scatters the points
                    final float scramble = instability * 0.35F;
                    mirrored.add(scramble * (float) Math.sin(t * 23.0 + seed * 91.0),
                        scramble * (float) Math.sin(t * 19.0 + seed * 57.0),
                        scramble * (float) Math.sin(t * 17.0 + seed * 33.0));
                }
                if (reality == 1 && seed < 0.7F) {
                    // The drop runs from 0 up to just under 4 blocks and jumps back to the top
                    // every 5 seconds, because 4 / 0.8 is 5.
                    mirrored.y -= (float) ((t * 0.8 + seed * 5.0) % 4.0); // branch 1: points sink and wrap around
                }
                if (!throughWindow(mirrored, eye, window, open)) {
                    continue; // outside the aperture
                }
                final boolean fire = reality == 2 && seed > 0.6F; // branch 2: some points turn white
                // Gold points shine fully in branch 0 and at 0.85 in the other branches. Plain
                // points shine at 0.55.
                final float wax = day * (gold ? (reality == 0 ? 1.0F : 0.85F) : 0.55F);
                // The point's own colour is blended 45% with 55% of the branch tint.
                final float r = fire ? 0.92F : 0.45F * point[3] + 0.55F * tint[0];
                final float g = fire ? 0.96F : 0.45F * point[4] + 0.55F * tint[1];
                final float b = fire ? 1.0F : 0.45F * point[5] + 0.55F * tint[2];
                ChairHolo.spot(light, matrices, mirrored, gold ? 0.020F : 0.012F, left, up, wax * r, wax * g, wax * b);
                if (reality == 2 && seed > 0.93F) { // branch 2: a few points drip
                    for (int slow = 1; slow <= 4; slow++) {
                        // The echoes hang 0.12 * (0.5 + seed) apart, about 0.17 to 0.18 for these
                        // seeds. Each one is clipped on its own, so a drip can leave the aperture
                        // partway.
                        final Vector3f echo = new Vector3f(mirrored).sub(0.0F, slow * 0.12F * (0.5F + seed), 0.0F);
                        if (throughWindow(echo, eye, window, open)) {
                            ChairHolo.spot(light, matrices, echo, 0.008F, left, up, 0.85F * wax, 0.92F * wax, wax);
                        }
                    }
                }
            }
            if (reality == 0) { // branch 0: three figures walking around
                for (int person = 0; person < 3; person++) {
                    // Each walker circles radius 4 about room point (0, 1.5), 2.1 radians apart,
                    // taking about 42 s per lap. After reflection its z runs from -10.5 to -2.5.
                    final double around = t * 0.15 + person * 2.1;
                    final Vector3f at = reflect((float) Math.cos(around) * 4.0F, 0.0F,
                        (float) Math.sin(around) * 4.0F + 1.5F);
                    for (final float[] p : WALKER) {
                        final Vector3f dot = new Vector3f(at).add(p[0], p[1], p[2]);
                        if (throughWindow(dot, eye, window, open)) {
                            final float wax = 0.55F * day;
                            ChairHolo.spot(light, matrices, dot, 0.010F, left, up, wax, 0.84F * wax, 0.6F * wax);
                        }
                    }
                }
            }
            // The same room: the chair, reflected through the window like everything else, with its
            // seat at the rider's height, then the figure gathering on it.
            if (reality == -1) {
                final float arriving = smooth((t - 23.0) / 1.2) * open;
                // With no rider, the feet are taken 1.62 below the fallback eye, at y 0.48.
                final Vector3f sitter = who == null ? new Vector3f(SEATED_EYE).sub(0.0F, 1.62F, 0.0F)
                    : RoomScan.inChair(frame, who.position());
                final Vector3f seatAt = reflect(0.0F, 0.0F, 0.0F);
                final Vector3f occupant = reflect(sitter.x, sitter.y, sitter.z);
                // Points flagged to rise sit on this seat height, which is the occupant's feet
                // plus HIPS less 0.08. The rim and seat-disc points stay at the reflected floor
                // origin.
                final float seatY = occupant.y + HIPS - 0.08F;
                for (final float[] c : CHAIR) {
                    final Vector3f at = new Vector3f(seatAt.x + c[0],
                        c[3] > 0.0F ? seatY + c[1] : seatAt.y + c[1], seatAt.z + c[2]);
                    if (throughWindow(at, eye, window, open)) {
                        ChairHolo.spot(light, matrices, at, 0.014F, left, up,
                            0.67F * arriving, 0.88F * arriving, arriving);
                    }
                }
                // The figure gathers where the rider sits.
                emerge(light, matrices, t, occupant, eye, window, open, instability, torn, left, up);
            }
        }
        // ---- the window's rim ----
        if (open > 0.0F) {
            for (int i = 0; i < 240; i++) {
                final double a = i / 240.0 * Math.PI * 2.0;
                final float wobble = 1.0F
                    + (0.012F + 0.20F * instability) * (float) Math.sin(t * (20.0 + 30.0 * instability) + i * 3.0)
                    + 0.16F * instability * (float) Math.sin(i * 0.11 + t * 9.0);
                final Vector3f at = new Vector3f(window).add(
                    (float) Math.cos(a) * WINDOW_WIDTH * open * wobble,
                    (float) Math.sin(a) * WINDOW_HEIGHT * open * wobble, 0.0F);
                // The rim twinkles between 0.1 and 1 times open.
                final float wax = open * (0.55F + 0.45F * (float) Math.sin(t * 5.0 + i));
                final float glow = wax * (1.0F + instability); // instability brightens the rim
                ChairHolo.spot(light, matrices, at, 0.012F, left, up, glow, glow * (0.94F - 0.4F * instability),
                    glow * (1.0F - 0.55F * instability));
            }
        }
        // ---- closing: sparks burst outward from the window ----
        final double crack = torn ? 31.0 : 34.5;
        // This rises over 0.4 s from crack and fades from crack + 0.6 over 1.4 s when torn, or 2.4
        // s otherwise.
        final float sparks = smooth((t - crack) / 0.4)
            * (1.0F - smooth((t - crack - 0.6) / (torn ? 1.4 : 2.4)));
        if (sparks > 0.0F) {
            // A fixed seed gives every frame the same directions and fractions. Only age changes,
            // so each spark moves steadily outward instead of jumping. Torn sparks spread at up to
            // 5 blocks per second, the others at 1.4.
            final Random grain = new Random(71);
            final float age = (float) (t - crack);
            for (int i = 0; i < (torn ? 420 : 90); i++) {
                final double a = grain.nextDouble() * Math.PI * 2.0;
                final float r = age * (torn ? 5.0F : 1.4F) * grain.nextFloat();
                final Vector3f at = new Vector3f(window).add((float) Math.cos(a) * r,
                    (float) Math.sin(a) * r * 1.2F, grain.nextFloat() * 0.3F);
                ChairHolo.spot(light, matrices, at, 0.012F, left, up, sparks, 0.94F * sparks, 0.86F * sparks);
            }
        }
        // ---- haze: the tear's flash and the window's soft glow ----
        final VertexConsumer haze = ChairHolo.haze(buffers);
        if (torn && t >= 31.0) { // the flash as the window tears
            final float flash = 1.0F - smooth((t - 31.0) / 1.2);
            ChairHolo.spot(haze, matrices, window, 3.0F, left, up, 0.6F * flash, 0.55F * flash, 0.5F * flash);
        }
        if (open > 0.0F) { // a soft glow over the open window
            ChairHolo.spot(haze, matrices, window, WINDOW_HEIGHT * open * 1.2F, left, up,
                0.05F * open, 0.06F * open, 0.08F * open);
        }
        // In the same-room branch the rider also appears seated across the window.
        if (inView && !torn && reality == -1 && who != null) {
            other(matrices, buffers, frame, t, who, open);
        }
        // Name the shown branch while it is steady enough.
        if (inView && reality != -1 && lock > 0.3F) {
            ChairHolo.text(matrices, buffers, frame.facing(),
                new Vector3f(window).add(0.0F, WINDOW_HEIGHT + 0.15F, 0.0F),
                Component.translatable("lantea.parallel_realities.branch." + reality).getString(),
                ShowText.colour(open * lock * 0.8F, 0xDCE6FF), TEXT_SCALE, true);
        }
        ShowText.caption(matrices, buffers, frame.facing(),
            torn ? ParallelRealitiesShow.TORN_CAPTIONS : ParallelRealitiesShow.CAPTIONS, t,
            // Beside and a little above the seated eye, on its own plane.
            new Vector3f(seatedEye).add(CAPTION_ASIDE, CAPTION_ABOVE, 0.0F).setComponent(2, CAPTION_Z),
            up, TEXT_SCALE, false, 0xCFE6FF);
    }

    /** Draws the rider seated in the reflected chair with their own skin, fading in with the window,
     *  head turned away. */
    private static void other(
        final PoseStack matrices,
        final MultiBufferSource buffers,
        final ChairHolograms.Frame frame,
        final double t,
        final AbstractClientPlayer otherEntity,
        final float open) {
        final float shown = smooth((t - 26.8) / 2.0) * open;
        final Minecraft client = Minecraft.getInstance();
        if (shown <= 0.01F) {
            return;
        }
        final EntityRenderer<? extends Player> renderer = client.getEntityRenderDispatcher().getSkinMap()
            .get(otherEntity.getSkin().model());
        // Returns when the skin map holds no player renderer for this skin model.
        if (!(renderer instanceof PlayerRenderer pr)) {
            return;
        }
        @SuppressWarnings("unchecked")
        final PlayerModel<AbstractClientPlayer> model = (PlayerModel<AbstractClientPlayer>) (PlayerModel<?>) pr.getModel();
        model.riding = true;
        model.crouching = false;
        model.young = false;
        model.attackTime = 0.0F;
        // The clock in seconds is turned into ticks for the animation.
        model.setupAnim(otherEntity, 0.0F, 0.0F, frame.clock() * 20.0F, 0.0F, 0.0F);
        model.head.yRot = (float) ParallelRealitiesShow.headAway(t);
        model.head.xRot = 0.0F;
        // The hat layer copies the head pose so the overlay turns with it.
        model.hat.copyFrom(model.head);
        // The usual living-entity transform, placed at the reflected seat.
        final Vector3f sitter = RoomScan.inChair(frame, otherEntity.position());
        final Vector3f seat = reflect(sitter.x, sitter.y, sitter.z);
        matrices.pushPose();
        matrices.translate(seat.x, seat.y, seat.z);
        matrices.mulPose(Axis.YP.rotationDegrees(180.0F));
        matrices.scale(-1.0F, -1.0F, 1.0F);
        matrices.scale(0.9375F, 0.9375F, 0.9375F);
        matrices.translate(0.0F, -1.501F, 0.0F);
        final VertexConsumer skin = LiveBuffer.of(buffers,
            RenderType.entityTranslucentEmissive(otherEntity.getSkin().texture()));
        // 0xF000F0 is full block and sky light. Alpha follows the fade, capped at 0.8.
        model.renderToBuffer(matrices, skin, 0xF000F0, OverlayTexture.NO_OVERLAY,
            FastColor.ARGB32.colorFromFloat(0.8F * shown, 0.72F, 0.88F, 1.0F));
        matrices.popPose();
    }

    /** The figure gathering from scattered points onto the reflected seat. Points in flight are drawn
     *  as streaks; once landed they keep a small drift and dim as the figure settles. */
    private static void emerge(final VertexConsumer light, final PoseStack matrices, final double t,
            final Vector3f seat, final Vector3f eye, final Vector3f window, final float open,
            final float instability, final boolean torn, final Vector3f left, final Vector3f up) {
        // The argument reaches 0 at t 23.4. Each point's own landing window starts between 24 and
        // 25.2 s, following its delay.
        final float wax = smooth((t - 24.0 + 0.6) / 0.8) * open;
        if (wax <= 0.0F) {
            return;
        }
        // Landed points dim once the figure has settled.
        final float settled = 1.0F - 0.7F * smooth((t - 26.8 - 0.5) / 1.5);
        for (final float[] p : FIGURE) {
            float reach = ChairHolo.reach(t, 24.0 + p[6], 1.6);
            // This is the same landing fraction taken 0.07 s earlier, and it supplies the streak's
            // tail.
            float echo = ChairHolo.reach(t - 0.07, 24.0 + p[6], 1.6);
            if (torn) { // instability pulls the figure apart again
                // When instability is 1, every point is pushed back to its scattered start.
                reach *= 1.0F - instability;
                echo *= 1.0F - instability;
            }
            final Vector3f at = spot(p, reach, t).add(seat);
            final Vector3f was = spot(p, echo, t - 0.07).add(seat);
            // Only the current position is clipped, so a streak's tail may reach outside the
            // aperture.
            if (!throughWindow(at, eye, window, open)) {
                continue;
            }
            final float twinkle = 0.7F + 0.3F * (float) Math.sin(t * 7.0 + p[7] * 40.0);
            final float intensity = wax * twinkle * (reach < 1.0F ? 0.9F : settled);
            // Points still in flight streak from where they were a moment ago
            if (reach > 0.0F && reach < 1.0F) {
                ChairHolo.streak(light, matrices, was, at, 0.010F, left, up,
                    0.8F * intensity, 0.9F * intensity, intensity);
            } else {
                ChairHolo.spot(light, matrices, at, 0.011F, left, up,
                    0.8F * intensity, 0.9F * intensity, intensity);
            }
        }
    }

    /** Where a figure point is at the given landing fraction, with a small seeded drift so the
     *  landed figure never holds still. */
    private static Vector3f spot(final float[] p, final float reach, final double t) {
        final float rush = (float) Math.sin(t * 1.3 + p[7] * 20.0) * 0.05F;
        final Vector3f from = new Vector3f(p[3] + rush, p[4] + rush, p[5] - rush);
        // A negative reach is clamped, leaving the point at its start.
        return from.lerp(new Vector3f(p[0], p[1], p[2]), Math.max(0.0F, reach));
    }

    /** Draws one segment of the growing tree and, once it is fully grown, its two child branches,
     *  each shorter and shifted in hue. */
    private static void branch(VertexConsumer light, PoseStack matrices,
            final Vector3f from, final float angle, final float length, final int generation,
            final float hue, final double grown, final float wax, final float t,
            final Vector3f right, final Vector3f up, final Vector3f left) {
        // Stops at generation 8, so at most 511 segments are drawn, each with 7 dots. Segment
        // length falls from 0.30 to about 0.041, because 0.78 to the eighth power is about 0.137.
        if (generation > grown || generation > 8) {
            return;
        }
        // This is the drawn fraction of this segment. Children start only once it reaches 1, so
        // the tree grows one generation per unit of grown.
        final float reach = (float) Math.min(1.0, grown - generation);
        // An angle of pi / 2 points straight up, and each child turns 0.42 radians either way.
        final Vector3f direction = new Vector3f(right).mul((float) Math.cos(angle))
            .add(new Vector3f(up).mul((float) Math.sin(angle)));
        final Vector3f tip = new Vector3f(direction).mul(length * reach).add(from);
        final float[] color = hue(hue);
        final float intensity = wax * (0.9F - generation * 0.06F);
        for (int dot = 0; dot <= 6; dot++) {
            final Vector3f at = new Vector3f(from).lerp(tip, dot / 6.0F);
            ChairHolo.spot(light, matrices, at, Math.max(0.004F, 0.011F - generation * 0.0008F), left, up,
                color[0] * intensity, color[1] * intensity, color[2] * intensity);
        }
        if (reach >= 1.0F) {
            final float sway = (float) Math.sin(t * 0.5F + generation) * 0.03F;
            branch(light, matrices, tip, angle - 0.42F + sway, length * 0.78F, generation + 1,
                hue - 18.0F, grown, wax, t, right, up, left);
            branch(light, matrices, tip, angle + 0.42F, length * 0.78F, generation + 1,
                hue + 18.0F, grown, wax, t, right, up, left);
        }
    }

    /** Mirrors a point through the window plane. */
    private static Vector3f reflect(final float x, final float y, final float z) {
        // Mirrors z about -2.5 as z' = -5 - z, so the chair origin lands at -5 and a point at z 1
        // lands at -6. Anything on the room side ends up behind the plane, where throughWindow
        // accepts it.
        return new Vector3f(x, y, 2.0F * WINDOW_Z - z);
    }

    /** Whether the line from the eye to a point crosses the window plane inside the open aperture. */
    private static boolean throughWindow(final Vector3f at, final Vector3f eye, final Vector3f window,
            final float open) {
        if (at.z >= WINDOW_Z) {
            return false; // the room itself - only the reflection comes through
        }
        // The eye is always on the room side of the plane (eye.z > -2.45 is checked before any
        // call) and the point is beyond it, so the denominator is negative and never zero, and
        // across lies between 0 and 1. For example, an eye at z 0 and a point at z -5 give across
        // 0.5, so the ray crosses halfway.
        final float across = (WINDOW_Z - eye.z) / (at.z - eye.z); // where the ray crosses the plane
        final float px = eye.x + across * (at.x - eye.x);
        final float py = eye.y + across * (at.y - eye.y);
        // Dividing by the half-extents scaled by open turns the aperture into a unit circle. open
        // stays above 0.02 on every call, so these divisions are never by zero.
        final float u = (px - window.x) / (WINDOW_WIDTH * open);
        final float v = (py - window.y) / (WINDOW_HEIGHT * open);
        return u * u + v * v <= 1.0F;
    }

    private static float[] hue(final float degrees) {
        // Adding 360 before the second modulo wraps negative hues, so -30 becomes 330 and h is
        // 5.5.
        final float h = (degrees % 360.0F + 360.0F) % 360.0F / 60.0F;
        final float x = 1.0F - Math.abs(h % 2.0F - 1.0F);
        final float[] c = h < 1 ? new float[] { 1, x, 0 } : h < 2 ? new float[] { x, 1, 0 }
            : h < 3 ? new float[] { 0, 1, x } : h < 4 ? new float[] { 0, x, 1 }
            : h < 5 ? new float[] { x, 0, 1 } : new float[] { 1, 0, x };
        // toward white a little
        for (int i = 0; i < 3; i++) {
            // Each channel is lifted into the range 0.45 to 1.
            c[i] = 0.45F + 0.55F * c[i];
        }
        return c;
    }

    private static float smooth(final double t) {
        return (float) ParallelRealitiesShow.smooth(t);
    }

}
