/*
 * Keeps one level cell's objects in two Vectors: solid objects ordered by foot line (posY plus
 * hitHeight), so that lower ones draw later, and flat objects in overlays. load reads spawn
 * records relative to the cell origin. Each frame, updateList updates everything, hands objects
 * that leave the cell to GameLevel.pendingActors and re-sorts. start and advance step through the
 * visible objects for drawing and return each foot line, so a caller can interleave its own
 * drawing. After clear both lists are null and the manager cannot be used again.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ObjectManager {
    /**
     * Ordered ascending by foot line through insert and sortList; spawn appends without ordering,
     * and updateList later detects and corrects this.
     */
    public Vector objects;
    public Vector overlays;
    /**
     * World position of the cell. Spawned objects are offset from it, and updateList keeps an
     * object only while its foot point lies in the tileWidth by tileHeight area starting here.
     */
    public int originX, originY;
    public boolean needsSort;
    
    public ObjectManager(int ox, int oy) {
        objects = new Vector();
        overlays = new Vector();
        
        originX = ox;
        originY = oy;
    }
    
    /**
     * Platform types use dx and dy as absolute coordinates, limited by the byte range to
     * -128..127. Types 66 to 77 set off an Explosion of kind type minus 66 and store nothing. A
     * type 65 object's child is appended right after it, so the child is also updated and sorted.
     */
    public final void spawn(byte dx, byte dy, byte type) {
        GameObject go = null;
        if (GameObject.isPlatform(type)) {
            // platform: coördinaten zonder origin
            go = GameObject.create(dx, dy, type);
        } else if (type >= 66 && (type <= 77)) {
            Explosion ex = new Explosion(type - 66, originX+dx, originY+dy);
            ex.explode();
        } else {
            go = GameObject.create(originX + dx, originY + dy, type);
        }
        
        if (go != null) {
            if (go.isFlat) {
                overlays.addElement(go);
            } else {
                objects.addElement(go);
                if (go.type == 65) {
                    objects.addElement(((CompositeObject)(go)).child);
                }
            }
        }
    }
    
    /**
     * Inserts before the first element whose foot line is strictly greater, so equal keys land
     * after existing ones: keys 10, 20, 20, 30 take a new 20 at index 3.
     */
    public final void insert(GameObject go) {
        if (go==null) return;

        if (go.isFlat) {
            for (int j=0; j<overlays.size(); ++j) {
                GameObject a=(GameObject)overlays.elementAt(j);
                if (go.posY+go.hitHeight < a.posY+a.hitHeight) {
                    overlays.insertElementAt(go, j);
                    return;
                }
            }
            
            overlays.addElement(go);
        } else {
            for (int i=0; i<objects.size(); ++i) {
                GameObject a=(GameObject)objects.elementAt(i);
                if (go.posY+go.hitHeight < a.posY+a.hitHeight) {
                    objects.insertElementAt(go, i);
                    return;
                }
            }
            
            // go mag achteraan in '2D' systeem
            objects.addElement(go); 
        }
    }
    
    /**
     * The list is chosen by isFlat, so isFlat must not change while the object is stored.
     */
    public final void remove(GameObject a_object) {
        if (a_object.isFlat) overlays.removeElement(a_object);
        else objects.removeElement(a_object);
    }
    
    /**
     * The count is a signed byte, so a first byte of 128 or more gives a negative count and no
     * records are read. With a count of 2, the method reads 7 bytes in all.
     */
    public final void load(DataInputStream in) throws IOException{
        // per object drie bytes lezen: type, dx, dy
        byte count=in.readByte();
        
        for (int i=0; i<count; ++i) {
            byte gotype=in.readByte();
            byte dx=in.readByte();
            byte dy=in.readByte();
            
            spawn(dx, dy, gotype);
        }
    }
    
    /**
     * Compares world coordinates inclusively against the screen window at the scroll position.
     * With scrollX 100 and a width of 16, posX 84 still counts as visible.
     */
    public final static boolean isVisible(GameObject go) {
        int w=0;
        int h=0;
        if (go instanceof SizedObject) {
            w+=((SizedObject)(go)).width;
            h+=((SizedObject)(go)).height;
        } else {
            w=TileTable.widths[go.type];
            h=TileTable.heights[go.type];
        }
        return (go.posX + w >= GameLevel.scrollX && GameLevel.scrollX+GameScreen.screenWidth >= go.posX && 
                go.posY + h >= GameLevel.scrollY && GameLevel.scrollY+GameScreen.screenHeight >= go.posY);
    }
    
    /**
     * Inclusive on every side, so boxes that only share an edge overlap.
     */
    public final static boolean overlaps(int minX1, int minY1, int maxX1, int maxY1,
                                          int minX2, int minY2, int maxX2, int maxY2) {
        return (maxX1 >= minX2 && maxX2 >= minX1 && maxY1 >= minY2 && maxY2 >= minY1);
    }

    /**
     * The vertical band runs from posY + hitY to posY + hitHeight, so hitHeight is an offset from
     * posY rather than a height.
     */
    public final static boolean collides(GameObject go1, GameObject go2) {
        return overlaps(go1.posX, go1.posY+go1.hitY, go1.posX + TileTable.widths[go1.type], go1.posY + go1.hitHeight,
                        go2.posX, go2.posY+go2.hitY, go2.posX + TileTable.widths[go2.type], go2.posY + go2.hitHeight);
    }
    
    /**
     * Scans from the end, so the largest foot lines are tested first and the first overlap is
     * returned. Overlays touched by the controlled object are activated but never returned, and
     * the scan continues past them.
     */
    public final GameObject findHit(int minX, int minY, int maxX, int maxY, GameObject refObject) {
        // 'sweep' door de lijst
        for (int i=objects.size()-1; i>=0; --i) {
            GameObject go=(GameObject)objects.elementAt(i);
            
            if (!go.equals(refObject)) {
                if ((!(go instanceof Enemy)) || (((Enemy)go).state != 16 && ((Enemy)go).effectTimer <= 0)) { // Enemy met toestand 16 of stunTimer > 0: negeer
                    if (refObject instanceof Enemy && ((Enemy)refObject).waitTimer > 0 && (go.type >= 59 && go.type <= 64)) continue;

                    if (refObject == GameLevel.controlled && go instanceof Overlay) {
                        if (overlaps(minX, minY, maxX, maxY,
                                     go.posX, go.posY + go.hitY, go.posX + TileTable.widths[go.type], go.posY + go.hitHeight)) {
                            ((Overlay)go).activate();
                        }
                    } else {
                        // AABB (Axis Aligned Bounding Box) intersectietest
                        int go_maxX=0;
                        
                        if (go instanceof SizedObject) {
                            go_maxX=((SizedObject)(go)).width;
                        } else {
                            go_maxX=TileTable.widths[go.type];
                        }
                        
                        if (overlaps(minX, minY, maxX, maxY,
                                     go.posX, go.posY + go.hitY, go.posX + go_maxX, go.posY + go.hitHeight)) {
                            return go;
                        }
                    }
                }
            }
        }
        return null;    // geen hit
    }
    
    /**
     * Tests only Enemy objects, without the state filter of findHit, and always uses the TileTable
     * width.
     */
    public final GameObject findEnemy(int minX, int minY, int maxX, int maxY, GameObject a_object) {
        for (int i=objects.size()-1; i>=0; --i) {
            GameObject go=(GameObject)objects.elementAt(i);
            
            if (go instanceof Enemy && !go.equals(a_object)) {
                if (overlaps(minX, minY, maxX, maxY,
                             go.posX, go.posY + go.hitY, go.posX + TileTable.widths[go.type], go.posY + go.hitHeight)) {
                    return go;
                }
            }
        }
        return null;
    }
    
     /**
      * Only Enemies closer than radius are changed. Each takes GameLevel.vehicle as owner, half
      * its moveStep and state 7. Those with effectTimer at or below zero also get an Animation(20)
      * stamped with the current tick and move to state 15.
      */
     public final void nudgeAway(GameObject go, int radius) {
        // voor vehikel: duw weg
        for (int i=0; i<objects.size(); ++i) {
            GameObject a=(GameObject)objects.elementAt(i);
            if (a==null) continue;
            
            if (a instanceof Rider || a instanceof SizedObject
                 || (a instanceof Enemy && (((Enemy)a).state==16 || ((Enemy)a).state==15 || ((Enemy)a).state==17))) continue;
            if (a!=go) {
                int dist=Geometry.distance(go.posX, a.posX, go.posY, a.posY);
                if (dist < radius) {
                    if (a instanceof Enemy) {
                        ((Enemy)a).owner=GameLevel.vehicle;
                        ((Enemy)a).moveStep=(byte)(((Enemy)a).owner.moveStep>>1);
                        ((Enemy)a).state=7;
                        if (((Enemy)a).effectTimer <= 0) {
                            ((Enemy)a).timer=new Animation(20);
                            ((Enemy)a).timer.timestamp=GameScreen.tick;
                            ((Enemy)a).timer.frameIndex = 0;
                            ((Enemy)a).setState(15);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Among objects within a margin of 3, the first one found of type 58 or an Enemy is returned
     * at once. Otherwise the result is the last object the backward scan met, which is the one
     * with the lowest index, or null if nothing overlaps.
     */
    public final GameObject findNear(GameObject a_object) {
        GameObject go=null;
        for (int i=objects.size()-1; i>=0; --i) {
            GameObject a=(GameObject)objects.elementAt(i);

            if (a==a_object) continue;
            if (!Geometry.boxesOverlap(a_object, a, 3)) continue;
            if (a.type == 58) {
                go = a;
                return go;
            } else if (a instanceof Enemy) {
                go = a;
                return go;
            } else {
                go = a;
            }
        }
        
        return go;
    }
    
    /**
     * Only times below 65536, which is 1.0 in 16.16, beat the start value, so a target must be
     * reached within one (dx, dy) step. With no hit the result is null and lastDistance is 65536.
     */
    public final GameObject findNearest(int x, int y, int dx, int dy, GameObject refObject) {
        // 'sweep' door de lijst
        int closest=65536;
        GameObject result=null;
        
        for (int i=objects.size()-1; i>=0; --i) {
            GameObject go=(GameObject)objects.elementAt(i);
            if (go==refObject) continue;
            // Types 1 to 7 are candidates only when the reference object has type 0.
            if (go.type >= 1 && go.type <= 7 && refObject.type != 0) continue;
            
            if ((!(go instanceof Enemy)) || (((Enemy)go).state != 16 && ((Enemy)go).state != 15)) { // negeer Enemy in toestand 15 of 16
                // bij een CompositeObject het kind-object nemen
                if (go instanceof CompositeObject && go.type==65) {
                    if (((CompositeObject)(go)).child!=null) {
                        go=((CompositeObject)(go)).child;
                    }
                }
                
                int go_maxX=0;
                if (go instanceof SizedObject) {
                    go_maxX=((SizedObject)(go)).width;
                } else {
                    go_maxX=TileTable.widths[go.type];
                }
            
                int dist=sweepTime(x, y, dx, dy,
                                           go.posX, go.posY + go.hitY, go.posX + go_maxX, go.posY + go.hitHeight);
                if (dist!=-1) {
                    if (dist < closest) {
                        closest=dist;
                        result=go;
                    }
                }
            }
        }
        
        GameLevel.lastDistance=closest; // houdt min. afstand bij
        return result;
    }

    /**
     * Each axis narrows the interval [low, high]. Because low starts at 0, the part of the ray
     * behind the origin is ignored and a start inside the box returns 0. From (0, 0) with dx 10
     * and dy 0, against x 20..30 and y -5..5, t0 is 131072 and t1 is 196608, so the result is
     * 131072, which is 2.0. Coordinate differences of 32768 or more overflow the shift.
     */
    private final static int sweepTime(int x, int y, int dx, int dy, // straal: oorsprong en richting
                                   int minX2, int minY2, int maxX2, int maxY2) { // box van het object
/*
* Compute time t (16.16 fixed point) at which the ray from (x, y) along (dx, dy) first touches box B.
* -1 means never.
*/        
        int low = 0;                  // initial t
        int high = 0x7fffffff; // initial t
        int t0, t1;          // test occurences

        // check X-axis
        if (dx == 0) {
            if (x > maxX2 || x < minX2) 
                return -1;
        }
        else {
            t0 = ((minX2-x)<<16)/dx; // left edge
            t1 = ((maxX2-x)<<16)/dx; // right edge
            if (t0 > t1) { int t = t0; t0 = t1; t1 = t; } // put in right order

            if (t0 > low) low = t0;
            if (t1 < high) high = t1;
        }

        // check Y-axis
        if (dy == 0) {
            if (y > maxY2 || y < minY2) 
                return -1;
        }
        else {
            t0 = ((minY2-y)<<16)/dy;
            t1 = ((maxY2-y)<<16)/dy;
            if (t0 > t1) { int t = t0; t0 = t1; t1 = t; }
        
            if (t0 > low) low = t0;
            if (t1 < high) high = t1;
        }
        // An empty interval covers boxes wholly behind the origin as well as axis ranges that
        // never coincide.
        if (low > high) 
            return -1;
    
        return low;
    }
    
    /**
     * Clipping to the tile size keeps each overlay image inside its own rectangle.
     */
    public final void drawAll() {
        for (int i=0; i<overlays.size(); ++i) {
            GameObject g=(GameObject)overlays.elementAt(i);
            if (isVisible(g)) {
                GameScreen.graphics.setClip(g.posX-GameLevel.scrollX, g.posY-GameLevel.scrollY, TileTable.widths[g.type], TileTable.heights[g.type]);
                g.draw();           
            }
        }
    }
    
    private int index;
    private GameObject current;
    /**
     * Draws the object found by the previous start or advance call, then returns the next visible
     * foot line, or -1 at the end. Call it only while the last start or advance call returned
     * something other than -1, because current must be set.
     */
    public final int advance() {
        // next object (if any) ,-1: laatste
        GameScreen.graphics.setClip(current.posX-GameLevel.scrollX, current.posY-GameLevel.scrollY, 
                                    (current instanceof SizedObject ? ((SizedObject)(current)).width : TileTable.widths[current.type]),
                                    (current instanceof SizedObject ? ((SizedObject)(current)).height : TileTable.heights[current.type]));
        current.draw();
        
        do {
            index++;
            if (index>=objects.size()) return -1;
            
            current=(GameObject)objects.elementAt(index);
        } while (!isVisible(current));
        
        return current.posY+current.hitHeight;
    }
    
    /**
     * Resets the cursor without drawing and returns the first visible foot line, or -1 if there is
     * none.
     */
    public final int start() {
        // eerste zichtbare object (if any), -1: geen
        index=0;
        if (index>=objects.size()) return -1;
        current=(GameObject)objects.elementAt(index);
        while (!isVisible(current)) {
            index++;
            if (index>=objects.size()) return -1;
            current=(GameObject)objects.elementAt(index);
        }
        return current.posY+current.hitHeight;
    }
    
    /**
     * Picks the closest Enemy other than e, not in state 15, 16 or 17, that lies on the side e
     * faces and not beyond that screen edge. By the position tests, facing 0 is left, 1 is right,
     * 2 is up and 3 is down. The distance plus 15 must stay under 5000.
     */
    public final GameObject nearestTarget(Enemy e) {
        int closest=5000;
        GameObject result=null;
        
        for (int i=0; i<objects.size(); ++i) {
            GameObject other=(GameObject)objects.elementAt(i);
            if (other==e) continue;
            
            if (!(other instanceof Enemy)) continue;
            if (((Enemy)other).state==16 || ((Enemy)other).state==15 || ((Enemy)other).state==17) continue;
            
            if (!(e.facing==0 && e.posX >= other.posX && other.posX-GameLevel.scrollX > 0 - TileTable.widths[other.type]) &&
                !(e.facing==1 && e.posX <= other.posX && other.posX-GameLevel.scrollX < GameScreen.screenWidth) &&
                !(e.facing==2 && e.posY >= other.posY && other.posY-GameLevel.scrollY > 0 - TileTable.heights[other.type]) &&
                !(e.facing==3 && e.posY <= other.posY && other.posY-GameLevel.scrollY < GameScreen.screenHeight)) continue;
             
            int dist1=0;
            dist1=Geometry.distance(e.posX, other.posX, e.posY, other.posY);
            if (other instanceof Enemy) dist1+=15;
            if (dist1 < closest) {
                // The target must also fall in a cone: the sideways gap may be at most half the
                // gap along the facing. Facing 1 with an x gap of 40 accepts a y gap of 20 but not
                // 25.
                if (e.facing==2 || e.facing==3) {
                    // bewegen verticaal
                    int dx=e.posX-other.posX;
                    if (dx<0) dx*=-1;
                    int dy=e.posY-other.posY;
                    if (dy<0) dy*=-1;
                    dy=dy>>1;
                    if (dx <= dy) {
                        closest=dist1;
                        result=other;
                    }
                } else {
                    // bewegen horizontaal
                    int dx=e.posX-other.posX;
                    if (dx<0) dx*=-1;
                    int dy=e.posY-other.posY;
                    if (dy<0) dy*=-1;
                    dx=dx>>1;
                    if (dy <= dx) {
                        closest=dist1;
                        result=other;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * An object leaving the cell is moved to pendingActors, and i steps back because the removal
     * shifts the next object into slot i.
     */
    public final void updateList() {
        GameObject go=null;
        for (int i=0; i<objects.size(); ++i) {
            GameObject previous=go;
            go=(GameObject)objects.elementAt(i);
            go.update();
            if (!go.isFlat) {
                if (go.posX<originX || go.posY+go.hitHeight<originY || 
                    go.posX>=originX+GameLevel.tileWidth || go.posY+go.hitHeight>=originY+GameLevel.tileHeight) {
                    remove(go);
                    GameLevel.pendingActors[GameLevel.pendingCount++]=go;
                    i--;
                } else if (previous != null) {
                    if (go.posY+go.hitHeight < previous.posY+previous.hitHeight) {
                        needsSort=true;    // niet in lijn
                    }
                }
            }
        } if (needsSort) sortList();    // sorteren op y-as
    }
    
    /**
     * Makes one forward pass, which carries larger foot lines toward the end, and one backward
     * pass, which carries smaller ones toward the front. needsSort stays true while swaps happen,
     * so later frames repeat the passes. Keys 30, 10, 20 become 10, 20, 30 in the forward pass.
     */
    private final void sortList() {
        int i;

        needsSort=false;

        if (objects.size()==0) return;

        GameObject current0 = (GameObject)objects.firstElement();

        // bubblesort
        for (i = 1; i < objects.size(); i ++) {
            GameObject previous0 = current0;
            current0 = (GameObject)objects.elementAt(i);
            
            // swap?
            if (current0.posY+current0.hitHeight < previous0.posY+previous0.hitHeight) {
                objects.setElementAt(current0, i-1);
                objects.setElementAt(previous0, i);
                
                // The larger element keeps moving, so it is compared again at the next index.
                current0 = previous0;
                
                needsSort=true;
            }
        }
        
        GameObject next=(GameObject)objects.lastElement();
        for (i=objects.size()-2; i>=0; --i) {
           GameObject current = next;
           next=(GameObject)objects.elementAt(i);
               
           if (next.posY+next.hitHeight > current.posY+current.hitHeight) {
               // swap
               objects.setElementAt(next, i+1);
               objects.setElementAt(current, i);
               next=current;
               
               needsSort=true;
           } 
       }
    }
    /**
     * Nulls both lists and current after disposing every object, so any later call that touches a
     * list throws a NullPointerException.
     */
    public final void clear() {
        for (int i=0; i<objects.size(); ++i) {
            GameObject a=(GameObject)objects.elementAt(i);
            a.dispose();
        }
        for (int i=0; i<overlays.size(); ++i) {
            GameObject a=(GameObject)overlays.elementAt(i);
            a.dispose();
        }
        objects.removeAllElements();
        overlays.removeAllElements();
        
        objects=null;
        overlays=null;
        current=null;
    }
}
