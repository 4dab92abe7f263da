/*
 * Runs the controlled rider that drifts left and right near the bottom of the map, climbs with the
 * level scroll and carries a pet that aims its effect. update turns at each random target, applies
 * a pending hit once its timer ends, then moves, runs the AI and prunes the effect target.
 * findTarget scans map cells around the pet for a target, and movePet steps the pet and clamps it
 * to the view. shield and attacking are static, so they are shared with code outside this
 * instance, such as the shield pickup. The effect is stepped and drawn only in state 8.
 */
import javax.microedition.lcdui.Image;

final class Rider extends Enemy
{
    /**
     * Soaks whole hits while above zero and is refilled to 100 by initState and the shield pickup.
     */
    public static int shield;
    public boolean visible;
    public static boolean attacking;
    public Enemy pet;
    public byte moveStep;
    public byte petDirection;
    public byte petStep;
    public int targetX;
    public int targetY;
    public Image image;
    public Image effectImage;

    public Rider (int x, int y, int type)
    {
        super (x, y, type);
        image = TileTable.getTileImage ((byte) 6);
        this.type = (byte) type;
        posX = GameScreen.screenWidth - TileTable.widths[this.type] >> 1;
        posY = GameLevel.mapHeight - TileTable.heights[this.type] + 2;
        initState ();
        // The first target lies right of the centred start, by a random amount less than an eighth
        // of the tile width. The value is made non-negative before the modulo.
        targetX = (GameScreen.screenWidth - TileTable.widths[this.type] >> 1) + ((x = GameScreen.random.nextInt ()) < 0 ? x * -1 : x) % (TileTable.widths[this.type] >> 3) + GameLevel.scrollX;
        facing = 1;
        targetY = posY;
        // The pet is type 37, spawned horizontally centred on a 24 px box in the screen-high band
        // at the bottom of the map, above the rider. Its first moves are upward.
        pet = (Enemy) GameObject.create (GameScreen.screenWidth - 24 >> 1, GameLevel.mapHeight - GameScreen.screenHeight + (GameScreen.screenHeight - TileTable.heights[this.type] - 24 >> 1), 37);
        petStep = 8;
        petDirection = 2;
    }

    public final void collectGarbage ()
    {
        System.gc ();
    }

    private void initState ()
    {
        hitPoints = 100;
        shield = 100;
        effect = new Effect (this);
        effectImage = Effect.iconImage;
        moveStep = 1;
        // The hit band covers the lower three quarters of the tile.
        hitY = (byte) (TileTable.heights[type] >> 2);
        hitHeight = (byte) (TileTable.heights[type] * 3 >> 2);
        isFlat = false;
        visible = true;
        removed = false;
        setState (0);
        attacking = false;
        // Slot 5 is refilled on every reset, like the health and the shield.
        Enemy.slots[5] = Effect.fullAmmo[5];
        System.gc ();
    }

    public final void pickTarget ()
    {
        int i;
        // The new target lies on the opposite side of centre from the current heading, and the
        // heading is then flipped. So a rider moving left (0) next heads right to a point right of
        // centre.
        targetX = (GameScreen.screenWidth - TileTable.widths[type] >> 1) + (facing == 0 ? 1 : -1) * (((i = GameScreen.random.nextInt ()) < 0 ? i * -1 : i) % (TileTable.widths[type] >> 3));
        facing = (byte) (facing == 0 ? 1 : 0);
    }

    public final void setState (int value)
    {
        state = (byte) value;
    }

    public final void updatePosition ()
    {
        switch (facing)
        {
            case 0:
                posX -= moveStep;
                break;

            case 1:
                posX += moveStep;
                break;
        }

        // The effect starts at the rider's horizontal centre, 2 px above its top, in screen
        // coordinates.
        effect.startX = (short) (posX - GameLevel.scrollX + (TileTable.widths[type] >> 1));
        effect.startY = posY - GameLevel.scrollY - 2;

        // While the view can still scroll up, the rider and pet climb at the level speed. When
        // scrollY reaches 0, the bonus flag is raised instead.
        if (GameLevel.scrollY > 0)
        {
            if (GameScreen.tick % 1 == 0)
            {
                posY -= GameLevel.baseSpeed + GameLevel.boostSpeed;
                pet.posY -= GameLevel.baseSpeed + GameLevel.boostSpeed;
            }
        }
        else
            GameLevel.bonusPending = true;
    }

