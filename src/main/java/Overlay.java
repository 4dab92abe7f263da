/*
 * Holds pickups that blink on the map and, when taken, refill health, shield, alert or one ammo
 * slot of the controlled object, then leave their cell. All instances share one icon sheet, loaded
 * from resource 55 on first use. releaseImage and loadImage drop and reload that sheet. Each draw
 * paints a background picked by type, then the sheet's top row, and a number for the two health
 * types. Any pickup from 16 up counts as ammo and maps to a slot index.
 */
import javax.microedition.lcdui.Image;

public final class Overlay extends GameObject
{
    /**
     * Shared by all instances, so releaseImage affects every pickup until loadImage or a new
     * pickup loads it again.
     */
    public static Image iconSheet = null;

    public Overlay (int x, int y, int type)
    {
        super (x, y, type);
        
        if (iconSheet == null)
            iconSheet = Geometry.loadImage (55);
        
        isFlat = false;
        // The hit band starts 2 px down and is the tile width less 2 px tall, so it is sized from
        // the width, not the height.
        hitY = 2;
        hitHeight = (byte) (TileTable.widths[this.type] - 2);
    }
    
    public static final void releaseImage ()
    {
        iconSheet = null;
        System.gc ();
    }
    
    public static final void loadImage ()
    {
        if (iconSheet == null)
            iconSheet = Geometry.loadImage (55);
        
        System.gc ();
    }

    public final void drawTop ()
    {
        GameScreen.graphics.setClip (posX - GameLevel.scrollX, posY - GameLevel.scrollY, TileTable.widths[type], TileTable.heights[type]);
        // The sheet holds rows one tile height apart, and shifting the image up by two heights
        // shows the third row through the clip.
        GameScreen.drawImage (iconSheet, posX - GameLevel.scrollX, posY - GameLevel.scrollY - TileTable.heights[type] * 2);
    }

    public final void drawHigher ()
    {
        GameScreen.graphics.setClip (posX - GameLevel.scrollX, posY - GameLevel.scrollY, TileTable.widths[type], TileTable.heights[type]);
        // Shifting up by three heights shows the fourth row of the sheet.
        GameScreen.drawImage (iconSheet, posX - GameLevel.scrollX, posY - GameLevel.scrollY - TileTable.heights[type] * 3);
    }
    
    public final void drawStack (int step)
    {
        GameScreen.graphics.setClip (posX - GameLevel.scrollX, posY - GameLevel.scrollY, TileTable.widths[type], TileTable.heights[type]);
        // step picks a row of Effect.iconImage one cellHeight apart, and draw passes the ammo slot
        // index here.
        GameScreen.drawImage (Effect.iconImage, posX - GameLevel.scrollX, posY - GameLevel.scrollY - GameLevel.cellHeight * step);
    }
        
    public final void drawCell ()
    {
        GameScreen.graphics.setClip (posX - GameLevel.scrollX, posY - GameLevel.scrollY, TileTable.widths[type], TileTable.heights[type]);
        GameScreen.graphics.setColor (0);
        GameScreen.graphics.fillRect (posX - GameLevel.scrollX, posY - GameLevel.scrollY, TileTable.widths[type], TileTable.heights[type]);
        // A 7x8 icon is centred in the black cell. The hudIcons image is shifted up 8 px so its
        // second 8 px row shows.
        int x = posX - GameLevel.scrollX + (TileTable.widths[type] - 7 >> 1);
        int y = posY - GameLevel.scrollY + (TileTable.heights[type] - 8 >> 1);
        GameScreen.graphics.setClip (x, y, 7, 8);
        GameScreen.drawImage (GameLevel.hudIcons, x, y - 8);
    }
    
    public final void drawLabel (int value)
    {
        // The text is raised by half a line height, and the clip is 5 px larger than the tile so
        // the number can spill past its edge.
        GameScreen.graphics.setClip (posX - GameLevel.scrollX, posY - GameLevel.scrollY - (GameScreen.font.lineHeight >> 1), TileTable.widths[type] + 5, TileTable.heights[type] + 5);
        GameScreen.font.drawText (GameScreen.graphics, posX - GameLevel.scrollX, posY - GameLevel.scrollY - (GameScreen.font.lineHeight >> 1), GameScreen.font.formatNumber (value));
    }
    
    public final void activate ()
    {
        int idx;

        // Each branch returns early when its effect would change nothing, which leaves the pickup
        // in its cell to be taken later. The shield pickup, type 14, has no such check and is
        // always used.
        if (type == 12)
        {
            if (GameLevel.controlled.hitPoints == 100)
                return;
            
            // Adds 50 and caps at 100. For example, 80 becomes 130, which is then clamped to 100.
            GameLevel.controlled.hitPoints += 50;

            if (GameLevel.controlled.hitPoints > 100)
                GameLevel.controlled.hitPoints = 100;
        }
        else if (type == 13)
        {
            if (GameLevel.controlled.hitPoints == 100)
                return;
            
            GameLevel.controlled.hitPoints = 100;
        }
        else if (type == 15)
        {
            if (GameLevel.alertLevel == 0)
                return;
            
            GameLevel.setAlert (0, 0);
        }
        else if (type == 14)
            Rider.shield = 100;
        else
        {
            // Types from 16 to 25 and from 26 up share the same ten slots. For example, types 20
            // and 30 both refill slot 4.
            idx = type < 26 ? type - 16 : type - 26;
            
            if (Enemy.slots[idx] == Effect.fullAmmo[idx])
                return;
            
            Enemy.slots[idx] = Effect.fullAmmo[idx];
        }
        
        // Reached only when the pickup had an effect, so only then is it taken off the map.
        GameLevel.cellAt (this).remove (this);
    }

    public final void draw ()
    {
        // Skipping one tick in four makes every pickup blink.
        if ((GameScreen.tick & 3) == 3)
            return;
        
        // Health types (13 and below) get the black cell, 15 and 14 get sheet rows, and the rest
        // get an ammo row.
        if (type <= 13)
            drawCell ();
        else if (type == 15)
            drawTop ();
        else if (type == 14)
            drawHigher ();
        else
            if (type < 26)
                drawStack (type - 16);
            else
                drawStack (type - 26);

        // drawCell narrows the clip to the 7x8 icon, so the tile clip is set again before the top
        // row is drawn.
        GameScreen.graphics.setClip (posX - GameLevel.scrollX, posY - GameLevel.scrollY, TileTable.widths[type], TileTable.heights[type]);
        GameScreen.drawImage (iconSheet, posX - GameLevel.scrollX, posY - GameLevel.scrollY);

        // The label shows the amount restored: 100 for type 13 and 50 for type 12.
        if (type == 13 || type == 12)
            drawLabel (type == 13 ? 100 : 50);
    }
}
