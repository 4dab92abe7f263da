/*
 * Starts a new game in slot 3 and sets stage, credits and ammo, then chooses Save and quit. It
 * clears the in-memory save data and resets saveLoaded. The private loadSave is then called by
 * reflection, checking that the values come back from the record store at slot 3's offsets.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class SaveTest {
    @Test
    public void savedProgressIsReadBackFromTheRecordStoreOnTheNextStart() throws Exception {
        Phone.toTitle();
        Phone.newGame(3);
        GameLevel.stage = 5;
        GameLevel.timeLeft = 42;
        Enemy.slots[4] = 10;
        Phone.choose(5); // Save and quit
        Phone.waitForMenu(22);
        // The next start reads the record store "DAH" into fresh save data.
        java.util.Arrays.fill(GameScreen.saveData, (byte) 0);
        Field loaded = GameScreen.class.getDeclaredField("saveLoaded");
        loaded.setAccessible(true);
        // Resetting saveLoaded to false puts the flag back as it is before a first load.
        loaded.setBoolean(null, false);
        Method load = GameScreen.class.getDeclaredMethod("loadSave");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals(5, GameScreen.saveData[3 * 16]);
        assertEquals(42, GameScreen.getShort(3 * 16 + 1));
        // Ammo follows the stage byte and the two-byte credits, so weapon 4 is at 3 * 16 + 3 + 4 =
        // 55.
        assertEquals(10, GameScreen.saveData[3 * 16 + 3 + 4]);
        assertEquals("sound stays on", 1, GameScreen.saveData[80]);
    }
}
