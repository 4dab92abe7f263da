import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FireTest {
    static Enemy hero;

    static void drain(final Enemy enemy) {
        Stage.fireUntil(new Phone.Condition() {
            public boolean holds() {
                return enemy.energy <= 0 || enemy.state == 16;
            }
        });
        Stage.frames(20);
    }

    @Test
    public void weaponsDrainMimicAndHurtSpendAmmoAndSwitch() {
        Stage.load(0);
        hero = GameLevel.hero;
        Stage.press(Stage.screen.rightKey);
        // Drain: the foe follows, at most three do.
        for (int i = 0; i < 3; i++) {
            Enemy foe = Stage.bring(1, 40, 0);
            drain(foe);
            assertEquals(16, foe.state);
            assertEquals(i + 1, GameLevel.enemyCount);
            assertTrue(GameLevel.followers[i] == foe);
        }
        Enemy fourth = Stage.bring(2, 40, 0);
        drain(fourth);
        assertTrue(fourth.state != 16);
        assertEquals(3, GameLevel.enemyCount);
        // Mimic lends the hero the foe's look.
        Stage.press(Stage.NEXT_WEAPON);
        assertEquals(1, hero.slot);
        Stage.bring(2, 40, 0);
        Stage.press(Stage.FIRE);
        Stage.frames(15);
        assertTrue(Enemy.mimicking);
        assertEquals(2, Enemy.mimicType);
        // The zapper hurts while fire is held, with the bar shown, until the foe falls.
        Stage.press(Stage.NEXT_WEAPON);
        assertEquals(2, hero.slot);
        final Enemy victim = Stage.bring(1, 40, 0);
        Stage.fireUntil(new Phone.Condition() {
            public boolean holds() {
                return victim.hitPoints < 50 && (victim.effectTimer & 0xfff) > 0;
            }
        });
        Stage.fireUntil(new Phone.Condition() {
            public boolean holds() {
                return victim.state == 15;
            }
        });
        Stage.frames(20);
        assertTrue(victim.removed);
        assertEquals(1, GameLevel.scoreCounts[0]);
        // An ammo weapon spends a shot and is released when empty; 7 then skips it.
        Enemy.slots[3] = 1;
        Stage.press(Stage.NEXT_WEAPON);
        assertEquals(3, hero.slot);
        Stage.bring(1, 40, 0);
        Stage.press(Stage.FIRE);
        Stage.frames(30);
        assertEquals(0, Enemy.slots[3]);
        Stage.bring(1, 40, 0);
        Stage.press(Stage.FIRE);
        Stage.frames(30);
        assertEquals("the empty weapon is released", 2, hero.slot);
        Stage.press(Stage.NEXT_WEAPON);
        assertEquals(0, hero.slot);
        Stage.press(Stage.PREVIOUS_WEAPON);
        assertEquals(2, hero.slot);
        // A foe with no target holds its fire.
        Enemy foe = Stage.bring(2, -40, 0);
        foe.effect.setTarget(null);
        foe.effect.attachTarget();
        assertEquals(null, foe.effect.target);
    }
}
