/*
 * Loads stage 0 and drives the hero with held keys: the view follows the walk, the map's left wall
 * and a brought enemy each stop the hero, and an enemy set on a grid node walks to a neighbouring
 * node. Each step of a hold moves the hero 4 pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WalkTest {
    @Test
    public void theHeroWalksTheViewScrollsThingsBlockAndEnemiesPatrol() {
        Stage.load(0);
        assertEquals(100, GameScreen.loadProgress);
        assertEquals(0, GameLevel.levelType);
        Enemy hero = GameLevel.hero;
        int x = hero.posX, y = hero.posY, scrollX = GameLevel.scrollX, scrollY = GameLevel.scrollY;
        // Three steps up give 12 pixels, and the scroll moves by the same 12, so the view tracks
        // the hero one for one.
        Stage.hold(Stage.screen.upKey, 3);
        assertEquals(y - 12, hero.posY);
        assertEquals(scrollY - 12, GameLevel.scrollY);
        // The keypad 8 walks down as the direction keys do, and three steps return the hero to the
        // starting y.
        Stage.hold(Canvas.KEY_NUM8, 3);
        assertEquals(y, hero.posY);
        Stage.hold(Canvas.KEY_NUM6, 2);
        assertEquals(x + 8, hero.posX);
        assertEquals(scrollX + 8, GameLevel.scrollX);
        // The wall at the map's left edge stops the walk.
        Stage.hold(Stage.screen.leftKey, 80);
        // Eighty steps are more than enough to reach the wall, so the hero ends between x 24 and
        // 32 with the scroll clamped at 0.
        assertTrue(hero.posX >= 24 && hero.posX <= 32);
        assertEquals(0, GameLevel.scrollX);
        // So does an enemy.
        Stage.bring(1, 14, 0);
        // The brought enemy sits just right of the hero, so the position taken here must not
        // change while walking into it.
        int blockedAt = hero.posX;
        Stage.hold(Stage.screen.rightKey, 3);
        assertEquals(blockedAt, hero.posX);
        // Enemies patrol from node to node (once the alert has settled, as a change re-picks
        // every enemy's state).
        assertTrue(Stage.until(100, new Phone.Condition() {
            public boolean holds() {
                return GameLevel.alertLevel == 1;
            }
        }));
        // kind and altKind serve here as node indices into NodeGrid's coordinate tables: the
        // walker starts on the node nearest the hero and is given a neighbour of it.
        final Enemy walker = Stage.bring(2, 0, 0);
        walker.kind = NodeGrid.nearestNode(hero.posX, hero.posY, false);
        walker.altKind = NodeGrid.neighbourOf(walker.kind, (byte) 1);
        walker.posX = NodeGrid.xCoords[walker.kind];
        walker.posY = NodeGrid.yCoords[walker.kind];
        walker.setState(2);
        final byte from = walker.kind;
        assertTrue(Stage.until(300, new Phone.Condition() {
            public boolean holds() {
                return walker.kind != from;
            }
        }));
        // Arrival is accepted within 3 pixels of the new node on each axis, not at its exact
        // coordinates.
        assertTrue(Math.abs(walker.posX - NodeGrid.xCoords[walker.kind]) <= 3);
        assertTrue(Math.abs(walker.posY - NodeGrid.yCoords[walker.kind]) <= 3);
    }
}
