/*
 * Runs one on-map actor that patrols between NodeGrid nodes, notices GameLevel.controlled, chases
 * and attacks it, reacts to being hit, drained or copied, and then dies or joins the follower
 * chain; type 0 gets separate handling with fixed damage, slots, mimicry and a blinking grace
 * period. Each frame, update calls updateAi, which lets nextState pick a state from distance and
 * alert level and applies it through setState. updateAi then moves the actor by wander or walk
 * along node edges and runs the per-state timer and outcome logic, after which draw renders the
 * shadow, badge, sprite row and bar. All instances share the image table, the slots array, the
 * mimic flag and type, and ignoreTimer. loadImages must run before any setFrame, and initState
 * makes sure of that.
 */
import javax.microedition.lcdui.Image;

public class Enemy extends GameObject {
	/**
	 * Shared slot flags: an entry of 0 marks a slot unusable and nextSlot/prevSlot skip it.
	 * Entries 0 to 4 serve levelType 0 and entries 5 to 9 serve other levels. A type 0 initState
	 * copies entries 0 to 2 from Effect.slots, and releaseSlot clears one entry.
	 */
	public static byte[] slots = {0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	/**
	 * Type whose images and pose are borrowed while mimicking is true. State 9 of updateAi sets it
	 * from the target's type, and a type 0 initState resets it to 0.
	 */
	public static int mimicType = 0;
	public Effect effect;
	public int slot;
	public Animation marker;
	public Animation timer;
	/**
	 * Bar countdown: the low 12 bits count updates left, and bits 0xF000 select the blue energy
	 * bar over the red health bar in draw; damage sets it to 7.
	 */
	public short effectTimer = 0;
	/**
	 * Has two uses: in patrol states nextState stores a random reduction of the attack distance
	 * here, and updateAi reuses it as a small counter when an attack on a non-Enemy target starts.
	 */
	private int pickValue;
	public int sightRange;
	/**
	 * Counts down during chase, and attack state 8 is only chosen once it reaches 0; for type 0 it
	 * is instead the grace period during which takeDamage is ignored and draw blinks.
	 */
	public short waitTimer;
	public int targetX;
	public int targetY;
	/**
	 * Small random jitter added to node targets by moveTowards, so the stopping point on an edge
	 * varies by a few pixels.
	 */
	public byte offsetX;
	public byte offsetY;
	/**
	 * Updates left before stepAlong may reverse again after a collision; each reversal sets it to
	 * 10.
	 */
	public short actionDelay;
	/**
	 * lastTime and moveInterval time wander phases against GameScreen.frameStartTime; state 18
	 * reuses them as the rise step and its limit.
	 */
	public long lastTime;
	public int moveInterval;
	/**
	 * Shared cooldown, set to 5 when an attack targets another Enemy and ticked down by type 0
	 * updates; while it is nonzero, an enemy setting up an attack goes to chase state 6 instead.
	 */
	public static int ignoreTimer = 0;
	public short energy;
	public short hitPoints;
	public byte facing;
	public byte state;
	/**
	 * Pose: 0 is idle, 4 and 8 are moving, and 12 is attack; setFrame maps 8 and 12 to the second
	 * and third image of the type.
	 */
	public byte frameIndex;
	public static Image[] images;
	/**
	 * The drawn strip row is animOffset + animStep, except that type 0 uses animOffset alone when
	 * it is not mimicking; update advances animStep while moving.
	 */
	public byte animStep;
	public byte animOffset;
	public Image image;
	/**
	 * kind is the node being left and altKind the node being approached; both index
	 * NodeGrid.xCoords and yCoords.
	 */
	public byte kind;
	public byte altKind;
	public byte moveStep;
	public static Image shadowImage;
	public boolean removed = false;
	public static boolean mimicking;
	public boolean tracking;
	public boolean visible;
	/**
	 * Is 0 for a plain enemy, or 4 or 7 when the node constructor folded type 4 or 7. It picks the
	 * badge drawn above the sprite and the score counter a kill raises.
	 */
	public byte variant;
	public static Image badgeA;
	public static Image badgeB;

    /**
     * Places an actor at a pixel position in idle state 0, facing down (3); kind and altKind keep
     * their default of 0.
     */
    public Enemy(int x, int y, int type) {
	super(x, y, type);
	this.initState();
	this.facing = 3;
	this.setState(0);
    }

    /**
     * Spawns at NodeGrid node kind. Types 4 and 7 become types 3 and 1, and a variant records the
     * original type. The first such spawn loads the matching badge from Animation record 2.
     * altKind is drawn while facing still holds its default 0, and the state comes from pickState.
     */
    public Enemy(byte kind, int type) {
	super(NodeGrid.xCoords[kind], NodeGrid.yCoords[kind], type);
	if (this.type == 4) {
	    this.type = 3;
	    this.variant = 4;
	    if (Enemy.badgeA == null) {
		// The new instance is not kept; the badge is then read through Animation.images using the
		// image index of element 2 of Animation.records.
		new Animation(2);
		Animation dummy = null;
		Enemy.badgeA = Animation.images[((Animation) Animation.records.elementAt(2)).imageIndex];
	    }
	} else if (this.type == 7) {
	    this.type = 1;
	    this.variant = (byte) 7;
	    if (Enemy.badgeB == null) {
		new Animation(2);
		Animation dummy = null;
		Enemy.badgeB = Animation.images[((Animation) Animation.records.elementAt(2)).imageIndex];
	    }
	}
	this.kind = kind;
	this.posX = NodeGrid.xCoords[kind];
	this.posY = NodeGrid.yCoords[kind];
	this.targetX = this.posX;
	this.targetY = this.posY;
	// The next target is a random neighbour of the start node; setState's moveTowards then heads
	// for it.
	this.altKind = NodeGrid.randomNeighbour(this.kind, this.facing);
	this.initState();
	this.setState(this.pickState());
	// Every node-spawned enemy replaces the previous GameLevel.reserveHero.
	GameLevel.reserveHero = this;
    }

    /**
     * Drops the timer animation, effect and image references; marker and the static images are
     * kept.
     */
    public void dispose() {
	this.timer = null;
	this.effect = null;
	this.image = null;
    }

    /**
     * Fills the shared 12-entry table with three slots per type for types 0 to 3, at index type*3
     * plus 0, 1 or 2 as chosen by setFrame. Some slots share one Image: 1 and 2 reuse 0, 5 reuses
     * 3, and 11 reuses 9. The shadow is loaded once.
     */
    public static final void loadImages() {
	if (Enemy.shadowImage == null)
	    Enemy.shadowImage = Geometry.loadImage(56);
	// Reloads only entry 0 when the table exists but that entry was cleared, and only on levelType
	// 0.
	if (Enemy.images != null && Enemy.images[0] == null && GameLevel.levelType == 0)
	    Enemy.images[0] = Geometry.loadImage(17);
	if (Enemy.images == null) {
	    Enemy.images = new Image[12];
	    Enemy.images[0] = Geometry.loadImage(17);
	    Enemy.images[1] = Enemy.images[0];
	    Enemy.images[2] = Enemy.images[0];
	    Enemy.images[3] = Geometry.loadImage(43);
	    Enemy.images[4] = Geometry.loadImage(42);
	    Enemy.images[5] = Enemy.images[3];
	    Enemy.images[6] = Geometry.loadImage(15);
	    Enemy.images[7] = Geometry.loadImage(13);
	    Enemy.images[8] = Geometry.loadImage(14);
	    Enemy.images[9] = Geometry.loadImage(45);
	    Enemy.images[10] = Geometry.loadImage(44);
	    Enemy.images[11] = Enemy.images[9];
	}
    }

    /**
     * Resets per-life fields. It must run before setState, because setFrame reads Enemy.images.
     * Types 0, 2, 3, 4 and 5 get an Effect; the rest keep effect null, and nextState covers that
     * with default ranges 15 and 100.
     */
    private void initState() {
	Enemy.loadImages();
	if (this.type == 0 || this.type == 3 || this.type == 2 || this.type == 4 || this.type == 5)
	    this.effect = new Effect(this);
	this.removed = false;
	if (this.type == 0) {
	    Enemy.ignoreTimer = 0;
	    Enemy.mimicType = 0;
	    Enemy.mimicking = false;
	    // Type 0 relies on the Effect created just above: it takes the effect's slot and copies
	    // Effect's first three slot flags.
	    this.slot = this.effect.kind;
	    Enemy.slots[2] = Effect.fullAmmo[2];
	    Enemy.slots[0] = Effect.fullAmmo[0];
	    Enemy.slots[1] = Effect.fullAmmo[1];
	}
	this.targetX = this.posX;
	this.targetY = this.posY;
	// Type 0 always restarts with step 4; other types keep their current moveStep.
	this.moveStep = this.type == 0 ? (byte) 4 : this.moveStep;
	// Types 37, 6 and 5 draw a tile image instead of an image-table entry; 37 and 6 keep an image
	// they already have. All other types read images[type*3].
	if (this.type == 37) {
	    if (this.image == null)
		this.image = TileTable.getTileImage((byte) 37);
	} else if (this.type == 6) {
	    if (this.image == null)
		this.image = TileTable.getTileImage((byte) 6);
	} else if (this.type == 5) {
	    this.image = TileTable.getTileImage((byte) 5);
	} else
	    this.image = Enemy.images[this.type * 3];
	// The hit box is a fraction of the tile height in sixteenths. For a tile height of 32, hitY is
	// 32*7>>4 = 14 for type 0 and 32*12>>4 = 24 for other types, and hitHeight is 32*15>>4 = 30.
	if (this.type == 0)
	    this.hitY = (byte) (TileTable.heights[this.type] * 7 >> 4);
	else
	    this.hitY = (byte) (TileTable.heights[this.type] * 12 >> 4);
	this.hitHeight = (byte) (TileTable.heights[this.type] * 15 >> 4);
	this.offsetX = 0;
	this.offsetY = 0;
	this.isFlat = false;
	this.hitPoints = Enemy.maxHitPoints(this.type);
	this.energy = this.type == 2 ? (short) 100 : (short) 100;
	this.visible = true;
	this.removed = false;
	this.sightRange = 150;
	// Type 0 starts with no grace period; other types wait 40 chase updates before they can
	// attack.
	if (this.type == 0)
	    this.waitTimer = 0;
	else
	    this.waitTimer = 40;
	this.tracking = false;
    }

    /**
     * Gives the calm state. Types 0, 5 and 6 rest in state 0 and type 3 always chases (6). Other
     * types get 0 with chance one half, or 1 or 2 with chance one quarter each, plus alertLevel;
     * for example, alertLevel 2 with a roll of 1 gives state 3.
     */
    public final byte pickState() {
	if (this.type == 5)
	    return 0;
	if (this.type == 0 || this.type == 6)
	    return 0;
	if (this.type == 3)
	    return 6;
	return (byte) (((GameScreen.random.nextInt() & 1) != 0 ? 0
		: (GameScreen.random.nextInt() & 1) != 0 ? 1 : 2) + GameLevel.alertLevel);
    }

    /**
     * Returns the next usable slot: it wraps 4 to 0 on levelType 0 and 9 to 5 elsewhere, skipping
     * zero entries. The loop stops only on a nonzero entry, so one must exist in the range. During
     * attack 8 or drain 10 the current slot is kept unless its entry is 0. Example: from slot 3
     * with entries 4 and 0 cleared, the result is 1.
     */
    public final int nextSlot() {
	if ((this.state != 8 && this.state != 10) || Enemy.slots[this.slot] == 0) {
	    byte candidate;
	    if (GameLevel.levelType == 0) {
		for (candidate = this.slot == 4 ? (byte) 0 : (byte) (this.slot + 1); Enemy.slots[candidate] == 0; candidate = (
			candidate == 4 ? (byte) 0 : (byte) (candidate + 1)))
		    ;
	    } else {
		for (candidate = this.slot == 9 ? (byte) 5 : (byte) (this.slot + 1); Enemy.slots[candidate] == 0; candidate = (
			candidate == 9 ? (byte) 5 : (byte) (candidate + 1)))
		    ;
	    }
	    return candidate;
	} else
	    return this.slot;
    }

    /**
     * Works like nextSlot in the other direction, wrapping 0 to 4 or 5 to 9; during states 8 and
     * 10 it keeps the slot even when the slot's entry is 0.
     */
    public final int prevSlot() {
	if (this.state != 8 && this.state != 10) {
	    byte candidate;
	    if (GameLevel.levelType == 0) {
		for (candidate = this.slot == 0 ? (byte) 4 : (byte) (this.slot - 1); Enemy.slots[candidate] == 0; candidate = (
			candidate == 0 ? (byte) 4 : (byte) (candidate - 1)))
		    ;
	    } else {
		for (candidate = this.slot == 5 ? (byte) 9 : (byte) (this.slot - 1); Enemy.slots[candidate] == 0; candidate = (
			candidate == 5 ? (byte) 9 : (byte) (candidate - 1)))
		    ;
	    }
	    return candidate;
	} else
	    return this.slot;
    }

    /**
     * Marks a slot unusable; when it is the current slot, the effect switches to state 2 on
     * levelType 0 or to state 5 on other levels.
     */
    public final void releaseSlot(int freed) {
	Enemy.slots[freed] = 0;
	if (this.slot == freed && this.effect != null) {
	    if (GameLevel.levelType == 0)
		this.effect.setKind(2);
	    else
		this.effect.setKind(5);
	}
    }

    /**
     * Picks the image and strip rows for a pose. type may differ from this.type while mimicking,
     * so the image comes from the mimicked type. Frames below 8 use images[type*3], frame 8 adds 1
     * and frame 12 adds 2; for example, type 2 frame 12 gives index 6+3-1 = 8. Tile types 37, 5
     * and 6 are left unchanged.
     */
    public final void setFrame(int frame, int type) {
	if (type == 37 || type == 5 || type == 6)
	    return;
	byte imageIdx = (byte) (type * 3);
	if (frame >= 8)
	    imageIdx = (byte) (imageIdx + (frame >> 2) - 1);
	this.image = Enemy.images[imageIdx];
	// For type 0 the tile width entry follows the current image width, so clipping and the bar
	// follow a mimicked image.
	if (this.type == 0)
	    TileTable.widths[this.type] = (byte) this.image.getWidth();
	this.frameIndex = (byte) frame;
	// Row layouts: type 0 uses three rows per facing and starts at row 1. Other types use two rows
	// per facing for attack and for type 3 idle, and six rows per facing otherwise, with idle
	// starting two rows in.
	if (frame == 12) {
	    if (type == 0) {
		this.animOffset = (byte) (this.facing * 3 + 1);
		this.animStep = 1;
	    } else {
		this.animOffset = (byte) (this.facing * 2);
		this.animStep = 0;
	    }
	} else if (frame == 0) {
	    if (type == 0) {
		this.animOffset = (byte) (this.facing * 3 + 1);
		this.animStep = 1;
	    } else if (type == 3) {
		this.animOffset = (byte) (this.facing * 2 + 1);
		this.animStep = 0;
	    } else {
		this.animOffset = (byte) (this.facing * 6 + 2);
		this.animStep = 0;
	    }
	} else if (type == 0) {
	    this.animOffset = (byte) (this.facing * 3 + 1);
	    this.animStep = 1;
	} else {
	    this.animOffset = (byte) (this.facing * 6);
	    this.animStep = 0;
	}
    }

    /**
     * Re-picks a calm state only when the current state is between 0 and 7; any other state is
     * left as it is.
     */
    public final void rethink() {
	if (this.state < 0 || this.state > 7 || this.state == 16)
	    return;
	this.setState(this.pickState());
    }

    /**
     * Decides the next state from the distance to GameLevel.controlled. It changes only pickValue
     * and waitTimer itself. States 0 to 5 are patrol and states 6 and 7 are chase; results 5, 6
     * and 8 make updateAi walk(1), walk(-1) or set up an attack.
     */
    public final byte nextState() {
	switch (this.state) {

	case 0:
	case 1:
	case 2:
	case 3:
	case 4:
	case 5: {
	    int dist;
	    // Out of sight, the state is kept and only waitTimer is cleared.
	    if ((dist = Geometry.distance(this.posX, GameLevel.controlled.posX, this.posY, GameLevel.controlled.posY)) > this.sightRange) {
		if (this.waitTimer != 0) {
		    this.waitTimer = 0;
		    return this.state;
		}
		return this.state;
	    }
	    // Being seen raises the alert: to at least 1 unless mimicking, straight to 3 on levelType
	    // 6, and to at least 2 on stage 3.
	    if (!Enemy.mimicking && GameLevel.alertLevel < 1)
		GameLevel.setAlert(1, 0);
	    if (GameLevel.levelType == 6)
		GameLevel.setAlert(3, 0);
	    if (GameLevel.stage == 3 && GameLevel.alertLevel < 2)
		GameLevel.setAlert(2, 0);
	    // Type 1 notices without reacting, and so does type 2 while mimicking and a hero exists.
	    if (this.type == 1 || (this.type == 2 && GameLevel.hero != null && Enemy.mimicking))
		return this.state;
	    if (this.type == 5)
		this.pickValue = 0;
	    else {
		// A random 0..63 shifted left by 9 gives 0 to 32256; this is scaled by the effect's range
		// factor and wrapped. States 6 and 7 subtract it from maxRange, so each sighting sets its
		// own attack distance.
		this.pickValue = (GameScreen.random.nextInt() & 63) << 9;
		this.pickValue = Geometry.multiplyFixed(
			this.pickValue,
			Geometry.intToFixed(this.effect == null ? 100 : this.effect.speedLimit));
		this.pickValue = Geometry.fixedToInt(this.pickValue);
	    }
	    // Being closer than minRange (15 without an effect) takes priority over chasing.
	    if (dist < (this.effect == null ? 15 : this.effect.lengthLimit))
		return (byte) 5;
	    // Chase starts once the alert is 2 or higher, or at once for type 3.
	    if (this.type != 1 && (GameLevel.alertLevel >= 2 || this.type == 3))
		return (byte) 6;
	    return this.state;
	}
	case 6:
	case 7:
	{
	    // A chasing type 2 drops back to calm while mimicking is active.
	    if (this.type == 2 && GameLevel.hero != null && Enemy.mimicking)
		return this.pickState();
	    int dist = Geometry.distance(this.posX, GameLevel.controlled.posX, this.posY, GameLevel.controlled.posY);
	    // waitTimer drops by one per chase update, so a wait of 40 delays the attack by at least
	    // 40 updates.
	    if (this.waitTimer != 0)
		this.waitTimer--;
	    if (dist > this.sightRange) {
		this.waitTimer = 0;
		return this.pickState();
	    } else if (dist < (this.effect == null ? 15 : this.effect.lengthLimit)) {
		return (byte) 5;
	    } else if (dist <= (this.effect == null ? 100 : this.effect.speedLimit) - this.pickValue) {
		if (this.waitTimer == 0)
		    return (byte) 8;
		return this.state;
	    } else {
		return (byte) 6;
	    }
	}

	default:
	    return this.state;
	}
    }

    /**
     * Switches state and applies the new state's entry effects: speed and heading, pose, alert
     * changes, follower placement and the rise effect. When type 0 leaves attack 8, a target held
     * in state 11 first goes back to its own calm state. Cases that break (0, 7, 11, 12) end by
     * resetting to the idle pose; the other cases return and keep the pose they set.
     */
    public void setState(int state) {
	if (this.type == 0 && this.state == 8 && this.effect != null && this.effect.target != null
		&& this.effect.target instanceof Enemy && ((Enemy) this.effect.target).state == 11)
	    ((Enemy) this.effect.target).setState(((Enemy) this.effect.target).pickState());
	this.state = (byte) state;
	this.visible = true;
	switch (this.state) {

	case 0:
	case 7:
	    break;

	// Type 1 becomes reserveHero and keeps the alert at 2 or higher for at least 200. Types 2, 3
	// and 5 force alert 3 for 300, but type 5 does not become reserveHero.
	case 13:
	    if (this.type == 1) {
		GameLevel.reserveHero = this;
		if (GameLevel.alertLevel < 2)
		    GameLevel.setAlert(2, 200);
		else if (GameLevel.alertTimer < 200) {
		    GameLevel.setAlert(GameLevel.alertLevel, 200);
		}
	    } else if (this.type == 2 || this.type == 3 || this.type == 5) {
		if (this.type != 5)
		    GameLevel.reserveHero = this;
		GameLevel.setAlert(3, 300);
	    }
	    // falls through: the alerted enemy starts walking
	case 1:
	case 2:
	case 3:
	    // Slow movement at 3 per update toward altKind. The pose is walk frame 4 when the step is
	    // within GameLevel.maxSkill and the type is not 3, otherwise frame 8.
	    if (this.type != 6 && this.type != 0) {
		this.moveStep = 3;
		this.moveTowards(NodeGrid.xCoords[this.altKind], NodeGrid.yCoords[this.altKind], 3);
		this.setFrame(this.moveStep <= GameLevel.maxSkill && this.type != 3 ? 4 : 8, this.type);
	    }
	    return;

	case 4:
	case 5:
	case 6:
	    // Fast movement at 5 per update; unlike states 1 to 3, this also applies to types 0 and 6.
	    this.moveStep = 5;
	    this.moveTowards(NodeGrid.xCoords[this.altKind], NodeGrid.yCoords[this.altKind], 3);
	    this.setFrame(this.moveStep <= GameLevel.maxSkill && this.type != 3 ? 4 : 8, this.type);
	    return;

	case 8:
	    if (this.type == 2 || this.type == 3) {
		this.setFrame(12, this.type);
		return;
	    }
	    return;

	case 11:
	case 12:
	    // States 11 and 12 record lastTime with an interval of 256. Type 1 raises the alert to 2
	    // and extends its timer to 200 (state 11) or 100 (state 12), never shortening a longer
	    // timer.
	    this.lastTime = GameScreen.frameStartTime;
	    this.moveInterval = 256;
	    if (this.type == 1 && this.state == 11) {
		GameLevel.reserveHero = this;
		if (GameLevel.alertLevel < 2)
		    GameLevel.setAlert(2, 200);
		else if (GameLevel.alertTimer < 200)
		    GameLevel.setAlert(GameLevel.alertLevel, 200);
	    } else if (this.type == 1 && this.state == 12) {
		if (GameLevel.alertLevel < 2)
		    GameLevel.setAlert(2, 100);
		else if (GameLevel.alertTimer < 100)
		    GameLevel.setAlert(GameLevel.alertLevel, 100);
	    } else if (this.type == 2 || this.type == 3 || this.type == 5) {
		if (this.type != 5)
		    GameLevel.reserveHero = this;
		GameLevel.setAlert(3, 300);
	    }
	    break;

	case 16:
	    // Joins the follower chain: the enemy takes the first of three empty follower slots,
	    // copies the controlled actor's step and stands behind the hero or the previous follower.
	    this.effectTimer = 0;
	    int freeSlot;
	    for (freeSlot = 0; freeSlot < 3; freeSlot++) {
		if (GameLevel.followers[freeSlot] == null)
		    break;
	    }
	    if (freeSlot < 3) {
		this.moveStep = GameLevel.controlled.moveStep;
		GameLevel.enemyCount++;
		GameLevel.followers[freeSlot] = this;
		Enemy leader = GameLevel.hero;
		if (freeSlot != 0)
		    leader = GameLevel.followers[freeSlot - 1];
		this.posX = leader.posX;
		this.posY = leader.posY;
		// Centres on the leader using half the size difference: with own width 12 and leader width
		// 16, (12-16)>>1 = -2, so posX grows by 2.
		this.posX -= TileTable.widths[this.type]
			- TileTable.widths[leader.type] >> 1;
		this.posY -= TileTable.heights[this.type]
			- TileTable.heights[leader.type] >> 1;
		this.targetX = this.posX;
		this.targetY = this.posY;
		// Copies the leader's facing and stands six steps behind it. A leader facing 0, which
		// moves left in stepAlong, puts this enemy 6*moveStep to its right.
		switch (leader.facing) {
		case 0:
		    this.facing = 0;
		    this.posX += this.moveStep * 6;
		    break;
		case 1:
		    this.facing = 1;
		    this.posX -= this.moveStep * 6;
		    break;
		case 2:
		    this.facing = 2;
		    this.posY += this.moveStep * 6;
		    break;
		case 3:
		    this.facing = 3;
		    this.posY -= this.moveStep * 6;
		    break;
		default:
		    break;
		}
		// Fills this follower's six entries in followerDelays with its facing.
		for (int idx = freeSlot * 6; idx < (freeSlot + 1) * 6; idx++)
		    GameLevel.followerDelays[idx] = this.facing;
		return;
	    }
	    // When all three follower slots are taken, the enemy is hidden instead.
	    this.visible = false;
	    return;

	case 18:
	    // Starts a rise above the projectile. lastTime starts at 1 and doubles each update while
	    // it is below moveInterval, lifting the sprite 1+2+...+32 = 63 pixels for an interval of
	    // 64, or 127 for type 0's 128.
	    GameLevel.messageTimer = 50;
	    this.lastTime = 1L;
	    this.moveInterval = this.type == 0 ? 128 : 64;
	    this.setFrame(0, this.type == 0 && Enemy.mimicking ? Enemy.mimicType : this.type);
	    this.posX = GameLevel.projectile.posX + (TileTable.widths[GameLevel.projectile.type]
		    - TileTable.widths[this.type] >> 1);
	    this.posY = GameLevel.projectile.posY
		    + ((18 - TileTable.heights[this.type]) >> 1);
	    return;

	default:
	    return;
	}
	// Resets to the idle pose after break cases; type 0 gets it only in state 0 and uses mimicked
	// images while mimicking.
	if (this.type != 37 && (this.type != 0 || this.state == 0))
	    this.setFrame(0, this.type == 0 && Enemy.mimicking ? Enemy.mimicType : this.type);
    }

    /**
     * Advances one step along the facing, except in state 0. With no delay pending and outside
     * state 16, two contacts reverse the enemy along its edge and start a 10-update delay. The
     * contacts are touching the hero on levelType 0, or, for types 2 to 4 at alert above 2,
     * overlapping another object. When the delay runs out at alert above 2, it reverses again.
     */
    public void stepAlong() {
	if (this.actionDelay == 0 && this.state != 16) {
	    if (GameLevel.levelType == 0 && ObjectManager.collides(this, GameLevel.hero)
		    || ((this.type == 2 || this.type == 3 || this.type == 4) && GameLevel.alertLevel > 2
			    && GameLevel.findOverlapping(this) != null)) {
		this.actionDelay = 10;
		this.swapKind();
	    }
	} else if (this.actionDelay > 0) {
	    this.actionDelay--;
	    if (this.actionDelay == 0 && GameLevel.alertLevel > 2)
		this.swapKind();
	}
	if (this.state != 0) {
	    switch (this.facing) {
	    case 0:
		this.posX -= this.moveStep;
		return;
	    case 1:
		this.posX += this.moveStep;
		break;
	    case 2:
		this.posY -= this.moveStep;
		return;
	    case 3:
		this.posY += this.moveStep;
		return;
	    default:
		break;
	    }
	}
    }

    /**
     * Type 0 ignores amount and nothing happens while its grace waitTimer runs; otherwise it loses
     * a fixed amount by owner type. Owner type 2 costs 3, type 3 costs 7 for variant 4 and 5
     * otherwise, type 5 costs 50, and anything else costs 1. Type 6 never loses points. Other
     * types lose amount and show their bar for 7 updates.
     */
    public void takeDamage(int amount) {
	if (this.type == 0 && this.waitTimer != 0)
	    return;
	if (this.type == 0 || this.type == 6) {
	    if (this.type == 0) {
		switch (this.owner.type) {
		case 2:
		    this.hitPoints -= 3;
		    return;
		case 3:
		    if (this.owner.variant == 4) {
			this.hitPoints -= 7;
			return;
		    }
		    this.hitPoints -= 5;
		    return;
		case 5:
		    this.hitPoints -= 50;
		    return;
		default:
		    this.hitPoints--;
		    break;
		}
	    }
	    return;
	}
	this.effectTimer = 7;
	this.hitPoints -= amount;
    }

    /**
     * Reverses along the current edge by swapping the node pair and steering at the new altKind.
     */
    public final void swapKind() {
	byte swap = this.altKind;
	this.altKind = this.kind;
	this.kind = swap;
	this.moveTowards(NodeGrid.xCoords[this.altKind], NodeGrid.yCoords[this.altKind], 3);
    }

    /**
     * Runs on arrival: the reached node becomes kind, and a random neighbour, chosen using the
     * facing, becomes the next target.
     */
    public void rerollVariant() {
	this.kind = this.altKind;
	this.altKind = NodeGrid.randomNeighbour(this.kind, this.facing);
	this.moveTowards(NodeGrid.xCoords[this.altKind], NodeGrid.yCoords[this.altKind], 3);
    }

    /**
     * First faces horizontally toward other, then switches to vertical when the vertical gap is
     * strictly larger. For example, dx 5 and dy -10 give facing 2, while dx 10 and dy 10 stay
     * horizontal. It then redraws the current pose for the new facing.
     */
    public final void faceToward(GameObject other) {
	if (other.posX >= this.posX)
	    this.facing = 1;
	else if (other.posX < this.posX)
	    this.facing = 0;
	if (other.posY >= this.posY) {
	    if ((other.posY - this.posY < 0 ? -1 * (other.posY - this.posY) : other.posY - this.posY) > (other.posX
		    - this.posX < 0 ? -1 * (other.posX
			    - this.posX) : other.posX - this.posX))
		this.facing = 3;
	} else if (other.posY < this.posY)
	    if ((other.posY - this.posY < 0 ? -1 * (other.posY - this.posY) : other.posY - this.posY) > (other.posX
		    - this.posX < 0 ? -1 * (other.posX
			    - this.posX) : other.posX - this.posX))
		this.facing = 2;
	this.setFrame(this.frameIndex, this.type);
    }

    /**
     * Moves along the edge toward altKind. Arrival means passing the target on the facing's axis,
     * and the position snaps to it. direction 0 steps before the check and picks a random next
     * node on arrival. -1 and 1 step after the check and use closestNeighbour or
     * farthestNeighbour.
     */
    public final void walk(int direction) {
	int atBound = 0;
	if (direction == 0)
	    this.stepAlong();
	switch (this.facing) {

	case 0:
	    if (this.posX <= this.targetX) {
		this.posX = this.targetX;
		atBound = 1;
	    }
	    break;
	case 1:
	    if (this.posX >= this.targetX) {
		this.posX = this.targetX;
		atBound = 1;
	    }
	    break;
	case 2:
	    if (this.posY <= this.targetY) {
		this.posY = this.targetY;
		atBound = 1;
	    }
	    break;
	case 3:
	    if (this.posY >= this.targetY) {
		this.posY = this.targetY;
		atBound = 1;
	    }
	    break;
	default:
	    break;
	}
	if (atBound != 0) {
	    if (direction == 0) {
		this.rerollVariant();
	    } else {
		this.kind = this.altKind;
		byte nextKind = 0;
		if (direction == -1)
		    nextKind = NodeGrid.closestNeighbour(this.kind);
		else if (direction == 1)
		    nextKind = NodeGrid.farthestNeighbour(this.kind);
		// A neighbour of 0 means none: the enemy pauses for a random 4000 to 7999 frameStartTime
		// units, in the idle pose except for type 6.
		if (nextKind != 0) {
		    this.altKind = nextKind;
		    this.moveTowards(NodeGrid.xCoords[this.altKind], NodeGrid.yCoords[this.altKind], 3);
		} else {
		    this.lastTime = GameScreen.frameStartTime;
		    int roll = GameScreen.random.nextInt();
		    this.moveInterval = (short) ((roll % 4000 < 0 ? roll % 4000 * -1 : roll % 4000) + 4000);
		    if (this.type != 6)
			this.setFrame(0, this.type);
		}
	    }
	}
	if (direction != 0)
	    this.stepAlong();
    }

    /**
     * Alternates phases for states 1 and 3, switching when frameStartTime passes lastTime +
     * moveInterval; between switches it keeps walking while not idle. State 1 idles for 2000 to
     * 3999 and walks for 10000 to 14999. State 3 moves between slow frame 4 (5000 to 6999) and
     * fast frame 8 at step 5 (7000 to 11999).
     */
    public final void wander() {
	if (GameScreen.frameStartTime - this.lastTime > this.moveInterval) {
	    this.lastTime = GameScreen.frameStartTime;
	    int roll = GameScreen.random.nextInt();
	    if (this.state == 1) {
		if (this.frameIndex == 0) {
		    this.moveInterval = (short) ((roll % 5000 < 0 ? roll % 5000 * -1 : roll % 5000) + 10000);
		    this.setFrame(4, this.type);
		    this.walk(0);
		    return;
		}
		this.moveInterval = (short) ((roll % 2000 < 0 ? roll % 2000 * -1 : roll % 2000) + 2000);
		this.setFrame(0, this.type);
		return;
	    }
	    if (this.state == 3) {
		if (this.frameIndex == 4) {
		    this.moveInterval = (short) ((roll % 5000 < 0 ? roll % 5000 * -1 : roll % 5000) + 7000);
		    this.moveStep = 5;
		    this.setFrame(8, this.type);
		} else {
		    this.moveInterval = (short) ((roll % 2000 < 0 ? roll % 2000 * -1 : roll % 2000) + 5000);
		    this.moveStep = 3;
		    this.setFrame(4, this.type);
		}
		this.walk(0);
		return;
	    }
	} else if (this.frameIndex != 0)
	    this.walk(0);
    }

    /**
     * Per-update AI. It runs the superclass update, then applies a state change from nextState for
     * types other than 0 and 6 outside state 16. It then moves according to the state and finally
     * runs that state's timer and outcome logic.
     */
    public final void updateAi() {
	byte next;

	super.update();
	if (this.type != 0 && this.type != 6 && this.state != 16 && (next = this.nextState()) != this.state) {
	    this.setState(next);
	    // Attack setup: state 8 drops straight back to 0. The effect aims at the hero on levelType
	    // 0 or at the vehicle otherwise, and one effect update decides whether a target was found.
	    if ((this.state) == 8) {
		this.setState(0);
		this.effect.setTarget(GameLevel.levelType == 0 ? GameLevel.hero : GameLevel.vehicle);
		this.effect.attachTarget();
		if (this.effect.target != null && Enemy.ignoreTimer == 0) {
		    if (!(this.effect.target instanceof Enemy)) {
			// pickValue is used as a counter here: any value above 2 restarts at 1, and reaching 2
			// sends the enemy back to chase with a wait of 40, or 20 on levelType 6.
			if (this.pickValue > 2)
			    this.pickValue = 1;
			else
			    this.pickValue++;
			if (this.pickValue == 2) {
			    if (GameLevel.levelType != 6)
				this.waitTimer = 40;
			    else
				this.waitTimer = 20;
			    this.setState(6);
			}
		    } else {
			// An Enemy target is faced and starts the shared 5-update cooldown.
			this.faceToward(this.effect.target);
			Enemy.ignoreTimer = 5;
		    }
		} else {
		    this.setState(6);
		    this.waitTimer = 20;
		}
	    }
	}

	// Types 5 and 6 never move in this switch.
	if ((this.type != 6) && (this.type != 5))
	switch (this.state) {
	case 1:
	    this.wander();
	    break;

	case 2:
	case 13:
	    this.walk(0);
	    break;

	case 3:
	    this.wander();
	    break;

	case 4:
	    this.walk(0);
	    break;

	case 5:
	    this.walk(1);
	    break;

	case 6:
	    this.walk(-1);
	    break;

	case 0:
	case 7:
	default:
	    break;
	}

	switch (this.state) {

	case 16:
	default:
	    // All other states regain one energy per update, up to 100.
	    if (this.energy < (this.type == 2 ? 100 : 100)) {
		this.energy++;
		return;
	    }
	    break;

	case 8:
	    // When the effect timer has run for param ticks past its timestamp and the effect has
	    // arrived, the attack ends. A non-type-0 attacker resets both timers and drops to state 7
	    // with a fresh wait. Otherwise the timers keep animating.
	    if (GameScreen.tick >= this.effect.mainAnim.timestamp + this.effect.mainAnim.param && this.effect.settled) {
		if (this.type != 0 && this.type != 6) {
		    if (this.effect.thirdAnim != null)
			this.effect.thirdAnim.frameIndex = 0;
		    this.effect.mainAnim.frameIndex = 0;
		    if (this.type == 0)
			this.setState(0);
		    else
			this.setState(7);
		    if (GameLevel.levelType != 6)
			this.waitTimer = 40;
		    else
			this.waitTimer = 20;
		} else {
		    // Types 0 and 6 end the attack on any of these: key 16 released on slot 2, the target
		    // Enemy dying (15), key 16 not held, or a slot other than 2.
		    if (GameScreen.isKeyUp(16) != 0 && this.effect.kind == 2
			    || this.effect.target instanceof Enemy
				    && ((Enemy) this.effect.target).state == 15
			    || GameScreen.heldKeyMask(16) == 0 || this.effect.kind != 2) {
			this.setState(0);
			if (this.effect.thirdAnim != null)
			    this.effect.thirdAnim.frameIndex = 0;
			this.effect.mainAnim.frameIndex = 0;
			break;
		    }
		    this.effect.mainAnim.update();
		    break;
		}
	    } else {
		this.effect.mainAnim.update();
		if (this.effect.thirdAnim != null) {
		    this.effect.thirdAnim.update();
		    break;
		}
	    }
	    break;

	case 9:
	    // Mimic transfer: when the timer expires against an Enemy target, mimicking starts with
	    // the target's type. The sprite is re-centred by half the width difference and copies the
	    // target's pose. An alert of 1 gets a timer of 50, and a higher alert with a timer above
	    // 50 is cut to 50.
	    if (this.effect.target != null && this.effect.target instanceof Enemy) {
		if (GameScreen.tick < this.effect.mainAnim.timestamp + this.effect.mainAnim.param) {
		    this.effect.mainAnim.update();
		} else {
		    Enemy.mimicking = true;
		    Enemy.mimicType = ((Enemy) this.effect.target).type;
		    this.posX -= (TileTable.widths[((Enemy) this.effect.target).type] >> 1)
			    - (TileTable.widths[this.type] >> 1);
		    this.setFrame(((Enemy) this.effect.target).frameIndex,
			    ((Enemy) this.effect.target).type);
		    this.effect.mainAnim.frameIndex = 0;
		    this.setState(0);
		    if (GameLevel.alertLevel == 1)
			GameLevel.setAlert(1, 50);
		    else if (GameLevel.alertLevel <= 1 || GameLevel.alertTimer <= 50)
			break;
		    GameLevel.setAlert(GameLevel.alertLevel, 50);
		}
		return;
	    }
	    this.setState(0);
	    this.effect.mainAnim.frameIndex = 0;
	    break;

	case 10:
	    // Drain stops when the target Enemy has no energy left or key 16 is released; for other
	    // targets it stops once the effect arrives.
	    if (this.effect.target != null && this.effect.target instanceof Enemy) {
		if (((Enemy) this.effect.target).energy <= 0
			|| GameScreen.isKeyUp(16) != 0)
		    this.setState(0);
	    } else if (this.effect.settled)
		this.setState(0);
	    this.effect.mainAnim.update();
	    if (this.effect.thirdAnim != null)
		this.effect.thirdAnim.update();
	    break;

	case 11:
	case 13:
	    // Being hit keeps the bar visible. Once the owner's effect arrives, the hit timer restarts
	    // and the state moves to 17. Type 6 instead sets Rider.attacking and returns to 0. Type 0
	    // takes its fixed damage, and the owner's damage is marked -1.
	    this.effectTimer = 7;
	    if (this.owner.effect.settled) {
		this.timer.timestamp = GameScreen.tick;
		this.timer.frameIndex = 0;
		if (this.type == 6) {
		    Rider.attacking = true;
		    this.setState(0);
		    break;
		}
		if (this.type == 0) {
		    this.takeDamage(0);
		    this.owner.effect.frameCounter = -1;
		}
		this.setState(17);
		return;
	    }
	    break;

	case 17:
	    // Resolves a hit once the timer ends, or at once when the owner's effect uses slot 2.
	    // Damage that is not negative grows by the owner effect's moveStep. Unless the owner is
	    // still in attack 8 on slot 2, the enemy goes calm and non-type-0 enemies take the damage.
	    // On slot 2, damage at or above hitPoints starts dying state 15 with a new Animation(20).
	    if (this.timer != null
		    && (GameScreen.tick > this.timer.timestamp + this.timer.param
			    || this.owner.effect.kind == 2)) {
		if (this.hitPoints > 0) {
		    if (this.owner.effect.frameCounter >= 0)
			this.owner.effect.frameCounter += this.owner.effect.lifeFrames;
		    if (this.owner.effect.kind != 2 || this.owner.state != 8) {
			// Type 0 keeps its pose and mimicked image across the state change.
			byte savedFrame = this.frameIndex;
			int animKind = this.type == 0 && Enemy.mimicking ? Enemy.mimicType
				: this.type;
			this.setState(this.pickState());
			if (this.type == 0)
			    this.setFrame(savedFrame, animKind);
			if (this.type != 0) {
			    this.takeDamage(this.owner.effect.frameCounter);
			    this.owner.effect.frameCounter = 0;
			}
		    }
		    if (this.owner.effect.kind == 2) {
			this.effectTimer = 7;
			if (this.owner.effect.frameCounter >= this.hitPoints) {
			    this.timer = new Animation(20);
			    this.timer.timestamp = GameScreen.tick;
			    this.timer.frameIndex = 0;
			    this.setState(15);
			} else if (this.owner.effect.frameCounter > 0 && this.owner.type == 0) {
			    this.takeDamage(this.owner.effect.frameCounter);
			    this.owner.effect.frameCounter = 0;
			}
		    }
		}
		// Any path that leaves hitPoints at 0 or below enters dying state 15 with a new timer.
		if (this.hitPoints <= 0) {
		    this.timer = null;
		    this.timer = new Animation(20);
		    this.timer.timestamp = GameScreen.tick;
		    this.timer.frameIndex = 0;
		    this.setState(15);
		}
	    }
	    if (this.timer == null)
		break;
	    this.timer.update();
	    this.effectTimer = 7;
	    return;

	case 14:
	    // Waits for the timer to run out, then returns to a calm state.
	    if (this.timer != null && GameScreen.tick < this.timer.timestamp + this.timer.param) {
		this.timer.update();
		return;
	    }
	    this.setState(this.pickState());
	    if (this.timer != null) {
		this.timer.frameIndex = 0;
		return;
	    }
	    break;

	case 15:
	    // Dying: plays the timer, then counts the kill. Plain enemies add to scoreCounts[type-1],
	    // variant 4 adds to index 3, and other variants add to keyCount. The body is then marked
	    // removed and put back into its cell flat with no hit box, except type 5. Types 0 and 6
	    // also set bonusPending.
	    if (GameScreen.tick < this.timer.timestamp + this.timer.param) {
		this.effectTimer = 7;
		this.timer.update();
		return;
	    }
	    this.effectTimer = 0;
	    this.timer.frameIndex = 0;
	    if (this.type != 0 && this.type != 6) {
		if (this.variant == 0)
		    GameLevel.scoreCounts[this.type - 1] = (byte) (GameLevel.scoreCounts[this.type - 1]
			    + 1);
		else if (this.variant == 4)
		    GameLevel.scoreCounts[3] = (byte) (GameLevel.scoreCounts[3] + 1);
		else
		    GameLevel.keyCount++;
	    }
	    GameLevel.messageTimer = 50;
	    this.removed = true;
	    GameLevel.cellAt(this).remove(this);
	    this.isFlat = true;
	    this.hitHeight = 0;
	    this.hitY = 0;
	    if (this.type != 5)
		GameLevel.cellAt(this).insert(this);
	    if (this.type == 0 || this.type == 6) {
		GameLevel.bonusPending = true;
		break;
	    }
	    break;

	case 12:
	    // high nibble 0xF000 marks the energy bar, low bits are the display countdown
	    this.effectTimer = (short) 61447;
	    // While the owner is draining (state 10), energy falls by the owner effect's moveStep and
	    // the sprite blinks. Once drained, the enemy becomes a follower (16) if fewer than 3 are
	    // present, and goes calm otherwise.
	    if (this.energy > 0) {
		if (this.owner.state == 10) {
		    this.energy -= this.owner.effect.lifeFrames;
		    this.effectTimer = (short) 61447;
		    this.visible = !this.visible;
		    return;
		}
		this.setState(this.pickState());
		return;
	    } else if (GameLevel.enemyCount < 3) {
		this.setState(16);
		return;
	    } else {
		this.setState(this.pickState());
		return;
	    }

	case 18:
	    // Continues the rise started in setState. At the top, type 0 only sets bonusPending. Other
	    // types add their type to timeLeft and count a hit (coinCount for variants), then leave
	    // their cell and go idle.
	    if (this.lastTime < this.moveInterval) {
		this.posY = (int) (this.posY - this.lastTime);
		this.lastTime <<= 1;
		GameLevel.followersActive = true;
		break;
	    }
	    if (this.type == 0) {
		GameLevel.bonusPending = true;
		break;
	    }
	    GameLevel.timeLeft += this.type;
	    if (this.variant == 0)
		GameLevel.hitCounts[this.type - 1] = (byte) (GameLevel.hitCounts[this.type - 1]
			+ 1);
	    else
		GameLevel.coinCount++;
	    GameLevel.cellAt(this).remove(this);
	    GameLevel.followersActive = false;
	    this.setState(0);
	    break;
	}
    }

    /**
     * Per-frame entry point. Type 0 ticks the shared cooldown, then updateAi runs. Type 0 then
     * drops an effect target that no longer matches its state. The bar countdown and walk
     * animation advance, the effect advances during attack or drain, and tracked enemies that
     * leave the screen are discarded.
     */
    public void update() {
	if (this.type == 0 && Enemy.ignoreTimer > 0)
	    Enemy.ignoreTimer--;
	this.updateAi();
	if (this.effect != null && this.effect.target != null) {
	    if (this.effect.target instanceof Enemy) {
		Enemy mon = (Enemy) this.effect.target;
		if (this.type == 0 && this.state != 8 && this.state != 10
			&& this.state != 9 && mon.state != 17 && mon.state != 13
			&& mon.state != 12 && mon.state != 14)
		    this.effect.target = null;
	    } else if (this.type == 0 && this.state != 8 && this.state != 10 && this.state != 9)
		this.effect.target = null;
	}
	// counts down the low 12 bits and keeps the bar-type bits
	if ((this.effectTimer & 4095) > 0)
	    this.effectTimer = (short) (this.effectTimer & 61440 | (this.effectTimer & 4095) - 1);
	else
	    this.effectTimer = 0;
	// The type 0 walk cycle uses the low two bits of animStep: steps 0, 1, 2 and 3 give row
	// offsets 0, 1, 2 and 1 within its three rows per facing. Other types loop animStep from 0 to
	// 5, and the attack pose holds it at 1.
	if (this.type == 0 && !Enemy.mimicking) {
	    if (this.frameIndex == 4 || this.frameIndex == 8) {
		this.animOffset = (byte) (this.facing * 3);
		if ((this.animStep & 1) == 1)
		    this.animOffset++;
		else if ((this.animStep & 2) == 2)
		    this.animOffset += 2;
		this.animStep++;
	    }
	} else if (this.frameIndex == 4 || this.frameIndex == 8) {
	    this.animStep++;
	    if (this.animStep >= 6)
		this.animStep = 0;
	} else if (this.frameIndex == 12 && this.animStep != 1)
	    this.animStep = 1;
	if (this.effect != null && this.state == 8 || this.state == 10)
	    this.effect.step();
	// A tracked type 2 or 3 more than 10 pixels outside the view while the alert is below 3 leaves
	// its cell. Its spawn count is decremented, and so is goal progress for certain level config
	// values at index 4*stage.
	if (this.tracking) {
	    if ((this.posX < GameLevel.scrollX - 10
		    || this.posX > GameLevel.scrollX + GameScreen.screenWidth + 10
		    || this.posY < GameLevel.scrollY - 10
		    || this.posY > GameLevel.scrollY + GameScreen.screenHeight + 10)
		    && (this.type == 3 || this.type == 2) && GameLevel.alertLevel < 3) {
		GameLevel.cellAt(this).remove(this);
		int idx = 4 * GameLevel.stage;
		if (this.type == 3) {
		    GameLevel.spawnedSecond--;
		    if (GameLevel.levelConfig[idx] == 7 || GameLevel.levelConfig[idx] == 10
			    || GameLevel.levelConfig[idx] == 11)
			GameLevel.goalProgress--;
		} else {
		    GameLevel.spawnedFirst--;
		    if (GameLevel.levelConfig[idx] == 1 || GameLevel.levelConfig[idx] == 4
			    || GameLevel.levelConfig[idx] == 6
			    || GameLevel.levelConfig[idx] == 10
			    || GameLevel.levelConfig[idx] == 11)
			GameLevel.goalProgress--;
		}
	    }
	} else if (this.type == 0 && this.waitTimer > 0)
	    this.waitTimer--;
    }

    /**
     * Draws, relative to the scroll position, the effect, shadow, optional badge, sprite row and
     * bar. When facing up (2) with an effect slot other than 1, the effect is drawn first so the
     * body covers it; otherwise it is drawn after the body. On levelType 6, effects are queued in
     * GameLevel.effects instead of being drawn.
     */
    public void draw() {
	if (this.visible) {
	    // The marker shifts 3 pixels toward a horizontal facing.
	    int offset = this.facing == 0 ? -3 : (this.facing == 1 ? 3 : 0);
	    if (this.state == 8 || this.state == 9 || this.state == 10) {
		if (this.facing == 2 && this.effect != null && this.effect.kind != 1
			&& this.marker != null) {
		    this.marker.setPosition(this.effect.startX + offset, this.effect.startY);
		    if (GameLevel.levelType == 6) {
			GameLevel.effects[GameLevel.effectCount] = this.effect;
			GameLevel.effectCount++;
		    } else
			this.effect.render();
		}
	    }
	    // Type 0 blinks during its grace period: it is drawn only when waitTimer is 0 or odd.
	    if (this.type != 0 || (this.type == 0 && (this.waitTimer == 0 || (this.waitTimer & 1) == 1))) {
		if (this.state != 15) {
		    // The shadow is centred horizontally and straddles the bottom edge of the sprite.
		    int drawX = this.posX - GameLevel.scrollX
			    + (TileTable.widths[this.type] - Enemy.shadowImage.getWidth() >> 1);
		    int drawY = this.posY + TileTable.heights[this.type] - GameLevel.scrollY
			    - (Enemy.shadowImage.getHeight() >> 1);
		    if (this.type != 5 && this.type != 37) {
			GameScreen.graphics.setClip(drawX, drawY, Enemy.shadowImage.getWidth(),
				Enemy.shadowImage.getHeight());
			GameScreen.drawImage(Enemy.shadowImage, drawX, drawY);
		    }
		    if (this.variant == 4) {
			drawX = this.posX - GameLevel.scrollX
				+ (TileTable.widths[this.type] >> 1)
				- (TileTable.widths[4] >> 1);
			GameScreen.graphics.setClip(drawX,
				this.posY - GameLevel.scrollY - TileTable.heights[4],
				TileTable.widths[4], TileTable.heights[4]);
			GameScreen.drawImage(
				Enemy.badgeA, drawX - TileTable.offsetX[4], this.posY
					- GameLevel.scrollY
					- TileTable.heights[4] - TileTable.offsetY[4]);
		    } else if (this.variant == 7) {
			drawX = this.posX - GameLevel.scrollX
				+ (TileTable.widths[this.type] >> 1)
				- (TileTable.widths[7] >> 1);
			// badgeB bobs up by 0 to 3 pixels with the tick.
			GameScreen.graphics.setClip(drawX,
				this.posY - GameLevel.scrollY - (GameScreen.tick & 3)
					- TileTable.heights[7],
				TileTable.widths[7], TileTable.heights[7]);
			GameScreen.drawImage(
				Enemy.badgeB, drawX - TileTable.offsetX[7],
				this.posY - GameLevel.scrollY - TileTable.heights[7]
					- TileTable.offsetY[7]
					- (GameScreen.tick & 3));
		    }
		    // Clipping to one tile and shifting the strip image up by row times tile height shows
		    // a single row; row 5 with a tile height of 20 draws the image 100 pixels higher.
		    GameScreen.graphics.setClip(this.posX - GameLevel.scrollX,
			    this.posY - GameLevel.scrollY, TileTable.widths[this.type],
			    TileTable.heights[this.type]);
		    if (this.type == 0 && !Enemy.mimicking)
			GameScreen.drawImage(this.image, this.posX - GameLevel.scrollX,
				this.posY - GameLevel.scrollY
					- this.animOffset * TileTable.heights[this.type]);
		    else if (this.type == 5)
			GameScreen.drawImage(this.image,
				this.posX - GameLevel.scrollX - TileTable.offsetX[this.type],
				this.posY - GameLevel.scrollY - TileTable.offsetY[this.type]);
		    else
			GameScreen.drawImage(this.image, this.posX - GameLevel.scrollX,
				this.posY - GameLevel.scrollY
					- (this.animOffset + this.animStep)
					* TileTable.heights[this.type]);
		}
	    }
	    if ((this.state != 8 && this.state != 9 && this.state != 10)
		    || (this.facing == 2 && this.effect.kind != 1)) {
		if (this.state == 17 || this.state == 14
			|| (this.state == 15 && this.timer != null && this.owner.effect.kind != 0)
			|| this.isFlat) {
		    this.timer.setPosition(this.posX - GameLevel.scrollX + (TileTable.widths[this.type] >> 1),
			    this.posY - GameLevel.scrollY + (TileTable.heights[this.type] >> 1));
		}
	    } else if (this.effect != null && this.marker != null) {
		this.marker.setPosition(this.effect.startX + offset, this.effect.startY);
		if (GameLevel.levelType == 6) {
		    GameLevel.effects[GameLevel.effectCount] = this.effect;
		    GameLevel.effectCount++;
		} else
		    this.effect.render();
	    }
	}
	// The bar is a black frame just above the sprite. Red shows hitPoints*width/max, minus the
	// owner's pending damage on slot 2; 50 of 100 on a 16-wide tile fills 8 pixels. Blue, selected
	// by the 0xF000 bits, shows energy out of 100.
	if ((this.effectTimer & 4095) > 0 && this.state != 15) {
	    GameScreen.graphics.setClip(this.posX - GameLevel.scrollX - 1,
		    this.posY - GameLevel.scrollY - 7,
		    TileTable.widths[this.type] + 2, 7);
	    GameScreen.graphics.setStrokeStyle(0);
	    GameScreen.graphics.setColor(0, 0, 0);
	    GameScreen.graphics.drawRect(this.posX - GameLevel.scrollX - 1,
		    this.posY - GameLevel.scrollY - 4, TileTable.widths[this.type] + 1, 3);
	    GameScreen.graphics.drawLine(this.posX - GameLevel.scrollX - 1,
		    this.posY - GameLevel.scrollY - 4,
		    this.posX - GameLevel.scrollX + TileTable.widths[this.type],
		    this.posY - GameLevel.scrollY - 4);
	    if ((this.effectTimer & (short) 61440) == 0) {
		int barWidth;
		if (this.owner.effect.kind != 2)
		    barWidth = this.hitPoints * TileTable.widths[this.type] / Enemy.maxHitPoints(this.type);
		else
		    barWidth = (this.hitPoints - this.owner.effect.frameCounter) * TileTable.widths[this.type]
			    / Enemy.maxHitPoints(this.type);
		GameScreen.graphics.setColor(255, 0, 0);
		GameScreen.graphics.fillRect(this.posX - GameLevel.scrollX,
			this.posY - GameLevel.scrollY - 3, barWidth, 2);
	    } else {
		int barWidth = this.energy * TileTable.widths[this.type]
			/ (this.type == 2 ? 100 : 100);
		GameScreen.graphics.setColor(0, 0, 255);
		GameScreen.graphics.fillRect(this.posX - GameLevel.scrollX,
			this.posY - GameLevel.scrollY - 3, barWidth, 2);
	    }
	}
    }

    /**
     * Direct movement. A step into the left edge or another actor is undone and the actor goes
     * idle. Otherwise the walk pose is set when turning or starting from idle, with images from
     * mimicType while mimicking and from type 0 otherwise. There is no movement during attack,
     * drain or dying.
     */
    public final void moveLeft() {
        if (this.state == 8 || this.state == 10 || this.state == 15)
            return;
        int mimic = Enemy.mimicking ? Enemy.mimicType : 0;
        this.posX -= this.moveStep;
        if (this.posX <= 0 || GameLevel.findNearestActor(this) != null) {
            this.posX += this.moveStep;
            this.revertMove();
            return;
        }
        if (this.facing != 0 || this.frameIndex == 0) {
            this.facing = 0;
            this.setFrame(this.moveStep <= GameLevel.maxSkill ? 4 : 8, mimic);
        }
    }

    /**
     * Works like moveLeft, except that the right-edge test includes the tile width.
     */
    public final void moveRight() {
        if (this.state == 8 || this.state == 10 || this.state == 15)
            return;
        int mimic = Enemy.mimicking ? Enemy.mimicType : 0;
	this.posX += this.moveStep;
	if (this.posX + TileTable.widths[this.type] >= GameLevel.mapWidth
		|| GameLevel.findNearestActor(this) != null) {
	    this.posX -= this.moveStep;
	    this.revertMove();
	    return;
	}
	if (this.facing != 1 || this.frameIndex == 0) {
	    this.facing = 1;
	    this.setFrame(this.moveStep <= GameLevel.maxSkill ? 4 : 8, mimic);
	}
    }

    /**
     * Works like moveLeft, except that y at or below 16 counts as the top edge.
     */
    public final void moveUp() {
        if (this.state == 8 || this.state == 10 || this.state == 15)
            return;
        int mimic = Enemy.mimicking ? Enemy.mimicType : 0;
	this.posY -= this.moveStep;
	if (this.posY <= 16 || GameLevel.findNearestActor(this) != null) {
	    this.posY += this.moveStep;
	    this.revertMove();
	    return;
	}
	if (this.facing != 2 || this.frameIndex == 0) {
	    this.facing = 2;
	    this.setFrame(this.moveStep <= GameLevel.maxSkill ? 4 : 8, mimic);
	}
    }

    /**
     * Works like moveLeft, except that the bottom-edge test includes the tile height.
     */
    public final void moveDown() {
        if (this.state == 8 || this.state == 10 || this.state == 15)
            return;
        int mimic = Enemy.mimicking ? Enemy.mimicType : 0;
	this.posY += this.moveStep;
	if (this.posY + TileTable.heights[this.type] >= GameLevel.mapHeight
		|| GameLevel.findNearestActor(this) != null) {
	    this.posY -= this.moveStep;
	    this.revertMove();
	    return;
	}
	if (this.facing != 3 || this.frameIndex == 0) {
	    this.facing = 3;
	    this.setFrame(this.moveStep <= GameLevel.maxSkill ? 4 : 8, mimic);
	}
    }

    /**
     * Returns to idle after a blocked move, except in states 8, 10, 11 and 17; type 0 also
     * refreshes its followers.
     */
    public final void revertMove() {
	if (this.state == 8 || this.state == 10 || this.state == 11 || this.state == 17)
	    return;
        int mimic = this.type == 0 && Enemy.mimicking ? Enemy.mimicType : 0;
        if (this.frameIndex != 0)
            this.setFrame(0, mimic);
	if (this.type == 0)
	    GameLevel.refreshFollowers();
    }

    /**
     * Turns toward a destination, checking the x axis first, and sets the target on that axis.
     * When turning from a vertical facing it stores a jitter of frameStartTime & offset, which is
     * 0 to 3 for offset 3; reversing on the same axis keeps the old jitter. Example: pos 50, dest
     * 100, facing 3 and time bits ending in 10 give offsetX 2, facing 1 and targetX 102.
     */
    public final void moveTowards(int destX, int destY, int offset) {
	if (destX > this.posX - this.offsetX) {
	    if (this.facing != 1) {
		if (this.facing != 0)
		    this.offsetX = (byte) (GameScreen.frameStartTime & offset);
		this.facing = 1;
		this.setFrame(this.moveStep <= GameLevel.maxSkill && this.type != 3 ? 4 : 8, this.type);
	    }
	    this.targetX = destX + this.offsetX;
	} else if (destX < this.posX - this.offsetX) {
	    if (this.facing != 0) {
		if (this.facing != 1)
		    this.offsetX = (byte) (GameScreen.frameStartTime & offset);
		this.facing = 0;
		this.setFrame(this.moveStep <= GameLevel.maxSkill && this.type != 3 ? 4 : 8, this.type);
	    }
	    this.targetX = destX + this.offsetX;
	} else if (destY < this.posY - this.offsetY) {
	    if (this.facing != 2) {
		if (this.facing != 3)
		    this.offsetY = (byte) (GameScreen.frameStartTime & offset);
		this.facing = 2;
		this.setFrame(this.moveStep <= GameLevel.maxSkill && this.type != 3 ? 4 : 8, this.type);
	    }
	    this.targetY = destY + this.offsetY;
	} else if (destY > this.posY - this.offsetY) {
	    if (this.facing != 3) {
		if (this.facing != 2)
		    this.offsetY = (byte) (GameScreen.frameStartTime & offset);
		this.facing = 3;
		this.setFrame(this.moveStep <= GameLevel.maxSkill && this.type != 3 ? 4 : 8, this.type);
	    }
	    this.targetY = destY + this.offsetY;
	}
    }

    /**
     * Full health per type, used when resetting and for the bar ratio: type 1 has 50, type 2 has
     * 75, type 3 and unlisted types have 100, type 4 has 150, and type 65 has 200.
     */
    public static final short maxHitPoints(int type) {
	switch (type) {

	case 2:
	    return 75;
	case 3:
	    return 100;
	case 4:
	    return 150;
	case 65:
	    return 200;
	case 1:
	    return 50;
	default:
	    return 100;
	}
    }
}
