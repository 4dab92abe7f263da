import java.lang.reflect.Field;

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
        choose(slot);
        waitForMenu(9);
    }

    /** From the main menu: Play, through intro (on a new game), chapter and briefing, into the stage. */
    static void play() {
        boolean newGame = GameScreen.saveData[GameScreen.saveSlot * 16] == 0;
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

    /** The menu entry under the cursor: the list's scroll plus the cursor's row. */
    static int cursor() {
        try {
            Field row = GameScreen2.class.getDeclaredField("localIndex");
            row.setAccessible(true);
            return GameScreen2.scrollOffset + row.getByte(GameScreen.menuScene);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Moves the cursor down to the entry and selects it. Each press is held until the menu has
     * taken it (the cursor moved and the menu cleared its keys), so that no press is lost or
     * repeated however fast the machine runs; an entry passed all the same comes round again.
     */
    static void choose(int entry) {
        while (cursor() != entry) {
            final int from = cursor();
            screen.keyPressed(screen.downKey);
            waitFor("the cursor to move", new Condition() {
                public boolean holds() {
                    return cursor() != from && GameScreen.heldKeyMask(2) == 0;
                }
            });
            screen.keyReleased(screen.downKey);
        }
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
