/*
 * Runs one stage of the game. It loads a base tile map and a per-stage overlay from packed
 * resources into a row-major grid of ObjectManager cells, and each cell holds the objects placed
 * in that tile. reset loads the stage when no layer exists and otherwise only restores the saved
 * position. step then advances one tick: it reads keys, moves the controlled character and the
 * camera, updates the visible cells, re-homes moved objects and checks the stage goal, while
 * drawWorld renders the background, the cells, the effects and the HUD. Nearly all state is
 * static, so the query helpers can be called without an instance. Progress is kept in a 16-byte
 * save slot.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class GameLevel 
{
    
    /**
     * Overlay resource id for each stage, indexed by stage (13 entries, stages 0 to 12). loadStage
     * hands it to readMapDelta.
     */
    static private int[] levelDataIds = { 89, 94, 95, 96, 97, 98, 99, 100, 101, 90, 91, 92, 93 };
    /**
     * Four bytes per stage, starting at 4*stage: the goal kind tested by computeProgress and
     * checkGoal, the goal target, the levelType, and a 1-based index into mapIds. Example, stage 1
     * uses bytes 4..7, which are 11, 10, 0, 1: goal kind 11, target 10, levelType 0 and base map
     * mapIds[0].
     */
    public static final byte[] levelConfig = {4, 10,0, 4, 11, 10, 0,1, 12, 10, 6, 9, 12, 0, 0,5, 2, 8, 6, 6, 10,15,6,3, 10, 20, 0, 7, 8, 6, 0,4,8, 8, 6,9, 4,10,0,8, 10, 15, 0, 2, 10, 15,6,6,3, 1, 0, 8};
    /**
     * Base map resource ids, indexed by the map byte of levelConfig minus one.
     */
    static private int[] mapIds = {80,81,82,83,84,85,86,87,88};
    /**
     * Only written and read here through the save slot, in bytes 1..2.
     */
    public static short timeLeft = 0;
    /**
     * Top-left corner of the view, in map pixels.
     */
    public static short scrollX, scrollY;
    public static short mapHeight, mapWidth;
    public static short tileHeight, tileWidth;
    public static short mapCols, mapRows;
    public static short spawnX, spawnY;
    public static byte levelType;
    public static Image background;
    public static short bgTileWidth, bgTileHeight;
    public static Enemy hero;
    public static Rider vehicle;
    /**
     * Row-major grid of mapCols*mapRows cells, where index = row*mapCols + col. It is null between
     * unloadStage and the next readMap.
     */
    public static ObjectManager[] cells = null;
    /**
     * step gathers objects here and then inserts each one into the cell for its current position.
     * Together with the carried-over deferred entries, no more than 50 may be queued.
     */
    public static GameObject[] pendingActors =  new GameObject[50];
    public static byte pendingCount = 0;
    /**
     * Objects that had no cell when placed. step retries them on the following call, and at most
     * 10 are kept.
     */
    public static GameObject[] deferredActors = new GameObject[10];
    public static byte deferredCount = 0;
    /**
     * Result of computeProgress from the latest step: true once the stage goal counter has reached
     * goalTarget.
     */
    public static boolean actionReady = false;
    public int stageIndex;
    /**
     * controlled is the hero on levelType 0 and the vehicle otherwise. reserveHero feeds
     * NodeGrid.pickStep when spawning on levels other than levelType 0.
     */
    public static Enemy controlled, reserveHero;
    /**
     * Alert level, drawn by drawHud as four pips. alertTimer counts down to the next drop in
     * level. A non-zero alertDelta makes tickAlerts call rethink on every enemy.
     */
    public static byte alertLevel;
    public static int alertTimer;
    public static byte alertDelta;
    /**
     * Number of type 2 and type 3 enemies spawned this stage. They are capped by maxFirst and
     * maxSecond, which loadStage sets per stage.
     */
    public static int spawnedFirst;
    public static int spawnedSecond;
    private int spawnCooldownA;
    private int spawnCooldownB;
    private int maxFirst = 15;
    private int maxSecond = 10;
    /**
     * Set by ObjectManager.findNearest and read straight after each call in findClosest.
     */
    public static int lastDistance = 0;
    /**
     * Camera-follow bounds computed in loadStage. See scrollLeft and the methods after it.
     */
    private static short leftLimit, topLimit, rightLimit, bottomLimit;
    /**
     * Inclusive tile range covered by the view, including margins. Used by step and drawWorld.
     */
    public static int firstCol, firstRow, lastCol, lastRow;
    /**
     * Goal counters indexed by category. computeProgress and checkGoal combine them according to
     * the goal kind.
     */
    public static byte[] hitCounts = new byte[7];
    public static byte ammoCount;
    public static byte[] scoreCounts = new byte[7];
    public static byte coinCount;
    public static byte keyCount;
    public static byte gemCount;
    private NodeGrid layer;
    public static byte enemyCount = 0;
    public static byte baseSpeed = 1;
    public static int boostSpeed = 0;
    public static byte maxSkill = 4;
    public static Bullet projectile;
    public static Image hudIcons;
    public boolean firePressed;
    public boolean specialPressed;
    public static byte hudHeight;
    /**
     * Size of one frame of Effect.iconImage, which is a vertical strip of 10 frames.
     */
    public static byte cellWidth, cellHeight;
    public static byte stage = 0;
    public static Enemy[] followers;
    /**
     * Three queues of six facings each, one queue per follower. shiftFollowers uses them so each
     * follower repeats its leader's moves six moves later.
     */
    public static byte[] followerDelays;
    /**
     * Per-column scratch for the draw merge in drawWorld. It is sized to mapCols.
     */
    private int[] rowCosts;
    /**
     * While recovering is true, the exit check in step is held off until the hero leaves the
     * projectile area.
     */
    public static boolean recovering = false;
    public static int restartX = 0, restartY = 0;
    public static boolean followersActive = false;
    public static boolean bonusPending = false;
    public static GameScreen canvas;
    /**
     * Always 4*stage. It is the offset of the current stage's row in levelConfig.
     */
    public static int stageOffset = 0;
    public static int goalProgress = 0, goalTarget = 0;
    public static int progressValue = 0;
    /**
     * Partial sums rebuilt by each call to computeProgress.
     */
    public static byte sumA = 0, sumB = 0, sumC = 0, sumD = 0, sumE = 0;
    /**
     * Position and scroll captured at the end of loadStage, which reset restores when resuming.
     */
    public static int savedX, savedY;
    public static short savedScrollX, savedScrollY;
    public static boolean justPaused;
    /**
     * messageTimer counts down in step and gates the HUD messages. messageId is chosen by goal
     * kind in loadStage.
     */
    public static int messageTimer = 0, messageId = -1;
    /**
     * Effects queued for the current frame. drawWorld renders them from last to first and empties
     * the array.
     */
    public static Effect[] effects = new Effect[3];
    public static int effectCount = 0;
    public static boolean resetting = false;
    public static boolean paused = false;
    
    public GameLevel(GameScreen c)
    {
        scrollX = 0;
        scrollY = 0;
        canvas = c;
        // Both sizes are cast to byte, so a frame wider or taller than 127 pixels would wrap. The
        // height is divided by 10 because the strip holds 10 frames.
        cellWidth = (byte)Effect.iconImage.getWidth();
        cellHeight = (byte)(Effect.iconImage.getHeight()/10);
        firePressed = false;
        specialPressed = false;
    }
    /**
     * Takes the full load path when there is no layer or when a previous load never finished.
     * Otherwise, on levelType 0, it puts the hero back to state 0 unless the hero is in one of the
     * listed states. It also moves the controlled object and the camera back to the values saved
     * by loadStage, unless the last step left through a pause or the hero is recovering.
     */
    public final void reset()
    {
        GameScreen2.setSoftKeys(-1, -1);
        if(layer == null || resetting)
        {
            recovering = false;
            restartX = 0;
            restartY = 0;
            // resetting is set before loading and cleared only at the end. A load that stops part
            // way therefore leaves it true, and the next reset takes the full path again.
            resetting = true;
            GameScreen.loading = true;
            goalProgress = 0;
            // Must run before loadStage, because loadStage reads stage. TileTable must also be
            // loaded first, because loadStage reads TileTable.widths and heights.
            restoreProgress();
            actionReady = false;
            TileTable.loadTileTable(getClass());
            loadStage();
            for(int i = 0; i < 7; i++)
                hitCounts[i] = 0;
            ammoCount = 0;
            for(int i = 0; i < 7; i++)
                scoreCounts[i] = 0;
            coinCount = 0;
            keyCount = 0;
            gemCount = 0;
            enemyCount = 0;
            followersActive = false;
            effectCount = 0;
            Enemy.mimicking = false;
            Enemy.mimicType = 0;
            GameScreen.loading = false;
            resetting = false;
        }
        else if(levelType == 0)
        {
            // The hero keeps its state only if it is one of these nine; any other state is
            // replaced by 0.
            if(hero.state != 11 && hero.state != 17 && hero.state != 15 && hero.state != 20 && hero.state != 18 &&
                  hero.state != 19 && hero.state != 8 && hero.state != 9 && hero.state != 10)
            hero.setState(0);
            // justPaused is set by step when it leaves for state 10, so returning from that screen
            // keeps the current position.
            if(!justPaused)
            {
                if(!recovering)
                {
                    controlled.posX = savedX;
                    controlled.posY = savedY;
                    scrollX = savedScrollX;
                    scrollY = savedScrollY;
                }
            }
        }
            // Cleared on both paths, so a pending bonus never survives a reset.
            bonusPending = false;
    }
    
    public final void dispose()
    {
        // unloadStage is called after the tile table is released and before the node grid is
        // released.
        TileTable.collectGarbage();
        unloadStage();
        projectile = null;
        actionReady = false;
        NodeGrid.release();
    }
    
    public static final void saveProgress(boolean nextStage)
    {
        // Each save slot is 16 bytes at saveSlot*16: byte 0 is the stage, bytes 1..2 are
        // timeLeft as a short, and bytes 3..12 are the ten Enemy.slots. With nextStage the
        // following stage is stored, so loading resumes there.
        GameScreen.saveData[GameScreen.saveSlot*16 + 0] = (byte)(nextStage?stage+1:stage);
        GameScreen.putShort(GameScreen.saveSlot*16 + 1, timeLeft);
        for (int i = 0; i < 10; i++)
            GameScreen.saveData[GameScreen.saveSlot*16 + 3 + i] = Enemy.slots[i];
        GameScreen.saveGame();
    }
    
    public static final void clearProgress()
    {
        // Zeroes the same 13 bytes that saveProgress writes, so the next restoreProgress starts at
        // stage 0 with all Enemy.slots at 0.
        GameScreen.saveData[GameScreen.saveSlot*16 + 0] = 0;
        GameScreen.putShort(GameScreen.saveSlot*16 + 1, 0);
        for (int i = 0; i < 10; i++)
            GameScreen.saveData[GameScreen.saveSlot*16 + 3 + i] = 0;
        GameScreen.saveGame();
    }
    
    public static final void restoreProgress()
    {
        // The stage byte is copied unchecked. It must be a valid row of levelConfig (0 to 12)
        // before loadStage indexes with it.
        stage = GameScreen.saveData[GameScreen.saveSlot*16 + 0];
        timeLeft = GameScreen.getShort(GameScreen.saveSlot*16 + 1);
        for (int i = 0; i < 10; i++)
            Enemy.slots[i] = GameScreen.saveData[GameScreen.saveSlot*16 + 3 + i];
    }
    
    /**
     * Reads the base map: the four-byte header, then width, height and spawn point as shorts, then
     * a level count, the NodeGrid data, the tile size, the grid size, and finally one record per
     * cell in row-major order. A bad header or a non-positive tile size returns early and leaves
     * the remaining fields unchanged. An IOException is swallowed, so a short stream leaves a
     * partly filled map.
     */
    private void readMap(DataInputStream is)
    {
        try
        {
            byte d, a, t, a4;
            d = is.readByte();//'D'
            a = is.readByte();//'A'
            t = is.readByte();//'H'
            a4 = is.readByte();// == 4
            canvas.setLoadProgress(31);
            if (d != 'D' || a != 'A' || t != 'H' || a4 != 4) return;
            canvas.setLoadProgress(32);
            mapWidth = Geometry.readShort(is);//pixels
            
            mapHeight = Geometry.readShort(is);//pixels
            canvas.setLoadProgress(33);
            spawnX = Geometry.readShort(is); //pixels
            spawnY = Geometry.readShort(is); //pixels
            canvas.setLoadProgress(34);
            byte levels = is.readByte();
            canvas.setLoadProgress(35);
            // NodeGrid reads its own part of the stream, so it has to consume its bytes before the
            // tile size is read.
            layer = new NodeGrid(levels + 1, is);
            tileWidth = (short)is.readByte(); //pixels
            tileHeight = (short)is.readByte(); //pixels
            canvas.setLoadProgress(36);
            if(tileWidth<= 0 || tileHeight <= 0) return;
            canvas.setLoadProgress(37);
            // readByte is signed, so grid sizes above 127 would read as negative.
            mapCols = (short)is.readByte(); //width
            mapRows = (short)is.readByte(); //height
            // drawWorld indexes rowCosts by column, so it is sized to mapCols.
            rowCosts = new int[mapCols];
            cells = new ObjectManager[mapCols*mapRows];
            canvas.setLoadProgress(38);
            // Every cell is created at its tile's pixel origin before any cell reads its record.
            // As a result, all cells exist while the records load.
            for(int j = 0; j < mapRows; j++)
            {
                for(int i = 0; i < mapCols; i++)
                {
                    int idx = j*mapCols + i;
                    cells[idx] = new ObjectManager(i*tileWidth, j*tileHeight);
                }
            }
            canvas.setLoadProgress(39);
            for(int j = 0; j < mapRows; j++)
            {
                for(int i = 0; i < mapCols; i++)
                {
                    int idx = j*mapCols + i;
                    cells[idx].load(is);
                }
            }
        }
        catch (IOException ioe)
        {
        }
    }
    
    /**
     * Applies the per-stage overlay on top of the base map. The spawn point is overridden, and the
     * node layer is replaced only when the level count is positive. The four bytes of tile and
     * grid size are skipped, and each existing cell's load is called again with the overlay's
     * records. It relies on readMap having set mapRows, mapCols and cells.
     */
    private void readMapDelta(DataInputStream is)
    {
        try
        {
            byte d, a, t, a4;
            d = is.readByte();//'D'
            a = is.readByte();//'A'
            t = is.readByte();//'H'
            a4 = is.readByte();// == 4
            if (d != 'D' || a != 'A' || t != 'H' || a4 != 4) return;
            // map size is taken from the base map
            Geometry.readShort(is);
            Geometry.readShort(is);
            spawnX = Geometry.readShort(is); //pixels
            spawnY = Geometry.readShort(is); //pixels
            byte levels;
            levels = is.readByte();
            if(levels > 0)
                layer = new NodeGrid(levels + 1, is);
            is.readByte();
            is.readByte();
            is.readByte();
            is.readByte();
            for(int j = 0; j < mapRows; j++)
            {
                for(int i = 0; i < mapCols; i++)
                {
                    int idx = j*mapCols + i;
                    cells[idx].load(is);
                }
            }
        }
        catch (IOException ioe)
        {
        }
    }
    
    /**
     * Builds the stage: spawn caps, map data, images, the controlled object, the camera, the
     * projectile and finally the goal total. Example for the caps: stage 3 allows 10 type 2 and 5
     * type 3 spawns. Stages 2, 4 to 8, 11 and 12 fall to the default of 12 and 8.
     */
    public final void loadStage()
    {
        Overlay.loadImage();
        switch(stage)
        {
            case 0: maxFirst = 5; maxSecond = 0; break;
            case 1: maxFirst = 8; maxSecond = 0; break;
            case 3: maxFirst = 10; maxSecond = 5; break;
            case 9: case 10:  maxFirst = 8; maxSecond = 3; break;
            default: maxFirst = 12; maxSecond = 8; break;
        }
        goalProgress = 0;
        messageTimer = 50;
        try
        {
            canvas.setLoadProgress(10);
            // Bytes 2 and 3 of the stage row give the levelType and the 1-based base map index.
            levelType = levelConfig[4 * stage+2];
            stageIndex = levelConfig[4*stage + 3];
            // Placeholder size, replaced by readMap when the base map header is valid.
            mapHeight= 256; //map height
            mapWidth = 512; //map width
            scrollX = 0;
            scrollY = 0;
            spawnX = 0; //map initial x point
            spawnY = 0; //map initial y point
            enemyCount = 0;
            alertLevel = 0;
            alertTimer = 0;
            spawnedFirst = 0;
            spawnedSecond = 0;
            cells = null;
            
            canvas.setLoadProgress(20);
            ByteArrayInputStream bais = new ByteArrayInputStream(Geometry.loadData(mapIds[stageIndex - 1]));
            DataInputStream is2 = new DataInputStream(bais);
            
            canvas.setLoadProgress(30);
            readMap(is2);
            
            canvas.setLoadProgress(40);
            ByteArrayInputStream bais2 = new ByteArrayInputStream(Geometry.loadData(levelDataIds[stage]));
            is2 = new DataInputStream(bais2);
            
            canvas.setLoadProgress(50);
            readMapDelta(is2);
            canvas.setLoadProgress(60);
            // The background is loaded once and kept across stages, because unloadStage does not
            // clear it.
            if(background == null)
            {
                background = Geometry.loadImage(37);
                bgTileHeight = (short)background.getHeight();
                bgTileWidth = (short)background.getWidth();
                
            }
            hudIcons = Geometry.loadImage(40);
            hudHeight = (byte)hudIcons.getHeight();
            // levelType 0 creates a type 0 object as the hero. Any other levelType creates a type
            // 6 Rider.
            if (levelType == 0)
            {
                hero = (Enemy)GameObject.create(spawnX, spawnY, 0);
                controlled = hero;
            }
            else
            {
                vehicle = (Rider) GameObject.create(spawnX, spawnY, 6);
                controlled = vehicle;
            }
            canvas.setLoadProgress(70);
            // Centers the view on the controlled object and clamps it to the map. Example with
            // mapWidth 512, a 176-pixel-wide screen and a 16-pixel sprite: leftLimit = 512 - 88 -
            // 8 = 416 and rightLimit = 88 - 8 = 80. The camera then follows horizontally only
            // while posX lies between 80 and 416.
            if((levelType == 0 || levelType == 6))
            {
                if(levelType == 0)
                {
                    cellAt(hero).insert(hero);
                    followers = new Enemy[3];
                    followerDelays = new byte[18];
                    for(int i = followerDelays.length - 1; i >= 0; i--)
                        followerDelays[i] = -1;
                }
                canvas.setLoadProgress(80);
                leftLimit = (short)(mapWidth - (GameScreen.screenWidth >> 1) - (TileTable.widths[controlled.type] >> 1));
                topLimit = (short)(mapHeight - (GameScreen.screenHeight >> 1) - (TileTable.heights[controlled.type] >> 1));
                rightLimit = (short)((GameScreen.screenWidth >> 1) -(TileTable.widths[controlled.type] >> 1));
                bottomLimit = (short)((GameScreen.screenHeight >> 1) - (TileTable.heights[controlled.type] >> 1));
                
                // Puts the sprite's center at the screen's center. Example: posX 40 gives 40 + 8 -
                // 88 = -40, which the clamp below raises to 0.
                scrollX = (short)(controlled.posX + (TileTable.widths[controlled.type] >> 1)-  (GameScreen.screenWidth >> 1));
                scrollY = (short)(controlled.posY + (TileTable.heights[controlled.type] >> 1)-(GameScreen.screenHeight >> 1));
                if(scrollX < 0) scrollX = 0;
                else if(scrollX > mapWidth - GameScreen.screenWidth) scrollX = (short)(mapWidth - GameScreen.screenWidth);
                if(scrollY < 0) scrollY = 0;
                else if(scrollY > mapHeight - GameScreen.screenHeight) scrollY = (short)(mapHeight - GameScreen.screenHeight);
            }
            else
            {
                // Any other levelType starts at the left edge and the bottom of the map.
                scrollX = 0;
                scrollY = (short)(mapHeight - GameScreen.screenHeight);
            }
            // These are the values reset restores when resuming without a reload.
            savedX = controlled.posX;
            savedY = controlled.posY;
            savedScrollX = scrollX;
            savedScrollY = scrollY;
            canvas.setLoadProgress(90);
            updateVisibleColumns();
            updateVisibleRows();
            if(levelType == 0)
            {
                // On stage 3 the projectile sits at a fixed point. Otherwise it is placed under
                // the hero and centered on it horizontally. Example: a 32-pixel-wide projectile
                // under a 16-pixel hero shifts left by (32 - 16) >> 1 = 8.
                if(stage + 1 == 4)
                    projectile = new Bullet(200, 335, 36);
                else
                {
                    projectile = new Bullet(hero.posX, hero.posY + TileTable.heights[hero.type], 36);
                    projectile.posX -= (TileTable.widths[projectile.type] - TileTable.widths[controlled.type]) >> 1;
                }
                
                cellAt(projectile).insert(projectile);
            }
            canvas.setLoadProgress(95);
        }
        catch(OutOfMemoryError ome)
        {
            System.gc();
        }
        GameScreen.sound.prepare(1);
        // goalProgress totals the map objects that count toward the goal kind. Kind 4, for
        // example, sums the counts of types 1, 2 and 7. Kinds 10 and 11 sum types 1, 2, 7, 3 and
        // 4. Kind 12 is fixed at 100.
        stageOffset = 4 * stage;
        goalTarget = levelConfig[stageOffset + 1];
        if(levelConfig[stageOffset] == 0 || levelConfig[stageOffset ] == 4 || levelConfig[stageOffset ] == 5 || levelConfig[stageOffset ] == 10||levelConfig[stageOffset ] == 11)
        {
            goalProgress+= countItems(1);
        }
        if(levelConfig[stageOffset ] == 1 || levelConfig[stageOffset] == 4||levelConfig[stageOffset ] == 6 || levelConfig[stageOffset ] == 10||levelConfig[stageOffset ] == 11)
        {
            goalProgress+= countItems(2);
        }
        if(levelConfig[stageOffset ] == 2)
        {
            goalProgress+= countItems(58);
        }
        if(levelConfig[stageOffset ] == 3||levelConfig[stageOffset ] == 9||levelConfig[stageOffset ] == 4 || levelConfig[stageOffset ] == 10||levelConfig[stageOffset ] == 11)
        {
            goalProgress+= countItems(7);
        }
        if(levelConfig[stageOffset ] == 7 || levelConfig[stageOffset ] == 10||levelConfig[stageOffset ] == 11)
        {
            goalProgress+= countItems(3);
        }
        if(levelConfig[stageOffset ] == 8 || levelConfig[stageOffset ] == 10||levelConfig[stageOffset ] == 11)
        {
            goalProgress+= countItems(4);
        }
        if(levelConfig[stageOffset] == 12) goalProgress = 100;
        // On stages 6 and 11 the target becomes the number of matching objects actually present.
        if(stage == 6 || stage == 11) goalTarget = goalProgress;
        switch(levelConfig[stageOffset])
        {
            case 0: case 1: case 2: case 3: case 4:
                messageId = 23;
                break;
            case 5: case 6: case 7: case 8: case 9: case 10:
                messageId = 26;
                break;
            case 11:
                messageId = 25;
                break;
            case 12:
                messageId = 24;
                break;
        }
        canvas.setLoadProgress(100);
        System.gc();
    }
    
    /**
     * Walks every cell. A plain object, or an Enemy with variant 0, is matched on its type; any
     * other Enemy is matched on its variant. Example: an Enemy of type 2 with variant 7 counts
     * toward 7 and not toward 2. cells must be loaded.
     */
    public final int countItems(int type)
    {
        int itemCount = 0;
        for(int j = 0; j < mapRows; j++)
        {
            for(int i = 0; i < mapCols; i++)
            {
                int idx = j*mapCols + i;
                ObjectManager cell =cells[idx];
                for(int k = 0; k < cell.objects.size(); k++){
                	if(!(cell.objects.elementAt(k) instanceof Enemy)
                            || ((Enemy)cell.objects.elementAt(k)).variant == 0){
                		if(((GameObject)cell.objects.elementAt(k)).type == type)
                            itemCount++;}
                	else
                        if(((Enemy)cell.objects.elementAt(k)).variant == type)
                            itemCount++;
                }
                    
            }
        }
        return itemCount;
    }
    
    public final void unloadStage()
    {
        Overlay.releaseImage();
        hudIcons = null;
        hero = null;
        vehicle = null;
        controlled = null;
        NodeGrid.release();
        layer = null;
        rowCosts = null;
        
        followers = null;
        followerDelays = null;
        // The loops use mapRows and mapCols, so these are zeroed only after every cell has been
        // cleared.
        for(int j = 0; j < mapRows; j++)
        {
            for(int i = 0; i < mapCols; i++)
            {
                int idx = j*mapCols + i;
                cells[idx].clear();
                cells[idx] = null;
            }
        }
        cells = null;
        Explosion.clear();
        mapRows = 0;
        mapCols = 0;
        System.gc();
    }
    
    /**
     * Maps a pixel to its cell by integer division. Only the flattened index is range-checked, so
     * null comes back only when that index leaves the array. A column past the edge lands on a
     * cell in a neighbouring row.
     */
    static private ObjectManager cellAt(int x, int y)
    {
        int cX = x / tileWidth;
        int cY = y / tileHeight;
        if(cY * mapCols + cX >= cells.length || cY * mapCols + cX < 0)
        {
            return null;
        }
        return cells[cY * mapCols + cX];
    }
    /**
     * Uses the bottom of the object's hit box for the row. Example: with tileHeight 32, posY 50
     * and hitHeight 20, the row is 70 / 32 = 2.
     */
    public static final ObjectManager cellAt(GameObject a)
    {
        int cX = a.posX / tileWidth;
        int cY = (a.posY + a.hitHeight) / tileHeight;
        if(cY * mapCols + cX >= cells.length || cY * mapCols + cX < 0) 
        {
            return null;
        }
        return cells[cY * mapCols + cX];
    }
    /**
     * Keeps one column of margin on the left and two beyond the screen width. Example: with
     * scrollX 100, tileWidth 32 and a 176-pixel screen, firstCol = 3 - 1 = 2 and lastCol = 2 + 5 +
     * 2 = 9, capped at mapCols - 1.
     */
    public static final void updateVisibleColumns()
    {
        firstCol = scrollX / tileWidth - 1;
        firstCol = firstCol < 0?0:firstCol;
        lastCol =(firstCol +(GameScreen.screenWidth / tileWidth) + 2);
        lastCol = lastCol > mapCols - 1?mapCols - 1:lastCol;
    }
    
    /**
     * levelType 0 keeps one row of margin above the view; other types keep one row more. Below,
     * three rows are added past the screen height. Example: with scrollY 200 and tileHeight 32,
     * firstRow is 5 on levelType 0 and (168 / 32) - 1 = 4 otherwise.
     */
    public static final void updateVisibleRows()
    {
        if(levelType == 0) firstRow = scrollY / tileHeight - 1;
        else firstRow = ((scrollY - tileHeight) / tileHeight) - 1;
        firstRow = firstRow < 0?0:firstRow;
        lastRow =(firstRow + (GameScreen.screenHeight / tileHeight) + 3);
        lastRow = lastRow > mapRows - 1?mapRows - 1:lastRow;
    }
    
    /**
     * Returns whichever candidate is closer to a, skipping a null candidate. When both are null it
     * returns null. On equal distance p1 is kept.
     */
    public static final GameObject nearerActor(Enemy a, GameObject p1, GameObject p2)
    {
        GameObject targetActor = p1;
        if(p1 == null)
        {
            targetActor = p2;
        }
        else if(p2 != null)
        {
          if(Geometry.distance(a.posX, p1.posX,a.posY, p1.posY) > 
          Geometry.distance(a.posX, p2.posX,a.posY, p2.posY))
          {
              targetActor = p2;
          }
        }
        return targetActor;
    }
    
    /**
     * Calls nudgeAway on the object's cell and its neighbours, with the row taken from posY rather
     * than the hit-box bottom. A neighbour column or row is skipped when its index equals 0 on the
     * low side or mapCols or mapRows on the high side. flagCell drops any other index outside the
     * grid.
     */
    public static final void flagNearby(GameObject a, int flags)
    {
        int cX = a.posX / tileWidth;
        int cY = a.posY/ tileHeight;
        if(cX -1 != 0)
        {
            flagCell(a, flags,cX - 1, cY);
            if(cY - 1 != 0)
                flagCell(a, flags,cX - 1, cY - 1);
            if(cY + 1 != mapRows)
                flagCell(a, flags,cX - 1, cY + 1);
        }
        flagCell(a, flags,cX, cY);
        if(cY - 1 != 0)
            flagCell(a, flags,cX, cY - 1);
        if(cY + 1 != mapRows)
            flagCell(a, flags,cX, cY + 1);
        if(cX + 1 != mapCols)
        {
            flagCell(a, flags,cX + 1, cY);
            if(cY - 1 != 0)
                flagCell(a, flags,cX + 1, cY - 1);
            if(cY + 1 != mapRows)
                flagCell(a, flags,cX + 1, cY + 1);
        }
    }
    
    private static void flagCell(GameObject a, int flags,int x, int y)
    {
        if(x < 0 || x >= mapCols)return;
        if(y < 0 || y >= mapRows) return;
        ObjectManager cell= cells[y*mapCols + x];
        cell.nudgeAway(a, flags);
    }
    
    public static final GameObject findTarget(Enemy a)
    {
        int cX = a.posX / tileWidth;
        int cY = (a.posY)/ tileHeight;
        ObjectManager cell = cells[cY * mapCols+ cX];
        cell.nearestTarget(a);
        GameObject nearest1;
        GameObject nearest2;
        if(a.facing == 0 || a.facing == 1)
        {
            nearest1 = scanColumn(a, cX, cY);
            nearest2 = scanColumn(a, a.facing == 0 ? cX - 1 : cX + 1, cY);
        }
        else
        {
            nearest1 = scanRow(a, cX, cY);
            nearest2 = scanRow(a, cX, a.facing == 2 ? cY - 1 : cY + 1);
        }
        return nearerActor(a, nearest1, nearest2);
    }
    
    /**
     * Nearest target among the given cell and the cells directly above and below it. Returns null
     * when the cell is outside the grid.
     */
    public static final GameObject scanColumn(Enemy a, int cX, int cY)
    {
        if(cY < 0 || cY >= mapRows ) return null;
        if(cX < 0 || cX >= mapCols) return null;
        GameObject nearest = cells[cY * mapCols + cX].nearestTarget(a);
        if(cY - 1 >= 0)
        {
            nearest = nearerActor(a, nearest, cells[(cY - 1)* mapCols + cX].nearestTarget(a));
        }
        if(cY + 1 < mapRows)
        {
            nearest = nearerActor(a, nearest, cells[(cY + 1)* mapCols + cX].nearestTarget(a));
        }
        return nearest;
    }
    
    /**
     * Nearest target among the given cell and its left and right neighbours. Returns null when the
     * cell is outside the grid.
     */
    public static final GameObject scanRow(Enemy a, int cX, int cY)
    {
        if(cX < 0 || cX >= mapCols) return null;
        if(cY < 0 || cY >= mapRows ) return null;
        GameObject nearest= cells[cY * mapCols + cX].nearestTarget(a);
        if(cX - 1 >= 0)
        {
            nearest = nearerActor(a, nearest, cells[cY* mapCols +(cX - 1)].nearestTarget(a));
        }
        if(cX + 1 < mapCols)
        {
            nearest = nearerActor(a, nearest, cells[cY* mapCols +(cX + 1)].nearestTarget(a));
        }
        return nearest;
    }
    
    /**
     * Draws a 28x16 box as two 14-pixel clips. Each clip shows the same slice of hudIcons,
     * starting at image column 22.
     */
    public final void drawCounter(int x, int y)
    {
        GameScreen.graphics.setClip(x ,y, 14, 16);
        GameScreen.drawImage(hudIcons, x -22,y);
        GameScreen.graphics.setClip(x + 14 ,y, 14, 16);
        GameScreen.drawImage(hudIcons, x + 14 -22, y);
    }
    
    public final void drawHud()
    {
        int x = 0, y = 0;
        drawCounter(1, 1);
        GameScreen.graphics.setClip(4 ,5 , 7, 8);//key
        GameScreen.drawImage(hudIcons, 4, -3);
        if(controlled.hitPoints > 0)
        {
            // Right-aligns the number so it ends two pixels before the box's 28-pixel edge. The y
            // offset centers one font line in the 16-pixel row.
            x = 28 -  GameScreen.font.measureText(GameScreen.font.formatNumber(controlled.hitPoints)) - 2;
            y = 1 + ((16 - GameScreen.font.lineHeight) >> 1);
            GameScreen.graphics.setClip(x, y, 28, 16);
            GameScreen.font.drawText(GameScreen.graphics,x, y, GameScreen.font.formatNumber(controlled.hitPoints));
        }
        // A slot value of -1 hides the right-hand counter. A value of 0 shows the box without a
        // number.
        if(Enemy.slots[controlled.effect.kind] != -1)
        {
            drawCounter(GameScreen.screenWidth - 1 -28, 1);
            x = GameScreen.screenWidth - 1 -28+4;
            GameScreen.graphics.setClip(x,3, 6, 12);//key
            GameScreen.drawImage(hudIcons, x-52, 0);
            x = GameScreen.screenWidth - 1 - 16;
            y = 1 + ((16 - GameScreen.font.lineHeight) >> 1);
            GameScreen.graphics.setClip(x, y, 14, 16);
            if(Enemy.slots[controlled.effect.kind] > 0)
            {
                GameScreen.font.drawText(GameScreen.graphics,x, y, GameScreen.font.formatNumber(Enemy.slots[controlled.effect.kind]));
            }
        }
        x = (GameScreen.screenWidth - 34) >> 1;
        GameScreen.graphics.setClip(x, 1, 34, 16);
        GameScreen.drawImage(hudIcons, x - 12, 1);
        x = (GameScreen.screenWidth - cellWidth) >> 1;
        y = 1 + ((hudHeight - cellHeight) >> 1);
        GameScreen.graphics.setClip(x, y, cellWidth, cellHeight);
        // Effect.iconImage is a vertical strip of 10 frames, each cellHeight tall. The offset shifts
        // the grabber's frame into the clip.
        GameScreen.drawImage(Effect.iconImage, x, y -cellHeight * controlled.effect.kind);//effects
        x = ((GameScreen.screenWidth - 24) >> 1) + 1;
        // Draws four 5x5 pips, six pixels apart. The first alertLevel+1 pips use the image row
        // shifted by 12 and the rest use the row shifted by 7. Example: alertLevel 1 gives two of
        // each.
        for(int i=0;i<=alertLevel;i++){
        	GameScreen.graphics.setClip(x, 18 , 5, 5);
            GameScreen.drawImage(hudIcons, x - 7, 12);
            x+=6;
        }
        for(int i=alertLevel+1;i<4;i++){
        	GameScreen.graphics.setClip(x, 18 , 5, 5);
            GameScreen.drawImage(hudIcons, x - 7, 7);
            x+=6;
        }
        if(levelType == 6)
        {
            drawCounter(29, 1);
            GameScreen.graphics.setClip(31,6, 9, 5);
            GameScreen.drawImage(hudIcons, 31, 5);
            
            if(Rider.shield > 0)
            {
                x = 56 -  GameScreen.font.measureText(GameScreen.font.formatNumber(Rider.shield)) - 2;
                y = 1 + ((16 - GameScreen.font.lineHeight) >> 1);
                GameScreen.graphics.setClip(x, y, 28, 16);
                GameScreen.font.drawText(GameScreen.graphics,x, y, GameScreen.font.formatNumber(Rider.shield));
            }
        }
        // At most one highlight is drawn, and firePressed takes precedence.
        if(firePressed)
        {
            x = (GameScreen.screenWidth - 34) >> 1;
            GameScreen.graphics.setClip(x, 5, 6, 8);
            GameScreen.drawImage(hudIcons, x-46,  -3);
        }
        else if(specialPressed)
        {
            x = ((GameScreen.screenWidth - 34) >> 1) + 28;
            GameScreen.graphics.setClip(x, 6, 6, 8);
            GameScreen.drawImage(hudIcons, x-46,   6);
        }
        // The clip is reset to the full screen so that later drawing is not cut off by the last
        // icon clip.
        GameScreen.graphics.setClip(0,0,GameScreen.screenWidth, GameScreen.screenHeight);
        if(!paused)
            GameScreen2.setSoftKeys(-1, 21);
        else
            GameScreen2.setSoftKeys(-1, 132);
        // Once the goal is met, two messages are shown, except on stage 3. The second one appears
        // only on levelType 0.
        if(messageTimer > 0 && actionReady && stage != 3)
        {
            GameScreen.graphics.setClip(0,0,GameScreen.screenWidth, GameScreen.screenHeight);
            GameScreen.font.drawCentered(GameScreen.graphics, GameScreen.screenWidth >> 1, 25, 126);
            if(levelType == 0)
               GameScreen.font.drawCentered(GameScreen.graphics, GameScreen.screenWidth >> 1, 25 +  GameScreen.font.lineHeight, 130);
        }
        else if(messageTimer > 0 && ((levelType == 0 && !actionReady) || (levelType == 6 && !bonusPending && scrollY> 16 && progressValue <= goalTarget)))
        {
            // goal hint: "<progress> / <target>"
            x = GameScreen.screenWidth >> 1;
            byte symbols[] = GameScreen.font.formatNumber(progressValue);
            GameScreen.font.drawGlyphs(GameScreen.graphics, x -(GameScreen.font.glyphWidth(messageId, 0)>> 1), 25, messageId);
            GameScreen.font.drawGlyphs(GameScreen.graphics, x -(GameScreen.font.glyphWidth(129, 0)>> 1), 34, 129);
            GameScreen.font.drawText(GameScreen.graphics, (x -(GameScreen.font.glyphWidth(129, 0)) -2)- GameScreen.font.measureText(symbols), 34, symbols);
            byte symbols2[] = GameScreen.font.formatNumber(goalTarget);
            GameScreen.font.drawText(GameScreen.graphics, x +GameScreen.font.glyphWidth(129, 0) + 2, 34, symbols2);
        }
    }
    
    /**
     * Rendering order is background tiles, cell contents, the projectile, row-merged objects,
     * queued effects, the vehicle or projectile animation, and last the HUD, with the pause text
     * on top. The visible range must be current before this is called.
     */
    public final void drawWorld()
    {
        int sX = scrollX;
        int sY = scrollY;
        // Reduces the scroll to an offset inside one background tile; bgTileWidth and bgTileHeight
        // must be positive. Example: scrollX 300 with 128-pixel tiles gives 44, so tiles are drawn
        // at -44, 84 and 212.
        while(sX >= bgTileWidth)
        {
            sX -= bgTileWidth;
        }
        while(sY >= bgTileHeight)
        {
            sY -= bgTileHeight;
        }
        GameScreen.graphics.setClip(0,0,GameScreen.screenWidth, GameScreen.screenHeight);
        for(int x = 0 - sX;x < GameScreen.screenWidth;x += bgTileWidth) {
            for(int y = 0 - sY;y < GameScreen.screenHeight;y += bgTileHeight) {
                    GameScreen.drawImage(background, x, y);
            }
        }
        //draw tiles
        
        for(int j = firstRow; j <= lastRow; j++)
        {
                for(int i = firstCol; i <= lastCol; i++)
                {
                    ObjectManager cell;
                    if(((cell = cells[j*mapCols + i]) != null))
                    {
                        cell.drawAll();
                    }
                }
        }
        if(levelType == 0 && ObjectManager.isVisible(projectile))
        {
            projectile.draw();
        
        }
        // draw the objects of each row, merging the visible cells in order
        for (int j = firstRow; j <= lastRow; j++)
        {
            for (int i = firstCol; i <= lastCol; i++)
            {
            	ObjectManager cell = cells[j * mapCols + i];
                rowCosts[i] = cell.start();
            }
            while (true)
            {
                boolean allEmpty = true;
                int earliestX = 0;
                int earliestVal = Integer.MAX_VALUE;
                for (int i = firstCol; i <= lastCol; i++)
                {
                    if (rowCosts[i] != -1)
                    {
                        allEmpty = false;
                        if (rowCosts[i] < earliestVal)
                        {
                            earliestX = i;
                            earliestVal = rowCosts[i];
                        }
                    }
                }
                if (allEmpty) break;
                ObjectManager cell = cells[j * mapCols + earliestX ];
                rowCosts[earliestX] = cell.advance();
            }
        }
        // Each queued effect is rendered once, then its slot is cleared so that nothing carries
        // into the next frame.
        while (effectCount != 0)
        {
            if (effects[effectCount - 1] != null) effects[effectCount - 1].render();
            effects[effectCount - 1] = null;
            effectCount--;
        }
        if(levelType == 6)
            vehicle.draw();
        else if(ObjectManager.isVisible(projectile))
            projectile.animate();
        drawHud();
        if(paused) GameScreen.font.drawCentered(GameScreen.graphics, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 131);
    }
    
    /**
     * alertDelta records the signed change in level. Example: going from 1 to 3 stores 2. Any
     * non-zero delta makes the next tickAlerts call rethink on every enemy and reset the spawn
     * cooldowns.
     */
    static public final void setAlert(int level, int duration)
    {
        if(level < alertLevel)
            alertDelta = (byte)(level - alertLevel);
        else if(level > alertLevel)
            alertDelta = (byte)(level - alertLevel);
        else
            alertDelta = 0;
        alertLevel = (byte)level;
        alertTimer = duration;
    }
    
    /**
     * Tests a vertical line through obj's horizontal center, running from posY+hitY to
     * posY+hitHeight. The line is checked against a box that is as wide as the projectile and 18
     * pixels tall.
     */
    private boolean overlapsHero(GameObject obj)
    {
        return ObjectManager.overlaps(projectile.posX, projectile.posY, projectile.posX + TileTable.widths[projectile.type], projectile.posY + 18, obj.posX + (TileTable.widths[obj.type] >>1),
                obj.posY + obj.hitY, obj.posX + (TileTable.widths[obj.type] >>1),
                obj.posY + obj.hitHeight);
    }
    
    /**
     * When the hero is inside the projectile area, and either followers are active or the
     * projectile is visible, each follower is set to state 18 and dropped. enemyCount decreases by
     * one per follower, and followersActive follows it.
     */
    private void clearFollowers()
    {
        if((followersActive || ObjectManager.isVisible(projectile))
        && overlapsHero(hero))
        {
            for(int i = 0; i < 3; i++)
            {
                if(followers[i] != null)
                {
                    followers[i].setState(18);
                    followers[i] = null;
                    enemyCount--;
                    followersActive = enemyCount != 0;
                }
            }
        }
    }
    
    /**
     * Counts the alert timer down. When it reaches 1, the level drops by one and the timer
     * restarts for the new level: 0 stops it, 1 restarts it at 50 only while Enemy.mimicking is
     * set, and 2 restarts it at 150 except on stage 3. The change is flagged through alertDelta.
     */
    private void tickAlerts()
    {
        int j;
        if(alertTimer > 0) alertTimer--;
        if(alertTimer == 1)
        {
            alertLevel = (byte)Math.max(alertLevel - 1, 0);
            switch(alertLevel)
            {
                case 0:
                    alertTimer = 0;break;
                case 1:
                    if(!Enemy.mimicking) alertTimer = 0;
                    else alertTimer = 50;
                    break;
                case 2:
                    if(stage == 3) alertTimer = 0;
                    else alertTimer = 150;
                    break;
            }
            alertDelta = -1;
        }
        // Every enemy in every cell rethinks, not only those in view. The cooldowns then restart:
        // at level 3 at 70 and 120 steps, and at lower levels at 0, which stops spawning.
        if(alertDelta != 0)
        {
            for(j = 0; j < cells.length; j++)
            {
                for(int i = 0; i < cells[j].objects.size(); i++)
                {
                    if(cells[j].objects.elementAt(i) instanceof Enemy)
                    {
                        ((Enemy)cells[j].objects.elementAt(i)).rethink();
                    }
                }
            }
            alertDelta = 0;
            spawnCooldownA = 0;
            spawnCooldownB = 0;
            if(alertLevel == 3)
            {
                spawnCooldownB = 120;
                spawnCooldownA = 70;
            }
        }
        // At level 3 a type 2 enemy appears every 70 steps until maxFirst is reached. It is placed
        // at a NodeGrid node chosen from the hero or from reserveHero. goalProgress grows for the
        // same goal kinds that counted type 2 in loadStage, so the goal total matches the enemies
        // that exist.
        if(spawnCooldownA > 0)
        {
            spawnCooldownA--;
            if(spawnedFirst < maxFirst && spawnCooldownA == 0)
            {
                Enemy drone;
                if(levelType == 0)
                    drone = new Enemy(NodeGrid.nearestNode(hero.posX, hero.posY, true), 2);
                else
                    drone = new Enemy(NodeGrid.pickStep(reserveHero), 2);
                drone.tracking = true;
                cellAt(drone).insert(drone);
                spawnCooldownA = 70;
                spawnedFirst++;
                if(levelConfig[stageOffset ] == 1 || levelConfig[stageOffset] == 4||levelConfig[stageOffset ] == 6 || levelConfig[stageOffset ] == 10||levelConfig[stageOffset ] == 11)
                    goalProgress++;
            }
        }
        // Same scheme for type 3 enemies, every 120 steps up to maxSecond. The goal kinds here are
        // those that counted type 3 in loadStage.
        if(spawnCooldownB > 0)
        {
            spawnCooldownB--;
            if(spawnedSecond < maxSecond && spawnCooldownB == 0)
            {
                Enemy drone;
                if(levelType == 0)
                    drone = new Enemy(NodeGrid.nearestNode(hero.posX, hero.posY, true), 3);
                else
                    drone = new Enemy(NodeGrid.pickStep(reserveHero), 3);
                drone.tracking = true;
                cellAt(drone).insert(drone);
                spawnCooldownB = 120;
                spawnedSecond++;
                if(levelConfig[stageOffset ] == 7 || levelConfig[stageOffset ] == 10||levelConfig[stageOffset ] == 11)
                    goalProgress++;
            }
        }
    }
    
    /**
     * Resets each follower's animation to frame set 0. This does nothing outside levelType 0.
     */
    public static final void refreshFollowers()
    {
        if(levelType == 0)
        {
            for(int i = 0; i < 3; i++)
            {
                if(followers[i] != null)
                    followers[i].setFrame(0, followers[i].type);
            }
        }
    }
    
    /**
     * One game tick. While paused, only the OK key is checked, and it unpauses. Otherwise OK
     * leaves for state 10 and marks justPaused. When play continues, the tick handles input for
     * the levelType, alert timing, re-homing of objects, and the win and fail checks.
     */
    public final void step()
    {
        if(paused)
        {
            if(GameScreen.okRequested)
            {
                GameScreen.okRequested = false;
                paused = false;
            }
            return;
        }
        if(messageTimer > 0) messageTimer--;
        if(GameScreen.okRequested)
        {
            GameScreen.okRequested = false;
            GameScreen.setState(10);
            justPaused = true;
            return;
        }
        justPaused = false;
        firePressed = false;
        specialPressed = false;
        switch(levelType)
        {
            case 0:
                // In hero states 18 and 15, input and clearFollowers are skipped, but the rest of
                // the step still runs.
                if(hero.state == 18 || hero.state == 15) break;
                // When any key in the combined mask is held, bits 1, 2, 4 and 8 choose the move.
                // Bits 1 and 2 act only while neither 4 nor 8 is held, so a horizontal key wins
                // when two directions are held.
                if(GameScreen.heldKeyMask(15772160) != 0 )
                {
                    if(GameScreen.heldKeyMask(1) != 0 && GameScreen.heldKeyMask(4) == 0 && GameScreen.heldKeyMask(8) == 0)
                    {
                        stepDown();
                    }
                    else if(GameScreen.heldKeyMask(2)!= 0 && GameScreen.heldKeyMask(4) == 0&& GameScreen.heldKeyMask(8) == 0)
                    {
                        stepUp();
                    }
                    else if(GameScreen.heldKeyMask(4) != 0)
                    {
                        stepLeft();
                    }
                    else if(GameScreen.heldKeyMask(8) != 0)
                    {
                        stepRight();
                    }
                }
                else
                {
                    // With no direction held, the last move is reverted. Key 16 picks the nearest
                    // target for the hero's effect, and keys 16384 and 65536 step through the
                    // hero's slots.
                    hero.revertMove();
                    if (GameScreen.pressedKeyMask(16) != 0)
                    {
                        GameObject live =findTarget(hero);
                        if (hero.effect.setTarget(live))
                            hero.effect.attachTarget();
                    }
                    else if(GameScreen.heldKeyMask(16) == 0 && (hero.effect.target == null || (hero.effect.target instanceof Enemy &&
                            ((Enemy)hero.effect.target).state != 17 && ((Enemy)hero.effect.target).state != 13)))
                    {
                        if (GameScreen.pressedKeyMask(16384) != 0 && hero.state != 10 && hero.state != 8)
                        {
                            firePressed = true;
                            hero.effect.setKind(hero.nextSlot());
                        }
                        else if (GameScreen.pressedKeyMask(65536) != 0 && hero.state != 10 && hero.state != 8)
                        {
                            specialPressed = true;
                            hero.effect.setKind(hero.prevSlot());
                        }
                    }
                }
                clearFollowers();
                break;
            case 6:
                if(GameScreen.tick % 1 == 0)
                {
                    // The view climbs by baseSpeed + boostSpeed pixels each step and stops at the
                    // top of the map. Example: 1 + 2 gives 3 pixels.
                    scrollY -= (baseSpeed + boostSpeed);
                    if(scrollY < 0) scrollY = 0;
                }
                // On levelType 6 the held direction sets petDirection to 2, 3, 0 or 1, and movePet
                // then applies it.
                if(GameScreen.heldKeyMask(15772160) != 0 )
                {
                    if(GameScreen.heldKeyMask(1) != 0)
                    {
                        vehicle.petDirection = 2;
                    }
                    else if(GameScreen.heldKeyMask(2) != 0)
                    {
                        vehicle.petDirection = 3;
                    }
                    else if(GameScreen.heldKeyMask(4) != 0)
                    {
                        vehicle.petDirection = 0;
                    }
                    else if(GameScreen.heldKeyMask(8) != 0)
                    {
                        vehicle.petDirection = 1;
                    }
                    
                    vehicle.movePet();
                }
                else
                {
                    if (GameScreen.pressedKeyMask(16) != 0)
                    {
                        vehicle.findTarget();
                        vehicle.effect.attachTarget();
                        
                    }
                    else
                    {
                        // Key 128 takes precedence over key 32, and only one of the two flags is
                        // set in a step.
                        if (GameScreen.heldKeyMask(128) != 0)
                            specialPressed = true;
                        else if (GameScreen.heldKeyMask(32) != 0)
                            firePressed = true;
                        else if (GameScreen.pressedKeyMask(16384) != 0)
                        {
                            if(vehicle.effect.target == null || vehicle.effect.target instanceof Overlay ||
                                    (vehicle.effect.target instanceof Enemy && ((Enemy)vehicle.effect.target).state != 17))
                                vehicle.effect.setKind(vehicle.nextSlot());
                        }
                        else if(GameScreen.pressedKeyMask(65536) != 0)
                        {
                            {
                                if(vehicle.effect.target == null || vehicle.effect.target instanceof Overlay ||
                                        (vehicle.effect.target instanceof Enemy && ((Enemy)vehicle.effect.target).state != 17))
                                   vehicle.effect.setKind(vehicle.prevSlot());
                            }
                        }
                        else if((GameScreen.heldKeyMask(64) != 0) && GameScreen.isKeyUp(64) == 0)
                        {
                            // boostSpeed rises by one each time key 64 passes this check, up to a
                            // maximum of 2. It drops by one on each step that key 64 is not held.
                            if(boostSpeed <= 1) boostSpeed++;
                        }
                    }
                    if((GameScreen.heldKeyMask(64) == 0)&& boostSpeed > 0)
                        boostSpeed--;
                }
                vehicle.update();
                // The rows are recomputed because scrollY changed above.
                updateVisibleRows();
                break;
            default:
                break;
        }
        tickAlerts();
        // Objects gathered during the cell updates, plus those deferred from the previous step,
        // are inserted into the cell that now holds their position. An object with no cell is
        // deferred again, and any beyond the 10 deferred slots is dropped from this step's
        // placement.
        pendingCount = 0;//gather pending list
        for(int j = firstRow; j <= lastRow; j++)
        {
            for(int i = firstCol; i <= lastCol; i++)
            {
                ObjectManager cell;
                if(((cell = cells[j*mapCols + i]) != null))
                {
                    cell.updateList();
                }
            }
        }
        for (int i = 0; i < deferredCount; i++)
        {
            pendingActors[pendingCount++] = deferredActors[i];
        }
        deferredCount = 0;//place pending objects from last loop
        for (int i = 0; i < pendingCount; i++)
        {
        	GameObject temp;
            ObjectManager cell;
            if ((cell = cellAt(temp = pendingActors[i]))!= null)
                cell.insert(temp);
            else
            {
                if (deferredCount < 10) deferredActors[deferredCount++] = temp;
            }
        }
        // recovering is cleared as soon as the hero is outside the projectile area. This lets the
        // exit below trigger only on a fresh entry.
        if (recovering && !overlapsHero(hero)) recovering = false;
        actionReady = computeProgress();
        // The exit on levelType 0 needs the goal met, no remaining followers, and the hero inside
        // the projectile area. It then records the restart point and puts the hero in state 18.
        if(levelType == 0 && actionReady && enemyCount == 0 && hero.state != 18 && overlapsHero(hero) && !recovering)
        {
            restartX = hero.posX;
            restartY = hero.posY;
            hero.setState(18);
        }
        // A pending bonus ends the level. It is a success (state 13, or advanceStage outside
        // levelType 0) when the goal is met and the controlled object is not removed. Otherwise it
        // is a failure (state 14).
        if(bonusPending)
        {
            if(actionReady && !controlled.removed)
            {
                if(levelType == 0)
                {
                        GameScreen.setState(13);
                }
                else advanceStage();
                GameScreen.sound.stop();
                GameScreen.sound.playOnce(6);
            }
            else
            {
                GameScreen.setState(14);
                GameScreen.sound.stop();
                GameScreen.sound.playOnce(5);
            }
        }
        // Fails the stage as soon as checkGoal finds that the goal can no longer be met.
        if(!actionReady && checkGoal())
        {
            GameScreen.setState(14);
            GameScreen.sound.stop();
            GameScreen.sound.playOnce(5);
        }
    }
    
    /**
     * Stage 12 is the last row of levelConfig, so finishing it goes to state 18. For earlier
     * stages the save is written before stage is incremented, and nextStage makes the saved byte
     * the new stage. Example: finishing stage 4 stores 5.
     */
    public static final void advanceStage() {
        if(stage != 12)
        {
            saveProgress(true);
            stage++;
            GameScreen.setState(20);
        }
        else
            GameScreen.setState(18);
    }
    
    
    /**
     * Returns true when the goal can no longer be reached. For each kind, the items still
     * available (goalProgress minus the relevant counters) are compared with the amount still
     * needed (goalTarget minus the counter computeProgress measures). Example for kind 0:
     * goalProgress 12, target 10, hitCounts[0] 3 and scoreCounts[0] 4 leave 5 available against 7
     * needed, so it returns true. Kind 12 and unknown kinds never return true.
     */
    public static final boolean checkGoal()
    {
        int j = 0, c = 0, b = 0;
        for(int i = 0; i < 7; i++)
        {
            if(i < 7) j+= hitCounts[i];
            c+= scoreCounts[i];
        }
        int v = scoreCounts[0];
        v += scoreCounts[1];
        b = v + keyCount;
        switch(levelConfig[stageOffset])
        {
            case 0:
                if(goalProgress - (scoreCounts[0]+ hitCounts[0])  < goalTarget - hitCounts[0])
                    return true;
                break;
            case 1:
                if(goalProgress - (scoreCounts[1]+ hitCounts[1])  < goalTarget - hitCounts[1])
                    return true;
                break;
            case 2:
                if(goalProgress - (ammoCount)  < goalTarget - ammoCount)
                    return true;
                break;
            case 3:
                if(goalProgress - (coinCount + keyCount)  < goalTarget - coinCount)
                    return true;
                break;
            case 4:
                if(goalProgress - (j + b)  < goalTarget - j)
                    return true;
                break;
            case 5:
                if(goalProgress - (scoreCounts[0]+ hitCounts[0])  < goalTarget - scoreCounts[0])
                    return true;
                break;
            case 6:
                if(goalProgress - (scoreCounts[1]+ hitCounts[1])  < goalTarget - scoreCounts[1])
                    return true;
                break;
            case 7:
                if(goalProgress - scoreCounts[2]  < goalTarget - scoreCounts[2])
                    return true;
                break;
            case 8:
                if(goalProgress - scoreCounts[3]  < goalTarget - scoreCounts[3])
                    return true;
                break;
            case 9:
                if(goalProgress - (keyCount + coinCount)  < goalTarget - keyCount)
                    return true;
                break;
            case 10:
                if(goalProgress - (c + j)  < goalTarget - c)
                    return true;
                break;
            case 11:
                if(goalProgress - (c + j)  < goalTarget - (c + j))
                    return true;
                break;
            default:
                break;
        }
        
        return false;
    }
    
    /**
     * Rebuilds the partial sums, then stores in progressValue the counter chosen by the goal kind
     * for the HUD. It returns whether that counter has reached goalTarget, and an unknown kind
     * counts as reached. The sums are bytes and wrap above 127. Example for kind 11: sumA 4 plus
     * sumB 7 gives 11, which meets a target of 10.
     */
    public static final boolean computeProgress()
    {
        sumA = 0; sumB= 0; sumC= 0; sumD= 0; sumE= 0;
        sumA += hitCounts[0]; sumA += hitCounts[1]; sumC += hitCounts[1];
        sumB += scoreCounts[0] ; sumB += scoreCounts[1]; sumD += scoreCounts[1];
        sumB += scoreCounts[2];sumB += scoreCounts[3];
        sumE += gemCount;
        switch(levelConfig[stageOffset ])
        {
            case 0:
                progressValue = hitCounts[0];
                if(hitCounts[0] < goalTarget)
                    return false;
                break;
            case 1:
                progressValue = sumC;
                if(sumC < goalTarget)
                    return false;
                break;
            case 2:
                progressValue = ammoCount;
                if(ammoCount < goalTarget)
                    return false;
                break;
            case 3:
                progressValue = coinCount;
                if(coinCount < goalTarget)
                    return false;
                break;
            case 4:
                progressValue = sumA;
                if(sumA < goalTarget)
                    return false;
                break;
            case 5:
                progressValue = scoreCounts[0];
                if(scoreCounts[0] < goalTarget)
                    return false;
                break;
            case 6:
                progressValue = sumD;
                if(sumD < goalTarget)
                    return false;
                break;
            case 7:
                progressValue = scoreCounts[2];
                if(scoreCounts[2] < goalTarget)
                    return false;
                break;
            case 8:
                progressValue = scoreCounts[3];
                if(scoreCounts[3] < goalTarget)
                    return false;
                break;
            case 9:
                progressValue = keyCount;
                if(keyCount < goalTarget)
                    return false;
                break;
            case 10:
                progressValue = sumB;
                if(sumB  < goalTarget)
                    return false;
                break;
            case 11:
                progressValue = (sumA + sumB);
                if((sumA + sumB)  < goalTarget)
                    return false;
                break;
            case 12:
                progressValue = sumE;
                if(sumE < goalTarget)
                    return false;
                break;
        }
        return true;
    }
    
    /**
     * Tries to move the view by the same step as the controlled object. The move is undone when it
     * would pass the map edge or when the object is past leftLimit, where the camera stays pinned.
     * The visible columns are recomputed only when the move is kept.
     */
    public static final void scrollLeft()
    {
        scrollX -= controlled.moveStep;
        if(scrollX < 0 || controlled.posX > leftLimit)
        {
            scrollX+= controlled.moveStep;
        }
        else
            updateVisibleColumns();
    }
    
    /**
     * Mirror of scrollLeft. The move is undone at the right map edge or while the object is still
     * left of rightLimit.
     */
    public static final void scrollRight()
    {
        scrollX += controlled.moveStep;
        if(scrollX + GameScreen.screenWidth > mapWidth || controlled.posX < rightLimit)
        {
            scrollX -= controlled.moveStep;
        }
        else
            updateVisibleColumns();
    }
    
    /**
     * Vertical version of scrollLeft, bounded by the top of the map and topLimit.
     */
    public static final void scrollUp()
    {
        scrollY -= controlled.moveStep;
        if(scrollY < 0 || controlled.posY > topLimit)
        {
            scrollY += controlled.moveStep;
        }
        else
            updateVisibleRows();
    }
    
    /**
     * Vertical version of scrollRight, bounded by the bottom of the map and bottomLimit.
     */
    public static final void scrollDown()
    {
        scrollY += controlled.moveStep;
        if(scrollY + GameScreen.screenHeight > mapHeight || controlled.posY < bottomLimit)
        {
            scrollY -= controlled.moveStep;
        }
        else
            updateVisibleRows();
    }
    
    /**
     * Each follower takes the facing at the head of its six-slot queue, restarting animation 4
     * when it was at frame 0 or when its facing changes, and then steps. Each queue then shifts by
     * one, and the leader's facing goes into its last slot. The loop runs from follower 2 down to
     * 0, so follower i reads follower i-1's head before that queue shifts. Each follower therefore
     * lags its leader by six moves.
     */
    private static void shiftFollowers()
    {
        for (int i = 2; i >= 0; i--)
        {
            if (followers[i] != null)
            {
                if(followers[i].frameIndex == 0 || followers[i].facing != followerDelays[i * 6])
                {
                    followers[i].facing = followerDelays[i * 6];
                    followers[i].setFrame(4, followers[i].type);
                }
                followers[i].stepAlong();
            }
            
            for (int j = 6 * i; j < 6 * (i + 1) - 1; j++)
                followerDelays[j] = followerDelays[j + 1];
            followerDelays[6 * (i + 1) - 1] = (i != 0 && followers[i - 1] != null? followerDelays[6 * (i -
                    1)] : hero.facing);
        }//delay movement
        
    }
    
    /**
     * Followers and the camera move only if the object actually moved, so a blocked move does not
     * advance the follower queues.
     */
    private void stepLeft()
    {
        int lastX = controlled.posX;
        controlled.moveLeft();
        if(controlled.posX != lastX)
        {
            shiftFollowers();
            scrollLeft();
        }
    }
    private void stepRight()
    {
        int lastX =  controlled.posX;
        controlled.moveRight();
        if(controlled.posX != lastX)
        {
            shiftFollowers();
            scrollRight();
        }
    }
    private void stepDown()
    {
        int lastY = controlled.posY;
        controlled.moveUp();
        if(controlled.posY != lastY)
        {
            shiftFollowers();
            // stepDown serves the up key, moving and scrolling up, and stepUp the down key; the
            // names are kept as written.
            scrollUp();
        }
    }
    private void stepUp()
    {
        int lastY = controlled.posY;
        controlled.moveDown();
        if(controlled.posY != lastY)
        {
            shiftFollowers();
            scrollDown();
        }
    }
    
    /**
     * Checks the 3x3 block of cells around the cell under the hit-box bottom, clamped to the grid.
     * It returns the first object findHit reports in row-major order, which is not necessarily the
     * closest. The box runs from posX+4 to posX+width-3 horizontally. Example: a 16-pixel sprite
     * spans posX+4 to posX+13.
     */
    public static final GameObject findNearestActor(GameObject a)
    {
        int cX = a.posX / tileWidth;
        int cY = (a.posY + a.hitHeight) / tileHeight;
        int firstX = cX == 0 ? 0 : cX - 1;
        int firstY = cY == 0 ? 0 : cY - 1;
        int lastX = cX == mapCols - 1 ? mapCols - 1 : cX + 1;
        int lastY = cY == mapRows - 1 ? mapRows - 1 : cY + 1;
        int l1 = a.posX + 4;
        int t1 = a.posY + a.hitY;
        int r1 = a.posX + TileTable.widths[a.type] - 3;
        int b1 = a.posY +a.hitHeight;
        for(int j = firstY;j <= lastY;j++)
        {
            // The extra index test ends a row early whenever the flattened index would leave the
            // array.
            for(int i = firstX;i <= lastX && j * mapCols + i < cells.length && j * mapCols + i >= 0; i++)
            {
                ObjectManager cell;
                GameObject found;
                if((found = (cell = cells[j * mapCols + i]).findHit(l1, t1, r1, b1, a)) != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
    
    public static final GameObject findOverlapping(GameObject a)
    {
      
        // The box is the same as in findNearestActor. A corner cell equal to one already checked
        // is skipped, so a box inside a single tile triggers only the first lookup.
        int l1 = a.posX + 4;
        int t1 = a.posY + a.hitY;
        int r1 = a.posX + TileTable.widths[a.type] - 3;
        int b1 = a.posY +a.hitHeight;
        ObjectManager cell1 = null, cell2= null, cell3= null, cell4= null;
        GameObject found = null;
        // check the cells under each corner of the hit box
        if((cell1 = cellAt(l1, t1)) != null && (found = cell1.findEnemy(l1, t1, r1, b1, a)) != null)
        {
            return found;
        }
        if((cell2= cellAt(l1, b1)) != null && cell2 != cell1&& (found = cell2.findHit(l1, t1, r1, b1, a)) != null)
        {
            return found;
        }
        if((cell3= cellAt(r1, t1)) != null && cell3 != cell1&& (found = cell3.findHit(l1, t1, r1, b1, a)) != null)
        {
            return found;
        }
        if((cell4= cellAt(r1, b1)) != null && cell4 != cell2&& cell4 != cell3 )
        {
            found = cell4.findHit(l1, t1, r1, b1, a);
            return found;
        }
        return null;
    }
    
    /**
     * Scans the cells spanned by the segment from (x1, y1) with delta (deltaX, deltaY), with a
     * one-cell margin on some sides. It keeps the object whose lastDistance from findNearest is
     * smallest, and accepts a hit only when that value is below Geometry.intToFixed(1). Example:
     * x1 40, x2 140 and tileWidth 32 give fX 1 and lX 3, so columns 0 to 5 are scanned.
     */
    public static final GameObject findClosest(int x1, int y1, int x2, int y2, GameObject selfActor)
    {
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        int fX = x1 / tileWidth;
        int fY = y1 / tileHeight;
        int lX = deltaX / tileWidth;
        int lY = deltaY / tileWidth;
        int firstX,firstY, lastX, lastY;
        // A negative delta extends the range left of the start column. A positive delta extends it
        // right, plus one column on each side. A zero delta scans the start column and the one to
        // its left.
        if(deltaX < 0)
        {
            firstX = fX + lX- 1;
            if(firstX < 0) firstX = 0;
            lastX = fX;
        }
        else if(deltaX > 0)
        {
            firstX = fX == 0 ? 0 : fX - 1;
            lastX = fX + lX+ 1;
            if(lastX > mapCols - 1) lastX = mapCols - 1;
        }
        else
        {
            firstX = fX == 0 ? 0 : fX - 1;
            lastX = fX;
        }
        // Rows use the same scheme, except that a positive or zero deltaY adds no row above the
        // start row.
        if(deltaY < 0)
        {
            firstY = fY + lY- 1;
            if(firstY < 0) firstY = 0;
            lastY = fY;
        }
        else if(deltaY > 0)
        {
            firstY = fY;
            lastY = fY+ lY+ 1;
            if(lastY > mapRows - 1) lastY = mapRows - 1;
        }
        else
        {
            firstY = fY;
            lastY = fY;
        }
        GameObject nearest = null;
        int minDist = Geometry.intToFixed(1);
        
        for(int j = firstY;j <= lastY;j++)
        {
            for(int i = firstX;i <= lastX; i++)
            {
               ObjectManager cell ;
                GameObject found;
                // The cell index is not range-checked here, so (x1, y1) must lie inside the map.
                if((found = (cell = cells[j * mapCols + i]).findNearest(x1, y1, deltaX, deltaY, selfActor)) != null)
                {
                    if(lastDistance < minDist)
                    {
                        nearest = found;
                        minDist = lastDistance;
                    }
                }
            }
        }
        return nearest;
    }
}
