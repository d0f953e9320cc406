package io.github.branelia.lantea.worldgen.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.registry.LanteaLootModifiers;
import io.github.branelia.lantea.server.journey.JourneyAdvancements;
import io.github.branelia.lantea.server.outpost.OutpostFinds;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Adds a location shard the player does not carry yet to rolled loot. Village
 * chests offer one at {@code village_chest_chance}; the listed tables offer one
 * at {@code chance}, decided from the world seed and where the loot is rolled,
 * once per place. Nothing is added once every piece is carried.
 */
public class LocationShardModifier extends LootModifier {

    /**
     * Every field except salt and villages is required; both chances must lie in 0 to 1 or
     * decoding fails.
     */
    public static final MapCodec<LocationShardModifier> CODEC = RecordCodecBuilder.mapCodec(
        inst -> codecStart(inst).and(inst.group(
            BuiltInRegistries.ITEM.byNameCodec().listOf()
                .fieldOf("pieces").forGetter(m -> m.pieces),
            Codec.floatRange(0F, 1F)
                .fieldOf("village_chest_chance").forGetter(m -> m.villageChestChance),
            Codec.floatRange(0F, 1F)
                .fieldOf("chance").forGetter(m -> m.chance),
            ResourceLocation.CODEC.listOf()
                .fieldOf("tables").forGetter(m -> m.tables),
            Codec.LONG.optionalFieldOf("salt", 0L)
                .forGetter(m -> m.salt),
            // Village structures by registry id; absent falls back to the
            // village structure tag.
            ResourceLocation.CODEC.listOf().optionalFieldOf("villages")
                .forGetter(m -> m.villages)
        )).apply(inst, LocationShardModifier::new)
    );

    private final List<Item> pieces;
    private final float villageChestChance;
    private final float chance;
    private final List<ResourceLocation> tables;
    private final long salt;
    private final Optional<List<ResourceLocation>> villages;

    public LocationShardModifier(LootItemCondition[] conditions, List<Item> pieces, float villageChestChance, float chance, List<ResourceLocation> tables, long salt, Optional<List<ResourceLocation>> villages) {
        super(conditions);
        // List.copyOf keeps an unmodifiable copy and rejects null entries.
        this.pieces = List.copyOf(pieces);
        this.villageChestChance = villageChestChance;
        this.chance = chance;
        this.tables = List.copyOf(tables);
        this.salt = salt;
        this.villages = villages.map(List::copyOf);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext ctx) {
        Vec3 origin = ctx.getParamOrNull(LootContextParams.ORIGIN);
        // Without a position there is no place to key on, and an empty piece list has nothing to
        // offer.
        if (pieces.isEmpty() || origin == null) return loot;
        if (!(ctx.getParamOrNull(LootContextParams.THIS_ENTITY) instanceof ServerPlayer player)) return loot;
        // Fake players never receive a shard, so only a real player opening or breaking something
        // can.
        if (player instanceof FakePlayer) return loot;
        ServerLevel level = ctx.getLevel();
        BlockPos pos = BlockPos.containing(origin);
        ResourceLocation table = ctx.getQueriedLootTableId();
        OutpostFinds finds = OutpostFinds.of(level.getServer());
        long place = 0L;
        boolean chest;
        IntUnaryOperator draw;
        // The village test runs first, so a village chest whose table is also listed uses the
        // village chance and is never marked as a place.
        if (isVillageChest(level, pos, table)) {
            // Village chests roll with the loot context's own random.
            if (ctx.getRandom().nextFloat() >= villageChestChance) return loot;
            chest = false;
            draw = ctx.getRandom()::nextInt;
        } else {
            // Tables outside the list, and village chests that are not chests/ tables, get
            // nothing.
            if (!tables.contains(table)) return loot;
            chest = true;
            // Seeded on where the loot is rolled, not on what it holds, so a
            // reroll at the same place gives the same answer.
            place = placeKey(level, pos) ^ salt * -4417276706812531889L;
            // A place already given up on is never offered again.
            if (finds.placeGaveUp(place)) return loot;
            // The same world seed and place always give the same float, so a place that failed the
            // chance fails on every reroll.
            Random random = new Random(level.getSeed() ^ place);
            if (random.nextFloat() >= chance) return loot;
            draw = random::nextInt;
        }
        var missing = pieces.stream()
            .filter(piece -> !JourneyAdvancements.pieceCarried(player, piece))
            .toList();
        // Nothing is added once every piece is carried; this also keeps the bound passed to draw
        // above zero.
        if (missing.isEmpty()) return loot;
        // Draws an index in 0 to size - 1; with three missing pieces it picks 0, 1 or 2.
        Item drop = missing.get(draw.applyAsInt(missing.size()));
        // The shard replaces the single archaeology prize instead of sitting beside it.
        if (holdsOne(table)) loot.clear();
        loot.add(new ItemStack(drop));
        // Only seeded places are marked, and only after a shard was actually added.
        if (chest) finds.markPlace(place);
        return loot;
    }

    /** Archaeology tables hold exactly one prize. */
    private static boolean holdsOne(ResourceLocation table) {
        return table.getPath().startsWith("archaeology/");
    }

    /** Whether a chest table is rolled inside a village: one of the listed
     *  village structures, or the village structure tag when none are listed. */
    private boolean isVillageChest(ServerLevel level, BlockPos pos, ResourceLocation table) {
        if (!table.getPath().startsWith("chests/")) return false;
        if (villages.isEmpty()) {
            return level.structureManager().getStructureWithPieceAt(pos, StructureTags.VILLAGE).isValid();
        }
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (ResourceLocation id : villages.get()) {
            Structure village = registry.get(id);
            if (village != null
                    && level.structureManager().getStructureWithPieceAt(pos, village).isValid()) {
                return true;
            }
        }
        return false;
    }

    /** A key for {@link OutpostFinds#markPlace}: the lowest reference of any
     *  structure at the position, or the position's chunk when there is none,
     *  spread by a multiply by a constant. */
    private static long placeKey(ServerLevel level, BlockPos pos) {
        // Taking the lowest reference makes the key independent of map iteration order when
        // several structures overlap.
        Optional<Long> start = level.structureManager().getAllStructuresAt(pos).values().stream()
            .flatMap(refs -> refs.longStream().boxed())
            .min(Long::compare);
        // Without a structure, every roll in the same chunk shares one key.
        long place = start.orElseGet(() -> ChunkPos.asLong(pos));
        return place * -7046029254386353131L;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return LanteaLootModifiers.LOCATION_SHARD.get();
    }
}
