package io.github.branelia.lantea.client.jumper;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.branelia.lantea.client.render.KeptMeshes;
import io.github.branelia.lantea.client.render.ObjMaterialRenderer;
import io.github.branelia.lantea.core.jumper.JumperCrystal;
import io.github.branelia.lantea.core.jumper.JumperPods;
import io.github.branelia.lantea.core.jumper.JumperSeats;
import io.github.branelia.lantea.core.jumper.JumperShape;
import io.github.branelia.lantea.jumper.PuddleJumper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Draws the Puddle Jumper from its part models: hull, cabin, ramp, drive pods,
 * crystal bay and glass, with a shimmer while it cloaks.
 */
public final class PuddleJumperRenderer extends EntityRenderer<PuddleJumper> {

    static final ResourceLocation HULL = part("hull");
    static final ResourceLocation HULL_GLOW = part("hull_glow");
    static final ResourceLocation GLASS = part("glass");
    static final ResourceLocation RAMP = part("ramp");
    static final ResourceLocation COCKPIT = part("cockpit");
    static final ResourceLocation COCKPIT_GLOW = part("cockpit_glow");
    static final ResourceLocation REAR = part("rear");
    static final ResourceLocation REAR_GLOW = part("rear_glow");
    static final ResourceLocation CONSOLE = part("console");
    static final ResourceLocation CONSOLE_GLOW = part("console_glow");
    static final ResourceLocation DHD = part("dhd");
    static final ResourceLocation DHD_KEYS = part("dhd_keys");
    static final ResourceLocation SEAT = part("seat");
    static final ResourceLocation DRIVE_SHELL = part("drive_shell");
    static final ResourceLocation DRIVE = part("drive");
    static final ResourceLocation DRIVE_UNIT = part("drive_unit");
    static final ResourceLocation DRIVE_GLOW = part("drive_glow");
    static final ResourceLocation ARMS = part("arms");
    static final ResourceLocation DRIVE_BAY = part("drive_bay");
    static final ResourceLocation DRIVE_BAY_GLOW = part("drive_bay_glow");
    static final ResourceLocation CRYSTAL_HATCH = part("crystal_hatch");
    static final ResourceLocation CRYSTAL_GLASS = part("crystal_glass");
    static final ResourceLocation CRYSTAL_CARD = part("crystal_card");
    static final ResourceLocation CRYSTAL_GLOW = part("crystal_glow");
    static final ResourceLocation REMOTE_CRADLE = part("remote_cradle");
    static final ResourceLocation REMOTE = part("remote");
    static final ResourceLocation REMOTE_GLOW = part("remote_glow");

    /** Every part model the renderer draws. */
    static final List<ResourceLocation> MODELS = List.of(
        HULL, HULL_GLOW, GLASS, RAMP, REAR, REAR_GLOW, COCKPIT, COCKPIT_GLOW,
        CONSOLE, CONSOLE_GLOW, DHD, DHD_KEYS, DRIVE_SHELL, DRIVE, DRIVE_UNIT,
        DRIVE_GLOW, ARMS, DRIVE_BAY, DRIVE_BAY_GLOW, CRYSTAL_HATCH, CRYSTAL_GLASS, CRYSTAL_CARD,
        CRYSTAL_GLOW, SEAT, REMOTE_CRADLE, REMOTE, REMOTE_GLOW);

    private static final float GLASS_ALPHA = 0.40F;
    private static final float CRYSTAL_ALPHA = 0.35F;
    private static final float[] UNSHADED = {1F, 1F, 1F, 1F};
    /** Full bright light at each corner of a quad. */
    private static final int[] FULL_LIGHT = {LightTexture.FULL_BRIGHT, LightTexture.FULL_BRIGHT, LightTexture.FULL_BRIGHT, LightTexture.FULL_BRIGHT};
    /**
     * At RIPPLE_PACE the ripple phase advances 0.35 per tick.
     */
    private static final float RIPPLE = 0.07F;
    private static final float RIPPLE_PACE = 0.35F;
    private static final int WHITE = 0xFFFFFF;
    /** Within this squared distance the cabin is drawn. */
    private static final double CABIN_SEEN_SQR = 24.0 * 24.0;
    /** How far below a seat's top the seat model is placed. */
    private static final double SEAT_HEIGHT = 0.67;
    /** The shift towards the nose applied to a seat after it is swivelled. */
    private static final double SEAT_AHEAD = 0.1;

