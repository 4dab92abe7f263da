import javax.microedition.lcdui.Command;

/**
 * Boots GameMidlet in MicroEmulator without a window, as the phone would start it, and works its
 * keys and soft keys.
 */
final class Phone {
    static GameScreen screen;

    interface Condition {
        boolean holds();
    }

    static GameScreen boot() {
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
            }
        }.start();
        waitFor("the game's canvas", new Condition() {
            public boolean holds() {
                return GameMidlet.display != null && GameMidlet.display.getCurrent() instanceof GameScreen;
            }
        });
        screen = (GameScreen) GameMidlet.display.getCurrent();
        return screen;
    }

    /** Boots, picks the first language and waits for the title menu. */
    static void toTitle() {
        boot();
        waitForMenu(2);
        ok();
        waitForMenu(5);
    }

    /** From the title menu: a new game in the given slot, up to the main menu. */
    static void newGame(int slot) {
        ok();
        waitForMenu(6);
        for (int i = 0; i < slot; i++)
            press(screen.downKey);
        ok();
        waitForMenu(9);
    }

    /** From the main menu: Play, through intro (on a new game), chapter and briefing, into the stage. */
    static void play() {
        boolean newGame = GameScreen.saveData[GameScreen.spareByte2 * 16] == 0;
        ok();
        if (newGame) {
            waitForMenu(17);
            ok();
        }
        waitForMenu(19);
        ok();
        waitForMenu(12);
        ok();
        waitFor("the stage", new Condition() {
            public boolean holds() {
                return GameScreen.gameState == 1 && !GameScreen.loading;
            }
        });
        sleep(300);
    }

    /** Moves the cursor down some rows and selects. */
    static void choose(int row) {
        for (int i = 0; i < row; i++)
            press(screen.downKey);
        ok();
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    static void waitForMenu(final int state) {
        waitFor("menu state " + state, new Condition() {
            public boolean holds() {
                return GameScreen.gameState == 0 && GameScreen.menuScene.state == state && !GameScreen.menuScene.transitioning;
            }
        });
        sleep(150);
    }

    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        sleep(120);
        screen.keyReleased(keyCode);
        sleep(120);
    }

    static void ok() {
        GameScreen.midlet.commandAction(new Command("", Command.OK, 0), screen);
        sleep(150);
    }

    static void back() {
        GameScreen.midlet.commandAction(new Command("", Command.BACK, 0), screen);
        sleep(150);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
