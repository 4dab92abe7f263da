import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void noticeThenLanguageMenuThenLogoSplashAndTitle() {
        Phone.boot();
        Phone.waitForMenu(1);
        Phone.waitForMenu(2);
        assertEquals("Select", GameMidlet.okLabel);
        assertEquals("Exit", GameMidlet.backLabel);
        Phone.press(Phone.screen.downKey);
        Phone.ok();
        Phone.waitForMenu(3);
        assertEquals(1, GameScreen.spareByte1);
        assertEquals("Play", GameScreen.font.decodeText(6));
        Phone.waitForMenu(4);
        Phone.waitForMenu(5);
        assertEquals("Select", GameMidlet.okLabel);
    }
}
