// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Where a structure may start: the chunks a placement picks, thinned by its frequency. */
public abstract class StructurePlacement {
    public static final Codec<StructurePlacement> CODEC = net.minecraft.core.registries.BuiltInRegistries.STRUCTURE_PLACEMENT.byNameCodec()
            .dispatch(StructurePlacement::type, StructurePlacementType::codec);
    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<ExclusionZone> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency, int salt,
            Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    protected static <S extends StructurePlacement> Products.P5<RecordCodecBuilder.Mu<S>, Vec3i, FrequencyReductionMethod, Float, Integer,
            Optional<ExclusionZone>> placementCodec(RecordCodecBuilder.Instance<S> instance) {
        return instance.group(
                Codec.INT.listOf().xmap(l -> new Vec3i(l.get(0), l.get(1), l.get(2)), v -> java.util.List.of(v.getX(), v.getY(), v.getZ()))
                        .optionalFieldOf("locate_offset", Vec3i.ZERO).forGetter(StructurePlacement::locateOffset),
                FrequencyReductionMethod.CODEC.optionalFieldOf("frequency_reduction_method", FrequencyReductionMethod.DEFAULT)
                        .forGetter(StructurePlacement::frequencyReductionMethod),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("frequency", 1.0F).forGetter(StructurePlacement::frequency),
                Codec.INT.fieldOf("salt").forGetter(StructurePlacement::salt),
                ExclusionZone.CODEC.optionalFieldOf("exclusion_zone").forGetter(StructurePlacement::exclusionZone));
    }

    protected Vec3i locateOffset() { return locateOffset; }

    protected FrequencyReductionMethod frequencyReductionMethod() { return frequencyReductionMethod; }

    protected float frequency() { return frequency; }

    protected int salt() { return salt; }

    protected Optional<ExclusionZone> exclusionZone() { return exclusionZone; }

    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // Exclusion zones are never checked here; Minecraft also rejects chunks too near another
        // set's starts.
        return isPlacementChunk(state, chunkX, chunkZ) && applyAdditionalChunkRestrictions(chunkX, chunkZ, state.getLevelSeed());
    }

    public boolean applyAdditionalChunkRestrictions(int chunkX, int chunkZ, long seed) {
        return frequency >= 1.0F || frequencyReductionMethod.shouldGenerate(seed, salt, chunkX, chunkZ, frequency);
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);

    public BlockPos getLocatePos(ChunkPos chunkPos) {
        return new BlockPos(chunkPos.getMinBlockX() + locateOffset.getX(), locateOffset.getY(), chunkPos.getMinBlockZ() + locateOffset.getZ());
    }

    public abstract StructurePlacementType<?> type();

    public enum FrequencyReductionMethod implements net.minecraft.util.StringRepresentable {
        DEFAULT("default"), LEGACY_TYPE_1("legacy_type_1"), LEGACY_TYPE_2("legacy_type_2"), LEGACY_TYPE_3("legacy_type_3");

        public static final Codec<FrequencyReductionMethod> CODEC = net.minecraft.util.StringRepresentable.fromEnum(FrequencyReductionMethod::values);
        private final String name;

        FrequencyReductionMethod(String name) { this.name = name; }

        /** Keeps the chunk with the given probability, drawn from the seed, salt and chunk. */
        public boolean shouldGenerate(long seed, int salt, int chunkX, int chunkZ, float frequency) {
            // Every method, legacy ones included, draws from one seeded java.util.Random that
            // differs only by ordinal; Minecraft gives each method its own reduction, so the kept
            // chunks differ.
            long mixed = seed ^ ((long) salt << 32) ^ (chunkX * 0x9E3779B97F4A7C15L) ^ (chunkZ * 0xC2B2AE3D27D4EB4FL) ^ ordinal();
            return new Random(mixed).nextFloat() < frequency;
        }

        @Override
        public String getSerializedName() { return name; }
    }

    /** Keeps the structure the given number of chunks away from the starts of another structure set. */
    public record ExclusionZone(net.minecraft.resources.ResourceLocation otherSet, int chunkCount) {
        public static final Codec<ExclusionZone> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.xmap(net.minecraft.resources.ResourceLocation::parse, Object::toString).fieldOf("other_set").forGetter(ExclusionZone::otherSet),
                Codec.intRange(1, 16).fieldOf("chunk_count").forGetter(ExclusionZone::chunkCount)
        ).apply(instance, ExclusionZone::new));
    }
}
