/*
 * Starts a new game in slot 0 and visits each main menu entry (state 9): the shop (15), and sound
 * (11), whose OK stores 0 at save byte 80 and turns sound off. It pages help (8) to its end. In
 * the language menu (23), text 12 reads Back, and it reads Next again after leaving. Play then
 * starts stage 0 with a hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void shopSoundHelpCreditsThenPlayStartsTheStage() {
        Phone.toTitle();
        Phone.newGame(0);
        Phone.choose(1);
        Phone.waitForMenu(15);
        Phone.back();
        Phone.waitForMenu(9);
        Phone.choose(2);
        Phone.waitForMenu(11);
        assertEquals(1, GameScreen.saveData[80]);
        Phone.ok();
        Phone.sleep(300);
        assertEquals("sound off is kept in the save data", 0, GameScreen.saveData[80]);
        assertTrue(!GameScreen.sound.enabled);
        Phone.back();
        Phone.waitForMenu(9);
        Phone.choose(3);
        Phone.waitForMenu(8);
        assertEquals("Next", GameMidlet.okLabel);
        Phone.ok();
        // OK advances the help pages; a next state of 9, the main menu, marks the last page.
        Phone.waitFor("the last help page", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.menuScene.nextState == 9;
            }
        });
        Phone.back();
        Phone.waitForMenu(9);
        Phone.choose(4);
        Phone.waitForMenu(23);
        assertEquals("Back", GameScreen.font.decodeText(12));
        Phone.back();
        Phone.waitForMenu(9);
        assertEquals("the chosen language is back", "Next", GameScreen.font.decodeText(12));
        Phone.play();
        assertEquals(0, GameLevel.stage);
        assertEquals(0, GameLevel.levelType);
        assertTrue(GameLevel.hero != null);
    }
}