    /** The horizon cut for the jumper being drawn, if any. */
    private static HorizonClip clip;
    /** The cut for a drive in mid-travel, if any. */
    private static DriveCut driveCut;
    /** The pass for the cut drive parts, when it differs from the main one. */
    private static KeptMeshes.Shine seatShine;
    /**
     * Set only while shape() runs in seen(). outside() uses it for DRIVE and DRIVE_UNIT only while
     * a drive cut is active.
     */
    private static Pass cutting;
    private static boolean lampsOn = true;

    /** Below this fraction of the lights, and past this much cloak, the lamps count as out. */
    static final float LAMPS_OUT = 0.5F;

    /** Glass held back until after the entities, with the light it was drawn at. */
    private static final List<Pane> PANES = new ArrayList<>();

    /** Quads with their winding reversed, for mirrored poses. */
    private static final Map<ResourceLocation, Rewound> REWOUND = new HashMap<>();

    private record Rewound(List<BakedQuad> from, List<BakedQuad> quads) {}

    /** One pane of glass, kept until after the entities draw. */
    private record Pane(PoseStack.Pose pose, List<BakedQuad> quads, float alpha, int light) {}

    /**
     * Each row is a CloakShimmer value, then red, green and blue.
     */
    private static final float[][] FRINGES = {
        {-0.12F, 1F, 0.62F, 0.62F},
        {0F, 0.62F, 1F, 0.62F},
        {0.12F, 0.62F, 0.62F, 1F}
    };
    private static final float FRINGE_ALPHA = 0.40F;
    private static final float FAINT = 0.10F;
    private static final float FRINGE_FADE = 0.25F;
    private static final float SHADOW_GONE = 0.5F;

    /** Where the arms meet the hull. */
    private static final double ARM_Y = 0.65;
    private static final double ARM_HULL_X = -1.866;
    private static final double ARM_POD_X = -3.347;