    public final void applyDamage (int power)
    {
        // Known owner types replace the given power with a fixed hit, and any other owner type
        // keeps the power passed in.
        switch (owner.type)
        {
            case 2:
                power = 3;
                break;

            case 3:
                power = 5;
                break;

            case 4:
                power = 10;
                break;

            case 5:
                power = 50;
                break;
        }

        // The shield takes the whole hit while positive, even when the hit is larger, so it can go
        // negative. For example, shield 2 hit for 50 ends at -48 with health unchanged.
        if (shield > 0)
            shield -= power;
        else
            hitPoints -= power;
    }

    public final void movePet ()
    {
        // In state 8 the pet is frozen.
        if (state == 8)
            return;

        switch (petDirection)
        {
            case 0:
                pet.posX -= petStep;

                if (pet.posX < 0)
                {
                    pet.posX = 0;
                    return;
                }

                break;

            case 1:
                pet.posX += petStep;

                if (pet.posX > GameScreen.screenWidth - TileTable.widths[pet.type])
                    pet.posX = GameScreen.screenWidth - TileTable.widths[pet.type];

                break;

            case 2:
                pet.posY -= petStep;

                // Moving up past the top of the view undoes the step rather than clamping. Right
                // and down clamp to the screen edge.
                if (pet.posY < GameLevel.scrollY)
                {
                    pet.posY += petStep;
                    return;
                }

                break;

            case 3:
                pet.posY += petStep;

                // The bottom limit is the view's bottom edge less the pet's height, in map
                // coordinates.
                if (pet.posY - GameLevel.scrollY > GameScreen.screenHeight - TileTable.heights[pet.type])
                {
                    pet.posY = GameScreen.screenHeight - TileTable.heights[pet.type] + GameLevel.scrollY;
                    return;
                }

                break;
        }
    }

    public final void findTarget ()
    {
        GameObject enemy = null;
        int colStart = pet.posX / GameLevel.tileWidth;
        int rowStart = pet.posY / GameLevel.tileHeight;
        int col;
        int row;

        // Scans two columns, the pet's and the one to its left, by three rows around it, with
        // indices clamped to the map. It stops at the first cell that yields a target.
        for (int dx = -1; dx < 1; dx++)
            for (int dy = -1; dy < 2; dy++)
            {
                if (colStart + dx < 0)
                    col = 0;
                else if (colStart + dx >= GameLevel.mapCols - 1)
                    col = GameLevel.mapCols - 1;
                else
                    col = colStart + dx;

                if (rowStart + dy < 0)
                    row = 0;
                else if (rowStart + dy >= GameLevel.mapRows - 1)
                    row = GameLevel.mapRows - 1;
                else
                    row = rowStart + dy;

                ObjectManager cell = GameLevel.cells[row * GameLevel.mapCols + col];
                GameObject found;

                // An Enemy found near the pet is taken at once.
                if ((found = cell.findNear (pet)) instanceof Enemy)
                {
                    effect.setTarget ((Enemy) found);
                    return;
                }

                enemy = cell.findNear (pet);

                if (enemy instanceof GameObject)
                {
                    // Type 65 composites pass their child on as the target when they have one, and
                    // SizedObject results are skipped.
                    if (enemy.type == 65 && ((CompositeObject) enemy).child != null)
                        enemy = ((CompositeObject) enemy).child;

                    if (!(enemy instanceof SizedObject))
                    {
                        effect.setTarget (enemy);
                        return;
                    }
                }
            }

        // If nothing is accepted, the last cell's result is attached as is, which may be null or
        // a SizedObject.
        effect.setTarget (enemy);
    }

