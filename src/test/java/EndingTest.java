/*
 * Wins stage index 12 by leading an enemy of type or variant 7 out, then checks the completion
 * menu (state 13) and its one coin. It pages through the ending (state 18) to the title (state 5).
 * Finally it feeds the font a short hand-made glyph stream and checks that drawWrapped returns 2
 * and gives the full clip back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class EndingTest {
    @Test
    public void winningTheLastStageShowsTheEndingThenTheTitle() {
        Stage.load(12);
        Stage.leadOut(7);
        assertTrue("the officer is led out, then the hero", Stage.until(200, new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 0 && GameScreen.menuScene.state == 13;
            }
        }));
        assertEquals(1, GameLevel.coinCount);
        assertEquals("Continue", GameMidlet.okLabel);
        Stage.ok();
        assertEquals(18, GameScreen.menuScene.state);
        // At most five OKs page through the ending, and the loop stops once the state leaves 18,
        // so a shorter ending is not paged past the title.
        for (int page = 0; page < 5 && GameScreen.menuScene.state == 18; page++)
            Stage.ok();
        assertEquals(5, GameScreen.menuScene.state);
        // A layout marker after a line break ends the page and gives the clip back.
        BitmapFont font = GameScreen.font;
        font.glyphData = new byte[] { 20, 1, 10, font.digitBase, 1, 20, 0 };
        font.glyphOffsets = new short[] { 0 };
        // A fresh 176 by 176 image gives a Graphics whose clip is the whole image, so a clip width
        // of 176 after the call shows the clip was restored.
        Graphics g = Image.createImage(176, 176).getGraphics();
        assertEquals(2, font.drawWrapped(g, 0, 0, 5, 0, 0, false, 10));
        assertEquals(176, g.getClipWidth());
    }
}
