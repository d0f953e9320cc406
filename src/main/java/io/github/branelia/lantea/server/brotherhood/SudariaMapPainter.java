package io.github.branelia.lantea.server.brotherhood;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.brotherhood.MapShading;
import io.github.branelia.lantea.core.sudaria.CastleHill;
import io.github.branelia.lantea.core.sudaria.SettlementPlan;
import io.github.branelia.lantea.core.sudaria.SudariaGateRock;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.slf4j.Logger;

/**
 * Paints a map of the valley from the server's own generator, without loading
 * chunks.
 *
 * <p>
 * The heights are sampled on a coarse grid and blended bilinearly; water comes
 * from the heights and the river ridges, land colour from the biome, and the
 * settlement from {@link SettlementPlan} is drawn over the top: the roads, the
 * buildings, the castle and the gate rock.
 * </p>
 */
final class SudariaMapPainter {
    /** sea level on this generator */
    private static final int SEA_LEVEL = 62;

    /** map pixels between height samples */
    private static final int GRID = 4;

    /** river bed strength above which a pixel is water */
    private static final double RIVER_WATER = 0.4;

    /**
     * Pixels per side of a map canvas.
     */
    private static final int SIZE = 128;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * the kept map tags already checked, per level, so each is checked at most once
     */
    private static final Map<ServerLevel, Set<CompoundTag>> LOOKED_AT = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * the map data already painted or checked this run
     */
    private static final Map<MapItemSavedData, Boolean> STARTED = Collections.synchronizedMap(new WeakHashMap<>());

    private SudariaMapPainter() {
    }

    /**
     * Paint a fresh map's canvas
     *
     * @param level the overworld
     * @param map   the map to paint
     */
    static void paint(ServerLevel level, ItemStack map) {
        MapItemSavedData data = MapItem.getSavedData(map, level);
        if (data == null) {
            return;
        }
        // Marked before sampling starts, so ensure() does not paint the same map again while this
        // painting is still running.
        STARTED.put(data, Boolean.TRUE);
        // Blocks per pixel: scale 0 gives 1, scale 2 gives 4.
        int blocks = 1 << data.scale;
        // The canvas corner; a centre of 0 at scale 1 gives x0 = 0 - 64 * 2 = -128.
        int x0 = data.centerX - SIZE / 2 * blocks;
        int z0 = data.centerZ - SIZE / 2 * blocks;
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().randomState();
        // A detached accessor with the level's height bounds, so the background task reads no
        // level state.
        LevelHeightAccessor heights = LevelHeightAccessor.create(level.getMinBuildHeight(), level.getHeight());
        MinecraftServer server = level.getServer();

        /*
         * the sampling is slow, so it runs off the server thread and only the write
         * into the map comes back to the server
         */
        CompletableFuture
                .supplyAsync(() -> colours(generator, random, heights, x0, z0, blocks), Util.backgroundExecutor())
                .whenCompleteAsync((colours, failure) -> {
                    if (failure != null) {
                        LOGGER.warn("Could not paint a map of Sudaria", failure);
                        return;
                    }
                    // A server that stopped while sampling gets no write.
                    if (server.isStopped()) { // shut down while sampling
                        return;
                    }
                    // The colours are row-major, pz * SIZE + px, as colours() lays them out.
                    for (int pz = 0; pz < SIZE; pz++) {
                        for (int px = 0; px < SIZE; px++) {
                            data.setColor(px, pz, colours[pz * SIZE + px]);
                        }
                    }
                }, server);
    }

    /**
     * Re-centre a map on a given block, keeping its scale and contents
     *
     * @param level the overworld
     * @param map   the map
     * @param x     the block to centre on
     * @param z     the block to centre on
     */
    static void centreOn(ServerLevel level, ItemStack map, int x, int z) {
        MapId id = map.get(DataComponents.MAP_ID);
        MapItemSavedData data = id == null ? null : level.getMapData(id);
        if (data == null) {
            return;
        }

        // Goes through the saved tag so the scale, colours and everything else carry over; only
        // the centre changes.
        CompoundTag tag = data.save(new CompoundTag(), level.registryAccess());
        int blocks = 1 << data.scale;
        // floorDiv snaps the centre down to a multiple of the pixel size; at 4 blocks per pixel, x
        // = -5 becomes -8.
        tag.putInt("xCenter", Math.floorDiv(x, blocks) * blocks);
        tag.putInt("zCenter", Math.floorDiv(z, blocks) * blocks);
        MapItemSavedData centred = MapItemSavedData.load(tag, level.registryAccess());
        centred.setDirty();
        /*
         * same id, so every stack of this map shows the re-centred data
         */
        level.setMapData(id, centred);
    }

