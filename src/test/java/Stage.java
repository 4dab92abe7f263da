import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Runs the game frame by frame as GameScreen does (start a pending stage, tick, key poll, then
 * GameLevel.step and drawWorld in a stage, or the menus' render), on a booted phone whose canvas
 * is hidden so that its own loop rests.
 */
final class Stage {
    static final int FIRE = Canvas.KEY_NUM5, NEXT_WEAPON = Canvas.KEY_NUM7, PREVIOUS_WEAPON = Canvas.KEY_NUM9,
            BOOST = Canvas.KEY_NUM0;
    static GameScreen screen;

    static void load(int stage) {
        if (screen == null) {
            screen = Phone.boot();
            Phone.waitForMenu(2);
            GameMidlet.display.setCurrent(new Form(""));
            Phone.waitFor("the canvas to hide", new Phone.Condition() {
                public boolean holds() {
                    return !screen.isShown() && GameScreen.paused;
                }
            });
            Phone.sleep(200);
            GameScreen.paused = false;
            GameScreen.font.clearGlyphs();
            GameScreen.font.loadGlyphs(7);
            GameScreen.graphics = Image.createImage(176, 176).getGraphics();
        }
        GameScreen.saveSlot = 0;
        GameScreen.saveData[0] = (byte) stage;
        GameScreen.gameScene.dispose();
        GameScreen.startGame();
        pool = null;
    }

    static void frame() {
        if (GameScreen.startGamePending) {
            GameScreen.startGame();
            GameScreen.startGamePending = false;
        }
        GameScreen.tick++;
        GameScreen.frameStartTime = System.currentTimeMillis();
        GameScreen.updateKeys();
        if (GameScreen.gameState == 1)
            GameScreen.gameScene.step();
        if (GameScreen.gameState == 1)
            GameScreen.gameScene.drawWorld();
        else
            GameScreen.menuScene.render();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++)
            frame();
    }

    /** Runs frames until the condition holds, at most a given number. */
    static boolean until(int most, Phone.Condition condition) {
        for (int i = 0; i < most && !condition.holds(); i++)
            frame();
        return condition.holds();
    }

    /** Holds a key down for a number of frames, then lets it go. */
    static void hold(int keyCode, int count) {
        screen.keyPressed(keyCode);
        frames(count);
        screen.keyReleased(keyCode);
        frame();
    }

    static void press(int keyCode) {
        hold(keyCode, 1);
    }

    /** Holds fire until the condition holds, pressing again when a shot did not take. */
    static void fireUntil(Phone.Condition condition) {
        for (int tries = 0; tries < 5 && !condition.holds(); tries++) {
            screen.keyPressed(FIRE);
            until(60, condition);
            screen.keyReleased(FIRE);
            frame();
        }
        if (!condition.holds())
            throw new AssertionError("the shot did not take");
    }

    /**
     * From the start of a walking stage: drains an enemy of the type (or variant) into a follower
     * and steps back onto the exit pad under the start.
     */
    static Enemy leadOut(int type) {
        press(screen.rightKey);
        final Enemy foe = bring(type, 40, 0);
        fireUntil(new Phone.Condition() {
            public boolean holds() {
                return foe.state == 16;
            }
        });
        hold(screen.downKey, 1);
        return foe;
    }

    static void ok() {
        GameScreen.midlet.commandAction(new javax.microedition.lcdui.Command("", javax.microedition.lcdui.Command.OK, 0), screen);
        frames(8);
    }

    static java.util.Vector pool;

    /** Lifts every enemy but the hero off the map, once per stage, into the pool bring uses. */
    static void alone() {
        if (pool == null) {
            pool = new java.util.Vector();
            for (int j = 0; j < GameLevel.cells.length; j++)
                for (int i = GameLevel.cells[j].objects.size() - 1; i >= 0; i--) {
                    Object o = GameLevel.cells[j].objects.elementAt(i);
                    if (o instanceof Enemy && o != GameLevel.controlled) {
                        pool.addElement(o);
                        GameLevel.cells[j].remove((Enemy) o);
                    }
                }
        }
    }

    /**
     * Takes an enemy of the type (or variant) from the pool and sets it calm at the hero's side, so that only
     * those brought take part.
     */
    static Enemy bring(int type, int dx, int dy) {
        alone();
        for (int i = 0; i < pool.size(); i++) {
            Enemy e = (Enemy) pool.elementAt(i);
            if (e.type == type || e.variant == type) {
                pool.removeElementAt(i);
                e.posX = GameLevel.controlled.posX + dx;
                e.posY = GameLevel.controlled.posY + dy;
                e.setState(0);
                GameLevel.cellAt(e).insert(e);
                return e;
            }
        }
        throw new AssertionError("no enemy of type " + type);
    }

    /** Puts a new map object of the type at the hero's side, as a map record would. */
    static GameObject put(int type, int dx, int dy) {
        GameObject o = GameObject.create(GameLevel.controlled.posX + dx, GameLevel.controlled.posY + dy, type);
        GameLevel.cellAt(o).insert(o);
        return o;
    }
}
