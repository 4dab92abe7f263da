import javax.microedition.lcdui.Image;

/**
 * A large map piece that carries its own picture and size instead of the tile tables; the lower
 * half of it blocks.
 */
public final class SizedObject extends GameObject {
    public Image image;
    public int width, height;

    public SizedObject(int x, int y, int type, Image image) {
        super(x, y, type);
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
        hitY = (byte) (height >> 1);
        hitHeight = (byte) height;
    }

    public void draw() {
        GameScreen.drawImage(image, posX - GameLevel.scrollX, posY - GameLevel.scrollY);
    }
}