    /**
     * Paint a kept map again if it was left blank, checking each tag once
     *
     * @param level the overworld
     * @param kept  the kept map's tag
     */
    static void ensure(ServerLevel level, CompoundTag kept) {
        // add() is false for a tag already seen, so each tag is looked at once per level; an empty
        // tag is never looked at.
        if (kept.isEmpty() || !LOOKED_AT.computeIfAbsent(level, l -> new HashSet<>()).add(kept)) {
            return;
        }

        ItemStack map = ItemStack.parse(level.registryAccess(), kept).orElse(ItemStack.EMPTY);
        MapId id = map.get(DataComponents.MAP_ID);
        MapItemSavedData data = id == null ? null : level.getMapData(id);
        // Map data painted or checked earlier this run is left alone.
        if (data == null || STARTED.containsKey(data)) {
            return;
        }
        STARTED.put(data, Boolean.TRUE);
        // Colour 0 is the blank pixel, so a single non-zero byte means the map was drawn.
        for (byte colour : data.colors) {
            if (colour != 0) {
                return;
            } // already drawn
        }

        LOGGER.info("A map of Sudaria was left blank; painting it again");
        paint(level, map);
    }

    /**
     * The colour of every pixel of the canvas, packed, at this map's scale
     */
    private static byte[] colours(ChunkGenerator generator, RandomState random, LevelHeightAccessor heights, int x0,
            int z0, int blocks) {
        BiomeSource biomes = generator.getBiomeSource();
        DensityFunction rivers = random.router().ridges();
        // sample the ocean floor on a coarse grid, then blend between the samples
        int cells = SIZE / GRID + 1;
        double[] floor = new double[cells * cells];
        for (int j = 0; j < cells; j++) {
            for (int i = 0; i < cells; i++) {
                // Samples at the middle of each pixel's block span; the ocean-floor heightmap
                // ignores water, so the sea floor shows below sea level.
                floor[j * cells + i] = generator.getBaseHeight(x0 + i * GRID * blocks + blocks / 2,
                        z0 + j * GRID * blocks + blocks / 2, Heightmap.Types.OCEAN_FLOOR_WG, heights, random) - 1;
            }
        }

        double[] height = new double[SIZE * SIZE];
        int[] depth = new int[SIZE * SIZE]; // water depth, 0 on land
        MapColor[] colour = new MapColor[SIZE * SIZE];

        for (int pz = 0; pz < SIZE; pz++) {
            for (int px = 0; px < SIZE; px++) {
                int i = pz * SIZE + px;
                int wx = x0 + px * blocks + blocks / 2;
                int wz = z0 + pz * blocks + blocks / 2;

                // px / 4.0 puts the pixel on the coarse grid, one cell per GRID pixels.
                height[i] = blend(floor, cells, px / 4.0, pz / 4.0);

                // water below sea level, or where the river ridges cut a bed, except
                // on the castle hill
                double n = rivers.compute(new DensityFunction.SinglePointContext(wx, 0, wz));
                // The bed is full where |n| is at most 0.01 and gone from 0.035; n = 0.02 gives
                // 0.6, which is water 1 + round(0.2 * 6) = 2 deep.
                double bed = Math.max(0, Math.min(1, 1.4 * (1 - 28.57142857142857 * Math.abs(n))))
                        * (1 - CastleHill.weight(wx, wz));
                // A floor at 58 gives water round(61 - 58) = 3 deep.
                if (height[i] < SEA_LEVEL - 1) {
                    depth[i] = (int) Math.round(SEA_LEVEL - 1 - height[i]);
                    colour[i] = MapColor.WATER;
                } else if (bed > RIVER_WATER) {
                    depth[i] = 1 + (int) Math.round((bed - RIVER_WATER) * 6);
                    colour[i] = MapColor.WATER;
                } else {
                    // The biome is taken at sea level, in quarter-block coordinates.
                    colour[i] = land(biomes.getNoiseBiome(QuartPos.fromBlock(wx), QuartPos.fromBlock(SEA_LEVEL),
                            QuartPos.fromBlock(wz), random.sampler()));
                }
            }
        }

        // low land beside the sea reads as sand
        for (int pz = 0; pz < SIZE; pz++) {
            for (int px = 0; px < SIZE; px++) {
                int i = pz * SIZE + px;
                // Runs as a second pass so it sees every water pixel; it only turns land to sand,
                // so later checks read the same water. River water does not count as sea.
                if (colour[i] != MapColor.WATER && height[i] <= SEA_LEVEL + 1 && besideSea(colour, height, px, pz)) {
                    colour[i] = MapColor.SAND;
                }
            }
        }

        byte[] out = new byte[SIZE * SIZE];
        for (int pz = 0; pz < SIZE; pz++) {
            for (int px = 0; px < SIZE; px++) {
                int i = pz * SIZE + px;
                // Land is shaded against the pixel to the north; the top row is compared with
                // itself.
                MapShading.Shade shade = colour[i] == MapColor.WATER ? MapShading.water(depth[i], px, pz)
                        : MapShading.land(height[i], height[Math.max(0, pz - 1) * SIZE + px], blocks, px, pz);
                out[i] = colour[i].getPackedId(brightness(shade));
            }
        }
        // The settlement goes last, over the shading, at fixed brightness.
        settlement(out, x0, z0, blocks);
        return out;
    }

