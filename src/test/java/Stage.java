import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Runs a stage frame by frame as GameScreen does (tick, key poll, GameLevel.step, then
 * GameLevel.drawWorld), on a booted phone whose canvas is hidden so that its own loop rests.
 */
final class Stage {
    static final int UP = 0x100001, DOWN = 0x200002, LEFT = 0x400004, RIGHT = 0x800008;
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
        GameScreen.spareByte2 = 0;
        GameScreen.saveData[0] = (byte) stage;
        GameScreen.gameScene.dispose();
        GameScreen.startGame();
    }

    static void frame() {
        if (GameScreen.gameState != 1)
            return;
        GameScreen.tick++;
        GameScreen.frameStartTime = System.currentTimeMillis();
        GameScreen.updateKeys();
        GameScreen.gameScene.step();
        if (GameScreen.gameState == 1)
            GameScreen.gameScene.drawWorld();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++)
            frame();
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

    static final int FIRE = Canvas.KEY_NUM5, NEXT_WEAPON = Canvas.KEY_NUM7, PREVIOUS_WEAPON = Canvas.KEY_NUM9, BOOST = Canvas.KEY_NUM0;
}
