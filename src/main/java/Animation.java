/*
 * Plays sprite-sheet animations. loadRecords reads 24 animation templates from
 * Geometry.loadData(0). The int constructor copies one template into an instance that can play,
 * and that instance shares the template's frame list. update steps the current frame on a tick
 * schedule, and setPosition or draw blits that frame into GameScreen.graphics from one of four
 * sheet images loaded on first need. The templates, the images and the pingPong switch are static,
 * so every instance shares them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Animation
{
    /**
     * Resource ids passed to Geometry.loadImage; an imageIndex of 0 to 3 picks an entry here and
     * the matching slot in images.
     */
    public static int imageResourceIds[] = new int[] { 3, 59, 12, 57 };
    
    /**
     * Sheet images shared by all instances, filled by the constructor on demand or all at once by
     * loadImages; a null slot makes draw skip drawing.
     */
    public static Image[] images = new Image[4];
    
    /**
     * When set, kind 1 animations play frames 0 to 3 once and then loop from frame 4 to lastFrame;
     * when clear they cycle frames 0 to 3.
     */
    public static boolean pingPong = false;
    
    /**
     * kind holds the template's index in records, because loadRecords passes its loop counter as
     * the id.
     */
    public byte imageIndex, frameIndex, kind;
    /**
     * lastFrame is frameCount - 1; frameCount is read as a signed byte, so a template holds at
     * most 127 frames.
     */
    public short frameCount, lastFrame;
    public boolean looping;
    /**
     * One Frame per step; an instance built from a template holds the same Vector object as the
     * template.
     */
    public Vector frames;
    /**
     * Top-left corner where draw places the current frame.
     */
    public int posX, posY;
    // Fixed-point position of a kind 7 side shot, moved by Effect.step.
    public int x, y;
    /**
     * A frame advances on every (speed + 1)th update call, so speed 0 steps on each call.
     */
    public byte speed = (byte)0;
    public byte tickCounter = (byte)0;
    /**
     * param holds the template's low nibble, 0 to 15.
     */
    public long timestamp, param;
    /**
     * Reset to 0 by the int constructor and not otherwise touched here.
     */
    public int loopCounter, frameTimer;

    
    /**
     * Templates in file order, indexed by the id given to the int constructor.
     */
    public static Vector records = new Vector(24);
    public static boolean loaded = false;

    /**
     * Counts calls in tickCounter; when the count reaches speed, the frame steps by the kind's
     * rule and the counter restarts from 0.
     */
    public final void update()
    {
	if( this.tickCounter == this.speed )
	{
		if ( this.looping )
		{
                        if( this.kind == 1)
                        {
                            if (Animation.pingPong)
                            {
                                // Past lastFrame the index wraps to 4, so frames 0 to 3 play only
                                // once as an opening run.
                                this.frameIndex = (byte)(this.frameIndex >= this.lastFrame ? 4 : (this.frameIndex + 1));
                            }
                            else
                            {
                                // Ignores lastFrame and cycles the first four frames: 0, 1, 2, 3,
                                // 0.
                                this.frameIndex = (byte) (this.frameIndex >= 3 ? 0 : (byte) (this.frameIndex + 1));
                            }
                        }
                        else if( this.kind == 18)
                        {
                            // With 8 frames the order is 0 to 7, then 4, 5, 6, 7, 4 and so on.
                            this.frameIndex = (byte) (this.frameIndex >= this.lastFrame ? 4 : (byte) (this.frameIndex + 1));
                        }
                        else
                        {
                            this.frameIndex = (byte) (this.frameIndex >= this.lastFrame ? 0 : (byte) (this.frameIndex + 1));
                        }
		}
		else
		{
			// Non-looping animations hold on lastFrame once they reach it.
			if ( this.frameIndex != this.lastFrame )
			{
				this.frameIndex++;
			}
		}
		this.tickCounter = (byte) 0;
	}
	else
	{
		this.tickCounter++;
	}
    }


   /**
    * Builds a playable instance from template id, loading all templates on first use; id must be
    * below the number of records read, at most 24, or elementAt throws.
    */
   public Animation(  int id )
     {
	
        if ( !loaded )
        {
            Animation.loadRecords( this.getClass() );
        }
        
        imageIndex = ((Animation)Animation.records.elementAt(id)).imageIndex;
        looping = ((Animation)Animation.records.elementAt(id)).looping;
        frameCount = ((Animation)Animation.records.elementAt(id)).frameCount;
        // frameCount 6 gives lastFrame 5.
        lastFrame = (short)(byte)(frameCount - 1);
        speed = ((Animation) Animation.records.elementAt(id)).speed;
        param = ((Animation) Animation.records.elementAt(id)).param;
        kind = ((Animation) Animation.records.elementAt(id)).kind;
        frameIndex = 0;
        loopCounter = 0;
        frameTimer = 0;
        // Loads the sheet only if it is not cached yet, so instances that use the same sheet share
        // one Image.
        if (Animation.images[imageIndex] == null)
        {
            Animation.images[imageIndex] = Geometry.loadImage(Animation.imageResourceIds[imageIndex]);
        }

        // The template's list is shared, not copied, so a change to it shows in every instance of
        // that template.
        frames = ((Animation) Animation.records.elementAt(id)).frames;

        // kind 21 steps a frame on every update whatever its template speed.
        if ( kind == (byte)21)
        {
            speed = (byte) 0;
        }

    }

     /**
      * Builds a template with an empty frame list, which loadRecords then fills.
      */
     public Animation(int id,byte imageIndex, boolean looping, int frameCount, int speed, int param)
     {
        kind = (byte) id;

        this.imageIndex = imageIndex;
        this.looping = looping;
        this.frameCount = (short) frameCount;
        this.speed = (byte) speed;
	// param is narrowed to a byte before it widens into the long field.
	this.param = (byte) param;

        frames = new Vector();

     }

     /**
      * Reads 24 records, each made of an imageIndex byte, a packed byte and a frameCount byte,
      * then for each frame srcX and srcY shorts via Geometry.readShort and width and height bytes.
      * A read error ends the loop silently, the records read so far are kept, and loaded becomes
      * true either way.
      */
     public static final void loadRecords(Class c) {
        Animation.loaded = false;
        ByteArrayInputStream bais = new ByteArrayInputStream( Geometry.loadData(0) );
        DataInputStream dis = new DataInputStream( bais );
        try {
            for( int i = 0; i < 24; i++ ) {
                byte imageIndex = dis.readByte();
                // packed byte: high bit = looping, bits 4-6 = speed, low nibble = param
                byte packed = dis.readByte();
                // The byte widens with sign extension, so >>> 7 is positive exactly when bit 7 is
                // set; packed 0xA3 gives looping true, speed 2, param 3.
                boolean looping = (packed >>> 7 ) > 0;
                int speed = ( packed >>> 4 ) & 7;
                int param = packed & 15;
                byte frameCount = dis.readByte();
                Animation record = new Animation( i, imageIndex, looping, frameCount, speed, param );
                for( int j = 0; j < record.frameCount; j++ ) {
                    short srcX = Geometry.readShort( dis );
                    short srcY = Geometry.readShort( dis );
                    byte width = dis.readByte();
                    byte height = dis.readByte();
                    Frame frame = new Frame( srcX, srcY, width, height );
                    record.frames.addElement( frame );
                }
                Animation.records.addElement( record );
            }
        } catch( EOFException ex ) {

        } catch( IOException ex ) {

        }
        Animation.loaded = true;
    }
    
    
    /**
     * Loads every missing sheet image up front, the same way the constructor loads one on demand.
     */
    public static final void loadImages()
    {
        for (int i=0; i < 4; i++)
        {
            if (Animation.images[i] == null)
            {
                Animation.images[i] = Geometry.loadImage(Animation.imageResourceIds[i]);
            }
        }
    }

    /**
     * Centres the current frame on (x, y): a 16x10 frame at (50, 40) gets posX 42 and posY 35.
     */
    public final void setPosition(  int x , int y ) {

    	posX = x - ( ((Frame)frames.elementAt( frameIndex ) ).width >> 1 );
        posY = y - ( ((Frame)frames.elementAt( frameIndex ) ).height >> 1 );

        draw();
    }

    /**
     * Clips to the frame's size at posX, posY, then draws the whole sheet shifted by the frame's
     * srcX and srcY so only that frame shows inside the clip; the clip stays set afterwards.
     */
    public final void draw()
    {
       if ( images[imageIndex] != null )
       {
           // kind 20 is drawn 4 pixels lower, clip and image alike.
           GameScreen.graphics.setClip( posX , posY + (kind == 20? 4 : 0), ((Frame)frames.elementAt( frameIndex )).width, ((Frame)frames.elementAt( frameIndex )).height );
           GameScreen.drawImage(  images[ imageIndex ], posX - ((Frame)frames.elementAt( frameIndex )).srcX, posY - ((Frame)frames.elementAt( frameIndex )).srcY + (kind == 20? 4 : 0));

           // kind 7 draws two more copies of the frame, 10 pixels lower and 10 pixels to either
           // side.
           if ( kind == (byte)7)
           {
                GameScreen.graphics.setClip(posX + 10, posY + 10, ((Frame)frames.elementAt( frameIndex )).width, ((Frame)frames.elementAt( frameIndex )).height );
                GameScreen.drawImage(  images[ imageIndex ], (posX - ((Frame)frames.elementAt( frameIndex )).srcX) + 10, (posY - ((Frame)frames.elementAt( frameIndex )).srcY) + 10 );

                GameScreen.graphics.setClip(posX - 10, posY + 10 , ((Frame)frames.elementAt( frameIndex )).width, ((Frame)frames.elementAt( frameIndex )).height );
                GameScreen.drawImage(  images[ imageIndex ], (posX - ((Frame)frames.elementAt( frameIndex )).srcX) - 10, (posY - ((Frame)frames.elementAt( frameIndex )).srcY) + 10 );
           }          
       }
    }
}
