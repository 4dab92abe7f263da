/**
 * One animation frame: where it lies on its sprite sheet and how large it is.
 */
public final class Frame {
    public short srcX, srcY;
    public byte width, height;

    public Frame(short srcX, short srcY, byte width, byte height) {
        this.srcX = srcX;
        this.srcY = srcY;
        this.width = width;
        this.height = height;
    }
}