    /**
     * The colour a biome paints on a map: plant green for forests, grass
     * everywhere else, including sea and river biomes on land
     *
     * @param biome the biome at the pixel
     * @return the colour of its ground
     */
    private static MapColor land(Holder<Biome> biome) {
        // A biome with no key gives an empty path and so paints grass.
        ResourceLocation id = biome.unwrapKey().map(key -> key.location()).orElse(null);
        String path = id == null ? "" : id.getPath();
        if (path.endsWith("sea") || path.endsWith("river")) {
            return MapColor.GRASS;
        }
        if (path.endsWith("forest")) {
            return MapColor.PLANT;
        }

        return MapColor.GRASS;
    }

    /**
     * Whether sea water, below sea level, lies on a pixel or one of its eight
     * neighbours
     *
     * @param colour the pixels painted so far
     * @param height each pixel's height
     * @param px the pixel tested
     * @param pz the pixel tested
     * @return whether sea lies beside it
     */
    private static boolean besideSea(MapColor[] colour, double[] height, int px, int pz) {
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int x = px + dx;
                int z = pz + dz;
                if (x >= 0 && z >= 0 && x < SIZE && z < SIZE && colour[z * SIZE + x] == MapColor.WATER
                        && height[z * SIZE + x] < SEA_LEVEL - 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Write the settlement over the painted valley
     *
     * @param data packed canvas
     * @param x0   the canvas's corner
     * @param z0   the canvas's corner
     * @param blocks blocks per pixel
     */
    private static void settlement(byte[] data, int x0, int z0, int blocks) {
        byte path = MapColor.DIRT.getPackedId(MapColor.Brightness.NORMAL);
        byte wood = MapColor.WOOD.getPackedId(MapColor.Brightness.NORMAL);
        byte stone = MapColor.STONE.getPackedId(MapColor.Brightness.NORMAL);
        byte field = MapColor.COLOR_YELLOW.getPackedId(MapColor.Brightness.LOW);

        /*
         * the roads
         */
        for (int[] c : SettlementPlan.roadColumns()) {
            mark(data, x0, z0, blocks, c[0], c[1], path);
        }

        /*
         * the buildings: fields yellow, wells stone, the rest wood
         */
        for (SettlementPlan.Piece p : SettlementPlan.pieces()) {
            byte look = p.kind() == SettlementPlan.Kind.FIELD ? field
                    : p.kind() == SettlementPlan.Kind.WELL ? stone : wood;
            // Only the inside of each footprint, its outer ring left off, stepping one pixel's
            // width at a time.
            for (int x = p.x() - p.half() + 1; x <= p.x() + p.half() - 1; x += blocks) {
                for (int z = p.z() - p.half() + 1; z <= p.z() + p.half() - 1; z += blocks) {
                    mark(data, x0, z0, blocks, x, z, look);
                }
            }
        }

        // the castle, centred at (150, -130)
        int castleX = 28;
        int castleZ = 34;
        for (int x = 150 - castleX; x <= 150 + castleX; x += blocks) {
            for (int z = -130 - castleZ; z <= -130 + castleZ; z += blocks) {
                mark(data, x0, z0, blocks, x, z, stone);
            }
        }

        // the gate rock, centred at (-114, 99)
        for (int dx = -11; dx <= 14; dx++) {
            for (int dz = -11; dz <= 11; dz++) {
                if (SudariaGateRock.height(dx, dz) > 0) {
                    mark(data, x0, z0, blocks, -114 + dx, 99 + dz, stone);
                }
            }
        }
    }

    private static void mark(byte[] data, int x0, int z0, int blocks, int x, int z, byte colour) {
        // floorDiv sends blocks west or north of the corner to negative pixels, which are dropped
        // instead of rounding onto pixel 0.
        int px = Math.floorDiv(x - x0, blocks);
        int pz = Math.floorDiv(z - z0, blocks);
        if (px >= 0 && pz >= 0 && px < SIZE && pz < SIZE) {
            data[pz * SIZE + px] = colour;
        }
    }

    /**
     * Bilinear sample on the coarse grid
     */
    private static double blend(double[] grid, int cells, double gx, double gz) {
        // The clamp keeps i + 1 and j + 1 inside the grid at the far edge.
        int i = Math.min(cells - 2, (int) Math.floor(gx));
        int j = Math.min(cells - 2, (int) Math.floor(gz));
        double fx = gx - i;
        double fz = gz - j;
        double a = grid[j * cells + i] * (1 - fx) + grid[j * cells + i + 1] * fx;
        double b = grid[(j + 1) * cells + i] * (1 - fx) + grid[(j + 1) * cells + i + 1] * fx;

        return a * (1 - fz) + b * fz;
    }

    /**
     * the map brightness for a shade
     */
    private static MapColor.Brightness brightness(MapShading.Shade shade) {
        return switch (shade) {
            case LOW -> MapColor.Brightness.LOW;
            case NORMAL -> MapColor.Brightness.NORMAL;
            case HIGH -> MapColor.Brightness.HIGH;
        };
    }
}
