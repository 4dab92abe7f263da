/*
 * Enters a vehicle stage from save slot 0 and opens the pause menu (state 10) with OK. Its first
 * entry resumes play. Entries 1 to 6 open states 12, 16, 15, 11, 8 and 25, and the status state 16
 * pages through two pages by scrollOffset. OK on the last entry goes to the main menu with the
 * stage kept in the slot.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseMenuTest {
    /**
     * Back from any pause submenu returns to state 10, so the next choose starts from the pause
     * list.
     */
    static void backToPauseMenu() {
        Phone.back();
        Phone.waitForMenu(10);
    }

    @Test
    public void okInAStageOpensThePauseMenuWithEveryEntry() {
        Phone.toTitle();
        GameScreen.saveData[0] = 2; // a vehicle stage, whose status has a second page
        Phone.choose(1);
        Phone.waitForMenu(7);
        // Slot 0's stage byte is already 2, so Phone.play later skips the intro step.
        Phone.ok();
        Phone.waitForMenu(9);
        Phone.play();
        assertEquals("Menu", GameMidlet.okLabel);
        Phone.ok();
        Phone.waitForMenu(10);
        Phone.ok();
        Phone.waitFor("the stage again", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 1;
            }
        });
        Phone.ok();
        Phone.waitForMenu(10);
        Phone.choose(1);
        Phone.waitForMenu(12);
        backToPauseMenu();
        Phone.choose(2);
        Phone.waitForMenu(16);
        assertEquals(0, GameScreen2.scrollOffset);
        // OK on status moves scrollOffset to the second page and Back returns to the first while
        // staying in state 16.
        Phone.ok();
        Phone.waitForMenu(16);
        assertEquals("the second status page", 1, GameScreen2.scrollOffset);
        Phone.back();
        Phone.waitForMenu(16);
        assertEquals(0, GameScreen2.scrollOffset);
        backToPauseMenu();
        Phone.choose(3);
        Phone.waitForMenu(15);
        backToPauseMenu();
        Phone.choose(4);
        Phone.waitForMenu(11);
        backToPauseMenu();
        Phone.choose(5);
        Phone.waitForMenu(8);
        backToPauseMenu();
        Phone.choose(6);
        Phone.waitForMenu(25);
        Phone.ok();
        Phone.waitForMenu(9);
        assertEquals("the stage is kept in the slot", 2, GameScreen.saveData[0]);
    }
}
