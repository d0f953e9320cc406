/*
 * Loads a gzip stream holding a box of palette-indexed block bytes and answers block lookups by
 * world coordinates. Any cell outside the box reads as GROUND, so none(), with an empty box, reads
 * as ground everywhere.
 */
package io.github.branelia.lantea.core.heliopolis;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class FortressBlocks {

	public static final int GROUND = 0;

	private static final int MAGIC = 0x484C4654;
	private static final int VERSION = 1;

	private final int x0;
	private final int y0;
	private final int z0;
	private final int sizeX;
	private final int sizeY;
	private final int sizeZ;
	private final List<String> palette;
	private final byte[] blocks;

	private FortressBlocks(int x0, int y0, int z0, int sizeX, int sizeY, int sizeZ,
			List<String> palette, byte[] blocks) {
		this.x0 = x0;
		this.y0 = y0;
		this.z0 = z0;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		this.sizeZ = sizeZ;
		this.palette = List.copyOf(palette);
		this.blocks = blocks;
	}

	public static FortressBlocks none() {
		return new FortressBlocks(0, 0, 0, 0, 0, 0, List.of("ground"), new byte[0]);
	}

	/**
	 * Reads magic, version, the box's low corner, its three sizes, a palette of UTF strings, then
	 * one byte per cell; a stream that ends early makes readFully throw.
	 */
	public static FortressBlocks read(InputStream in) throws IOException {
		try (DataInputStream data = new DataInputStream(new GZIPInputStream(in))) {
			if (data.readInt() != MAGIC) {
				throw new IOException("not a fortress file");
			}
			int version = data.readInt();
			if (version != VERSION) {
				throw new IOException("fortress file version " + version + ", this game reads " + VERSION);
			}
			int x0 = data.readInt();
			int y0 = data.readInt();
			int z0 = data.readInt();
			int sizeX = data.readInt();
			int sizeY = data.readInt();
			int sizeZ = data.readInt();
			// The product is taken as long so huge sizes cannot overflow past the 64 Mi cell
			// limit.
			if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0 || (long) sizeX * sizeY * sizeZ > 64L * 1024 * 1024) {
				throw new IOException("fortress of size " + sizeX + " " + sizeY + " " + sizeZ);
			}
			int entries = data.readUnsignedShort();
			// A palette index is one unsigned byte, so at most 256 entries are reachable.
			if (entries < 1 || entries > 256) {
				throw new IOException("fortress palette of " + entries);
			}
			List<String> palette = new ArrayList<>(entries);
			for (int i = 0; i < entries; i++) {
				palette.add(data.readUTF());
			}
			byte[] blocks = new byte[sizeX * sizeY * sizeZ];
			data.readFully(blocks);
			return new FortressBlocks(x0, y0, z0, sizeX, sizeY, sizeZ, palette, blocks);
		}
	}

	public int at(int x, int y, int z) {
		int i = x - x0;
		int j = y - y0;
		int k = z - z0;
		if (i < 0 || j < 0 || k < 0 || i >= sizeX || j >= sizeY || k >= sizeZ) {
			return GROUND;
		}
		// Cells run x fastest, then z, then y: with sizeX 10 and sizeZ 4, offset (2, 1, 3) is (1*4
		// + 3)*10 + 2 = 72.
		return blocks[(j * sizeZ + k) * sizeX + i] & 0xFF;
	}

	/**
	 * Checks only the horizontal footprint; Y is ignored.
	 */
	public boolean covers(int x, int z) {
		return x >= x0 && z >= z0 && x < x0 + sizeX && z < z0 + sizeZ;
	}

	public List<String> palette() {
		return palette;
	}

	public int lowestY() {
		return y0;
	}

	public int highestY() {
		return y0 + sizeY - 1;
	}
}
