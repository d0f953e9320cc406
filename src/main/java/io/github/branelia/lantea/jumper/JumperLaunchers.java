package io.github.branelia.lantea.jumper;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.jumper.JumperBattery;
import io.github.branelia.lantea.core.jumper.JumperDrones;
import io.github.branelia.lantea.core.jumper.JumperFrame;
import io.github.branelia.lantea.entity.DroneEntity;
import io.github.branelia.lantea.entity.DroneTargets;
import io.github.branelia.lantea.registry.LanteaEntities;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The Jumper's drone launchers: the stored drones, loading them and launching them at a marked target or an aimed point.
 */
final class JumperLaunchers {
    /** Ticks of the ship's own motion the drone is started ahead of its launcher. */
    private static final double LEAD_TICKS = 2.0;

    private static final double GRACE = 8.0;

    private final PuddleJumper jumper;
    private final JumperDrones store = new JumperDrones();
    /** Game time of the last throw, so a held click becomes one drone. */
    private long sentAt = Long.MIN_VALUE;

    JumperLaunchers(PuddleJumper jumper) {
        this.jumper = jumper;
    }

    int held() {
        return store.held();
    }

    void set(int held) {
        store.set(held);
        jumper.showDrones(store.held());
    }

    /** Whether the pilot may mark the entity: lockable, not riding or inside the ship, and within range. */
    static boolean mayMark(PuddleJumper jumper, Entity entity, Player pilot) {
        // 136 blocks, compared squared to avoid a square root.
        return DroneTargets.lockable(entity, pilot) && entity.getVehicle() != jumper && !jumper.isInside(entity)
                && entity.distanceToSqr(jumper) <= Mth.square(136.0);
    }

    boolean send(Player player, int marked, @Nullable Vec3 aim) {
        if (jumper.getControllingPassenger() != player || !jumper.launchersOut()) return false;

        if (!LanteaConfig.dronesEnabled()) {
            player.displayClientMessage(
                    Component.translatable("lantea.jumper.drones.off").withStyle(ChatFormatting.GOLD), true);
            return false;
        }
        long now = jumper.level().getGameTime();

        // A held click is one drone, not one per tick.
        if (sentAt != Long.MIN_VALUE && now >= sentAt && now - sentAt < 4L) return false;

        // A negative id means nothing is marked.
        Entity target = marked < 0 ? null : jumper.level().getEntity(marked);
        // A target that may no longer be marked falls back to the aimed point.
        if (target != null && !mayMark(jumper, target, player)) target = null;
        // Without a target, the aim must be finite and within 136 blocks of the pilot's eyes.
        if (target == null && (aim == null || !Double.isFinite(aim.x) || !Double.isFinite(aim.y) || !Double.isFinite(aim.z)
                || aim.distanceTo(player.getEyePosition()) > 136.0)) return false;

        DroneEntity drone = LanteaEntities.DRONE.get().create(jumper.level());
        if (drone == null) return false;

        // With the battery enabled, each launch draws power; a loaded bay without enough charge refuses to fire.
        boolean paid = LanteaConfig.jumperBattery();
        // Power is checked only when a drone is loaded, so an empty bay reports "none" instead.
        if (paid && store.held() > 0 && !JumperBattery.mayLaunch(jumper.battery())) {
            player.displayClientMessage(Component.translatable("lantea.jumper.drones.no_power",
                    Math.round(15.625) + "%").withStyle(ChatFormatting.GOLD), true);
            return false;
        }

        if (!store.take()) {
            player.displayClientMessage(
                    Component.translatable("lantea.jumper.drones.none").withStyle(ChatFormatting.GOLD), true);
            return false;
        }

        // Charged only once a drone was actually taken.
        if (paid) jumper.setBattery(jumper.battery() - 192000.0);

        // Only a launch starts the cooldown, so refused clicks do not delay the next try.
        sentAt = now;
        jumper.showDrones(store.held());

        // Launcher side alternates with each throw.
        double[] mouth = JumperDrones.mouth(store.nextSide(), 1.0);
        JumperFrame hull = jumper.frame();
        double yaw = Math.toRadians(jumper.getYRot());
        Vec3 nose = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        double speed = Math.max(0, jumper.speedSeen());
        double climb = jumper.climbSeen();
        // Initial direction: the nose, tilted by the ship's climb.
        Vec3 momentum = nose.add(0, Mth.clamp(climb / Math.max(speed, 0.45), -1.0, 1.0), 0);
        // Started where the launcher will be two ticks on, so the ship does not overrun its own
        // drone. At speed 0.5 that is one block ahead.
        Vec3 from = new Vec3(hull.worldX(mouth[0], mouth[2]), hull.worldY(mouth[1]), hull.worldZ(mouth[0], mouth[2]))
                .add(nose.scale(speed * LEAD_TICKS)).add(0, climb * LEAD_TICKS, 0);
        // The aim is passed only when there is no target.
        drone.launch(player, from, target, target == null ? aim : null, momentum, speed);
        jumper.level().addFreshEntity(drone);
        return true;
    }

    /** Loads one drone from {@code drones}. Server. */
    void bring(Player player, ItemStack drones) {
        // A result of 0 means the bay took nothing.
        if (store.add(1) == 0) {
            player.displayClientMessage(
                    Component.translatable("lantea.jumper.drones.full").withStyle(ChatFormatting.GOLD), true);
            return;
        }
        // The item is used up only after the drone was stored.
        drones.consume(1, player);
        jumper.showDrones(store.held());
        player.displayClientMessage(Component.translatable("lantea.jumper.drones.loaded",
                store.held(), 12), true);
    }

    void save(CompoundTag tag) {
        // Stored as a byte, which holds a bay of 12.
        tag.putByte("Drones", (byte)store.held());
    }

    /** A missing tag means a full bay. */
    void load(CompoundTag tag) {
        set(tag.contains("Drones") ? tag.getByte("Drones") : 12);
    }
}
