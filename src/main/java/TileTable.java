/*
 * Holds drawing data for 127 tile ids: which image each tile uses, its offsets, its size and its
 * hit band. loadTileTable fills the per-tile arrays from data block 4. getTileImage turns a tile
 * into its image through imageIndexByTile and imageIds, and loads each image at most once.
 */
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
	public static byte[] widths;
	public static byte[] heights;
	public static byte[] hitY;
	public static byte[] hitHeight;
	
	static {
		// Slot 0 holds -1, so tiles whose image index is 0 have no image; the 40 ids match the 40
		// image slots.
		imageIds = new int[] { -1, 9, 58, 8, 62, 65, 54, 35, 16, 50, 51, 53, 52, 49, 22, 26, 32, 25, 29, 31, 27, 30, 28, 24, 23, 33, 38, 79, 73, 69, 77, 74, 75, 76, 70, 68, 78, 67, 72, 71 };
		TileTable.images = new Image[40];
		TileTable.imageIndexByTile = new byte[127];
		TileTable.offsetX = new short[127];
		TileTable.offsetY = new short[127];
		TileTable.widths = new byte[127];
		TileTable.heights = new byte[127];
		TileTable.hitY = new byte[127];
		TileTable.hitHeight = new byte[127];
	}
	
	public static final void loadTileTable(final Class clazz) {
		try {
			// On an IOException the loop stops and the remaining entries keep their zero values.
			final DataInputStream input = new DataInputStream(new ByteArrayInputStream(Geometry.loadData(4)));
			for (int i = 0; i < 127; ++i) {
				TileTable.imageIndexByTile[i] = input.readByte();
				TileTable.offsetX[i] = Geometry.readShort(input);
				TileTable.offsetY[i] = Geometry.readShort(input);
				TileTable.widths[i] = input.readByte();
				final byte height = input.readByte();
				TileTable.heights[i] = height;
				// For example, height 32 with factor 8 gives 32 * 8 = 256, shifted right by 4
				// gives 16, half the height.
				final byte hitYFactor = input.readByte();
				final byte hitHeightFactor = input.readByte();
				// Fixed-point products with 4 fractional bits
				TileTable.hitY[i] = (byte)(height * hitYFactor >> 4);
				TileTable.hitHeight[i] = (byte)(height * hitHeightFactor >> 4);
			}
		}
		catch (IOException ex) {}
		System.gc();
	}
	
	// Loads the tile's image lazily on first use
	public static final Image getTileImage(final byte tile) {
		final byte imageId = TileTable.imageIndexByTile[tile];
		// Returns null for image index 0 because its id is -1.
		if (TileTable.images[imageId] == null && TileTable.imageIds[imageId] != -1) {
			TileTable.images[imageId] = Geometry.loadImage(TileTable.imageIds[imageId]);
		}
		return TileTable.images[imageId];
	}
	
	public static final void collectGarbage() {
		System.gc();
	}
}
