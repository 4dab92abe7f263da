/**
 * Game object whose type picks a fixed array of one or two frame values (types 8 to 11), or for
 * type 65 an attached child Enemy placed 10 to the right of and 23 below its own position. The
 * constructor calls resetFrames after the base constructor has stored the type. update lets go of
 * the child once it is flagged removed, and draw paints the child after this object when the
 * child's type is 5.
 */
public final class CompositeObject extends GameObject {
    
    public GameObject child;
    public byte frameCount;
    public byte[] frames;
    public byte phase;
    
    /**
     * Types other than 8 to 11 and 65 leave frames, frameCount and child untouched, while phase is
     * reset to zero for every type.
     */
    public final void resetFrames() {
        switch (type) {
            case 8:
                frameCount = 1;
                frames = new byte[frameCount];
                GameScreen.random.nextInt();
                frames[0] = 64;
                break;
                
            case 9:
                frameCount = 1;
                frames = new byte[frameCount];
                GameScreen.random.nextInt();
                frames[0] = 63;
                break;       
                
            case 10:
                frameCount = 2;
                frames = new byte[frameCount];
                GameScreen.random.nextInt();
                frames[0] = 59;
                frames[1] = 62;
                break;
                
            case 11:
                frameCount = 2;
                frames = new byte[frameCount];
                GameScreen.random.nextInt();
                frames[0] = 60;
                frames[1] = 61;
                break;
                
            case 65: // vijand
                child=new Enemy(posX+10, posY+23, 5);
                break;
        }
        phase=0;
    }
    
    public CompositeObject(int posX, int posY, int type) {
        super(posX, posY, type);
        resetFrames();
    }
    
    public final void update() {
        super.update();
        
        if (child!=null) {
            if (child instanceof Enemy) { // dode vijand loslaten
                if (((Enemy)(child)).removed) {
                    child=null;
                }
            }
        }
    }
    
    public final void draw() {
        super.draw();
        if (child!=null) {
            if (child.type==5) {
                child.draw();
            }
        }
    }
    
}
