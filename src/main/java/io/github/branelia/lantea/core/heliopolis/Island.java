/*
 * Loads a gzip heightmap and surface map for a square island and answers both by world x and z.
 * Positions off the map read as FAR_FLOOR with GRAVEL, so none(), of size zero, answers that
 * everywhere.
 */
package io.github.branelia.lantea.core.heliopolis;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

public final class Island {

	public static final int SEA = 63;

	/**
	 * 26 below SEA, so 37.
	 */
	public static final int FAR_FLOOR = SEA - 26;

	private static final int MAGIC = 0x484C4953;
	private static final int VERSION = 1;

	public enum Surface {

		STONE,

		GRASS,

		GRAVEL,

		SAND;

		private static final Surface[] ALL = values();

		/**
		 * Unknown codes fall back to STONE instead of failing.
		 */
		static Surface of(int code) {
			return code >= 0 && code < ALL.length ? ALL[code] : STONE;
		}
	}

	private final int size;
	private final int west;
	private final int north;
	private final byte[] heights;
	private final byte[] surfaces;

	private Island(int size, int west, int north, byte[] heights, byte[] surfaces) {
		this.size = size;
		this.west = west;
		this.north = north;
		this.heights = heights;
		this.surfaces = surfaces;
	}

	public static Island none() {
		return new Island(0, 0, 0, new byte[0], new byte[0]);
	}

	/**
	 * Reads magic, version, size, west and north, then size*size height bytes and as many surface
	 * bytes, both in rows of increasing z.
	 */
	public static Island read(InputStream in) throws IOException {
		try (DataInputStream data = new DataInputStream(new GZIPInputStream(in))) {
			if (data.readInt() != MAGIC) {
				throw new IOException("not an island file");
			}
			int version = data.readInt();
			if (version != VERSION) {
				throw new IOException("island file version " + version + ", this game reads " + VERSION);
			}
			int size = data.readInt();
			int west = data.readInt();
			int north = data.readInt();
			if (size <= 0 || size > 4096) {
				throw new IOException("island of size " + size);
			}
			byte[] heights = new byte[size * size];
			byte[] surfaces = new byte[size * size];
			data.readFully(heights);
			data.readFully(surfaces);
			return new Island(size, west, north, heights, surfaces);
		}
	}

	public int top(int x, int z) {
		int i = index(x, z);
		// Heights are unsigned bytes, so 0 to 255.
		return i < 0 ? FAR_FLOOR : (heights[i] & 0xFF);
	}

	public Surface surface(int x, int z) {
		int i = index(x, z);
		return i < 0 ? Surface.GRAVEL : Surface.of(surfaces[i] & 0xFF);
	}

	/**
	 * Never below FAR_FLOOR, even for an empty island.
	 */
	public int highest() {
		int highest = FAR_FLOOR;
		for (byte height : heights) {
			highest = Math.max(highest, height & 0xFF);
		}
		return highest;
	}

	private int index(int x, int z) {
		int i = x - west;
		int j = z - north;
		if (i < 0 || j < 0 || i >= size || j >= size) {
			return -1;
		}
		// With west 100, north 200 and size 50, block (103, 202) is 2*50 + 3 = 103.
		return j * size + i;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Island island
				&& size == island.size && west == island.west && north == island.north
					&& Arrays.equals(heights, island.heights)
					&& Arrays.equals(surfaces, island.surfaces);
	}

	@Override
	public int hashCode() {
		// Uses only heights and size, which equal islands share, so it agrees with equals.
		return Arrays.hashCode(heights) * 31 + size;
	}
}
