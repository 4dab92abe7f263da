/*
 * Runs a canvas game. The constructor loads sounds, builds the menu and level scenes and reads the
 * save record, and resume starts the thread. That thread's run method first loads the font and
 * images behind a progress bar, then repeats update, repaint and a busy-wait delay until exiting
 * is set or loopThread is cleared. Key events fold into a live bitmask, and updateKeys turns it
 * into held and newly pressed bits once per frame. gameState picks the menu (0) or the level (1)
 * for both update and paint. pause and stopLoop write an 82-byte save buffer whole to the "DAH"
 * record store, and the short helpers pack values little-endian.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends Canvas implements Runnable {

    /**
     * Read once in the constructor from the canvas size; drawLoadingBar sizes its backdrop and bar
     * from them.
     */
    public static int screenWidth;
    public static int screenHeight;

    public static Graphics graphics = null;
    private boolean threadStarted = false;
    public static boolean paused = false;
    public static boolean exiting = false;
    public static boolean loading = false;
    public static int tick;
    public static GameLevel gameScene;
    public static GameScreen2 menuScene;
    public static boolean soundOn;
    public static boolean backRequested, okRequested;

    public final int upKey = getKeyCode(Canvas.UP);
    public final int downKey = getKeyCode(Canvas.DOWN);
    public final int leftKey = getKeyCode(Canvas.LEFT);
    public final int rightKey = getKeyCode(Canvas.RIGHT);
    public final int fireKey = getKeyCode(Canvas.FIRE);
    public final int gameAKey = getKeyCode(Canvas.GAME_A);
    public final int gameBKey = getKeyCode(Canvas.GAME_B);
    public final int gameCKey = getKeyCode(Canvas.GAME_C);
    public final int gameDKey = getKeyCode(Canvas.GAME_D);

    /**
     * keyBits is the live state changed by key events. prevKeyBits is the snapshot taken by
     * updateKeys, and newKeyPresses holds the bits that turned on between two snapshots.
     */
    private static int keyBits = 0;
    private static int prevKeyBits = 0;
    private static int newKeyPresses = 0;
    
    public static byte gameState;
    public static long frameStartTime;    
    public static Random random = new Random(System.currentTimeMillis());

    public volatile Thread loopThread;

    public static GameMidlet midlet;

    public static BitmapFont font;

    public static byte language = 0;
    public static byte saveSlot = 0;
    public static int drawCount;
    public static int loadProgress = 0;
    public static boolean startGamePending = false;
    public static SoundManager sound;
    public static int frameDelay = 100;
    public static boolean resumeAvailable = false;

    private boolean hidden = false;

    private static RecordStore recordStore = null;

    private static boolean saveLoaded;
    /**
     * The first 80 bytes (5 rows of 16) are cleared when no record exists, and byte 80 stores the
     * sound flag.
     */
    public static byte[] saveData = new byte[82];

    public GameScreen(GameMidlet gameMidlet) {
        midlet = gameMidlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        sound = new SoundManager();
        // Seven slots, indices 0 to 6, match the loadSound calls below; slot 0 starts playing once
        // before the other sounds load.
        sound.resize(7);
        sound.loadSound(0, "Sound/theme");
        sound.loadSound(5, "Sound/failure");
        sound.loadSound(6, "Sound/success");
        sound.playOnce(0);
        sound.loadSound(1, "Sound/shoot");
        sound.loadSound(2, "Sound/transition");
        sound.loadSound(3, "Sound/select");
        sound.loadSound(4, "Sound/pickup");
        // Both scenes exist before the loop thread is created, so update, paint and setState can
        // reach them.
        menuScene = new GameScreen2(this);
        gameScene = new GameLevel(this);
        // Created but not started; resume starts it on its first call.
        loopThread = new Thread(this);
        resetKeys();
        // loadSave sets soundOn, which loadAssets later hands to the sound manager.
        loadSave();
        return;
    }

    private void loadAssets() {
        loading = true;
        int idx = 0;
        // The fixed terms count the steps outside the three image tables, so idx ends equal to
        // totalAssets and the bar reaches 100. For example, with tables of 3, 5 and 2 images,
        // totalAssets is 17, the first table image shows 4*100/17 = 23, and the last step shows
        // 17*100/17 = 100.
        int totalAssets = Explosion.imageIds.length + 
                          4 + 
                          Animation.imageResourceIds.length +
                          TileTable.imageIds.length +
                          1 + 
                          1 + 
                          1;
        setLoadProgress(5);
        idx++;
        setLoadProgress(100 / totalAssets);
        tick = 0;
        // The font loads first because drawLoadingBar returns early while font is null; after this
        // the percentage can be drawn for the rest of the load.
        font = new BitmapFont("fnt1", "fnt1.font", "fnt1.def");
        font.loadGlyphs(5);
        idx++;
        setLoadProgress(200 / totalAssets);
        idx++;
        setLoadProgress(300 / totalAssets);
        setLoadProgress(300 / totalAssets);
        // Each table fills only entries that are still null, so images already in memory are
        // reused.
        for (int i = 0; i < Explosion.imageIds.length; i++) {
            if (Explosion.images[i] == null)
                Explosion.images[i] = Geometry.loadImage(Explosion.imageIds[i]);
            setLoadProgress(++idx * 100 / totalAssets);
        }
        Animation.loadRecords(getClass());
        for (int i = 0; i < Animation.imageResourceIds.length; i++) {
            if (Animation.images[i] == null)
                Animation.images[i] = Geometry.loadImage(Animation.imageResourceIds[i]);
            setLoadProgress(++idx * 100 / totalAssets);
        }
        for (int i = 0; i < TileTable.imageIds.length; i++) {
            if (TileTable.images[i] == null)
                TileTable.images[i] =
                        Geometry.loadImage(TileTable.imageIds[i]);
            setLoadProgress(++idx * 100 / totalAssets);
        }
        setLoadProgress(++idx * 100 / totalAssets);
        if (GameLevel.background == null) {
            GameLevel.background = Geometry.loadImage(37);
            // The background's size is cached as shorts for the level's tiling.
            GameLevel.bgTileHeight = (short)GameLevel.background.getHeight();
            GameLevel.bgTileWidth = (short)GameLevel.background.getWidth();
        }
        setLoadProgress(++idx * 100 / totalAssets);
        if (Overlay.iconSheet == null)
            Overlay.iconSheet = Geometry.loadImage(55);
        setLoadProgress(++idx * 100 / totalAssets);
        sound.setEnabled(soundOn);
        // The menu is put into state 0 while loading is still true, so the first real frame shows
        // the menu.
        setState(0);
        setLoadProgress(++idx * 100 / totalAssets);
        loading = false;
    }

    public final void run() {
        loadAssets();
        do {
            if (exiting) {
                midlet.destroyApp(false);
                midlet.notifyDestroyed();
                return;
            }
            // Frames run only when loading is done and the canvas is visible.
            if (!loading && isShown()) {
                frameStartTime = System.currentTimeMillis();
                update();
                // drawCount restarts before the repaint, so drawImage counts only this frame's
                // draws. serviceRepaints waits for paint to finish, so the delay below covers the
                // whole frame measured from frameStartTime.
                drawCount = 0;
                repaint();
                serviceRepaints();
                // update has just set frameDelay: 25 or 50 ms in the menu and 100 ms in the level.
                delayMillis(frameDelay);
            } else {
                // Yielding while hidden or loading also makes each pass read the flags afresh.
                Thread.yield();
            }
        } while (loopThread != null);
    }

    protected final void paint(Graphics gfx) {
        if (!isShown())
            return;
        // The Graphics is kept in a static field because drawImage and drawLoadingBar draw through
        // it instead of taking a parameter.
        graphics = gfx;
        if (!loading) {
            renderState(gfx);
            return;
        }
        drawLoadingBar();
    }

    public final void drawLoadingBar() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (font == null)
            return;
        // The bar starts at mid-height, and its fill grows with loadProgress across the inner
        // width. For example, on a 176-wide screen at 50 percent the fill is (176-20)*50/100 = 78
        // pixels wide.
        int barY = screenHeight >> 1;
        int barWidth = (screenWidth - 20) * loadProgress / 100;
        int barHeight = font.lineHeight + 4;
        graphics.setColor(0x3769ff);
        graphics.fillRect(10, barY, barWidth, barHeight);
        graphics.setColor(0xffffff);
        graphics.drawRect(10, barY, screenWidth - 20, barHeight);
        byte[] text = font.formatNumber(loadProgress);
        // Holds the glyph code of '%' (character 37) and a 0 terminator. It is drawn at both ends
        // of the bar, and the number is centred between them.
        byte[] symbol = new byte[2];
        symbol[1] = 0;
        symbol[0] = (byte)font.charToIndex[37];
        font.drawText(graphics, 12, barY + (barHeight >> 2), symbol);
        font.drawText(graphics, screenWidth - 12 - font.measureText(symbol), barY + (barHeight >> 2), symbol);
        font.drawText(graphics, (screenWidth >> 1) - (font.measureText(text) >> 1), barY + (barHeight >> 2), text);
    }

    /**
     * Painting is forced at once because the run loop does not repaint while loading is true.
     */
    public final void setLoadProgress(int progress) {
        loadProgress = progress;
        repaint();
        serviceRepaints();
    }

    /**
     * A null image is skipped and not counted.
     */
    public static final void drawImage(Image image, int x, int y) {
        if (image != null) {
            drawCount++;
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The hidden flag makes hideNotify and showNotify each act only once per change of visibility.
     */
    protected final void hideNotify() {
        if (hidden)
            return;
        hidden = true;
        pause();
    }

    protected final void showNotify() {
        if (!hidden)
            return;
        // Setting threadStarted here sends a later resume to its else branch instead of starting
        // the thread again.
        threadStarted = true;
        paused = false;
        startGamePending = false;
        // A menu state above 0 offers the resume option and restores the earlier selection.
        if (menuScene != null && menuScene.state > 0) {
            resumeAvailable = true;
            GameScreen2.selection = GameScreen2.previousSelection;
        }
        // The timers restart so the first frame delay and the menu timeout count from the moment
        // the canvas shows again.
        frameStartTime = System.currentTimeMillis();
        if (menuScene != null)
            menuScene.timeoutAt = System.currentTimeMillis();
        if (gameScene != null && menuScene != null)
            menuScene.timeoutAt = System.currentTimeMillis();
        hidden = false;
    }

    public static final void updateKeys() {
        int current = keyBits;
        // Only bits that just turned on count as new. For example, prev 0x01 and current 0x03 give
        // (0x03 ^ 0x01) & 0x03 = 0x02.
        newKeyPresses = (current ^ prevKeyBits) & current;
        prevKeyBits = current;
    }

    /**
     * Reads the snapshot rather than the live keyBits, so every test within one frame sees the
     * same input.
     */
    public static final int heldKeyMask(int mask) {
        return prevKeyBits & mask;
    }

    /**
     * Returns 1 when none of the masked bits were held at the last snapshot, otherwise 0.
     */
    public static final int isKeyUp(int mask) {
        if ((prevKeyBits & mask) == 0)
            return 1;
        else
            return 0;
    }

    public static final int pressedKeyMask(int mask) {
        return newKeyPresses & mask;
    }

    // Digit keys 2, 4, 5, 6 and 8 also set the bits of the matching direction or fire key.
    protected final void keyPressed(int keyCode) {
        // Key events are dropped while paused, and pause has already cleared keyBits.
        if (paused)
            return;
        switch (keyCode) {
            case KEY_POUND:
                keyBits |= 0x80;
                return;

            case KEY_STAR:
                keyBits |= 0x20;
                return;

            case KEY_NUM0:
                keyBits |= 0x40;
                return;

            case KEY_NUM1:
                keyBits |= 0x100;
                return;

            case KEY_NUM2:
                keyBits |= 0x201;
                return;

            case KEY_NUM3:
                keyBits |= 0x400;
                return;

            case KEY_NUM4:
                keyBits |= 0x804;
                return;

            case KEY_NUM5:
                keyBits |= 0x1010;
                return;

            case KEY_NUM6:
                keyBits |= 0x2008;
                return;

            case KEY_NUM7:
                keyBits |= 0x4000;
                return;

            case KEY_NUM8:
                keyBits |= 0x8002;
                return;

            case KEY_NUM9:
                keyBits |= 0x10000;
                return;
        }
        if (keyCode == upKey) {
            // Up sets 0x1, the bit it shares with digit 2, plus its own 0x100000, so a mask can
            // test either the shared direction or this key alone.
            keyBits |= 0x100001;
            return;
        }
        if (keyCode == downKey) {
            keyBits |= 0x200002;
            return;
        }
        if (keyCode == leftKey) {
            keyBits |= 0x400004;
            return;
        }
        if (keyCode == rightKey) {
            keyBits |= 0x800008;
            return;
        }
        if (keyCode == fireKey) {
            // Fire shares 0x10 with digit 5 and adds its own 0x10000000.
            keyBits |= 0x10000010;
            return;
        }
        if (keyCode == gameAKey) {
            keyBits |= 0x1000000;
            return;
        }
        if (keyCode == gameBKey) {
            keyBits |= 0x2000000;
            return;
        }
        if (keyCode == gameCKey) {
            keyBits |= 0x4000000;
            return;
        }
        if (keyCode == gameDKey) {
            keyBits |= 0x8000000;
            return;
        } else {
            return;
        }
    }

    protected final void keyReleased(int keyCode) {
        if (paused)
            return;
        switch (keyCode) {
            case KEY_POUND:
                // Each release mask is the complement of the matching press mask; for example
                // 0xfffffdfe is ~0x201. Releasing either source of a shared bit clears it.
                keyBits &= 0xffffff7f;
                return;

            case KEY_STAR:
                keyBits &= 0xffffffdf;
                return;

            case KEY_NUM0:
                keyBits &= 0xffffffbf;
                return;

            case KEY_NUM1:
                keyBits &= 0xfffffeff;
                return;

            case KEY_NUM2:
                keyBits &= 0xfffffdfe;
                return;

            case KEY_NUM3:
                keyBits &= 0xfffffbff;
                return;

            case KEY_NUM4:
                keyBits &= 0xfffff7fb;
                return;

            case KEY_NUM5:
                keyBits &= 0xffffefef;
                return;

            case KEY_NUM6:
                keyBits &= 0xffffdff7;
                return;

            case KEY_NUM7:
                keyBits &= 0xffffbfff;
                return;

            case KEY_NUM8:
                keyBits &= 0xffff7ffd;
                return;

            case KEY_NUM9:
                keyBits &= 0xfffeffff;
                return;
        }
        if (keyCode == upKey) {
            keyBits &= 0xffeffffe;
            return;
        }
        if (keyCode == downKey) {
            keyBits &= 0xffdffffd;
            return;
        }
        if (keyCode == leftKey) {
            keyBits &= 0xffbffffb;
            return;
        }
        if (keyCode == rightKey) {
            keyBits &= 0xff7ffff7;
            return;
        }
        if (keyCode == fireKey) {
            keyBits &= 0xefffffef;
            return;
        }
        if (keyCode == gameAKey) {
            keyBits &= 0xfeffffff;
            return;
        }
        if (keyCode == gameBKey) {
            keyBits &= 0xfdffffff;
            return;
        }
        if (keyCode == gameCKey) {
            keyBits &= 0xfbffffff;
            return;
        }
        if (keyCode == gameDKey) {
            keyBits &= 0xf7ffffff;
            return;
        } else {
            return;
        }
    }

    public static final void resetKeys() {
        keyBits = 0;
    }

    public final void resume() {
        // On the first call, while not paused, this starts the loop thread; afterwards a menu
        // state above 0 offers the resume option.
        if (!paused && !threadStarted) {
            loopThread.start();
            threadStarted = true;
        } else if (menuScene.state > 0) {
            resumeAvailable = true;
            GameScreen2.selection = GameScreen2.previousSelection;
        }
        paused = false;
        frameStartTime = System.currentTimeMillis();
        if (menuScene != null)
            menuScene.timeoutAt = System.currentTimeMillis();
        if (gameScene != null)
            menuScene.timeoutAt = System.currentTimeMillis();
    }

    public static final void pause() {
        // Saving comes first, then the keys are cleared so no key stays held through the pause.
        saveGame();
        resetKeys();
        paused = true;
        if (gameState == 1)
            GameLevel.paused = true;
        // The menu's own pause flag is raised only in states above 2 other than 23.
        if (gameState == 0 && menuScene.state > 2 && menuScene.state != 23)
            GameScreen2.paused = true;
        sound.stop();
    }

    protected final void stopLoop() {
        saveGame();
        // run checks loopThread at the end of each pass, so the loop ends after its current pass.
        loopThread = null;
    }

    private void update() {
        if (!isShown())
            return;
        // A pending start runs here, on the loop thread, before the tick advances.
        if (startGamePending) {
            startGame();
            startGamePending = false;
        }
        tick++;
        // Keys are sampled unless the screen is paused after the thread has started.
        if (!paused || !threadStarted)
            updateKeys();
        switch (gameState) {
            case 0:
                // Menu states 17 and 23 run at 50 ms per frame and all other menu states at 25 ms.
                if (menuScene.state == 17 || menuScene.state == 23)
                    frameDelay = 50;
                else
                    frameDelay = 25;
                return;

            case 1:
                frameDelay = 100;
                gameScene.step();
                return;
        }
    }

    // Busy-waits until the given time has passed since the frame started.
    public static final void delayMillis(int ms) {
        // Spins without sleeping, and returns at once if the frame already took longer than ms.
        while (System.currentTimeMillis() - frameStartTime < ms)
            ;
    }

    private void renderState(Graphics target) {
        switch (gameState) {
            case 0:
                menuScene.render();
                return;

            case 1:
                gameScene.drawWorld();
                return;
        }
    }

    public static final void startGame() {
        // The stage loads before gameState turns 1, so a paint in between never draws an
        // unloaded world.
        menuScene.releaseBuffers();
        gameScene.reset();
        gameState = 1;
    }

    public static final void setState(int state) {
        // Every call returns control to the menu, whatever state is given.
        gameState = 0;
        GameScreen2.suppressHint = false;
        if (state == 0) {
            // State 0 sets the current and next state directly and skips pushState.
            menuScene.state = state;
            menuScene.nextState = state;
            menuScene.prepare();
            return;
        }
        // States 10 and 13 keep the level alive and set suppressHint; every other nonzero state
        // disposes the level.
        if (state == 10 || state == 13) {
            GameScreen2.suppressHint = true;
        } else {
            gameScene.dispose();
        }
        menuScene.nextState = state;
        menuScene.prepare();
        menuScene.pushState();
    }

    public static final void putShort(int offset, int value) {
        // Stores little-endian: putShort(0, 0x1234) writes 0x34 and then 0x12.
        saveData[offset] = (byte)(value & 0xff);
        saveData[offset + 1] = (byte)((value & 0xff00) >> 8);
    }

    public static final short getShort(int offset) {
        // Each byte is masked to 0–255 before they are joined, and the cast back to short makes
        // stored 0xff,0xff read as -1.
        return (short)((saveData[offset] & 0xff) | ((saveData[offset + 1] & 0xff) << 8));
    }

    private static void writeRecord(String name, byte[] data, int offset) {
        try {
            // The store is deleted first so that it holds a single record; the exception for a
            // missing store is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException ex) {
        }
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException ex) {
            return;
        }
        try {
            // Writes the bytes from offset to the end of data as one new record.
            recordStore.addRecord(data, offset, data.length - offset);
        } catch (RecordStoreException ex) {
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
    }

    private static boolean readRecord(String name, byte[] data) {
        boolean found = false;
        try {
            // Opening with create set to true means a first run gets an empty store, so no record
            // is found and the method returns false.
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException ex) {
        }
        try {
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, true);
            if (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                ByteArrayInputStream stream = new ByteArrayInputStream(recordStore.getRecord(recordId));
                // Copies at most data.length bytes, so a shorter record leaves the later bytes of
                // data as they were.
                stream.read(data, 0, data.length);
                found = true;
            }
        } catch (RecordStoreException ex) {
        } catch (Exception ex) {
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        return found;
    }

    public static final void saveGame() {
        writeRecord("DAH", saveData, 0);
    }

    private static void loadSave() {
        if (!saveLoaded) {
            if (!readRecord("DAH", saveData)) {
                // With no record, the 5×16 = 80 game bytes are zeroed and byte 80 is set to 1, so
                // sound starts on.
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 16; col++) {
                        saveData[row * 16 + col] = 0; 
                    }
                }
                saveData[80] = 1;
            }
            // Byte 80 holds the sound setting.
            soundOn = saveData[80] == 1;
        }
        // Marks the save as read, so later calls leave saveData and soundOn untouched.
        saveLoaded = true;
    }
}
