/*
 * Provides 16.16 fixed-point arithmetic and integer geometry helpers, a reader that unpacks 12-bit
 * values from nibble-packed streams, and loaders for entries of indexed resource archives.
 * readNibble keeps static state between calls, so its calls on one stream must come in pairs, with
 * no other nibble stream read in between.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Geometry {
   /**
    * Both arguments are 16.16 values; the 64-bit product is shifted back down. For example, 1.5
    * (98304) times 2.0 (131072) gives 3.0 (196608).
    */
   public static final int multiplyFixed(long a, long b) {
      long product;
      return (int)((product = a * b) >> 16);
   }

   /**
    * The dividend is widened to 64 bits before shifting so its high bits survive; a zero divisor
    * returns the dividend unchanged instead of throwing.
    */
   public static final int divideFixed(long a, long b) {
      long shifted = a << 16;
      return b == 0L ? (int)a : (int)(shifted / b);
   }

   public static final int fixedToInt(int v) {
      return v >> 16;
   }

   public static final int intToFixed(int v) {
      return v << 16;
   }

   /**
    * The argument order is x1, x2, y1, y2, not two points. The squared sum is an int, and the root
    * comes from sqrt.
    */
   public static final int distance(int x1, int x2, int y1, int y2) {
      x2 -= x1;
      y2 -= y1;
      return sqrt(x2 * x2 + y2 * y2);
   }

   public static final int scaledRatio(int from, int to, int length, int scale) {
      return multiplyFixed(divideFixed(to - from, length), scale);
   }

   /**
    * Three bytes yield two 12-bit values. The first call reads a shared byte and takes its high
    * nibble as the top 4 bits; the second call reuses its low nibble. Example: bytes 0xAB, 0x12,
    * 0x34 give 0xA12, then 0xB34.
    */
   public static final short readNibble(DataInputStream input) throws IOException {
      short result;
      if (!nibbleFlag) {
         nibbleCache = input.readByte();
         nibbleFlag = true;
         result = (short)((short)(input.readByte() & 0xFF) | (nibbleCache & 240) << 4);
      } else {
         nibbleFlag = false;
         result = (short)((short)(input.readByte() & 0xFF) | (nibbleCache & 15) << 8);
      }
      return result;
   }

   public static final short readShort(DataInputStream input) throws IOException {
      return input.readShort();
   }

   /**
    * Refines root bit by bit, starting from the static sqrtStep, sqrtBit and sqrtStart values.
    * Each pass adds or removes the current bit depending on whether value reaches guess, and bit
    * drops by a factor of four per pass. A final comparison nudges root by one either way.
    */
   public static final int sqrt(int value) {
      int n = value;
      int root = sqrtStep;
      int bit = sqrtBit;
      int guess = sqrtStart;
      do {
         if (n >= guess) {
            guess += root + (bit >> 1);
            root = (root + bit) >> 1;
         } else {
            guess += -root + (bit >> 1);
            root = (root - bit) >> 1;
         }
      } while((bit >>= 2) != 0);

      if (n <= guess - root) {
         --root;
      } else if (n > guess + root) {
         ++root;
      }

      return root;
   }

   /**
    * Edges are inclusive, so rectangles that only touch count as overlapping.
    */
   public static final boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
      return ax2 < bx1 || bx2 < ax1 || ay2 < by1 || by2 < ay1 ? false : true;
   }

   /**
    * The first box shrinks by inset on every side; the second uses its full tile size.
    */
   public static final boolean boxesOverlap(GameObject first, GameObject second, int inset) {
      return rectsOverlap(first.posX + inset, first.posY + inset, first.posX + TileTable.widths[first.type] - inset, first.posY + TileTable.heights[first.type] - inset, second.posX, second.posY, second.posX + TileTable.widths[second.type], second.posY + TileTable.heights[second.type]);
   }

   /**
    * The archive starts with a 4-byte header followed by 4-byte big-endian table entries. Entry
    * index gives an offset measured from just past that entry, where a 4-byte length precedes the
    * data. Example: index 2 skips 12 bytes and reads the offset there; an offset of 100 skips on
    * to byte 116, reads the length, and the data starts at 120. A negative index or any read
    * failure gives null.
    */
   public static final byte[] loadResource(String resourceName, int index) {
      if (index < 0) {
         return null;
      } else {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new Geometry().getClass().getResourceAsStream("/" + resourceName));
            byte[] data = null;

            byte[] buffer = new byte[4096];

            // Skip to the requested index
            int i = 4 + (index << 2);
            while (i > 0) {
                in.readFully(buffer, 0, (i < buffer.length) ? i : buffer.length);
                i -= buffer.length;
            }

            int start = ((in.read() & 0xFF) << 24)
                      | ((in.read() & 0xFF) << 16)
                      | ((in.read() & 0xFF) << 8)
                      |  (in.read() & 0xFF);

            i = start;
            while (i > 0) {
                in.readFully(buffer, 0, (i < buffer.length) ? i : buffer.length);
                i -= buffer.length;
            }

            int end = ((in.read() & 0xFF) << 24)
                    | ((in.read() & 0xFF) << 16)
                    | ((in.read() & 0xFF) << 8)
                    |  (in.read() & 0xFF);

            data = new byte[end];
            in.readFully(data, 0, data.length);

            return data;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
      }
   }

   public static final byte[] loadData(int index) {
      return loadResource("data.res", index);
   }

   public static final byte[] loadResources(int index) {
      return loadResource("resources.res", index);
   }

   public static final Image loadImage(int frameId) {
      byte[] bytes = loadResources(frameId);
      Image image = null;
      if (bytes != null) {
         image = Image.createImage(bytes, 0, bytes.length);
      }

      return image;
   }

   private static byte nibbleCache = 0;
   private static boolean nibbleFlag = false;
   public static int sqrtStep = 262145;
   public static int sqrtBit = 131073;
   public static int sqrtStart = 262145;
}
