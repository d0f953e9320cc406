// Part of the stand-in for the game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/** The game's own blocks that the mod names, each registered under its id. */
public class Blocks {
    /**
     * Air here is a plain Block, not the game's AirBlock, so its render shape and outline shape
     * are those of an ordinary Block (a model and a full cube) rather than the invisible, empty
     * ones the game gives air. The air() flag in its properties is the only thing marking it as
     * air. CAVE_AIR and VOID_AIR below are built the same way.
     */
    public static final Block AIR = register("air", new Block(Properties.of().replaceable().noCollission().noLootTable().air()));
    /**
     * Flowers such as this one are plain BushBlocks here, with stone sound and no map colour. The
     * game builds them as FlowerBlocks with grass sound and a plant map colour.
     */
    public static final Block ALLIUM = register("allium", new BushBlock(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).noCollission().instabreak()));
    public static final Block ANDESITE = register("andesite", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block ANDESITE_SLAB = register("andesite_slab", new SlabBlock(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block ANVIL = register("anvil", new AnvilBlock(Properties.of().mapColor(MapColor.METAL).sound(SoundType.ANVIL).requiresCorrectToolForDrops().strength(5.0F, 1200.0F)));
    public static final Block AZALEA_LEAVES = register("azalea_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).noOcclusion().randomTicks().strength(0.2F)));
    public static final Block AZURE_BLUET = register("azure_bluet", new BushBlock(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).noCollission().instabreak()));
    public static final Block BAMBOO = register("bamboo", new BambooStalkBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block BAMBOO_MOSAIC = register("bamboo_mosaic", new Block(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block BAMBOO_MOSAIC_SLAB = register("bamboo_mosaic_slab", new SlabBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block BAMBOO_PLANKS = register("bamboo_planks", new Block(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block BARREL = register("barrel", new BarrelBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block BASALT = register("basalt", new RotatedPillarBlock(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(2.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block BIRCH_LEAVES = register("birch_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).noOcclusion().randomTicks().strength(0.2F)));
    public static final Block BIRCH_LOG = register("birch_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(2.0F)));
    public static final Block BLACKSTONE = register("blackstone", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block BLACK_WALL_BANNER = register("black_wall_banner", new WallBanner(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).noCollission().strength(1.0F)));
    public static final Block BLACK_WOOL = register("black_wool", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).sound(SoundType.WOOL).strength(0.8F)));
    public static final Block BLUE_ICE = register("blue_ice", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block BLUE_TERRACOTTA = register("blue_terracotta", new Block(Properties.of().mapColor(MapColor.TERRACOTTA_BROWN).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block BONE_BLOCK = register("bone_block", new RotatedPillarBlock(Properties.of().mapColor(MapColor.NONE).sound(SoundType.BONE_BLOCK).strength(2.0F)));
    public static final Block BOOKSHELF = register("bookshelf", new Block(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block BROWN_CARPET = register("brown_carpet", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.WOOL).noOcclusion().strength(0.1F)));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new BushBlock(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).noCollission().instabreak()));
    public static final Block BROWN_WALL_BANNER = register("brown_wall_banner", new WallBanner(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).noCollission().strength(1.0F)));
    public static final Block BROWN_WOOL = register("brown_wool", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.WOOL).strength(1.5F, 6.0F)));
    public static final Block BUBBLE_COLUMN = register("bubble_column", new Block(Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().noLootTable().liquid().strength(100.0F)));
    public static final Block CAKE = register("cake", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block CALCITE = register("calcite", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    /**
     * The light level is 15 in every state here. The game's campfire has a lit property and gives
     * no light when it is not lit.
     */
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).lightLevel(state -> 15).strength(1.5F, 6.0F)));
    public static final Block CANDLE = register("candle", new CandleBlock(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block CARROTS = register("carrots", new CropBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).noCollission().randomTicks().instabreak()));
    public static final Block CAULDRON = register("cauldron", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block CAVE_AIR = register("cave_air", new Block(Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block CAVE_VINES = register("cave_vines", new CaveVinesBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).noCollission().instabreak()));
    public static final Block CHAIN = register("chain", new ChainBlock(Properties.of().mapColor(MapColor.METAL).sound(SoundType.CHAIN).strength(1.5F, 6.0F)));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", new ChiseledBookShelfBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block CHISELED_POLISHED_BLACKSTONE = register("chiseled_polished_blackstone", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block CHISELED_SANDSTONE = register("chiseled_sandstone", new Block(Properties.of().mapColor(MapColor.SAND).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block CLAY = register("clay", new Block(Properties.of().mapColor(MapColor.DIRT).sound(SoundType.STONE).strength(0.5F)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().mapColor(MapColor.DIRT).sound(SoundType.STONE).strength(0.5F)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).sound(SoundType.DEEPSLATE).strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE_SLAB = register("cobblestone_slab", new SlabBlock(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", new WallBlock(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).noCollission().instabreak()));
    public static final Block COMPOSTER = register("composter", new ComposterBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block CORNFLOWER = register("cornflower", new BushBlock(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).noCollission().instabreak()));
    public static final Block CRACKED_DEEPSLATE_TILES = register("cracked_deepslate_tiles", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).sound(SoundType.DEEPSLATE).strength(1.5F, 6.0F)));
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = register("cracked_polished_blackstone_bricks", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block CUT_SANDSTONE = register("cut_sandstone", new Block(Properties.of().mapColor(MapColor.SAND).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block DANDELION = register("dandelion", new BushBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).noCollission().instabreak()));
    public static final Block DARK_OAK_DOOR = register("dark_oak_door", new DoorBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).noOcclusion().strength(3.0F)));
    public static final Block DARK_OAK_FENCE = register("dark_oak_fence", new FenceBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).noOcclusion().randomTicks().strength(0.2F)));
    public static final Block DARK_OAK_LOG = register("dark_oak_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(2.0F)));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(2.0F, 3.0F)));
    public static final Block DARK_OAK_SLAB = register("dark_oak_slab", new SlabBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(2.0F, 3.0F)));
    public static final Block DEAD_BUSH = register("dead_bush", new BushBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).replaceable().noCollission().instabreak()));
    public static final Block DECORATED_POT = register("decorated_pot", new DecoratedPot(Properties.of().mapColor(MapColor.TERRACOTTA_RED).sound(SoundType.DECORATED_POT).noOcclusion().instabreak()));
    public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).sound(SoundType.DEEPSLATE).strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).sound(SoundType.DEEPSLATE).strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).sound(SoundType.DEEPSLATE).strength(4.5F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).sound(SoundType.DEEPSLATE).strength(4.5F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).sound(SoundType.DEEPSLATE).strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_TILE_SLAB = register("deepslate_tile_slab", new SlabBlock(Properties.of().mapColor(MapColor.DEEPSLATE).sound(SoundType.DEEPSLATE).strength(1.5F, 6.0F)));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(3.0F).requiresCorrectToolForDrops()));
    public static final Block DIORITE = register("diorite", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).sound(SoundType.STONE).strength(0.5F)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(Properties.of().mapColor(MapColor.DIRT).sound(SoundType.STONE).strength(0.5F)));
    public static final Block END_STONE = register("end_stone", new Block(Properties.of().mapColor(MapColor.SAND).sound(SoundType.STONE).strength(3.0F, 9.0F).requiresCorrectToolForDrops()));
    public static final Block FARMLAND = register("farmland", new Block(Properties.of().mapColor(MapColor.DIRT).sound(SoundType.STONE).strength(0.5F)));
    public static final Block FERN = register("fern", new BushBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).replaceable().noCollission().instabreak()));
    public static final Block FLOWERING_AZALEA_LEAVES = register("flowering_azalea_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).noOcclusion().randomTicks().strength(0.2F)));
    public static final Block FLOWER_POT = register("flower_pot", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).noOcclusion().instabreak()));
    public static final Block FURNACE = register("furnace", new FurnaceBlock(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block GLASS_PANE = register("glass_pane", new IronBarsBlock(Properties.of().mapColor(MapColor.NONE).sound(SoundType.GLASS).noOcclusion().strength(0.3F)));
    public static final Block GLOW_LICHEN = register("glow_lichen", new GlowLichenBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).noCollission().replaceable().instabreak()));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.METAL).strength(1.5F, 6.0F)));
    /**
     * The grass block is a plain Block here, so it has no snowy property and never spreads, unlike
     * the game's GrassBlock.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).strength(0.5F)));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.GRAVEL).strength(0.5F)));
    public static final Block HANGING_ROOTS = register("hanging_roots", new Block(Properties.of().mapColor(MapColor.DIRT).sound(SoundType.STONE).noCollission().replaceable().instabreak()));
    public static final Block HAY_BLOCK = register("hay_block", new RotatedPillarBlock(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).strength(2.0F)));
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(Properties.of().mapColor(MapColor.NONE).sound(SoundType.METAL).noOcclusion().requiresCorrectToolForDrops().strength(5.0F, 6.0F)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().mapColor(MapColor.METAL).sound(SoundType.METAL).strength(5.0F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block IRON_ORE = register("iron_ore", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(3.0F).requiresCorrectToolForDrops()));
    public static final Block JUNGLE_FENCE = register("jungle_fence", new FenceBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block JUNGLE_PLANKS = register("jungle_planks", new Block(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block LADDER = register("ladder", new LadderBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block LANTERN = register("lantern", new LanternBlock(Properties.of().mapColor(MapColor.METAL).sound(SoundType.LANTERN).lightLevel(state -> 15).strength(1.5F, 6.0F)));
    public static final Block LARGE_FERN = register("large_fern", new DoublePlantBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).replaceable().noCollission().instabreak()));
    /**
     * Lava has no light level in this stub, so it gives none. In the game it gives light 15.
     */
    public static final Block LAVA = register("lava", new LiquidBlock(net.minecraft.world.level.material.Fluids.LAVA, Properties.of().mapColor(MapColor.COLOR_ORANGE).replaceable().noCollission().noLootTable().liquid().strength(100.0F)));
    public static final Block LECTERN = register("lectern", new LecternBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block LIGHT_BLUE_STAINED_GLASS = register("light_blue_stained_glass", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.GLASS).noOcclusion().strength(0.3F)));
    public static final Block LIGHT_GRAY_CARPET = register("light_gray_carpet", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.WOOL).noOcclusion().strength(0.1F)));
    public static final Block LIGHT_GRAY_WALL_BANNER = register("light_gray_wall_banner", new WallBanner(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).noCollission().strength(1.0F)));
    public static final Block LIGHT_GRAY_WOOL = register("light_gray_wool", new Block(Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY).sound(SoundType.WOOL).strength(0.8F)));
    public static final Block LILAC = register("lilac", new DoublePlantBlock(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).noCollission().instabreak()));
    public static final Block LILY_OF_THE_VALLEY = register("lily_of_the_valley", new BushBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).noCollission().instabreak()));
    public static final Block LILY_PAD = register("lily_pad", new Block(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).strength(1.5F, 6.0F)));
    public static final Block LOOM = register("loom", new LoomBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).lightLevel(state -> 3).strength(1.5F, 6.0F)));
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", new Block(Properties.of().mapColor(MapColor.DIRT).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block MELON = register("melon", new Block(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).strength(1.5F, 6.0F)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block MOSSY_COBBLESTONE_SLAB = register("mossy_cobblestone_slab", new SlabBlock(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).strength(0.5F)));
    public static final Block MOSS_CARPET = register("moss_carpet", new Block(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).noOcclusion().strength(0.1F)));
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", new Block(Properties.of().mapColor(MapColor.DIRT).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block MUD_BRICKS = register("mud_bricks", new Block(Properties.of().mapColor(MapColor.DIRT).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block NETHERRACK = register("netherrack", new Block(Properties.of().mapColor(MapColor.NETHER).sound(SoundType.STONE).strength(0.4F).requiresCorrectToolForDrops()));
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).noOcclusion().randomTicks().strength(0.2F)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(2.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block ORANGE_CANDLE = register("orange_candle", new CandleBlock(Properties.of().mapColor(MapColor.COLOR_ORANGE).sound(SoundType.CANDLE).noOcclusion().strength(0.1F)));
    public static final Block ORANGE_CARPET = register("orange_carpet", new Block(Properties.of().mapColor(MapColor.COLOR_ORANGE).sound(SoundType.WOOL).noOcclusion().strength(0.1F)));
    public static final Block ORANGE_TERRACOTTA = register("orange_terracotta", new Block(Properties.of().mapColor(MapColor.TERRACOTTA_BROWN).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block OXEYE_DAISY = register("oxeye_daisy", new BushBlock(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).noCollission().instabreak()));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block PACKED_MUD = register("packed_mud", new Block(Properties.of().mapColor(MapColor.DIRT).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block PEONY = register("peony", new DoublePlantBlock(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).noCollission().instabreak()));
    public static final Block PINK_PETALS = register("pink_petals", new PinkPetalsBlock(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).noCollission().instabreak()));
    public static final Block PODZOL = register("podzol", new Block(Properties.of().mapColor(MapColor.DIRT).sound(SoundType.STONE).strength(0.5F)));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block POLISHED_BASALT = register("polished_basalt", new RotatedPillarBlock(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(2.0F)));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).sound(SoundType.POLISHED_DEEPSLATE).strength(1.5F, 6.0F)));
    public static final Block POPPY = register("poppy", new BushBlock(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).noCollission().instabreak()));
    public static final Block POTATOES = register("potatoes", new CropBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).noCollission().randomTicks().instabreak()));
    public static final Block POTTED_BLUE_ORCHID = register("potted_blue_orchid", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).noOcclusion().instabreak()));
    public static final Block POTTED_DANDELION = register("potted_dandelion", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).noOcclusion().instabreak()));
    public static final Block POTTED_FERN = register("potted_fern", new Block(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).noOcclusion().instabreak()));
    public static final Block POTTED_OXEYE_DAISY = register("potted_oxeye_daisy", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).noOcclusion().instabreak()));
    public static final Block POTTED_RED_TULIP = register("potted_red_tulip", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).noOcclusion().instabreak()));
    public static final Block PUMPKIN = register("pumpkin", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block RAW_IRON_BLOCK = register("raw_iron_block", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.METAL).strength(5.0F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block RED_BED = register("red_bed", new BedBlock(Properties.of().mapColor(MapColor.COLOR_RED).sound(SoundType.WOOD).noOcclusion().strength(0.2F)));
    public static final Block RED_CARPET = register("red_carpet", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.WOOL).noOcclusion().strength(0.1F)));
    public static final Block RED_MUSHROOM = register("red_mushroom", new BushBlock(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).noCollission().instabreak()));
    public static final Block RED_WALL_BANNER = register("red_wall_banner", new WallBanner(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).noCollission().strength(1.0F)));
    public static final Block RED_WOOL = register("red_wool", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.WOOL).strength(1.5F, 6.0F)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(Properties.of().mapColor(MapColor.DIRT).sound(SoundType.ROOTED_DIRT).strength(0.5F)));
    public static final Block ROSE_BUSH = register("rose_bush", new DoublePlantBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).noCollission().instabreak()));
    /**
     * Sand is a plain Block here, so it never falls when nothing is under it, unlike the game's
     * falling sand. Gravel above is built the same way.
     */
    public static final Block SAND = register("sand", new Block(Properties.of().mapColor(MapColor.SAND).sound(SoundType.SAND).strength(0.5F)));
    public static final Block SANDSTONE = register("sandstone", new Block(Properties.of().mapColor(MapColor.SAND).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block SANDSTONE_SLAB = register("sandstone_slab", new SlabBlock(Properties.of().mapColor(MapColor.SAND).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block SHORT_GRASS = register("short_grass", new BushBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).replaceable().noCollission().instabreak()));
    public static final Block SKELETON_SKULL = register("skeleton_skull", new SkullBlock(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block SMOKER = register("smoker", new SmokerBlock(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", new Block(Properties.of().mapColor(MapColor.SAND).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().mapColor(MapColor.SNOW).sound(SoundType.STONE).strength(0.5F)));
    public static final Block SOUL_SAND = register("soul_sand", new Block(Properties.of().mapColor(MapColor.SAND).sound(SoundType.STONE).strength(0.5F)));
    public static final Block SPRUCE_DOOR = register("spruce_door", new DoorBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).noOcclusion().strength(3.0F)));
    public static final Block SPRUCE_FENCE = register("spruce_fence", new FenceBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block SPRUCE_FENCE_GATE = register("spruce_fence_gate", new FenceGateBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block SPRUCE_LOG = register("spruce_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(2.0F)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block SPRUCE_SLAB = register("spruce_slab", new SlabBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block SPRUCE_TRAPDOOR = register("spruce_trapdoor", new Trapdoor(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).noOcclusion().strength(3.0F)));
    public static final Block SPRUCE_WOOD = register("spruce_wood", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(2.0F)));
    /**
     * Stone here lacks requiresCorrectToolForDrops, so its drops do not depend on the tool. In the
     * game, stone needs a pickaxe to drop anything.
     */
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", new SlabBlock(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block STRIPPED_DARK_OAK_LOG = register("stripped_dark_oak_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(2.0F)));
    public static final Block STRIPPED_JUNGLE_LOG = register("stripped_jungle_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(2.0F)));
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(2.0F)));
    public static final Block STRIPPED_SPRUCE_WOOD = register("stripped_spruce_wood", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(2.0F)));
    public static final Block SUGAR_CANE = register("sugar_cane", new SugarCaneBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).noCollission().randomTicks().instabreak()));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).noCollission().instabreak()));
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).replaceable().noCollission().instabreak()));
    public static final Block TERRACOTTA = register("terracotta", new Block(Properties.of().mapColor(MapColor.TERRACOTTA_BROWN).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block TUFF = register("tuff", new Block(Properties.of().mapColor(MapColor.STONE).sound(SoundType.TUFF).strength(1.5F, 6.0F)));
    public static final Block VINE = register("vine", new VineBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).noCollission().replaceable().instabreak()));
    public static final Block WALL_TORCH = register("wall_torch", new WallTorchBlock(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).noCollission().lightLevel(state -> 14).instabreak()));
    public static final Block WATER = register("water", new LiquidBlock(net.minecraft.world.level.material.Fluids.WATER, Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().noLootTable().liquid().strength(100.0F)));
    public static final Block WATER_CAULDRON = register("water_cauldron", new LayeredCauldronBlock(Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block WAXED_EXPOSED_CUT_COPPER = register("waxed_exposed_cut_copper", new Block(Properties.of().mapColor(MapColor.TERRACOTTA_LIGHT_GRAY).sound(SoundType.COPPER).requiresCorrectToolForDrops().strength(3.0F, 6.0F)));
    public static final Block WHEAT = register("wheat", new CropBlock(Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).noCollission().randomTicks().instabreak()));
    public static final Block WHITE_CANDLE = register("white_candle", new CandleBlock(Properties.of().mapColor(MapColor.WOOL).sound(SoundType.CANDLE).noOcclusion().strength(0.1F)));
    public static final Block WHITE_CARPET = register("white_carpet", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.WOOL).noOcclusion().strength(0.1F)));
    public static final Block WHITE_TERRACOTTA = register("white_terracotta", new Block(Properties.of().mapColor(MapColor.TERRACOTTA_WHITE).sound(SoundType.STONE).requiresCorrectToolForDrops().strength(1.25F, 4.2F)));
    public static final Block WHITE_WALL_BANNER = register("white_wall_banner", new WallBanner(Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).noCollission().strength(1.0F)));
    public static final Block WHITE_WOOL = register("white_wool", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.WOOL).strength(1.5F, 6.0F)));
    /**
     * Fire is a plain Block here, with no age property and no ticking, so it never spreads or
     * burns out and needs no support. The game's FireBlock does all of these.
     */
    public static final Block FIRE = register("fire", new Block(Properties.of().mapColor(MapColor.COLOR_RED).replaceable().noCollission().instabreak().lightLevel(state -> 15)));
    public static final Block GLASS = register("glass", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.GLASS).noOcclusion().strength(0.3F)));
    /**
     * The torch is a plain Block here, with no survival check, so it stays where it is with
     * nothing under it. The game's torch breaks when its support is gone.
     */
    public static final Block TORCH = register("torch", new Block(Properties.of().mapColor(MapColor.NONE).sound(SoundType.STONE).noCollission().lightLevel(state -> 14).instabreak()));
    public static final Block VOID_AIR = register("void_air", new Block(Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Powered(Properties.of().mapColor(MapColor.FIRE).sound(SoundType.METAL).requiresCorrectToolForDrops().strength(5.0F, 6.0F)));
    public static final Block LEVER = register("lever", new Lever(Properties.of().sound(SoundType.STONE).noCollission().strength(0.5F).pushReaction(PushReaction.DESTROY)));
    public static final Block ANDESITE_STAIRS = register("andesite_stairs", new StairBlock(ANDESITE.defaultBlockState(), Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block BAMBOO_MOSAIC_STAIRS = register("bamboo_mosaic_stairs", new StairBlock(BAMBOO_MOSAIC.defaultBlockState(), Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block BAMBOO_STAIRS = register("bamboo_stairs", new StairBlock(BAMBOO.defaultBlockState(), Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE_STAIRS = register("cobblestone_stairs", new StairBlock(COBBLESTONE.defaultBlockState(), Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_TILE_STAIRS = register("deepslate_tile_stairs", new StairBlock(DEEPSLATE_TILES.defaultBlockState(), Properties.of().mapColor(MapColor.DEEPSLATE).sound(SoundType.DEEPSLATE).strength(1.5F, 6.0F)));
    public static final Block POLISHED_BLACKSTONE_BRICK_STAIRS = register("polished_blackstone_brick_stairs", new StairBlock(POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block SANDSTONE_STAIRS = register("sandstone_stairs", new StairBlock(SANDSTONE.defaultBlockState(), Properties.of().mapColor(MapColor.SAND).sound(SoundType.STONE).strength(1.5F, 6.0F)));
    public static final Block SPRUCE_STAIRS = register("spruce_stairs", new StairBlock(SPRUCE_PLANKS.defaultBlockState(), Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 6.0F)));
    public static final Block STONE_BRICK_STAIRS = register("stone_brick_stairs", new StairBlock(STONE_BRICKS.defaultBlockState(), Properties.of().mapColor(MapColor.STONE).sound(SoundType.STONE).strength(1.5F, 6.0F)));

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }

    /** The redstone block: a full signal to every side, always. */
    private static final class Powered extends Block {
        Powered(Properties properties) { super(properties); }

        @Override
        protected boolean isSignalSource(BlockState state) { return true; }

        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 15; }
    }

    /** The lever: a use flips it, and while it is on it gives a full signal to every side. */
    private static final class Lever extends Block {
        Lever(Properties properties) {
            super(properties);
            // Only POWERED is defined here. The game's lever also has face and facing properties,
            // which fix the block it is attached to.
            registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.POWERED, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.POWERED);
        }

        /** Flipped with the neighbours told, so what it powers sees the change at once. */
        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
            // Only the lever's own position is set and its neighbours updated here. The game's
            // lever also updates the neighbours of the block it hangs on and plays a click sound,
            // and on the client it shows particles when switched on.
            if (!level.isClientSide) level.setBlock(pos, state.cycle(BlockStateProperties.POWERED), UPDATE_ALL);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        @Override
        protected boolean isSignalSource(BlockState state) { return true; }

        /**
         * There is no getDirectSignal override, so the lever gives no strong signal to any side.
         * The game's lever strongly powers the block it is attached to while it is on.
         */
        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            return state.getValue(BlockStateProperties.POWERED) ? 15 : 0;
        }
    }

    /** A wall banner: hung facing one way. */
    private static final class WallBanner extends HorizontalDirectionalBlock {
        /**
         * This banner has no block entity, so it stores no colour or pattern, and the four wall
         * banners differ only by their ids. The game's wall banner carries a colour and a banner
         * block entity, and it breaks when the wall behind it goes.
         */
        WallBanner(Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected com.mojang.serialization.MapCodec<WallBanner> codec() { return simpleCodec(WallBanner::new); }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }
    }

    /** A trapdoor: its side, the half it hangs in, whether it is open or powered, and water in it. */
    private static final class Trapdoor extends HorizontalDirectionalBlock {
        /**
         * Nothing here ever changes OPEN or POWERED: there is no use, neighbour or redstone
         * handling and no shape. The game's trapdoor opens on use when it is wooden and follows a
         * redstone signal, and its constructor also takes a block set type.
         */
        Trapdoor(Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(BlockStateProperties.HALF, Half.BOTTOM)
                    .setValue(BlockStateProperties.OPEN, false).setValue(BlockStateProperties.POWERED, false).setValue(BlockStateProperties.WATERLOGGED, false));
        }

        @Override
        protected com.mojang.serialization.MapCodec<Trapdoor> codec() { return simpleCodec(Trapdoor::new); }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, BlockStateProperties.HALF, BlockStateProperties.OPEN, BlockStateProperties.POWERED, BlockStateProperties.WATERLOGGED);
        }
    }

    /** The decorated pot: its side, whether it is cracked, water in it, and the pot holding its stack. */
    private static final class DecoratedPot extends BaseEntityBlock {
        /**
         * There is no use handling here, so items can never be put into this pot. The game's
         * decorated pot takes one stack of items when used with an item.
         */
        DecoratedPot(Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                    .setValue(BlockStateProperties.CRACKED, false).setValue(BlockStateProperties.WATERLOGGED, false));
        }

        @Override
        protected com.mojang.serialization.MapCodec<DecoratedPot> codec() { return simpleCodec(DecoratedPot::new); }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.CRACKED, BlockStateProperties.WATERLOGGED);
        }

        @Override
        public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new net.minecraft.world.level.block.entity.DecoratedPotBlockEntity(pos, state);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }
    }
}