    public PuddleJumperRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // The jumper casts no entity shadow.
        shadowRadius = 0.0F;
    }

    private static ResourceLocation part(String name) {
        return Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "entity/puddle_jumper/" + name));
    }

    @Override
    public void render(PuddleJumper jumper, float yaw, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float cloak = jumper.cloakProgress(partialTicks);
        // A cloaked jumper stays drawn for those aboard it.
        boolean fromAboard = cloak > 0F && JumperCloak.watchedFromAboard(jumper);
        // Fully cloaked, the jumper is not drawn for anyone outside it.
        if (cloak >= 1F && !fromAboard) {
            return;
        }
        // Past halfway the cloaked jumper is left out of orthographic passes.
        boolean orthographic = RenderSystem.getProjectionMatrix().m33() != 0;
        if (cloak >= LAMPS_OUT && !fromAboard && orthographic) {
            return;
        }
        float bodyYaw = Mth.rotLerp(partialTicks, jumper.yRotO, jumper.getYRot());
        float ramp = jumper.rampProgress(partialTicks);
        float drives = jumper.drivesProgress(partialTicks);
        float lit = jumper.lightsProgress(partialTicks);
        // lampsOn and clip are statics read by shine() and quads() during the draw. They are reset
        // at the end of render so no later call sees this jumper's values.
        lampsOn = lit >= LAMPS_OUT;
        // Without a clip, the quads are not cut against the horizon.
        clip = HorizonClip.seenFromInside(jumper) ? null : HorizonClip.of(jumper, partialTicks, pose.last().pose());

        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        lean(pose, jumper.bank(partialTicks), jumper.nose(partialTicks));

        if (cloak <= 0F || fromAboard) {
            // This is compared against 24 squared, so the cabin shows within 24 blocks.
            double away = entityRenderDispatcher.distanceToSqr(jumper);
            boolean cabin = away < CABIN_SEEN_SQR;
            // Kept meshes are used only when nothing is clipped, since the clip cuts quads anew
            // each frame.
            boolean kept = clip == null && KeptMeshes.usable();
            seen(pose, buffers, light, ramp, drives, cabin, new Bay(jumper.bayProgress(partialTicks), jumper.crystals()),
                swivels(jumper, partialTicks), jumper.remoteIn(), kept, lit);
            // Scorches are drawn in perspective passes only.
            if (!orthographic) {
                JumperScorches.draw(jumper, drives, pose, buffers, light);
            }
        } else {
            shimmer(pose, buffers, light, ramp, drives, cloak, (jumper.tickCount + partialTicks) * RIPPLE_PACE, lit);
        }
        pose.popPose();
        clip = null;
        lampsOn = true;
        super.render(jumper, yaw, partialTicks, pose, buffers, light);
    }

    /** How far the crystal hatch is open, and which crystals are in the bay. */
    private record Bay(float open, int crystals) {}

    private static float[] swivels(PuddleJumper jumper, float partialTicks) {
        // Four seats are always read.
        float[] turned = new float[4];
        for (int seat = 0; seat < turned.length; seat++) {
            turned[seat] = jumper.seatSwivel(seat, partialTicks);
        }
        return turned;
    }

    /** Draws the jumper uncloaked. */
    private static void seen(PoseStack pose, MultiBufferSource buffers, int light, float ramp, float drives,
                             boolean cabin, Bay bay, float[] swivels, boolean remoteIn, boolean kept, float lit) {
        CabinLight.refresh(quads(COCKPIT_GLOW), quads(CONSOLE_GLOW), quads(REAR_GLOW));
        // A drive in mid-travel is cut, so it is drawn frame by frame.
        boolean moving = drives > 0F && drives < 1F;
        RenderType frameType = RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);
        // The frame buffer is only taken when something may be written into it.
        VertexConsumer early = kept && !moving ? null : buffers.getBuffer(frameType);
        // fromCard is false when kept meshes are not wanted or begin() refuses. In that case
        // everything goes frame by frame.
        boolean fromCard = kept && KeptMeshes.begin();

        Pass frameByFrame = null;
        // The frame-by-frame pass is needed for all parts without kept meshes, and for the cut
        // drive parts while a drive moves.
        if (!fromCard || moving) {
            int[] light4 = {light, light, light, light};
            VertexConsumer shaded = early != null ? early : buffers.getBuffer(frameType);
            frameByFrame = (model, modelPose) -> {
                KeptMeshes.Shine shine = shine(model);
                quads(model, modelPose).forEach(quad ->
                    ObjMaterialRenderer.drawQuad(modelPose.last(), shaded, quad, UNSHADED,
                        shine == null ? light4 : CabinLight.lights(shine, quad, light), OverlayTexture.NO_OVERLAY));
            };
        }
        Pass solid = fromCard
            ? (model, modelPose) -> KeptMeshes.draw(model,
                KeptMeshes.inPack() ? quads(model, modelPose) : quads(model), modelPose.last(), light, shine(model))
            : frameByFrame;
        // Far away the bay is shown closed and empty of crystal cards.
        Bay shown = cabin ? bay : new Bay(0F, 0);
        // With kept meshes in use, the cut drive parts go through the frame-by-frame pass.
        cutting = fromCard && moving ? frameByFrame : null;

        shape(pose, ramp, drives, cabin, solid);
        // Cleared so later outside() calls, such as the shimmer's, use only their own pass.
        cutting = null;
        if (cabin) {
            for (int seat = 0; seat < swivels.length; seat++) {
                pose.pushPose();
                // The seat is lowered SEAT_HEIGHT below its top.
                pose.translate(JumperSeats.x(seat), JumperSeats.top(seat) - SEAT_HEIGHT, JumperSeats.z(seat));
                pose.mulPose(Axis.YP.rotationDegrees(-swivels[seat] - (float) JumperSeats.facing(seat)));
                // This shift comes after the swivel, so it follows the way the seat now faces.
                pose.translate(0, 0, -SEAT_AHEAD);
                // shine() reads seatShine for SEAT, so it is set only around this draw.
                seatShine = lampsOn ? CabinLight.seat(seat) : null;
                solid.draw(SEAT, pose);
                seatShine = null;
                pose.popPose();
            }
            // The crystal hatch, turned up about its hinge as the bay opens.
            pose.pushPose();
            // At open = 1 the hatch turns 90 degrees about the hinge at (-0.92, 2.4905) and lifts
            // 0.4. At open = 0.5 it lifts about 0.12.
            double turn = Math.PI / 2 * bay.open();
            pose.translate(-0.92, 2.4905 + 0.4 * (1 - Math.cos(turn)), 0);
            pose.mulPose(Axis.ZP.rotation((float) -turn));
            pose.translate(0.92, -2.4905, 0);
            solid.draw(CRYSTAL_HATCH, pose);
            pose.popPose();
            solid.draw(REMOTE_CRADLE, pose);
            if (remoteIn) {
                solid.draw(REMOTE, pose);
            }
        }
        crystals(pose, shown, (crystal, cardPose) -> solid.draw(CRYSTAL_CARD, cardPose));
        if (fromCard) {
            KeptMeshes.end();
        }
        // Lights are drawn in perspective passes only.
        if (lit > 0F && RenderSystem.getProjectionMatrix().m33() == 0) {
            // Kept lights are used only at full brightness. Partial light goes through the eyes
            // buffer scaled by lit.
            if (kept && lit >= 1F && KeptMeshes.beginLights()) {
                Pass glowing = (model, modelPose) -> KeptMeshes.drawLight(model,
                    quads(model, modelPose), modelPose.last(), WHITE);
                lights(pose, drives, cabin, glowing);
                if (cabin && remoteIn) {
                    glowing.draw(REMOTE_GLOW, pose);
                }
                crystals(pose, shown, (crystal, cardPose) -> KeptMeshes.drawLight(CRYSTAL_GLOW,
                    quads(CRYSTAL_GLOW, cardPose), cardPose.last(), crystal.colour()));
                KeptMeshes.endLights();
            } else {
                VertexConsumer bright = buffers.getBuffer(RenderType.eyes(InventoryMenu.BLOCK_ATLAS));
                Pass glowing = (model, modelPose) -> quads(model, modelPose).forEach(
                    quad -> ObjMaterialRenderer.drawGlow(modelPose.last(), bright, quad, lit, OverlayTexture.NO_OVERLAY));
                lights(pose, drives, cabin, glowing);
                if (cabin && remoteIn) {
                    glowing.draw(REMOTE_GLOW, pose);
                }
                crystals(pose, shown, (crystal, cardPose) -> {
                    // Each channel of the 0xRRGGBB colour is scaled by lit. For example, a red
                    // byte of 0x80 at lit 0.5 gives about 0.25.
                    float red = ((crystal.colour() >> 16) & 0xFF) / 255F * lit;
                    float green = ((crystal.colour() >> 8) & 0xFF) / 255F * lit;
                    float blue = (crystal.colour() & 0xFF) / 255F * lit;
                    quads(CRYSTAL_GLOW, cardPose).forEach(quad -> bright.putBulkData(cardPose.last(), quad,
                        UNSHADED, red, green, blue, 1F, FULL_LIGHT, OverlayTexture.NO_OVERLAY, true));
                });
            }
        }
        pane(pose, GLASS, GLASS_ALPHA, light, buffers);

        crystals(pose, shown, (crystal, cardPose) -> pane(cardPose, CRYSTAL_GLASS, CRYSTAL_ALPHA, light, buffers));
    }

    /**
     * Draws a part as glass. In orthographic passes it goes straight into the
     * glass buffer; otherwise it is kept and drawn after the entities.
     */
    private static void pane(PoseStack pose, ResourceLocation part, float alpha, int light,
                             MultiBufferSource buffers) {
        List<BakedQuad> quads = quads(part, pose);
        // A non-zero m33 marks an orthographic projection, which has no later entity stage for the
        // held glass.
        if (RenderSystem.getProjectionMatrix().m33() != 0) {
            VertexConsumer clear = buffers.getBuffer(CloakRenderTypes.GLASS);
            quads.forEach(quad -> clear.putBulkData(pose.last(), quad, 1F, 1F, 1F, alpha, light,
                OverlayTexture.NO_OVERLAY, true));
            return;
        }
        // The pose is copied because the caller keeps moving and popping its stack after this
        // returns, before the pane is drawn.
        PoseStack held = new PoseStack();
        held.last().pose().set(pose.last().pose());
        held.last().normal().set(pose.last().normal());
        PANES.add(new Pane(held.last(), quads, alpha, light));
    }

    /** Draws the kept panes once the entities are done. */
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Panes are drawn only at AFTER_ENTITIES, and only when some were held this frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || PANES.isEmpty()) {
            return;
        }
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer clear = buffers.getBuffer(CloakRenderTypes.GLASS);
        for (Pane pane : PANES) {
            for (BakedQuad quad : pane.quads()) {
                clear.putBulkData(pane.pose(), quad, 1F, 1F, 1F, pane.alpha(), pane.light(),
                    OverlayTexture.NO_OVERLAY, true);
            }
        }
        // The list is cleared before the flush, so each pane is drawn once. endBatch sends the
        // glass out at this stage rather than later.
        PANES.clear();
        buffers.endBatch(CloakRenderTypes.GLASS);
    }

    /** Places each crystal held in the bay at its slot and draws it. */
    private static void crystals(PoseStack pose, Bay bay, BiConsumer<JumperCrystal, PoseStack> draw) {
        for (JumperCrystal crystal : JumperCrystal.values()) {
            if (!crystal.in(bay.crystals())) {
                continue;
            }
            // CRYSTAL_SLOTS must hold one {x, y, z} slot per crystal, indexed by ordinal.
            double[] slot = JumperShape.CRYSTAL_SLOTS[crystal.ordinal()];
            pose.pushPose();
            pose.translate(slot[0], slot[1], slot[2]);
            draw.accept(crystal, pose);
            pose.popPose();
        }
    }

    /** Draws the jumper while it cloaks: a rippling, fading body with coloured fringes. */
    private static void shimmer(PoseStack pose, MultiBufferSource buffers, int light,
                                float ramp, float drives, float cloak, float phase, float lit) {
        // This is one minus the smoothstep of cloak. Cloak 0.25 gives 0.84, cloak 0.5 gives 0.5,
        // and seen falls below FAINT just past cloak 0.8.
        float seen = 1F - cloak * cloak * (3F - 2F * cloak);
        // The ripple swells to its peak halfway through the cloak and dies back.
        float strength = Mth.sin((float) Math.PI * cloak);
        // The ripple peaks at 0.07 at cloak 0.5 and is zero at both ends.
        float ripple = RIPPLE * strength;

        // Once the body is fainter than FAINT, the shell is skipped and the body switches to the
        // faint type.
        if (seen >= FAINT) {
            VertexConsumer shell = new CloakShimmer(buffers.getBuffer(CloakRenderTypes.SHELL), 0F, ripple, phase);
            outside(pose, ramp, drives, (model, modelPose) -> quads(model, modelPose).forEach(quad ->
                shell.putBulkData(modelPose.last(), quad, 1F, 1F, 1F, 1F, light, OverlayTexture.NO_OVERLAY, true)));
        }

        VertexConsumer body = new CloakShimmer(buffers.getBuffer(
            seen >= FAINT ? CloakRenderTypes.BODY : CloakRenderTypes.BODY_FAINT), 0F, ripple, phase);
        outside(pose, ramp, drives, (model, modelPose) -> quads(model, modelPose).forEach(quad ->
            body.putBulkData(modelPose.last(), quad, 1F, 1F, 1F, seen, light, OverlayTexture.NO_OVERLAY, true)));
        glass(pose, body, light, GLASS_ALPHA * seen);

        // Lamps and fringes are drawn only while the body is at least FAINT.
        if (seen < FAINT) {
            return;
        }
        // The lamps fade with the body.
        VertexConsumer fringes = buffers.getBuffer(CloakRenderTypes.FRINGE);
        VertexConsumer glowing = new CloakShimmer(fringes, 0F, ripple, phase);
        if (lit > 0F) {
            lights(pose, drives, false, (model, modelPose) -> quads(model, modelPose).forEach(quad ->
                glowing.putBulkData(modelPose.last(), quad, UNSHADED, lit, lit, lit, seen, FULL_LIGHT,
                    OverlayTexture.NO_OVERLAY, true)));
        }
        // The fringes fade in over the FRINGE_FADE above FAINT. At seen 0.2 the clamp gives 0.4,
        // so alpha is 0.16 times strength. From seen 0.35 up it is FRINGE_ALPHA times strength.
        float alpha = FRINGE_ALPHA * strength * Mth.clamp((seen - FAINT) / FRINGE_FADE, 0F, 1F);
        for (float[] fringe : FRINGES) {
            // The first column, scaled by strength, goes to CloakShimmer; the other three are the
            // red, green and blue.
            VertexConsumer ghost = new CloakShimmer(fringes, fringe[0] * strength, ripple, phase);
            outside(pose, ramp, drives, (model, modelPose) -> quads(model, modelPose).forEach(quad ->
                ghost.putBulkData(modelPose.last(), quad, UNSHADED, fringe[1], fringe[2], fringe[3], alpha,
                    FULL_LIGHT, OverlayTexture.NO_OVERLAY, true)));
        }
    }

    /** Draws the cockpit and rear, the cabin fittings when close, and the outside. */
    private static void shape(PoseStack pose, float ramp, float drives, boolean cabin, Pass pass) {
        pass.draw(COCKPIT, pose);
        pass.draw(REAR, pose);
        if (cabin) {
            pass.draw(CONSOLE, pose);
            pass.draw(DHD, pose);
            pass.draw(DHD_KEYS, pose);
        }
        outside(pose, ramp, drives, pass);
    }

    /** Draws the hull, the ramp and both drive pods with their bays and arms. */
    private static void outside(PoseStack pose, float ramp, float drives, Pass pass) {
        pass.draw(HULL, pose);

        pose.pushPose();
        turnRamp(pose, ramp);
        pass.draw(RAMP, pose);
        pose.popPose();

        float slide = (float) JumperPods.slide(drives);
        // The drive cut is taken against the jumper's pose, before the drive's own swing.
        Matrix4f jumper = new Matrix4f(pose.last().pose());
        for (int side : new int[]{1, -1}) {
            pose.pushPose();
            swingDrive(pose, side, slide);
            pass.draw(DRIVE_SHELL, pose);
            if (drives > 0F) {
                // The drive is cut only in mid-travel. At 1 it is drawn whole.
                driveCut = drives < 1F ? new DriveCut(jumper, side) : null;
                // Without a frame-by-frame pass, the cut parts go through the given pass.
                Pass cut = driveCut != null && cutting != null ? cutting : pass;
                cut.draw(DRIVE, pose);
                // The unit is sunk after DRIVE is drawn, so only DRIVE_UNIT is lowered.
                sinkUnit(pose, drives);
                cut.draw(DRIVE_UNIT, pose);
                driveCut = null;
            }
            pose.popPose();

            pose.pushPose();
            mirror(pose, side);
            pass.draw(DRIVE_BAY, pose);
            // No arms while the drives are stowed.
            if (drives > 0F && reachArms(pose, slide)) {
                pass.draw(ARMS, pose);
            }
            pose.popPose();
        }
    }

    /** Draws the glowing parts, the cabin ones only when close and the drive ones once deployed. */
    private static void lights(PoseStack pose, float drives, boolean cabin, Pass pass) {
        pass.draw(HULL_GLOW, pose);
        if (cabin) {
            pass.draw(REAR_GLOW, pose);
            pass.draw(COCKPIT_GLOW, pose);
            pass.draw(CONSOLE_GLOW, pose);
        }
        if (drives > 0F) {
            // The drive cut needs the jumper's pose as it was before each drive swings.
            Matrix4f jumper = new Matrix4f(pose.last().pose());
            for (int side : new int[]{1, -1}) {
                pose.pushPose();
                swingDrive(pose, side, (float) JumperPods.slide(drives));
                sinkUnit(pose, drives);
                driveCut = drives < 1F ? new DriveCut(jumper, side) : null;
                pass.draw(DRIVE_GLOW, pose);
                driveCut = null;
                pose.popPose();
                pose.pushPose();
                mirror(pose, side);
                pass.draw(DRIVE_BAY_GLOW, pose);
                pose.popPose();
            }
        }
    }

    /** Draws the glass through a translucent consumer. */
    private static void glass(PoseStack pose, VertexConsumer clear, int light, float alpha) {
        for (BakedQuad quad : quads(GLASS, pose)) {
            clear.putBulkData(pose.last(), quad, 1F, 1F, 1F, alpha, light, OverlayTexture.NO_OVERLAY, true);
        }
    }

    /** Pitches and banks the jumper about its pivot. */
    private static void lean(PoseStack pose, double bank, double nose) {
        // With no lean the pose is left alone.
        if (bank == 0 && nose == 0) {
            return;
        }
        // The pivot is at (0, 1.8, -0.5). Nose turns about x, then bank about z.
        pose.translate(0, 1.8, -0.5);
        pose.mulPose(Axis.XP.rotationDegrees((float) -nose));
        pose.mulPose(Axis.ZP.rotationDegrees((float) -bank));
        pose.translate(0, -1.8, 0.5);
    }

    /** Swings the ramp down about the hinge. */
    private static void turnRamp(PoseStack pose, float ramp) {
        // There is no translate back, so the ramp model is drawn with the hinge as its origin. It
        // swings the full opening angle at ramp = 1.
        pose.translate(0, 0.3146, 4.5423);
        pose.mulPose(Axis.XP.rotationDegrees((float) (JumperShape.RAMP_OPEN_DEGREES * ramp)));
    }

    /** Mirrors the pose across x for the negative side. */
    private static void mirror(PoseStack pose, int side) {
        if (side < 0) {
            // The normal matrix is mirrored along with the pose, so lighting follows the flip.
            pose.last().pose().scale(-1F, 1F, 1F);
            pose.last().normal().scale(-1F, 1F, 1F);
        }
    }

    /** The arms' pod end, in the frame of a fully swung drive. */
    private static final double[] ARM_END = driveLocal(ARM_POD_X, ARM_Y);

    /**
     * Stretches the arms from the hull to where the pod end sits at this swing.
     * Returns false when the pod is too close for the arms to show.
     */
    private static boolean reachArms(PoseStack pose, float out) {
        // This repeats swingDrive's translation and tilt for the given swing and applies them to
        // ARM_END. At out = 1 the end comes back to (ARM_POD_X, ARM_Y), so dx is -1.481, dy is 0
        // and the arms are neither turned nor stretched.
        double angle = Math.toRadians(-3.0 * out);
        double endX = -1.2645 - 2.05 * out + ARM_END[0] * Math.cos(angle) - ARM_END[1] * Math.sin(angle);
        double endY = 1.5335 - 0.1 * out + ARM_END[0] * Math.sin(angle) + ARM_END[1] * Math.cos(angle);
        double dx = endX - ARM_HULL_X;
        double dy = endY - ARM_Y;
        // With the drives stowed (out = 0) the pod end lies about 0.61 on the +x side of the hull
        // anchor. The arms stay hidden until the end is at least 0.02 past the anchor towards the
        // pod.
        if (dx > -0.02) {
            return false;
        }
        // Turn the arms onto the vector and stretch them to its length.
        pose.translate(ARM_HULL_X, ARM_Y, 0);
        // The arm model runs along -x from the hull end, so subtracting π lines it up with the
        // vector. At full swing atan2 gives π and the turn is zero.
        pose.mulPose(Axis.ZP.rotation((float) (Math.atan2(dy, dx) - Math.PI)));
        // 1.481 is the arm length at full swing (ARM_HULL_X - ARM_POD_X), so the scale is 1 there.
        pose.scale((float) (Math.hypot(dx, dy) / 1.4809999999999999), 1F, 1F);
        pose.translate(-ARM_HULL_X, -ARM_Y, 0);
        return true;
    }

    /** Takes a point in the jumper's frame into the frame of a fully swung drive. */
    private static double[] driveLocal(double x, double y) {
        // This is the inverse of swingDrive at out = 1: the translation is (-1.2645 - 2.05, 1.5335
        // - 0.1) and the tilt is -3 degrees, both undone.
        double angle = Math.toRadians(-3.0);
        double dx = x - -3.3145;
        double dy = y - 1.4335;
        return new double[]{dx * Math.cos(angle) + dy * Math.sin(angle), -dx * Math.sin(angle) + dy * Math.cos(angle)};
    }

    /** Places a drive pod piece; piece 2 is also sunk with the unit. */
    static void placePod(PoseStack pose, int side, int piece, float drives) {
        swingDrive(pose, side, (float) JumperPods.slide(drives));
        if (piece == 2) {
            sinkUnit(pose, drives);
        }
    }

    /** The model's baked quads. */
    static List<BakedQuad> partQuads(ResourceLocation part) {
        return quads(part);
    }

    /** Lowers the drive unit until it has risen with the drives. */
    private static void sinkUnit(PoseStack pose, float drives) {
        // At rise 0 the unit sits 0.45 lower. At rise 1 it is not moved.
        pose.translate(0, -0.45 * (1 - JumperPods.rise(drives)), 0);
    }

    /** Swings a drive out from the hull and tilts it as it goes. */
    private static void swingDrive(PoseStack pose, int side, float out) {
        mirror(pose, side);
        // At out = 1 the drive sits at (-3.3145, 1.4335, 5.0), tilted -3 degrees.
        pose.translate(-1.2645 - 2.05 * out, 1.5335 - 0.1 * out, 5.0);
        pose.mulPose(Axis.ZP.rotationDegrees((float) (-3.0 * out)));
    }

    /** The shine for a part: the current seat's for the seat, the cabin light's otherwise, none with the lamps out. */
    private static KeptMeshes.Shine shine(ResourceLocation model) {
        return model.equals(SEAT) ? seatShine : lampsOn ? CabinLight.of(model) : null;
    }

    private static List<BakedQuad> quads(ResourceLocation part) {
        return Minecraft.getInstance().getModelManager()
            .getModel(ModelResourceLocation.standalone(part))
            .getQuads(null, null, RandomSource.create(42L));
    }

    private static List<BakedQuad> quads(ResourceLocation part, PoseStack pose) {
        List<BakedQuad> quads = quads(part);
        // A negative determinant means the pose is mirrored, as mirror() does for the negative
        // side. Mirroring flips the winding, so the quads are rewound to restore it.
        if (pose.last().pose().determinant() < 0F) {
            quads = rewound(part, quads);
        }
        // The static is read once into a local before cutting.
        HorizonClip horizon = clip;
        if (horizon != null) {
            quads = horizon.cut(quads, pose.last().pose());
        }
        DriveCut drive = driveCut;
        return drive == null ? quads : drive.cut(quads, pose.last().pose());
    }

    /** Reverses the vertex order of every quad, keeping the result per part. */
    private static List<BakedQuad> rewound(ResourceLocation part, List<BakedQuad> quads) {
        Rewound kept = REWOUND.get(part);
        // The cache holds only while the model manager hands back the same list instance. A new
        // list, as after a model reload, is rewound again and replaces the entry.
        if (kept != null && kept.from == quads) {
            return kept.quads;
        }
        // The block format's vertex size is in bytes, so dividing by 4 gives the number of ints
        // each corner takes in the vertex array.
        int stride = DefaultVertexFormat.BLOCK.getVertexSize() / 4;
        List<BakedQuad> turned = new ArrayList<>(quads.size());
        for (BakedQuad quad : quads) {
            int[] from = quad.getVertices();
            int[] to = new int[from.length];
            for (int corner = 0; corner < 4; corner++) {
                // Each quad's corners are taken in the order 0, 3, 2, 1, which reverses the
                // winding while keeping the first corner in place.
                System.arraycopy(from, (4 - corner) % 4 * stride, to, corner * stride, stride);
            }
            turned.add(new BakedQuad(to, quad.getTintIndex(), quad.getDirection(), quad.getSprite(),
                quad.isShade(), quad.hasAmbientOcclusion()));
        }
        REWOUND.put(part, new Rewound(quads, turned));
        return turned;
    }

    /** Draws one part at a pose. */
    @FunctionalInterface
    private interface Pass {
        void draw(ResourceLocation model, PoseStack pose);
    }

    @Override
    public ResourceLocation getTextureLocation(PuddleJumper jumper) {
        // Every part is drawn from the block atlas.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
