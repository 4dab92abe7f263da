import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataTest {
    static boolean any(Class kind) {
        for (int j = 0; j < GameLevel.cells.length; j++)
            for (int i = 0; i < GameLevel.cells[j].objects.size(); i++)
                if (kind.isInstance(GameLevel.cells[j].objects.elementAt(i)))
                    return true;
        return false;
    }

    static boolean holds(int type) {
        for (int j = 0; j < GameLevel.cells.length; j++)
            for (int i = 0; i < GameLevel.cells[j].objects.size(); i++)
                if (((GameObject) GameLevel.cells[j].objects.elementAt(i)).type == type)
                    return true;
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
            assertTrue("stage " + stage + " has enough to win", GameLevel.goalProgress >= GameLevel.goalTarget);
            assertFalse(GameLevel.checkGoal());
            assertTrue(any(Enemy.class));
            assertTrue(GameLevel.reserveHero != null && NodeGrid.xCoords[GameLevel.reserveHero.kind] != 0);
            if (stage == 0)
                assertTrue(any(SizedObject.class) && holds(13));
            if (stage == 9)
                assertTrue("ammo for weapon 7", holds(16 + 7));
            Stage.frames(20);
            assertEquals("stage " + stage + " runs", 1, GameScreen.gameState);
        }
    }
}
