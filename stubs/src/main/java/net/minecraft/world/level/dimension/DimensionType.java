// Part of the stand-in for the game.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.nio.file.Path;
import java.util.Optional;
import java.util.OptionalLong;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, double coordinateScale, int minY, int height,
        int logicalHeight, ResourceLocation effectsLocation, float ambientLight) {
    public static final ResourceLocation OVERWORLD_EFFECTS = ResourceLocation.withDefaultNamespace("overworld");
    public static final Codec<DimensionType> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.optionalFieldOf("fixed_time").xmap(
                    o -> o.map(OptionalLong::of).orElse(OptionalLong.empty()),
                    t -> t.isPresent() ? Optional.of(t.getAsLong()) : Optional.<Long>empty()).forGetter(DimensionType::fixedTime),
            Codec.BOOL.fieldOf("has_skylight").forGetter(DimensionType::hasSkyLight),
            Codec.BOOL.fieldOf("has_ceiling").forGetter(DimensionType::hasCeiling),
            Codec.DOUBLE.fieldOf("coordinate_scale").forGetter(DimensionType::coordinateScale),
            Codec.INT.fieldOf("min_y").forGetter(DimensionType::minY),
            Codec.INT.fieldOf("height").forGetter(DimensionType::height),
            Codec.INT.fieldOf("logical_height").forGetter(DimensionType::logicalHeight),
            ResourceLocation.CODEC.optionalFieldOf("effects", OVERWORLD_EFFECTS).forGetter(DimensionType::effectsLocation),
            Codec.FLOAT.fieldOf("ambient_light").forGetter(DimensionType::ambientLight)
    ).apply(instance, DimensionType::new));

    /** The folder a dimension keeps its files in: the world folder for the overworld, else dimensions/namespace/path. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        if (dimension == Level.OVERWORLD) return worldFolder;
        return worldFolder.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }

    public boolean hasFixedTime() { return fixedTime.isPresent(); }

    /** The fraction of the day passed at the given day time, counted from noon (day time 6000). */
    public float timeOfDay(long dayTime) {
        long time = fixedTime.orElse(dayTime);
        // The game eases this fraction with a cosine term, giving about 0.2155 for day time 12000;
        // this stub gives 0.25.
        double fraction = Math.floorMod(time - 6000L, 24000L) / 24000.0;
        return (float) fraction;
    }

    /**
     * Floor division makes day time -1 give phase 7; the game divides with truncation, so there -1
     * gives phase 0.
     */
    public int moonPhase(long dayTime) { return (int) (Math.floorDiv(dayTime, 24000L) % 8L + 8L) % 8; }
}
