// Part of the stand-in for the game.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The game's own items that the mod names (and an item for each of the game's blocks here), each registered under its id. */
public class Items {
    public static final Item AIR = registerBlock(Blocks.AIR);
    public static final Item ALLIUM = registerBlock(Blocks.ALLIUM);
    public static final Item ANDESITE = registerBlock(Blocks.ANDESITE);
    public static final Item ANDESITE_SLAB = registerBlock(Blocks.ANDESITE_SLAB);
    public static final Item ANVIL = registerBlock(Blocks.ANVIL);
    public static final Item AZALEA_LEAVES = registerBlock(Blocks.AZALEA_LEAVES);
    public static final Item AZURE_BLUET = registerBlock(Blocks.AZURE_BLUET);
    public static final Item BAMBOO = registerBlock(Blocks.BAMBOO);
    public static final Item BAMBOO_MOSAIC = registerBlock(Blocks.BAMBOO_MOSAIC);
    public static final Item BAMBOO_MOSAIC_SLAB = registerBlock(Blocks.BAMBOO_MOSAIC_SLAB);
    public static final Item BAMBOO_PLANKS = registerBlock(Blocks.BAMBOO_PLANKS);
    public static final Item BARREL = registerBlock(Blocks.BARREL);
    public static final Item BASALT = registerBlock(Blocks.BASALT);
    public static final Item BEDROCK = registerBlock(Blocks.BEDROCK);
    public static final Item BIRCH_LOG = registerBlock(Blocks.BIRCH_LOG);
    public static final Item BLACKSTONE = registerBlock(Blocks.BLACKSTONE);
    public static final Item BLUE_ICE = registerBlock(Blocks.BLUE_ICE);
    public static final Item BLUE_TERRACOTTA = registerBlock(Blocks.BLUE_TERRACOTTA);
    public static final Item BONE_BLOCK = registerBlock(Blocks.BONE_BLOCK);
    public static final Item BOOKSHELF = registerBlock(Blocks.BOOKSHELF);
    public static final Item BROWN_CARPET = registerBlock(Blocks.BROWN_CARPET);
    public static final Item BROWN_MUSHROOM = registerBlock(Blocks.BROWN_MUSHROOM);
    public static final Item BROWN_WOOL = registerBlock(Blocks.BROWN_WOOL);
    public static final Item CAKE = registerBlock(Blocks.CAKE);
    public static final Item CALCITE = registerBlock(Blocks.CALCITE);
    public static final Item CAMPFIRE = registerBlock(Blocks.CAMPFIRE);
    public static final Item CANDLE = registerBlock(Blocks.CANDLE);
    public static final Item CAULDRON = registerBlock(Blocks.CAULDRON);
    public static final Item CHAIN = registerBlock(Blocks.CHAIN);
    public static final Item CHEST = registerBlock(Blocks.CHEST);
    public static final Item CHISELED_BOOKSHELF = registerBlock(Blocks.CHISELED_BOOKSHELF);
    public static final Item CHISELED_POLISHED_BLACKSTONE = registerBlock(Blocks.CHISELED_POLISHED_BLACKSTONE);
    public static final Item CHISELED_SANDSTONE = registerBlock(Blocks.CHISELED_SANDSTONE);
    public static final Item CHISELED_STONE_BRICKS = registerBlock(Blocks.CHISELED_STONE_BRICKS);
    public static final Item CLAY = registerBlock(Blocks.CLAY);
    public static final Item COARSE_DIRT = registerBlock(Blocks.COARSE_DIRT);
    public static final Item COBBLED_DEEPSLATE = registerBlock(Blocks.COBBLED_DEEPSLATE);
    public static final Item COBBLESTONE = registerBlock(Blocks.COBBLESTONE);
    public static final Item COBBLESTONE_SLAB = registerBlock(Blocks.COBBLESTONE_SLAB);
    public static final Item COBBLESTONE_WALL = registerBlock(Blocks.COBBLESTONE_WALL);
    public static final Item COBWEB = registerBlock(Blocks.COBWEB);
    public static final Item COMPOSTER = registerBlock(Blocks.COMPOSTER);
    public static final Item CORNFLOWER = registerBlock(Blocks.CORNFLOWER);
    public static final Item CRACKED_DEEPSLATE_TILES = registerBlock(Blocks.CRACKED_DEEPSLATE_TILES);
    public static final Item CRACKED_POLISHED_BLACKSTONE_BRICKS = registerBlock(Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS);
    public static final Item CRACKED_STONE_BRICKS = registerBlock(Blocks.CRACKED_STONE_BRICKS);
    public static final Item CRAFTING_TABLE = registerBlock(Blocks.CRAFTING_TABLE);
    public static final Item CUT_SANDSTONE = registerBlock(Blocks.CUT_SANDSTONE);
    public static final Item DARK_OAK_DOOR = registerBlock(Blocks.DARK_OAK_DOOR);
    public static final Item DARK_OAK_FENCE = registerBlock(Blocks.DARK_OAK_FENCE);
    public static final Item DARK_OAK_LEAVES = registerBlock(Blocks.DARK_OAK_LEAVES);
    public static final Item DARK_OAK_LOG = registerBlock(Blocks.DARK_OAK_LOG);
    public static final Item DEAD_BUSH = registerBlock(Blocks.DEAD_BUSH);
    public static final Item DECORATED_POT = registerBlock(Blocks.DECORATED_POT);
    public static final Item DEEPSLATE = registerBlock(Blocks.DEEPSLATE);
    public static final Item DEEPSLATE_BRICKS = registerBlock(Blocks.DEEPSLATE_BRICKS);
    public static final Item DEEPSLATE_DIAMOND_ORE = registerBlock(Blocks.DEEPSLATE_DIAMOND_ORE);
    public static final Item DEEPSLATE_IRON_ORE = registerBlock(Blocks.DEEPSLATE_IRON_ORE);
    public static final Item DEEPSLATE_TILES = registerBlock(Blocks.DEEPSLATE_TILES);
    public static final Item DEEPSLATE_TILE_SLAB = registerBlock(Blocks.DEEPSLATE_TILE_SLAB);
    public static final Item DIAMOND_ORE = registerBlock(Blocks.DIAMOND_ORE);
    public static final Item DIORITE = registerBlock(Blocks.DIORITE);
    public static final Item DIRT = registerBlock(Blocks.DIRT);
    public static final Item DIRT_PATH = registerBlock(Blocks.DIRT_PATH);
    public static final Item END_STONE = registerBlock(Blocks.END_STONE);
    public static final Item FARMLAND = registerBlock(Blocks.FARMLAND);
    public static final Item FERN = registerBlock(Blocks.FERN);
    public static final Item FLOWERING_AZALEA_LEAVES = registerBlock(Blocks.FLOWERING_AZALEA_LEAVES);
    public static final Item FURNACE = registerBlock(Blocks.FURNACE);
    public static final Item GLASS_PANE = registerBlock(Blocks.GLASS_PANE);
    public static final Item GLOW_LICHEN = registerBlock(Blocks.GLOW_LICHEN);
    public static final Item GOLD_BLOCK = registerBlock(Blocks.GOLD_BLOCK);
    public static final Item GRASS_BLOCK = registerBlock(Blocks.GRASS_BLOCK);
    public static final Item GRAVEL = registerBlock(Blocks.GRAVEL);
    public static final Item HANGING_ROOTS = registerBlock(Blocks.HANGING_ROOTS);
    public static final Item HAY_BLOCK = registerBlock(Blocks.HAY_BLOCK);
    public static final Item IRON_BLOCK = registerBlock(Blocks.IRON_BLOCK);
    public static final Item IRON_ORE = registerBlock(Blocks.IRON_ORE);
    public static final Item JUNGLE_FENCE = registerBlock(Blocks.JUNGLE_FENCE);
    public static final Item JUNGLE_PLANKS = registerBlock(Blocks.JUNGLE_PLANKS);
    public static final Item LADDER = registerBlock(Blocks.LADDER);
    public static final Item LANTERN = registerBlock(Blocks.LANTERN);
    public static final Item LARGE_FERN = registerBlock(Blocks.LARGE_FERN);
    public static final Item LECTERN = registerBlock(Blocks.LECTERN);
    public static final Item LIGHT_BLUE_STAINED_GLASS = registerBlock(Blocks.LIGHT_BLUE_STAINED_GLASS);
    public static final Item LIGHT_GRAY_CARPET = registerBlock(Blocks.LIGHT_GRAY_CARPET);
    public static final Item LILAC = registerBlock(Blocks.LILAC);
    public static final Item LILY_OF_THE_VALLEY = registerBlock(Blocks.LILY_OF_THE_VALLEY);
    public static final Item LILY_PAD = registerBlock(Blocks.LILY_PAD);
    public static final Item LOOM = registerBlock(Blocks.LOOM);
    public static final Item MAGMA_BLOCK = registerBlock(Blocks.MAGMA_BLOCK);
    public static final Item MANGROVE_ROOTS = registerBlock(Blocks.MANGROVE_ROOTS);
    public static final Item MELON = registerBlock(Blocks.MELON);
    public static final Item MOSSY_COBBLESTONE = registerBlock(Blocks.MOSSY_COBBLESTONE);
    public static final Item MOSSY_COBBLESTONE_SLAB = registerBlock(Blocks.MOSSY_COBBLESTONE_SLAB);
    public static final Item MOSSY_STONE_BRICKS = registerBlock(Blocks.MOSSY_STONE_BRICKS);
    public static final Item MOSS_BLOCK = registerBlock(Blocks.MOSS_BLOCK);
    public static final Item MOSS_CARPET = registerBlock(Blocks.MOSS_CARPET);
    public static final Item MUDDY_MANGROVE_ROOTS = registerBlock(Blocks.MUDDY_MANGROVE_ROOTS);
    public static final Item MUD_BRICKS = registerBlock(Blocks.MUD_BRICKS);
    public static final Item OAK_FENCE = registerBlock(Blocks.OAK_FENCE);
    public static final Item OAK_LEAVES = registerBlock(Blocks.OAK_LEAVES);
    public static final Item OAK_LOG = registerBlock(Blocks.OAK_LOG);
    public static final Item OAK_PLANKS = registerBlock(Blocks.OAK_PLANKS);
    public static final Item ORANGE_TERRACOTTA = registerBlock(Blocks.ORANGE_TERRACOTTA);
    public static final Item OXEYE_DAISY = registerBlock(Blocks.OXEYE_DAISY);
    public static final Item PACKED_ICE = registerBlock(Blocks.PACKED_ICE);
    public static final Item PACKED_MUD = registerBlock(Blocks.PACKED_MUD);
    public static final Item PEONY = registerBlock(Blocks.PEONY);
    public static final Item PINK_PETALS = registerBlock(Blocks.PINK_PETALS);
    public static final Item PODZOL = registerBlock(Blocks.PODZOL);
    public static final Item POINTED_DRIPSTONE = registerBlock(Blocks.POINTED_DRIPSTONE);
    public static final Item POLISHED_ANDESITE = registerBlock(Blocks.POLISHED_ANDESITE);
    public static final Item POLISHED_BASALT = registerBlock(Blocks.POLISHED_BASALT);
    public static final Item POLISHED_BLACKSTONE = registerBlock(Blocks.POLISHED_BLACKSTONE);
    public static final Item POLISHED_BLACKSTONE_BRICKS = registerBlock(Blocks.POLISHED_BLACKSTONE_BRICKS);
    public static final Item POLISHED_DEEPSLATE = registerBlock(Blocks.POLISHED_DEEPSLATE);
    public static final Item POPPY = registerBlock(Blocks.POPPY);
    public static final Item PUMPKIN = registerBlock(Blocks.PUMPKIN);
    public static final Item RAW_IRON_BLOCK = registerBlock(Blocks.RAW_IRON_BLOCK);
    public static final Item RED_CARPET = registerBlock(Blocks.RED_CARPET);
    public static final Item RED_MUSHROOM = registerBlock(Blocks.RED_MUSHROOM);
    public static final Item RED_WOOL = registerBlock(Blocks.RED_WOOL);
    public static final Item ROOTED_DIRT = registerBlock(Blocks.ROOTED_DIRT);
    public static final Item ROSE_BUSH = registerBlock(Blocks.ROSE_BUSH);
    public static final Item SAND = registerBlock(Blocks.SAND);
    public static final Item SANDSTONE = registerBlock(Blocks.SANDSTONE);
    public static final Item SANDSTONE_SLAB = registerBlock(Blocks.SANDSTONE_SLAB);
    public static final Item SHORT_GRASS = registerBlock(Blocks.SHORT_GRASS);
    public static final Item SKELETON_SKULL = registerBlock(Blocks.SKELETON_SKULL);
    public static final Item SMOKER = registerBlock(Blocks.SMOKER);
    public static final Item SMOOTH_SANDSTONE = registerBlock(Blocks.SMOOTH_SANDSTONE);
    public static final Item SNOW_BLOCK = registerBlock(Blocks.SNOW_BLOCK);
    public static final Item SOUL_SAND = registerBlock(Blocks.SOUL_SAND);
    public static final Item SPRUCE_DOOR = registerBlock(Blocks.SPRUCE_DOOR);
    public static final Item SPRUCE_FENCE = registerBlock(Blocks.SPRUCE_FENCE);
    public static final Item SPRUCE_FENCE_GATE = registerBlock(Blocks.SPRUCE_FENCE_GATE);
    public static final Item SPRUCE_LOG = registerBlock(Blocks.SPRUCE_LOG);
    public static final Item SPRUCE_PLANKS = registerBlock(Blocks.SPRUCE_PLANKS);
    public static final Item SPRUCE_SLAB = registerBlock(Blocks.SPRUCE_SLAB);
    public static final Item SPRUCE_WOOD = registerBlock(Blocks.SPRUCE_WOOD);
    public static final Item STONE = registerBlock(Blocks.STONE);
    public static final Item STONE_BRICKS = registerBlock(Blocks.STONE_BRICKS);
    public static final Item STONE_BRICK_SLAB = registerBlock(Blocks.STONE_BRICK_SLAB);
    public static final Item STRIPPED_JUNGLE_LOG = registerBlock(Blocks.STRIPPED_JUNGLE_LOG);
    public static final Item STRIPPED_SPRUCE_LOG = registerBlock(Blocks.STRIPPED_SPRUCE_LOG);
    public static final Item TALL_GRASS = registerBlock(Blocks.TALL_GRASS);
    public static final Item TERRACOTTA = registerBlock(Blocks.TERRACOTTA);
    public static final Item TUFF = registerBlock(Blocks.TUFF);
    public static final Item VINE = registerBlock(Blocks.VINE);
    public static final Item WHITE_CARPET = registerBlock(Blocks.WHITE_CARPET);
    public static final Item WHITE_WOOL = registerBlock(Blocks.WHITE_WOOL);
    public static final Item GLASS = registerBlock(Blocks.GLASS);
    public static final Item TORCH = registerBlock(Blocks.TORCH);
    public static final Item ANDESITE_STAIRS = registerBlock(Blocks.ANDESITE_STAIRS);
    public static final Item BAMBOO_MOSAIC_STAIRS = registerBlock(Blocks.BAMBOO_MOSAIC_STAIRS);
    public static final Item BAMBOO_STAIRS = registerBlock(Blocks.BAMBOO_STAIRS);
    public static final Item COBBLESTONE_STAIRS = registerBlock(Blocks.COBBLESTONE_STAIRS);
    public static final Item DEEPSLATE_TILE_STAIRS = registerBlock(Blocks.DEEPSLATE_TILE_STAIRS);
    public static final Item POLISHED_BLACKSTONE_BRICK_STAIRS = registerBlock(Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS);
    public static final Item SANDSTONE_STAIRS = registerBlock(Blocks.SANDSTONE_STAIRS);
    public static final Item SPRUCE_STAIRS = registerBlock(Blocks.SPRUCE_STAIRS);
    public static final Item STONE_BRICK_STAIRS = registerBlock(Blocks.STONE_BRICK_STAIRS);
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    /**
     * A plain Item in this stub, so it cannot be planted; in the game wheat seeds place the wheat
     * crop, glow berries place cave vines, sweet berries place a sweet berry bush and redstone
     * places redstone wire, but the matching fields below are plain items here too.
     */
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new Item(new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties(4, 2.4F, false, 1.6F))));
    /**
     * A plain Item here, not a BlockItem, so it cannot place the barrier block and is missing from
     * Item.BY_BLOCK; in the game this item places its block.
     */
    public static final Item BARRIER = register("barrier", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties(5, 6.0F, false, 1.6F))));
    /**
     * A plain Item in this stub, so using it on water or lava picks nothing up, unlike the game's
     * bucket, which fills from a fluid source.
     */
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final Item GLOW_BERRIES = register("glow_berries", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties(2, 0.4F, false, 1.6F))));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    /**
     * A plain Item here rather than a block item, so it places nothing and has no Item.BY_BLOCK
     * entry, unlike the game's pressure plate item.
     */
    public static final Item HEAVY_WEIGHTED_PRESSURE_PLATE = register("heavy_weighted_pressure_plate", new Item(new Item.Properties()));
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item(new Item.Properties().stacksTo(16).food(new net.minecraft.world.food.FoodProperties(6, 1.2F, false, 1.6F))));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item MELON_SLICE = register("melon_slice", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties(2, 1.2F, false, 1.6F))));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    /**
     * The food here gives no status effects; in the game a poisonous potato may poison the eater,
     * and rotten flesh, spider eye and pufferfish likewise give effects that this stub leaves out.
     */
    public static final Item POISONOUS_POTATO = register("poisonous_potato", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties(2, 1.2F, false, 1.6F))));
    public static final Item PUFFERFISH = register("pufferfish", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties(1, 0.2F, false, 1.6F))));
    /**
     * A plain Item here, so red stained glass cannot be placed and has no Item.BY_BLOCK entry,
     * unlike the game's block item.
     */
    public static final Item RED_STAINED_GLASS = register("red_stained_glass", new Item(new Item.Properties()));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties(4, 0.8F, false, 1.6F))));
    public static final Item SPIDER_EYE = register("spider_eye", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties(2, 3.2F, false, 1.6F))));
    public static final Item STRING = register("string", new Item(new Item.Properties()));
    public static final Item SWEET_BERRIES = register("sweet_berries", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties(2, 0.4F, false, 1.6F))));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WRITTEN_BOOK = register("written_book", new Item(new Item.Properties().stacksTo(16)));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item CHARCOAL = register("charcoal", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    /**
     * Plain items in this stub, so neither bucket places its fluid when used, unlike the game's
     * filled buckets.
     */
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    /**
     * A plain Item here, so using it does not drink it or apply its contents, unlike the game's
     * potion item.
     */
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    public static final Item FILLED_MAP = register("filled_map", new MapItem(new Item.Properties()));
    public static final Item MAP = register("map", new Item(new Item.Properties()));
    public static final Item REDSTONE_BLOCK = registerBlock(Blocks.REDSTONE_BLOCK);
    public static final Item LEVER = registerBlock(Blocks.LEVER);
    /**
     * Obsidian and crying obsidian are plain items here rather than going through registerBlock,
     * so they place no block and are missing from Item.BY_BLOCK; in the game both are the items of
     * their blocks.
     */
    public static final Item OBSIDIAN = register("obsidian", new Item(new Item.Properties()));
    public static final Item CRYING_OBSIDIAN = register("crying_obsidian", new Item(new Item.Properties()));
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item FEATHER = register("feather", new Item(new Item.Properties()));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item BOWL = register("bowl", new Item(new Item.Properties()));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item COOKED_COD = register("cooked_cod", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties(5, 6.0F, false, 1.6F))));
    public static final Item COOKED_SALMON = register("cooked_salmon", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties(6, 9.6F, false, 1.6F))));
    public static final Item COOKED_RABBIT = register("cooked_rabbit", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties(5, 6.0F, false, 1.6F))));
    public static final Item RABBIT_STEW = register("rabbit_stew", new Item(new Item.Properties().stacksTo(1).food(new net.minecraft.world.food.FoodProperties(10, 12.0F, false, 1.6F))));
    public static final Item RABBIT_HIDE = register("rabbit_hide", new Item(new Item.Properties()));
    public static final Item SALMON_BUCKET = register("salmon_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SPRUCE_BOAT = register("spruce_boat", new BoatItem(new Item.Properties().stacksTo(1)));
    public static final Item SPRUCE_CHEST_BOAT = register("spruce_chest_boat", new BoatItem(new Item.Properties().stacksTo(1)));
    public static final Item RED_BED = register("red_bed", new BedItem(Blocks.RED_BED, new Item.Properties().stacksTo(1)));
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new Pickaxe("wooden", 2.0F, new Item.Properties().durability(59)));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new Pickaxe("stone", 4.0F, new Item.Properties().durability(131)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Pickaxe("iron", 6.0F, new Item.Properties().durability(250)));
    public static final Item GOLDEN_PICKAXE = register("golden_pickaxe", new Pickaxe("gold", 12.0F, new Item.Properties().durability(32)));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Pickaxe("diamond", 8.0F, new Item.Properties().durability(1561)));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new Pickaxe("netherite", 9.0F, new Item.Properties().durability(2031).fireResistant()));

    private static Item registerBlock(Block block) {
        BlockItem item = new BlockItem(block, new Item.Properties());
        register(BuiltInRegistries.BLOCK.getKey(block).getPath(), item);
        item.registerBlocks(Item.BY_BLOCK, item);
        return item;
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }

    /**
     * A pickaxe of one tier: fast on the blocks mineable with a pickaxe (#minecraft:mineable/pickaxe), and the right tool
     * for their drops unless its tier is too low for them (#minecraft:incorrect_for_TIER_tool); each block mined wears it.
     */
    private static final class Pickaxe extends Item {
        private final TagKey<Block> incorrect;
        private final float speed;

        /**
         * No attack damage or attack speed attributes are set, so hitting with this pickaxe deals
         * the default hand damage, unlike the game's pickaxes, which each carry their tier's
         * attack modifiers.
         */
        Pickaxe(String tier, float speed, Item.Properties properties) {
            super(properties);
            this.incorrect = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("incorrect_for_" + tier + "_tool"));
            this.speed = speed;
        }

        @Override
        public float getDestroySpeed(ItemStack stack, BlockState state) {
            return state.is(BlockTags.MINEABLE_WITH_PICKAXE) ? speed : 1.0F;
        }

        @Override
        public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
            return state.is(BlockTags.MINEABLE_WITH_PICKAXE) && !state.is(incorrect);
        }

        @Override
        public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
            if (!level.isClientSide && state.getDestroySpeed(level, pos) != 0.0F) stack.hurtAndBreak(1, miner, EquipmentSlot.MAINHAND);
            return true;
        }
    }
}
