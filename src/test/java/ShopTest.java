/*
 * Opens the shop (state 15) from a new game in slot 0 and picks the entry at index 3. With no
 * credits, nothing is bought. With 15 credits, 10 are spent for 24 shots of weapon 3, which are
 * saved. A second attempt on the full weapon leaves the credits at 15.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {
    @Test
    public void buyingAsksIsRefusedWithoutCreditsOrWhenFullAndFillsTheAmmo() {
        Phone.toTitle();
        Phone.newGame(0);
        Phone.choose(1);
        Phone.waitForMenu(15);
        Phone.choose(3); // the blaster: 10 credits for 24 shots
        assertEquals("the dialog asks", "Back", GameMidlet.backLabel);
        Phone.ok();
        Phone.sleep(300);
        assertEquals("no credits, no sale", 0, Enemy.slots[3]);
        Phone.back();
        GameLevel.timeLeft = 15;
        Phone.ok();
        Phone.sleep(300);
        assertEquals("Yes", GameMidlet.okLabel);
        Phone.ok();
        Phone.sleep(300);
        assertEquals(24, Enemy.slots[3]);
        assertEquals(5, GameLevel.timeLeft);
        // Slot 0's ammo starts at byte 3, so weapon 3 is stored at byte 3 + 3 = 6.
        assertEquals("the purchase is saved", 24, GameScreen.saveData[3 + 3]);
        GameLevel.timeLeft = 15;
        Phone.ok();
        Phone.sleep(300);
        Phone.ok();
        Phone.sleep(300);
        assertEquals("a full weapon is not sold again", 15, GameLevel.timeLeft);
    }
}
