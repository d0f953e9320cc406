/*
 * When a DHD breaks on the client, the extension spreads particles evenly across its shape's
 * bounding box and returns true so the default break particles are not added.
 */
package io.github.branelia.lantea.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;

/**
 * Client break particles for the DHD: a 4x4x4 grid (64) of the block's own terrain particles,
 * spread over the bounding box of its shape.
 */
public final class DhdBreakDust {

    private static final int STEPS = 4;

    public static final IClientBlockExtensions EXTENSIONS = new IClientBlockExtensions() {
        @Override
        public boolean addDestroyEffects(BlockState state, Level level, BlockPos pos, ParticleEngine engine) {
            // Particles need a ClientLevel; any other level returns false and leaves the default
            // effect.
            if (!(level instanceof ClientLevel cl)) return false;
            VoxelShape shape = state.getShape(level, pos);
            // An empty shape has no bounds to spread particles over.
            if (shape.isEmpty()) return false;
            AABB b = shape.bounds();
            for (int i = 0; i < STEPS; i++) for (int j = 0; j < STEPS; j++) for (int k = 0; k < STEPS; k++) {
                // Cell centres: with four steps, u, v and w take 0.125, 0.375, 0.625 and 0.875.
                double u = (i + 0.5) / STEPS, v = (j + 0.5) / STEPS, w = (k + 0.5) / STEPS;
                double x = pos.getX() + b.minX + u * (b.maxX - b.minX);
                double y = pos.getY() + b.minY + v * (b.maxY - b.minY);
                double z = pos.getZ() + b.minZ + w * (b.maxZ - b.minZ);
                // Velocity is the offset from the box centre, from -0.375 to 0.375, so particles
                // fly outward.
                engine.add(new TerrainParticle(cl, x, y, z, u - 0.5, v - 0.5, w - 0.5, state, pos).updateSprite(state, pos));
            }
            return true;
        }
    };

    private DhdBreakDust() {}
}
