import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VehicleTest {
    static Rider car;

    /** Puts a map object under the reticle and shoots it. */
    static GameObject shoot(int type) {
        Enemy pet = car.pet;
        GameObject o = GameObject.create(pet.posX, pet.posY, type);
        GameLevel.cellAt(o).insert(o);
        Stage.press(Stage.FIRE);
        return o;
    }

    static void toTheTop() {
        Stage.screen.keyPressed(Stage.BOOST);
        Stage.until(1000, new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 0;
            }
        });
        Stage.screen.keyReleased(Stage.BOOST);
        Stage.frames(8);
    }

    @Test
    public void theCarClimbsAimsShootsBoostsTakesFireAndWinsOrFailsAtTheTop() {
        Stage.load(2);
        car = GameLevel.vehicle;
        assertEquals(6, GameLevel.levelType);
        int scrollY = GameLevel.scrollY, petX = car.pet.posX, petY = car.pet.posY;
        Stage.frames(10);
        assertEquals("the view climbs by itself", scrollY - 10, GameLevel.scrollY);
        Stage.hold(Stage.screen.upKey, 2);
        assertEquals(petY - 13 - 16, car.pet.posY);
        Stage.hold(Stage.screen.rightKey, 1);
        assertEquals(petX + 8, car.pet.posX);
        // Shots take what lies under the reticle: scenery counts as gems.
        for (int gems = 1; gems <= 10; gems++) {
            shoot(41);
            final int wanted = gems;
            assertTrue(Stage.until(30, new Phone.Condition() {
                public boolean holds() {
                    return GameLevel.gemCount == wanted;
                }
            }));
        }
        assertEquals(10, GameLevel.progressValue);
        // A shot pickup falls and refills the shield.
        Rider.shield = 10;
        shoot(14);
        Stage.frames(20);
        assertEquals(100, Rider.shield);
        // 7 and 9 switch among the car's usable weapons.
        Enemy.slots[6] = 20;
        Stage.press(Stage.NEXT_WEAPON);
        assertEquals(6, car.slot);
        Stage.press(Stage.PREVIOUS_WEAPON);
        assertEquals(5, car.slot);
        // Enemies shoot back: the shield first, then health.
        Stage.alone();
        // a drone on the node nearest the car, as GameLevel.tickAlerts places them
        Enemy drone = new Enemy(NodeGrid.nearestNode(car.posX, car.posY - 60, false), 2);
        GameLevel.cellAt(drone).insert(drone);
        assertTrue(Stage.until(400, new Phone.Condition() {
            public boolean holds() {
                return Rider.shield < 100;
            }
        }));
        assertEquals(100, car.hitPoints);
        Rider.shield = 0;
        assertTrue(Stage.until(400, new Phone.Condition() {
            public boolean holds() {
                return car.hitPoints < 100;
            }
        }));
        car.hitPoints = 100;
        // 0 boosts the climb; at the top a met goal wins the stage.
        scrollY = GameLevel.scrollY;
        Stage.hold(Stage.BOOST, 4);
        assertTrue(GameLevel.scrollY < scrollY - 5);
        toTheTop();
        assertEquals(20, GameScreen.menuScene.state);
        assertEquals(3, GameScreen.saveData[0]);
        // Without the goal, the top fails the stage.
        Stage.load(2);
        car = GameLevel.vehicle;
        toTheTop();
        assertEquals(14, GameScreen.menuScene.state);
    }
}
