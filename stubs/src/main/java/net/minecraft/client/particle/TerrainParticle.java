// Part of the stand-in for the game.
package net.minecraft.client.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TerrainParticle extends TextureSheetParticle {
    private final BlockPos pos;
    private final float uo;
    private final float vo;

    public TerrainParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
            BlockState state) {
        this(level, x, y, z, xSpeed, ySpeed, zSpeed, state, BlockPos.containing(x, y, z));
    }

    public TerrainParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
            BlockState state, BlockPos pos) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.pos = pos;
        gravity = 1.0F;
        // The game also multiplies this grey by the block's tint colour, grass blocks excepted;
        // this stub keeps the flat 0.6.
        rCol = 0.6F;
        gCol = 0.6F;
        bCol = 0.6F;
        quadSize /= 2.0F;
        uo = random.nextFloat() * 3.0F;
        vo = random.nextFloat() * 3.0F;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) setSprite(minecraft.getBlockRenderer().getBlockModel(state).getParticleIcon());
    }

    public Particle updateSprite(BlockState state, BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && pos != null) {
            var model = minecraft.getBlockRenderer().getBlockModel(state);
            setSprite(model.getParticleIcon(model.getModelData(level, pos, state,
                    net.neoforged.neoforge.client.model.data.ModelData.EMPTY)));
        }
        return this;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.TERRAIN_SHEET;
    }

    @Override
    protected float getU0() {
        return sprite.getU((uo + 1.0F) / 4.0F);
    }

    @Override
    protected float getU1() {
        return sprite.getU(uo / 4.0F);
    }

    @Override
    protected float getV0() {
        return sprite.getV(vo / 4.0F);
    }

    @Override
    protected float getV1() {
        return sprite.getV((vo + 1.0F) / 4.0F);
    }
}