    public final void update ()
    {
        if (Enemy.ignoreTimer > 0)
            --Enemy.ignoreTimer;

        // On reaching or passing targetX in the facing direction, the rider pins targetX to its
        // position and picks a new target on the other side.
        if (facing == 0 && posX <= targetX || facing == 1 && posX >= targetX)
        {
            targetX = posX;
            pickTarget ();
        }
        else if (facing == 2 && posY <= targetY || facing == 3 && posY >= targetY)
        {
            targetY = posY;
            pickTarget ();
        }

        // A pending hit lands once the timer has run for param ticks. Damage is applied before the
        // health check, so a fatal hit sets state 15 in the same tick.
        if (attacking && timer != null && GameScreen.tick > timer.timestamp + timer.param)
        {
            if (hitPoints > 0)
            {
                applyDamage (owner.effect.frameCounter);
                attacking = false;
            }

            if (hitPoints <= 0)
            {
                setState (15);
                attacking = false;
            }
        }

        updatePosition ();
        updateAi ();

        // The effect only advances in state 8.
        if (effect != null && state == 8)
            effect.step ();

        if (timer != null)
            timer.update ();

        // An Enemy target is kept while this rider is in state 8 or the enemy is in state 12, 13,
        // 14 or 17, and is cleared otherwise. Any other target is kept only in state 8.
        if (effect != null && effect.target != null)
            if (effect.target instanceof Enemy)
            {
                Enemy enemy = (Enemy) effect.target;

                if (state == 8 || enemy.state == 17 || enemy.state == 13 || enemy.state == 12 || enemy.state == 14)
                    return;

                effect.target = null;
            }
            else if (state != 8)
                effect.target = null;
    }

    public final void draw ()
    {
        if (!visible)
            return;

        // The pet is drawn first so the rider appears over it.
        pet.draw ();

        if (state == 8 && effect != null && marker != null)
        {
            marker.setPosition (effect.startX, effect.startY);
            effect.render ();
        }

        // The clip is opened to the full screen before the rider, since pet and effect drawing may
        // have narrowed it.
        GameScreen.graphics.setClip (0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.drawImage (image, posX - GameLevel.scrollX, posY - GameLevel.scrollY);

        // While a kind 21 timer is still running, its marker follows the rider's centre with a
        // drop that grows with frameIndex (0, 1, 16, 38 px on top of half the frame height). The
        // method then returns, so the attack placement below is skipped.
        if (timer != null && timer.kind == 21 && GameScreen.tick <= timer.timestamp + timer.param)
        {
            switch (timer.frameIndex)
            {
                case 0:
                    timer.setPosition (posX - GameLevel.scrollX + (TileTable.widths[type] >> 1), posY - GameLevel.scrollY + (((Frame) timer.frames.elementAt (timer.frameIndex)).height >> 1));
                    break;

                case 1:
                    timer.setPosition (posX - GameLevel.scrollX + (TileTable.widths[type] >> 1), posY - GameLevel.scrollY + (((Frame) timer.frames.elementAt (timer.frameIndex)).height >> 1) + 1);
                    break;

                case 2:
                    timer.setPosition (posX - GameLevel.scrollX + (TileTable.widths[type] >> 1), posY - GameLevel.scrollY + (((Frame) timer.frames.elementAt (timer.frameIndex)).height >> 1) + 16);
                    break;

                case 3:
                    timer.setPosition (posX - GameLevel.scrollX + (TileTable.widths[type] >> 1), posY - GameLevel.scrollY + (((Frame) timer.frames.elementAt (timer.frameIndex)).height >> 1) + 38);
                    break;
            }

            return;
        }

        // Otherwise a pending attack centres the timer marker on the rider.
        if (attacking && timer != null)
            timer.setPosition (posX - GameLevel.scrollX + (TileTable.widths[type] >> 1), posY - GameLevel.scrollY + (TileTable.heights[type] >> 1));
    }
}
