package io.github.branelia.lantea.client.jumper;

import io.github.branelia.lantea.jumper.JumperCarry;
import io.github.branelia.lantea.jumper.PuddleJumper;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/** Client side of the jumper's cloak: the active notice and hiding of the crew. */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class JumperCloak {
    /** Cloak progress from which the jumper's crew is no longer drawn to outside viewers. */
    private static final float HIDES_CREW = 0.5f;
    /** Colour of the cloak-active notice. */
    private static final int ACTIVE_COLOUR = 0xA8DCFF;
    /**
     * Y offset of the notice, in GUI pixels from the top of the screen.
     */
    private static final int ACTIVE_TOP = 6;

    private JumperCloak() {
    }

    /** The jumper the entity rides in or stands on, or null. */
    static PuddleJumper jumperOf(Entity entity) {
        if (entity.getVehicle() instanceof PuddleJumper jumper) {
            return jumper;
        }
        // Riding is checked first, so a passenger's own jumper wins over one it might also be
        // standing on.
        return JumperCarry.standsOn(entity);
    }

    /** Whether the camera entity is aboard the given jumper. */
    static boolean watchedFromAboard(PuddleJumper jumper) {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        // With no camera entity, nobody counts as aboard.
        return camera != null && jumperOf(camera) == jumper;
    }

    /** Draws the cloak-active notice while the player's jumper is cloaked. */
    static void overlay(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        // The notice follows the hide-GUI toggle and needs a local player.
        if (minecraft.options.hideGui || minecraft.player == null) {
            return;
        }
        PuddleJumper jumper = jumperOf(minecraft.player);
        if (jumper == null || !jumper.cloaked()) {
            return;
        }
        graphics.drawCenteredString(minecraft.font, Component.translatable("lantea.jumper.cloak.active"),
                graphics.guiWidth() / 2, ACTIVE_TOP, ACTIVE_COLOUR);
    }

    /** Skips rendering of a jumper's crew when cloaked from outside or swallowed by the horizon. */
    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        PuddleJumper jumper = jumperOf(event.getEntity());
        if (jumper == null) {
            return;
        }
        // Crew vanish to outside viewers once the cloak is at least halfway in, at progress 0.5 or
        // more; anyone viewing from aboard still sees them.
        boolean hidden = jumper.cloakProgress(event.getPartialTick()) >= HIDES_CREW
                && !watchedFromAboard(jumper);
        // Unless viewed from inside the jumper, crew past the event horizon is not drawn.
        if (hidden || !HorizonClip.seenFromInside(jumper)
                && HorizonClip.swallows(jumper, event.getEntity(), event.getPartialTick())) {
            // Cancelling skips this entity's whole living render for the frame.
            event.setCanceled(true);
        }
    }
}
