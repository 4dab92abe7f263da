/*
 * Checks that the title's exit entry asks a yes/no question in state 22. Choosing slot 2 while its
 * stage byte (2 * 16 = 32) is set must ask before overwriting, and Yes clears that byte. Save and
 * quit from the main menu asks the same question, and Yes ends the MIDlet with no loop thread
 * left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void exitAsksAnOccupiedSlotAsksBeforeItIsOverwrittenAndYesEnds() {
        Phone.toTitle();
        Phone.choose(2);
        Phone.waitForMenu(22);
        assertEquals("Yes", GameMidlet.okLabel);
        Phone.back();
        Phone.waitForMenu(5);
        GameScreen.saveData[2 * 16] = 6;
        Phone.ok();
        Phone.waitForMenu(6);
        Phone.choose(2);
        // The pause lets the menu settle, showing it stays at state 6 with the Yes question
        // instead of moving on.
        Phone.sleep(300);
        assertEquals(6, GameScreen.menuScene.state);
        assertEquals("Yes", GameMidlet.okLabel);
        assertEquals(6, GameScreen.saveData[32]);
        Phone.ok();
        Phone.waitForMenu(9);
        assertEquals(0, GameScreen.saveData[32]);
        assertEquals(2, GameScreen.saveSlot);
        // Save and quit asks the same question; yes ends the MIDlet.
        Phone.choose(5);
        Phone.waitForMenu(22);
        Phone.ok();
        Phone.waitFor("the MIDlet to end", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.exiting && Phone.screen.loopThread == null;
            }
        });
    }
}
