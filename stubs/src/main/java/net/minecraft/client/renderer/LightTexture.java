// Part of the stand-in for the game.
package net.minecraft.client.renderer;

public class LightTexture implements AutoCloseable {
    public static final int FULL_BRIGHT = 15728880;
    public static final int FULL_SKY = 15728640;
    public static final int FULL_BLOCK = 240;

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int block(int packedLight) {
        return (packedLight & 0xFFFF) >> 4;
    }

    public static int sky(int packedLight) {
        return packedLight >> 20 & 0xFFFF;
    }

    public void turnOnLightLayer() {
    }

    public void turnOffLightLayer() {
    }

    @Override
    public void close() {
    }
}
