/*
 * Boots the emulated game and follows its start-up screens in order: the loading bar fills, two
 * menus check their soft-key labels, a language is picked and shows in the decoded text and logo
 * sound, and shrinking the sound table is checked to keep its lower slots loadable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void noticeThenLanguageMenuThenLogoSplashAndTitle() {
        Phone.boot();
        Phone.waitFor("the loading bar", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.loadProgress > 0;
            }
        });
        Phone.waitForMenu(1);
        assertEquals(100, GameScreen.loadProgress);
        Phone.waitForMenu(2);
        assertEquals("Select", GameMidlet.okLabel);
        assertEquals("Exit", GameMidlet.backLabel);
        // After choosing entry 1 here, the next screen already reports language 1, and text index
        // 12 decodes in that language.
        Phone.choose(1);
        Phone.waitForMenu(3);
        assertEquals(1, GameScreen.language);
        assertEquals("Next", GameScreen.font.decodeText(12));
        assertEquals("the theme plays with the logo", 0, GameScreen.sound.currentSound);
        Phone.waitForMenu(4);
        Phone.waitForMenu(5);
        assertEquals("Select", GameMidlet.okLabel);
        GameScreen.sound.resize(5);
        assertTrue("fewer sound slots keep those below", GameScreen.sound.loadSound(4, "Sound/pickup"));
    }
}
