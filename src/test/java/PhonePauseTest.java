/*
 * Hides the canvas behind an empty Form and shows it again, checking that the menus pause with
 * Resume on OK and go on after it. In a stage, it calls pauseApp and startApp and checks that the
 * level pauses, then runs on after OK with the tick counter advancing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PhonePauseTest {
    @Test
    public void hiddenOrPausedTheGameShowsPausedAndGoesOnAfterOk() throws Exception {
        Phone.toTitle();
        Phone.newGame(0);
        GameMidlet.display.setCurrent(new Form(""));
        Phone.sleep(300);
        GameMidlet.display.setCurrent(Phone.screen);
        Phone.sleep(300);
        assertTrue(GameScreen2.paused);
        assertEquals("Resume", GameMidlet.okLabel);
        Phone.ok();
        Phone.waitFor("the menu to go on", new Phone.Condition() {
            public boolean holds() {
                return !GameScreen2.paused;
            }
        });
        Phone.play();
        GameScreen.midlet.pauseApp();
        GameScreen.midlet.startApp();
        Phone.sleep(300);
        assertTrue(GameLevel.paused);
        assertEquals("Resume", GameMidlet.okLabel);
        // The tick is read before OK, so more than five further ticks prove frames run again, not
        // only that the flag cleared.
        final int tick = GameScreen.tick;
        Phone.ok();
        Phone.waitFor("the stage to go on", new Phone.Condition() {
            public boolean holds() {
                return !GameLevel.paused && GameScreen.tick > tick + 5;
            }
        });
        assertEquals(1, GameScreen.gameState);
    }
}
