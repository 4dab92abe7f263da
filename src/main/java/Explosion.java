import javax.microedition.lcdui.Image;

/**
 * Places the large pieces of map types 66 to 77, one variant each. imageIds holds the picture of
 * each variant and images caches them, as in TileTable.
 */
public final class Explosion {
    public static final int[] imageIds = { 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91 };
    public static Image[] images = new Image[12];
    private int variant, x, y;

    public Explosion(int variant, int x, int y) {
        this.variant = variant;
        this.x = x;
        this.y = y;
    }

    // Puts the variant's piece into the map cell under its foot line.
    public final void explode() {
        if (images[variant] == null)
            images[variant] = Geometry.loadImage(imageIds[variant]);
        SizedObject piece = new SizedObject(x, y, 66 + variant, images[variant]);
        GameLevel.cellAt(piece).insert(piece);
    }

    public static final void clear() {
        for (int i = 0; i < images.length; i++)
            images[i] = null;
    }
}
