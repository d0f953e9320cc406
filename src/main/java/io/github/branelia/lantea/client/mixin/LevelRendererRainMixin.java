/*
 * Lets the jumper's roofs shelter the rain drawn and ticked by the level renderer. Each
 * renderSnowAndRain call first gathers the roofs, and then its column height lookups go through
 * JumperRain.height, so the shower stops at a roof. In tickRain, the splash lookup sends roofed
 * columns to the bottom of the world, and the sound lookup lifts its position to the roof height.
 * Each redirect comes in a pair whose targets spell the same call two ways, and require = 0 lets
 * the one that finds nothing be skipped.
 */
package io.github.branelia.lantea.client.mixin;

import io.github.branelia.lantea.client.jumper.JumperRain;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rain that answers to the jumper. Both the rain shower and the rain sound ask
 * "where does the jumper put a roof over this column": the shower caps at the
 * roof, and the sound is placed to agree with it.
 */
@Mixin(value = LevelRenderer.class, priority = 100)
public abstract class LevelRendererRainMixin {

    /** The roofs are gathered once a frame, before the shower asks about them. */
    @Inject(method = "renderSnowAndRain", at = @At("HEAD"))
    private void lantea$gatherRoofs(LightTexture light, float partialTick, double camX, double camY, double camZ,
                                    CallbackInfo callback) {
        // This runs at HEAD so the gather finishes before any height lookup in the same call
        // reaches the redirects below. The partial tick and camera position are passed through
        // unchanged.
        JumperRain.gather(Minecraft.getInstance().level, partialTick, camX, camY, camZ);
    }

    @Redirect(method = {"renderSnowAndRain", "m_109703_"}, remap = false, require = 0, at = @At(
            value = "INVOKE", remap = false, target = "Lnet/minecraft/world/level/Level;getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I"))
    private int lantea$rainOnTheRoof(Level world, Heightmap.Types type, int x, int z) {
        // The vanilla column height is still computed and handed to JumperRain.height along with x
        // and z, so it can serve as the answer for columns without a roof.
        return JumperRain.height(x, z, world.getHeight(type, x, z));
    }

    /**
     * This is the twin of the redirect above, for the other spelling of the getHeight call.
     */
    @Redirect(method = {"renderSnowAndRain", "m_109703_"}, remap = false, require = 0, at = @At(
            value = "INVOKE", remap = false, target = "Lnet/minecraft/world/level/Level;m_6924_(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I"))
    private int lantea$rainOnTheRoofReleased(Level world, Heightmap.Types type, int x, int z) {
        return JumperRain.height(x, z, world.getHeight(type, x, z));
    }

    // ordinal 0 places the splash particles; ordinal 1 places the rain sound.

    @Redirect(method = {"tickRain", "m_109693_"}, remap = false, require = 0, at = @At(
            value = "INVOKE", ordinal = 0, remap = false, target = "Lnet/minecraft/world/level/LevelReader;getHeightmapPos(Lnet/minecraft/world/level/levelgen/Heightmap$Types;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/BlockPos;"))
    private BlockPos lantea$noDropsUnderTheRoof(LevelReader world, Heightmap.Types type, BlockPos pos) {
        // The unmodified heightmap position is looked up first, so the covered test sees the real
        // ground y of the column.
        return lantea$dryUnderTheRoof(world, world.getHeightmapPos(type, pos));
    }

    /**
     * This is the twin of the splash redirect above, for the other spelling of getHeightmapPos.
     */
    @Redirect(method = {"tickRain", "m_109693_"}, remap = false, require = 0, at = @At(
            value = "INVOKE", ordinal = 0, remap = false, target = "Lnet/minecraft/world/level/LevelReader;m_5452_(Lnet/minecraft/world/level/levelgen/Heightmap$Types;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/BlockPos;"))
    private BlockPos lantea$noDropsUnderTheRoofReleased(LevelReader world, Heightmap.Types type, BlockPos pos) {
        return lantea$dryUnderTheRoof(world, world.getHeightmapPos(type, pos));
    }

    @Redirect(method = {"tickRain", "m_109693_"}, remap = false, require = 0, at = @At(
            value = "INVOKE", ordinal = 1, remap = false, target = "Lnet/minecraft/world/level/LevelReader;getHeightmapPos(Lnet/minecraft/world/level/levelgen/Heightmap$Types;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/BlockPos;"))
    private BlockPos lantea$heardOverTheRoof(LevelReader world, Heightmap.Types type, BlockPos pos) {
        // Only y changes here. The ground y from the heightmap is handed to JumperRain.height as
        // its fallback.
        return lantea$roofOver(world.getHeightmapPos(type, pos));
    }

    /**
     * This is the twin of the sound redirect above, for the other spelling of getHeightmapPos.
     */
    @Redirect(method = {"tickRain", "m_109693_"}, remap = false, require = 0, at = @At(
            value = "INVOKE", ordinal = 1, remap = false, target = "Lnet/minecraft/world/level/LevelReader;m_5452_(Lnet/minecraft/world/level/levelgen/Heightmap$Types;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/BlockPos;"))
    private BlockPos lantea$heardOverTheRoofReleased(LevelReader world, Heightmap.Types type, BlockPos pos) {
        return lantea$roofOver(world.getHeightmapPos(type, pos));
    }

    /** A roofed column drops its splash position to the bottom of the world. */
    @Unique
    private static BlockPos lantea$dryUnderTheRoof(LevelReader world, BlockPos ground) {
        // Example: a covered column with ground at (10, 64, 5) becomes (10,
        // world.getMinBuildHeight(), 5), and an uncovered column returns ground itself. Vanilla
        // tickRain only places a splash above the minimum build height, so a covered column gets
        // no drops.
        return JumperRain.covered(ground.getX(), ground.getZ(), ground.getY())
                ? ground.atY(world.getMinBuildHeight()) : ground;
    }

    /** The rain sound is placed at the roof height of the column. */
    @Unique
    private static BlockPos lantea$roofOver(BlockPos ground) {
        // Example: ground (3, 70, -2) under a roof that JumperRain.height reports at 90 gives (3,
        // 90, -2), so the sound comes from the roof instead of the ground under it.
        return ground.atY(JumperRain.height(ground.getX(), ground.getZ(), ground.getY()));
    }

}
