/*
 * Loads each stage index from 0 to 12 and checks what every stage needs. The first load must bring
 * the animation records, font glyph offsets and tile images. Each stage needs a controlled enemy
 * at 100 hit points and a goal that is reachable but not yet met. It also needs an enemy on the
 * map and a reserve hero with a nonzero node coordinate. Twenty frames must then keep the game
 * state at 1. any scans the map cells for an object by class and type.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataTest {
    /** Whether the map holds an object of the class and, unless the type is -1, of that type. */
    static boolean any(Class kind, int type) {
        for (int j = 0; j < GameLevel.cells.length; j++)
            for (int i = 0; i < GameLevel.cells[j].objects.size(); i++) {
                Object o = GameLevel.cells[j].objects.elementAt(i);
                // A type of -1 short-circuits before the cast, so it matches any object of the
                // class.
                if (kind.isInstance(o) && (type == -1 || ((GameObject) o).type == type))
                    return true;
            }
        return false;
    }

    @Test
    public void everyStageLoadsAndCanBeWon() {
        Stage.load(0);
        assertEquals(24, Animation.records.size());
        assertEquals(133, GameScreen.font.glyphOffsets.length);
        for (int i = 0; i < TileTable.imageIds.length; i++)
            assertTrue(TileTable.imageIds[i] == -1 || TileTable.images[i] != null);
        for (int stage = 0; stage <= 12; stage++) {
            Stage.load(stage);
            assertNotNull(GameLevel.cells);
            assertTrue(GameLevel.controlled != null && GameLevel.controlled.hitPoints == 100);
            // If goalProgress, what the map offers, were below goalTarget, the stage could never
            // be won.
            assertTrue("stage " + stage + " has enough to win", GameLevel.goalProgress >= GameLevel.goalTarget);
            assertFalse(GameLevel.checkGoal());
            assertTrue(any(Enemy.class, -1));
            assertTrue(GameLevel.reserveHero != null && NodeGrid.xCoords[GameLevel.reserveHero.kind] != 0);
            if (stage == 0)
                assertTrue(any(SizedObject.class, -1) && any(GameObject.class, 13));
            if (stage == 9)
                assertTrue("ammo for weapon 7", any(GameObject.class, 16 + 7));
            Stage.frames(20);
            assertEquals("stage " + stage + " runs", 1, GameScreen.gameState);
        }
    }
}
