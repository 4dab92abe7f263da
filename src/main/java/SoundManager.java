/*
 * Keeps a table of sound clips read from resources and plays one at a time through a single media
 * Player. loadSound fills a slot from the first of the .amr, .wav and .mid resources that can be
 * read, and records its format code. prepare builds and prefetches a player for a slot, play
 * starts it once or looping, and rewind and stop halt it. Any media failure, and any ERROR event
 * from the player, ends in stop, which closes the player and clears currentSound. Public methods
 * that touch the player are synchronized.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener
{
    private Player player;
    /**
     * Parallel arrays of soundCount entries: raw clip bytes and a format code, where 0 is MIDI, 1
     * is WAV and 2 is AMR.
     */
    private byte[][] sounds;
    private byte[] soundTypes;
    private int soundCount;
    public int currentSound;
    public boolean enabled;
    public boolean playing;
    
    public SoundManager ()
    {
        player = null;
        playing = false;
        enabled = true;
        // -1 means no slot has a prepared player.
        currentSound = -1;
        soundTypes = null;
        sounds = null;
        soundCount = 0;
    }
    
    /**
     * Keeps the first min(old, new) entries and clears the rest. For example, growing from 3 to 5
     * keeps 0 to 2 and nulls 3 and 4. Shrinking to 2 keeps 0 and 1, and the clearing loop does not
     * run.
     */
    public final void resize (int newCount)
    {
        byte[][] oldSounds = sounds;
        byte[] oldTypes = soundTypes;
        sounds = new byte[newCount][];
        soundTypes = new byte[newCount];
        
        if (oldSounds != null)
            for (int i = 0; i < soundCount && i < newCount; i++)
            {
                sounds[i] = oldSounds[i];
                soundTypes[i] = oldTypes[i];
            }
        
        for (int j = soundCount; j < newCount; j++)
        {
            sounds[j] = null;
            soundTypes[j] = 0;
        }

        soundCount = newCount;
    }

    public final void setEnabled (boolean flag)
    {
        // stop runs while enabled is still true, so its rewind can act before the flag is cleared.
        if (!flag)
            stop ();

        enabled = flag;
    }
    
    public final synchronized void stop ()
    {
        // Rewinds first so a started player is halted before it is closed.
        rewind ();
        currentSound = -1;
        playing = false;
        if (player != null)
        {
            try
            {
                player.deallocate ();
                player.close ();
            }
            catch (IllegalStateException ex)
            {
            }
            player = null;
        }
    }

    public final synchronized boolean loadSound (int index, String track)
    {
        // An index beyond the table fails without touching any slot.
        if (index >= soundCount)
            return false;
        
        byte[] st;
        
        try
        {
            // Formats are tried in order AMR, WAV, MIDI. The first resource that reads wins, and
            // readResource gives null for a missing one.
            if ((st = readResource (track + ".amr")) == null)
                throw new Exception ();

            sounds[index] = st;
            soundTypes[index] = 2;
            return true;
        }
        catch (Exception ex)
        {
        }
        
        try
        {
            if ((st = readResource (track + ".wav")) == null)
                throw new Exception ();

            sounds[index] = st;
            soundTypes[index] = 1;
            return true;
        }
        catch (Exception ex)
        {
        }
        
        try
        {
            if ((st = readResource (track + ".mid")) == null)
                throw new Exception ();

            sounds[index] = st;
            soundTypes[index] = 0;
            return true;
        }
        catch (Exception ex)
        {
            sounds[index] = null;
            return false;
        }
    }
    
    public final synchronized void prepare (int index)
    {
        if (!enabled || sounds[index] == null)
            return;
        
        // Reuses the existing player when the same slot is already prepared, so only a change of
        // slot builds a new one.
        if (currentSound == index)
            return;
        
        String mediaType = null;

        switch (soundTypes[index])
        {
            case 0:
                mediaType = "audio/midi";
                break;
                
            case 1:
                mediaType = "audio/x-wav";
                break;
                
            case 2:
                mediaType = "audio/amr";
                break;
        }
        
        // Only one player exists, so the old one is closed before the new one is created.
        stop ();
        
        try
        {
            player = Manager.createPlayer (new ByteArrayInputStream (sounds[index]), mediaType);
            player.addPlayerListener (this);
            player.realize ();
            player.prefetch ();
            // currentSound is set only after realize and prefetch succeed, and a failure leaves it
            // at -1 through stop.
            currentSound = index;
        }
        catch (IOException ex)
        {
            stop ();
        }
        catch (MediaException ex)
        {
            stop ();
        }
        catch (IllegalStateException ex)
        {
            stop ();
        }
    }

    public final synchronized void play (int index, boolean loop)
    {
        if (!enabled || sounds[index] == null)
            return;
        
        // Rewinding first means a repeated play of the current slot restarts from the beginning on
        // the reused player.
        rewind ();
        prepare (index);
        
        try
        {
            // The loop count cannot change while started; -1 loops forever. A null player from a
            // failed prepare ends in the catch.
            if (player.getState () != Player.STARTED && player.getState () != Player.CLOSED)
                if (loop)
                    player.setLoopCount (-1);
                else
                    player.setLoopCount (1);
            
            // Starts only from PREFETCHED, which a fresh prepare or a rewind leaves the player in.
            if (player.getState () == Player.PREFETCHED && player.getState () != Player.CLOSED)
            {
                player.start ();
                playing = true;
            }
        }
        catch (Exception ex)
        {
            stop ();
        }
    }
    
    public final void playOnce (int index)
    {
        play (index, false);
    }
    
    public final synchronized void rewind ()
    {
        if (!enabled)
            return;
        
        if (playing)
        {
            try
            {
                // A player that is not started is left as is, and playing stays set.
                if (player == null || player.getState () != Player.STARTED)
                    return;
                
                if (player.getState () != Player.CLOSED)
                {
                    // stop is repeated until the player reports PREFETCHED, and the media time is
                    // then reset to the start.
                    while (player.getState () != Player.PREFETCHED)
                        player.stop ();
                    
                    player.setMediaTime (0L);
                }
                
                playing = false;
            }
            catch (IllegalStateException ex)
            {
                stop ();
            }
            catch (MediaException ex)
            {
                stop ();
            }
        }
    }
    
    public final void playerUpdate (Player p, String event, Object data)
    {
        // The event is compared by reference with the PlayerListener constant.
        if (event == PlayerListener.ERROR)
            stop ();
    }
    
    private byte[] readResource (String name)
    {
        byte[] b = null;
        
        try
        {
            InputStream resource = getClass ().getResourceAsStream (name);
            ByteArrayOutputStream out = new ByteArrayOutputStream ();
            
            // Copies the stream one byte at a time until read returns -1. A missing resource gives
            // a null stream, so the failed read is caught and null is returned.
            for (int z = resource.read (); z >= 0; z = resource.read ())
                out.write (z);
            resource.close ();
            
            b = out.toByteArray ();
        }
        catch (Exception e)
        {
        }
        
        return b;
    }

}
