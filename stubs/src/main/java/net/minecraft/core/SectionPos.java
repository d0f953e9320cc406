// Part of the stand-in for the game.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    public static final int SECTION_BITS = 4;
    public static final int SECTION_SIZE = 16;
    public static final int SECTION_MASK = 15;
    private static final int XZ_BITS = 22;
    private static final int Y_BITS = 20;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;
    private static final int X_OFFSET = Y_BITS + XZ_BITS;
    private static final int Z_OFFSET = Y_BITS;

    SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static SectionPos of(Position pos) {
        return new SectionPos(blockToSectionCoord(pos.x()), blockToSectionCoord(pos.y()), blockToSectionCoord(pos.z()));
    }

    public static SectionPos of(long packed) { return new SectionPos(x(packed), y(packed), z(packed)); }

    public static long offset(long packed, Direction direction) {
        return offset(packed, direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    public static long offset(long packed, int dx, int dy, int dz) {
        return asLong(x(packed) + dx, y(packed) + dy, z(packed) + dz);
    }

    public static int posToSectionCoord(double coord) { return blockToSectionCoord((int) Math.floor(coord)); }

    public static int blockToSectionCoord(int coord) { return coord >> SECTION_BITS; }

    public static int blockToSectionCoord(double coord) { return (int) Math.floor(coord) >> SECTION_BITS; }

    public static int sectionRelative(int coord) { return coord & SECTION_MASK; }

    public static short sectionRelativePos(BlockPos pos) {
        return (short) (sectionRelative(pos.getX()) << 8 | sectionRelative(pos.getZ()) << 4 | sectionRelative(pos.getY()));
    }

    public static int sectionToBlockCoord(int section) { return section << SECTION_BITS; }

    public static int sectionToBlockCoord(int section, int offset) { return sectionToBlockCoord(section) + offset; }

    public static int x(long packed) { return (int) (packed << (64 - X_OFFSET - XZ_BITS) >> (64 - XZ_BITS)); }

    public static int y(long packed) { return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)); }

    public static int z(long packed) { return (int) (packed << (64 - Z_OFFSET - XZ_BITS) >> (64 - XZ_BITS)); }

    public int x() { return getX(); }

    public int y() { return getY(); }

    public int z() { return getZ(); }

    public int minBlockX() { return sectionToBlockCoord(x()); }

    public int minBlockY() { return sectionToBlockCoord(y()); }

    public int minBlockZ() { return sectionToBlockCoord(z()); }

    public int maxBlockX() { return sectionToBlockCoord(x(), SECTION_MASK); }

    public int maxBlockY() { return sectionToBlockCoord(y(), SECTION_MASK); }

    public int maxBlockZ() { return sectionToBlockCoord(z(), SECTION_MASK); }

    public BlockPos origin() { return new BlockPos(minBlockX(), minBlockY(), minBlockZ()); }

    public BlockPos center() { return origin().offset(8, 8, 8); }

    public static long blockToSection(long packedBlock) {
        return asLong(blockToSectionCoord(BlockPos.getX(packedBlock)), blockToSectionCoord(BlockPos.getY(packedBlock)), blockToSectionCoord(BlockPos.getZ(packedBlock)));
    }

    public static long asLong(BlockPos pos) {
        return asLong(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & XZ_MASK) << X_OFFSET | ((long) y & Y_MASK) | ((long) z & XZ_MASK) << Z_OFFSET;
    }

    public long asLong() { return asLong(x(), y(), z()); }

    @Override
    public SectionPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new SectionPos(x() + dx, y() + dy, z() + dz);
    }
}
