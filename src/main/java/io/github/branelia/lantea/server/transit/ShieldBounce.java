package io.github.branelia.lantea.server.transit;

import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaSounds;

import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

/**
 * Bounces projectiles off the gate shield instead of letting them hit it.
 */
@EventBusSubscriber(modid = "lantea")
public final class ShieldBounce {

    /** Share of the speed a projectile keeps after bouncing. */
    private static final double KEEPS = 0.6;

    private ShieldBounce() {}

    @SubscribeEvent
    public static void onImpact(ProjectileImpactEvent event) {
        // Only block hits are handled; misses and entity hits go on as normal.
        if (!(event.getRayTraceResult() instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) return;
        Projectile projectile = event.getProjectile();
        BlockState struck = projectile.level().getBlockState(hit.getBlockPos());
        if (!struck.is(LanteaBlocks.GATE_SHIELD.get())) return;
        // Cancelling means the projectile's own impact handling never runs on the shield.
        event.setCanceled(true);
        Direction face = hit.getDirection();
        Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        Vec3 velocity = projectile.getDeltaMovement();
        // Reflect the velocity across the struck face and damp it.
        Vec3 mirrored = velocity.subtract(normal.scale(2 * velocity.dot(normal)));
        projectile.setDeltaMovement(mirrored.scale(KEEPS));
        // Lift the projectile slightly off the surface so it does not hit it again at once.
        Vec3 lifted = hit.getLocation().add(normal.scale(0.05));
        projectile.setPos(lifted.x, lifted.y, lifted.z);
        // Marks the changed motion so it is sent to clients.
        projectile.hasImpulse = true;
        Level level = projectile.level();
        // Played only on the server with no excluded player, so everyone nearby hears it, the
        // shooter included. Pitch falls between 0.94 and 1.06.
        if (!level.isClientSide()) {
            Vec3 impact = hit.getLocation();
            level.playSound(null, impact.x, impact.y, impact.z,
                    LanteaSounds.gateShieldHit(ShieldStrike.sound(projectile)), SoundSource.BLOCKS,
                    1.0f, 0.94f + level.random.nextFloat() * 0.12f);
        }
    }
}
