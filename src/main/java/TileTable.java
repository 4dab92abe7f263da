import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class TileTable
{
	public static final int[] imageIds;
	public static Image[] images;
	public static byte[] imageIndexByTile;
	public static short[] offsetX;
	public static short[] offsetY;
	public static byte[] tileFlags;
	public static byte[] tileLayer;
	public static byte[] shadowX;
	public static byte[] shadowY;
	
	static {
		// Index 0 holds -1, meaning no image; getTileImage then returns null for it.
		imageIds = new int[] { -1, 9, 58, 8, 62, 65, 54, 35, 16, 50, 51, 53, 52, 49, 22, 26, 32, 25, 29, 31, 27, 30, 28, 24, 23, 33, 38, 79, 73, 69, 77, 74, 75, 76, 70, 68, 78, 67, 72, 71 };
		TileTable.images = new Image[40];
		TileTable.imageIndexByTile = new byte[127];
		TileTable.offsetX = new short[127];
		TileTable.offsetY = new short[127];
		TileTable.tileFlags = new byte[127];
		TileTable.tileLayer = new byte[127];
		TileTable.shadowX = new byte[127];
		TileTable.shadowY = new byte[127];
	}
	
	/**
	 * Each of the 127 records is read as byte, short, short, then four bytes; an IOException stops
	 * the loop and leaves the remaining entries as they were.
	 */
	public static final void loadTileTable(final Class clazz) {
		try {
			final DataInputStream input = new DataInputStream(new ByteArrayInputStream(Geometry.loadData(4)));
			for (int i = 0; i < 127; ++i) {
				TileTable.imageIndexByTile[i] = input.readByte();
				TileTable.offsetX[i] = Geometry.readShort(input);
				TileTable.offsetY[i] = Geometry.readShort(input);
				TileTable.tileFlags[i] = input.readByte();
				final byte width = input.readByte();
				TileTable.tileLayer[i] = width;
				final byte factorX = input.readByte();
				final byte factorY = input.readByte();
				// Fixed-point products with 4 fractional bits
				TileTable.shadowX[i] = (byte)(width * factorX >> 4);
				TileTable.shadowY[i] = (byte)(width * factorY >> 4);
			}
		}
		catch (IOException ex) {}
		System.gc();
	}
	
	// Loads the tile's image lazily on first use
	public static final Image getTileImage(final byte tile) {
		final byte imageId = TileTable.imageIndexByTile[tile];
		// Images stay cached until the array slot is cleared, so each image is loaded at most
		// once.
		if (TileTable.images[imageId] == null && TileTable.imageIds[imageId] != -1) {
			TileTable.images[imageId] = Geometry.loadImage(TileTable.imageIds[imageId]);
		}
		return TileTable.images[imageId];
	}
	
	public static final void collectGarbage() {
		System.gc();
	}
}
