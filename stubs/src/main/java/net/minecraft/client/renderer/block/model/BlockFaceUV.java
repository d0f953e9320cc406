// Part of the stand-in for the game.
package net.minecraft.client.renderer.block.model;

/**
 * Reads a vertex's u or v from the uv box, shifted by quarter turns of rotation.
 */
public class BlockFaceUV {
    public float[] uvs;
    public final int rotation;

    public BlockFaceUV(float[] uvs, int rotation) {
        this.uvs = uvs;
        this.rotation = rotation;
    }

    public float getU(int vertex) {
        return uvs[getShiftedIndex(vertex) != 0 && getShiftedIndex(vertex) != 1 ? 2 : 0];
    }

    public float getV(int vertex) {
        return uvs[getShiftedIndex(vertex) != 0 && getShiftedIndex(vertex) != 3 ? 3 : 1];
    }

    private int getShiftedIndex(int vertex) {
        return (vertex + rotation / 90) % 4;
    }

    public int getReverseIndex(int vertex) {
        return (vertex + 4 - rotation / 90) % 4;
    }

    public void setMissingUv(float[] uvs) {
        if (this.uvs == null) this.uvs = uvs;
    }
}
