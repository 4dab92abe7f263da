/*
 * Draws a bullet tile as a fixed base plus a stack of copies that slide upward, and advances the
 * animation. The bullet type picks both the image and its size from TileTable. draw paints the
 * base and the stack without changing state, while animate paints only the stack and then advances
 * frame on odd ticks. frame runs from 0 to 5 and back to 0, and frame 5 paints no stack.
 */
import javax.microedition.lcdui.Image;

public final class Bullet extends GameObject
{
    byte frame = 0;
    public Image image;

    public Bullet (int x, int y, int type)
    {
        super (x, y, type);
        image = TileTable.getTileImage ((byte) type);
        isFlat = true;
    }

    public final void draw ()
    {
        byte maxFrame = 3;
        byte step;
        // step is a quarter of the part of the tile above 18 px, and the stack begins step + frame
        // px up. Example: a 38 px tall type gives step 5. Frame 2 draws three copies at offsets 7,
        // 12 and 17.
        byte frameOffset = (byte) ((step = (byte) (TileTable.heights[type] - 18 >> 2)) + frame);
        int maxI = frame + 1;
        // The base is the bottom 18 px band of the tile, drawn before the frame check so it shows
        // on every frame, frame 5 included.
        GameScreen.graphics.setClip (posX - GameLevel.scrollX, posY - GameLevel.scrollY, TileTable.widths[type], 18);
        GameScreen.drawImage (image, posX - GameLevel.scrollX, posY - GameLevel.scrollY);
        
        // Frames 3 and 4 shrink the stack while it keeps rising. With step 5, frame 3 draws two
        // copies at 13 and 18 and frame 4 draws one copy at 19.
        if (frame == maxFrame)
        {
            maxI = 2;
            frameOffset = (byte) (frameOffset + step);
        }
        else if (frame == maxFrame + 1)
        {
            maxI = 1;
            frameOffset = (byte) (frameOffset + (step << 1));
        }
        
        if (frame > maxFrame + 1)
            return;
        
        byte i = 0;

        while (i < maxI)
        {
            GameScreen.graphics.setClip (posX - GameLevel.scrollX, posY - GameLevel.scrollY - frameOffset, TileTable.widths[type], 25);
            // Each copy is shifted up by a further 18 px so the clipped area shows the part of the
            // image above the 18 px base.
            GameScreen.drawImage (image, posX - GameLevel.scrollX, posY - GameLevel.scrollY - frameOffset - 18);
            ++i;
            frameOffset = (byte) (frameOffset + step);
        }
    }

    public final void animate ()
    {
        byte maxFrame = 3;
        byte step;
        byte i = (byte) ((step = (byte) (TileTable.heights[type] - 18 >> 2)) + frame);
        int maxI = frame + 1;

        // The frame-to-offset rules match draw, but the clip here starts 9 px lower and is 16 px
        // tall, and no base is painted.
        if (frame == maxFrame)
        {
            maxI = 2;
            i = (byte) (i + step);
        }
        else if (frame == maxFrame + 1)
        {
            maxI = 1;
            i = (byte) (i + (step << 1));
        }
        
        if (frame <= maxFrame + 1)
        {
            byte n = 0;

            while (n < maxI)
            {
                GameScreen.graphics.setClip (posX - GameLevel.scrollX, posY - GameLevel.scrollY - i + 9, TileTable.widths[type], 16);
                GameScreen.drawImage (image, posX - GameLevel.scrollX, posY - GameLevel.scrollY - i - 18);
                ++n;
                i = (byte) (i + step);
            }
        }
        
        // Advancing only on odd ticks holds each frame for two ticks, so a full 0 to 5 cycle takes
        // 12 ticks.
        if ((GameScreen.tick & 1) == 1)
        {
            ++frame;
            if (frame == 6)
                frame = 0;
        }
    }
}
