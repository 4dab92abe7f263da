/**
 * Base world object holding a position, a type index into TileTable for its image, size and hit
 * band, and a flag field whose low 16 bits mark a running animation. create turns a type code into
 * the matching subclass, and the constructor copies hit data from TileTable. update times the
 * animation and runs a rise-and-remove sequence driven by fallDelta, which is static and so shared
 * by all objects.
 */
public class GameObject {
    public Animation animation;
    public int posX;
    public int posY;
    public byte hitY;
    public byte hitHeight;
    public byte type;
    public boolean isFlat;
    public int flags;
    public static int fallDelta;
    public static int maxFallDelta;
    public Enemy owner;
    
    /**
     * The checks run in order, so type 6 becomes a Rider before the 1 to 7 range is reached.
     * Within that range the Enemy gets only the x offset, as a byte, and type 4 is passed as 2
     * while GameLevel.stage is below 7.
     */
    public static final GameObject create(int xOffset, int yOffset, int the_type) {
        if (the_type == 0 || the_type == 37) {
            return new Enemy(xOffset, yOffset, the_type);
        } else if (the_type >= 12 && the_type <= 35) {
            return new Overlay(xOffset, yOffset, the_type);
        } else if (the_type == 6) {
            return new Rider(xOffset, yOffset, the_type);
        } else if (the_type >= 1 && the_type <= 7) {
            Enemy e=null;
            if (the_type==4 && GameLevel.stage<7) {
                e=new Enemy((byte)xOffset, 2);
            } else {
                e=new Enemy((byte)xOffset, the_type);
            }
            return e;
        } else if (the_type == 65) {
            return new CompositeObject(xOffset, yOffset, the_type);
        } else {
            return new GameObject(xOffset, yOffset, the_type);
        }
    }
    
    public static final boolean isPlatform(int type) {
        return (type != 6 && type >= 1 && type <= 7);
    }
    public GameObject(int posX, int posY, int type) {             
        this.posX = posX;
        this.posY = posY;
        this.type = (byte)type;
        
        // Without a tile image, hitY and hitHeight stay 0 and isFlat stays false, so such an
        // object never counts as flat.
        if (TileTable.getTileImage(this.type) != null) {
            hitY = (byte)TileTable.hitY[this.type];
            hitHeight = (byte)TileTable.hitHeight[this.type];
            if (hitY == 0 && hitHeight == 0) isFlat = true; else isFlat = false;
        }
    }
    
    public void dispose() {
    }
    
    public final boolean containsPoint(int x, int y) {
        return (x >= posX - GameLevel.scrollX && x <= ((posX-GameLevel.scrollX) + TileTable.widths[type]) &&
                y >= posY - GameLevel.scrollY && y <= ((posY-GameLevel.scrollY) + TileTable.heights[type]));
    }
    public void draw() {
        if (TileTable.getTileImage(type)==null) return;                
        
        GameScreen.drawImage(TileTable.getTileImage(type), posX - GameLevel.scrollX - TileTable.offsetX[type], posY - GameLevel.scrollY - TileTable.offsetY[type]);
        if ((flags & 0xffff) != 0 && animation!=null) animation.setPosition(posX-GameLevel.scrollX+(TileTable.widths[type]>>1), posY-GameLevel.scrollY+(TileTable.heights[type]>>1));
    }
    
    public void update() {
        // The animation ends once tick reaches timestamp plus param, except that holding key mask
        // 16 in level type 0 keeps an animation of kind 5 running.
        if ((flags & 0xffff) != 0 && animation!=null) {
            if (GameScreen.tick >= (animation.timestamp+(int)animation.param) &&
                !((GameScreen.heldKeyMask(16)!=0) && GameLevel.levelType==0 && (animation.kind==5))) {
                flags &= ~0xffff;
                if (GameLevel.levelType==6) {
                    GameLevel.cellAt(this).remove(this);  // uit lijst halen
                    GameLevel.gemCount++;
                    GameLevel.messageTimer=50;
                }           
                
            } else animation.update();
        }
        if (((flags & 0xffff) != 0) && animation==null) flags &= ~0xffff;
        
        // Any set bit above the lowest four starts the rise. Each call moves the object up by
        // fallDelta and doubles it, so a maximum of 16 gives steps of 1, 2, 4 and 8 and then
        // removal. With fallDelta at 0 it never grows.
        if (flags >> 4 != 0) {
            if (fallDelta < maxFallDelta) {
                posY -= fallDelta;
                fallDelta <<= 1;
            } else {
                if (type==58) {
                    GameLevel.timeLeft+=3;
                    GameLevel.ammoCount++;
                    GameLevel.messageTimer=50;
                } else if (this instanceof Overlay) {
                    ((Overlay)this).activate();
                }
                
                GameLevel.cellAt(this).remove(this);
            }
        }
    }
}
