// Part of the stand-in for the game.
package net.minecraft.world.level.saveddata.maps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.MapDecorations;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** A map's picture: its centre, scale and dimension, 128 x 128 colour bytes, and its decorations. */
public class MapItemSavedData extends SavedData {
    public static final int SIZE = 128;
    public static final int MAX_SCALE = 4;

    public final int centerX;
    public final int centerZ;
    public final ResourceKey<Level> dimension;
    private final boolean trackingPosition;
    private final boolean unlimitedTracking;
    public final byte scale;
    public byte[] colors = new byte[SIZE * SIZE];
    public final boolean locked;
    final Map<String, MapDecoration> decorations = new LinkedHashMap<>();

    private MapItemSavedData(int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking, boolean locked,
            ResourceKey<Level> dimension) {
        this.scale = scale;
        this.centerX = x;
        this.centerZ = z;
        this.dimension = dimension;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
        this.locked = locked;
    }

    /** A new map whose grid square (128 << scale blocks wide) holds x, z. */
    public static MapItemSavedData createFresh(double x, double z, byte scale, boolean trackingPosition, boolean unlimitedTracking,
            ResourceKey<Level> dimension) {
        int size = SIZE * (1 << scale);
        int cx = Math.floorDiv((int) Math.floor(x) + 64, size) * size + size / 2 - 64;
        int cz = Math.floorDiv((int) Math.floor(z) + 64, size) * size + size / 2 - 64;
        return new MapItemSavedData(cx, cz, scale, trackingPosition, unlimitedTracking, false, dimension);
    }

    public static MapItemSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("dimension"));
        // A dimension id that does not parse falls back to the overworld here; the game throws on
        // an invalid map dimension.
        ResourceKey<Level> dimension = id == null ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, id);
        byte scale = (byte) Math.max(0, Math.min(tag.getByte("scale"), MAX_SCALE));
        boolean tracking = !tag.contains("trackingPosition") || tag.getBoolean("trackingPosition");
        MapItemSavedData data = new MapItemSavedData(tag.getInt("xCenter"), tag.getInt("zCenter"), scale, tracking,
                tag.getBoolean("unlimitedTracking"), tag.getBoolean("locked"), dimension);
        byte[] colors = tag.getByteArray("colors");
        if (colors.length == SIZE * SIZE) data.colors = colors;
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("dimension", dimension.location().toString());
        tag.putInt("xCenter", centerX);
        tag.putInt("zCenter", centerZ);
        tag.putByte("scale", scale);
        tag.putByteArray("colors", colors);
        tag.putBoolean("trackingPosition", trackingPosition);
        tag.putBoolean("unlimitedTracking", unlimitedTracking);
        tag.putBoolean("locked", locked);
        return tag;
    }

    public boolean isTrackingPosition() { return trackingPosition; }

    public boolean isUnlimitedTracking() { return unlimitedTracking; }

    public MapItemSavedData locked() {
        MapItemSavedData copy = new MapItemSavedData(centerX, centerZ, scale, trackingPosition, unlimitedTracking, true, dimension);
        copy.colors = colors.clone();
        copy.decorations.putAll(decorations);
        return copy;
    }

    public MapItemSavedData scaled() {
        return createFresh(centerX, centerZ, (byte) Math.max(0, Math.min(scale + 1, MAX_SCALE)), trackingPosition, unlimitedTracking, dimension);
    }

    /** Sets one pixel; x and z are 0..127. */
    public void setColor(int x, int z, byte color) {
        // Only the save flag is set here; the game also marks the changed pixel for sending to
        // each player holding the map.
        int i = x + z * SIZE;
        if (colors[i] != color) {
            colors[i] = color;
            setDirty();
        }
    }

    public boolean updateColor(int x, int z, byte color) {
        byte old = colors[x + z * SIZE];
        setColor(x, z, color);
        return old != color;
    }

    public Iterable<MapDecoration> getDecorations() { return decorations.values(); }

    /** Puts a decoration on the map at a world position, if it falls on the map. */
    public void addDecoration(Holder<MapDecorationType> type, String name, double worldX, double worldZ, double rotation) {
        int blocks = 1 << scale;
        float fx = (float) (worldX - centerX) / blocks;
        float fz = (float) (worldZ - centerZ) / blocks;
        // An off-map mark is skipped here, keeping any old mark of that name; the game removes
        // that mark instead, or shows an edge marker for a tracked player.
        if (fx < -63.0F || fx > 63.0F || fz < -63.0F || fz > 63.0F) return;
        byte x = (byte) (int) (fx * 2.0F + 0.5F);
        byte y = (byte) (int) (fz * 2.0F + 0.5F);
        byte rot = (byte) ((int) Math.round(rotation * 16.0 / 360.0) & 15);
        decorations.put(name, new MapDecoration(type, x, y, rot, Optional.empty()));
        setDirty();
    }

    public void removeDecoration(String name) {
        if (decorations.remove(name) != null) setDirty();
    }

    /** Takes the marks a map stack carries onto the map, as carrying the map does. */
    public void tickCarriedBy(net.minecraft.world.entity.player.Player player, ItemStack stack) {
        // Only the stack's marks are copied here; the game also tracks the carrying player and
        // draws their marker.
        MapDecorations marks = stack.getOrDefault(DataComponents.MAP_DECORATIONS, MapDecorations.EMPTY);
        for (Map.Entry<String, MapDecorations.Entry> e : marks.decorations().entrySet()) {
            if (!decorations.containsKey(e.getKey())) {
                MapDecorations.Entry mark = e.getValue();
                addDecoration(mark.type(), e.getKey(), mark.x(), mark.z(), mark.rotation());
            }
        }
    }

    /** Marks a target on a map stack; the marks are drawn when the map is looked at. */
    public static void addTargetDecoration(ItemStack stack, BlockPos pos, String name, Holder<MapDecorationType> type) {
        MapDecorations.Entry entry = new MapDecorations.Entry(type, pos.getX(), pos.getZ(), 180.0F);
        // The game also tints the stack with the type's map colour when it has one; this stub only
        // adds the mark.
        stack.update(DataComponents.MAP_DECORATIONS, MapDecorations.EMPTY, decorations -> decorations.withDecoration(name, entry));
    }
}
