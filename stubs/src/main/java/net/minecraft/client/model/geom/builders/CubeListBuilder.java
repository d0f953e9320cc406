// Part of the stand-in for the game.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int xTexOffs, int yTexOffs) {
        this.xTexOffs = xTexOffs;
        this.yTexOffs = yTexOffs;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float originX, float originY, float originZ, float dimensionX, float dimensionY, float dimensionZ) {
        return addBox(originX, originY, originZ, dimensionX, dimensionY, dimensionZ, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float originX, float originY, float originZ, float dimensionX, float dimensionY,
            float dimensionZ, CubeDeformation deformation) {
        cubes.add(new CubeDefinition(xTexOffs, yTexOffs, originX, originY, originZ, dimensionX, dimensionY, dimensionZ,
                deformation, mirror));
        return this;
    }

    public CubeListBuilder addBox(float originX, float originY, float originZ, float dimensionX, float dimensionY,
            float dimensionZ, boolean mirror) {
        cubes.add(new CubeDefinition(xTexOffs, yTexOffs, originX, originY, originZ, dimensionX, dimensionY, dimensionZ,
                CubeDeformation.NONE, mirror));
        return this;
    }

    public List<CubeDefinition> getCubes() {
        return List.copyOf(cubes);
    }
}
