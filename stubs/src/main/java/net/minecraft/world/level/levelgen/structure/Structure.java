// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/** A structure: asked for a chunk, it finds where it would stand and builds its pieces there. */
public abstract class Structure {
    public static final com.mojang.serialization.Codec<Structure> DIRECT_CODEC = net.minecraft.core.registries.BuiltInRegistries.STRUCTURE_TYPE.byNameCodec()
            .dispatch(Structure::type, StructureType::codec);
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) { this.settings = settings; }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(structure -> structure.settings);
    }

    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(settingsCodec(instance)).apply(instance, factory));
    }

    public HolderSet<Biome> biomes() { return settings.biomes(); }

    public GenerationStep.Decoration step() { return settings.step(); }

    /** Runs findGenerationPoint for the chunk and, when it answers, builds the pieces into a start. */
    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource, RandomState randomState,
            long seed, ChunkPos chunkPos, int references, LevelHeightAccessor heightAccessor) {
        GenerationContext context = new GenerationContext(registryAccess, chunkGenerator, biomeSource, randomState, seed, chunkPos, heightAccessor);
        Optional<GenerationStub> stub = findValidGenerationPoint(context);
        if (stub.isPresent()) {
            StructurePiecesBuilder builder = stub.get().getPiecesBuilder();
            StructureStart start = new StructureStart(this, chunkPos, references, builder.build());
            if (start.isValid()) return start;
        }
        return StructureStart.INVALID_START;
    }

    /** The point findGenerationPoint answers, kept only when the biome at that point is one the structure may stand in. */
    protected Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
        // This tests the structure's own biome set; the game's version tests a biome predicate
        // that the caller hands to generate.
        return findGenerationPoint(context).filter(stub -> biomes().contains(context.biomeSource().getNoiseBiome(
                net.minecraft.core.QuartPos.fromBlock(stub.position().getX()), net.minecraft.core.QuartPos.fromBlock(stub.position().getY()),
                net.minecraft.core.QuartPos.fromBlock(stub.position().getZ()), context.randomState().sampler())));
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    public record StructureSettings(HolderSet<Biome> biomes, GenerationStep.Decoration step) {
        /**
         * Only biomes and step are read and written; the game's settings also carry
         * spawn_overrides and an optional terrain_adaptation, which this codec ignores on input
         * and leaves out on output.
         */
        public static final MapCodec<StructureSettings> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Biome.LIST_CODEC.fieldOf("biomes").forGetter(StructureSettings::biomes),
                GenerationStep.Decoration.CODEC.fieldOf("step").forGetter(StructureSettings::step)
        ).apply(instance, StructureSettings::new));
    }

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource, RandomState randomState,
            long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {}

    public static final class GenerationStub {
        private final BlockPos position;
        private final Consumer<StructurePiecesBuilder> generator;
        private StructurePiecesBuilder builder;

        public GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
            this.position = position;
            this.generator = generator;
        }

        public BlockPos position() { return position; }

        public StructurePiecesBuilder getPiecesBuilder() {
            if (builder == null) {
                builder = new StructurePiecesBuilder();
                generator.accept(builder);
            }
            return builder;
        }
    }
}
