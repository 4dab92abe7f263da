/*
 * Hosts the game as a MIDlet. The constructor creates the GameScreen canvas and registers itself
 * as the canvas's command listener. The lifecycle callbacks resume, pause or stop that canvas, and
 * commandAction turns soft-key presses into the GameScreen.backRequested and okRequested flags.
 * setOkCommand and setBackCommand relabel the two soft keys from font text indices: each label is
 * decoded through GameScreen.font and lowercased after its first letter. The Command on the canvas
 * is swapped only when the label text changes.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet implements CommandListener {

   /**
    * Set by the constructor and cleared by destroyApp; the static command setters use it, so they
    * need the constructor to have run and must not run after destroyApp.
    */
   private static GameScreen canvas;
   public static Display display;
   /**
    * Labels of the commands now on the canvas, compared with each new label so that an unchanged
    * label keeps its command.
    */
   public static String backLabel = null;
   public static String okLabel = null;
   public static Command backCommand = null;
   public static Command okCommand = null;
   
   /**
    * Lifecycle call counters, only incremented here.
    */
   public static int startCount = 0;
   public static int pauseCount = 0;   
   
   /**
    * Twelve slots, each holding an original text and its lowered form; slots fill from index 0 in
    * order, so the first slot with a null key ends the used part.
    */
   private static String[][] lowerCaseCache = new String [12][2];
   
   /**
    * Creates the canvas once, so a later startApp after a pause shows the same screen.
    */
   public GameMidlet()
   {
      super();
      display = Display.getDisplay(this);
      canvas = new GameScreen(this);
      canvas.setCommandListener(this);
   }


    public final void startApp() throws MIDletStateChangeException{
      startCount++;
      // Runs on the first start and on each return from the paused state.
      canvas.resume();
      display.setCurrent( canvas );
    }

    public final void pauseApp() {
        pauseCount++;
        // GameScreen.pause is static, so it is reached without the canvas reference.
        GameScreen.pause();
        // Tells the application manager that the MIDlet is now paused.
        super.notifyPaused();
    }

    public final void destroyApp( boolean unconditional ) {
        // The null check makes a second destroyApp call do nothing.
        if( canvas != null ) {
            canvas.stopLoop();
            canvas = null;
        }
    }
    
    // Lower-cases every character but the first; results are cached
    private static final String toLowerCaseCached(String text)
    {
        if (lowerCaseCache[0] == null)
        {           
            for (int count=0;count < lowerCaseCache.length;count++)
            {
                lowerCaseCache[count] = new String [] {null,null};
            }
        }
        
        // Keys are compared with equals, so any String with the same content hits; the scan stops
        // at the first empty slot.
        for (int count=0;count < lowerCaseCache.length;count++)
        {
            if (lowerCaseCache[count][0] == null)
                break;
            
            if (lowerCaseCache[count][0].equals(text))
                return lowerCaseCache[count][1];
        }
        
        // Only A to Z and the accented capitals listed below are mapped, and any other character
        // is copied unchanged, so "OPTIONS" becomes "Options".
        char[] givenText = text.toCharArray();
        
        // Starting at 1 keeps the first character's case; an empty or one-character text comes
        // back unchanged.
        for (int count=1;count < givenText.length;count++)
        {
            if (givenText[count] == 'A')
                givenText[count] = 'a';
            else if (givenText[count] == 'B')
                givenText[count] = 'b';
            else if (givenText[count] == 'C')
                givenText[count] = 'c';
            else if (givenText[count] == 'D')
                givenText[count] = 'd';
            else if (givenText[count] == 'E')
                givenText[count] = 'e';
            else if (givenText[count] == 'F')
                givenText[count] = 'f';
            else if (givenText[count] == 'G')
                givenText[count] = 'g';
            else if (givenText[count] == 'H')
                givenText[count] = 'h';
            else if (givenText[count] == 'I')
                givenText[count] = 'i';
            else if (givenText[count] == 'J')
                givenText[count] = 'j';
            else if (givenText[count] == 'K')
                givenText[count] = 'k';
            else if (givenText[count] == 'L')
                givenText[count] = 'l';
            else if (givenText[count] == 'M')
                givenText[count] = 'm';
            else if (givenText[count] == 'N')
                givenText[count] = 'n';
            else if (givenText[count] == 'O')
                givenText[count] = 'o';
            else if (givenText[count] == 'P')
                givenText[count] = 'p';
            else if (givenText[count] == 'Q')
                givenText[count] = 'q';
            else if (givenText[count] == 'R')
                givenText[count] = 'r';
            else if (givenText[count] == 'S')
                givenText[count] = 's';
            else if (givenText[count] == 'T')
                givenText[count] = 't';
            else if (givenText[count] == 'U')
                givenText[count] = 'u';
            else if (givenText[count] == 'V')
                givenText[count] = 'v';
            else if (givenText[count] == 'W')
                givenText[count] = 'w';
            else if (givenText[count] == 'X')
                givenText[count] = 'x';
            else if (givenText[count] == 'Y')
                givenText[count] = 'y';
            else if (givenText[count] == 'Z')
                givenText[count] = 'z';
            else if (givenText[count] == '\u00c1')
                givenText[count] = '\u00e1';
            else if (givenText[count] == '\u00c4')
                givenText[count] = '\u00e4';
            else if (givenText[count] == '\u00c0')
                givenText[count] = '\u00e0';
            else if (givenText[count] == '\u00c2')
                givenText[count] = '\u00e2';
            else if (givenText[count] == '\u00c3')
                givenText[count] = '\u00e3';
            else if (givenText[count] == '\u00c5')
                givenText[count] = '\u00e5';
            else if (givenText[count] == '\u00c9')
                givenText[count] = '\u00e9';
            else if (givenText[count] == '\u00cb')
                givenText[count] = '\u00eb';
            else if (givenText[count] == '\u00c8')
                givenText[count] = '\u00e8';
            else if (givenText[count] == '\u00ca')
                givenText[count] = '\u00ea';
            else if (givenText[count] == '\u00cd')
                givenText[count] = '\u00ed';
            else if (givenText[count] == '\u00cf')
                givenText[count] = '\u00ef';
            else if (givenText[count] == '\u00cc')
                givenText[count] = '\u00ec';
            else if (givenText[count] == '\u00ce')
                givenText[count] = '\u00ee';
            else if (givenText[count] == '\u00d3')
                givenText[count] = '\u00f3';
            else if (givenText[count] == '\u00d6')
                givenText[count] = '\u00f6';
            else if (givenText[count] == '\u00d2')
                givenText[count] = '\u00f2';
            else if (givenText[count] == '\u00d4')
                givenText[count] = '\u00f4';
            else if (givenText[count] == '\u00d5')
                givenText[count] = '\u00f5';
            else if (givenText[count] == '\u00da')
                givenText[count] = '\u00fa';
            else if (givenText[count] == '\u00dc')
                givenText[count] = '\u00fc';
            else if (givenText[count] == '\u00d9')
                givenText[count] = '\u00f9';
            else if (givenText[count] == '\u00db')
                givenText[count] = '\u00fb';
            else if (givenText[count] == '\u00dd')
                givenText[count] = '\u00fd';
            else if (givenText[count] == '\u00df')
                givenText[count] = '\u00df';   
            else if (givenText[count] == '\u00c7')
                givenText[count] = '\u00e7';   
            else if (givenText[count] == '\u00d1')
                givenText[count] = '\u00f1';                
        }
        
        String newText = new String(givenText);
        
        // Stores the result in the first free slot; once all 12 are used, new texts are converted
        // again on every call and never cached.
        for (int count=0;count < lowerCaseCache.length;count++)
        {
            if (lowerCaseCache[count][0] == null)
            {
                lowerCaseCache[count][0] = text;
                lowerCaseCache[count][1] = newText;
                break;
            }
        }
        
        return newText;
    }
    
    /**
     * Only sets a flag. EXIT and BACK both count as back, and other command types are ignored.
     */
    public final void commandAction( Command c , Displayable d ) {          
        if ( ((c.getCommandType() == Command.EXIT)) || (c.getCommandType() == Command.BACK))
        {
            GameScreen.backRequested = true;
        }
        else if (c.getCommandType() == Command.OK)
        {
            GameScreen.okRequested = true;
        }   
    }
    
    
    /**
     * Puts an OK soft key on the canvas labelled with the text at okCommandIndex, or with two
     * spaces when the index is -1, so an OK command is present in both cases; a decoded "CONTINUE"
     * becomes the label "Continue".
     */
    public static final void setOkCommand(int okCommandIndex)
    {
        String newOkLabel;        
        
        if (okCommandIndex != -1)
        {
            newOkLabel = GameMidlet.toLowerCaseCached(GameScreen.font.decodeText(okCommandIndex));
            // A compareTo result of 0 means the same text; the present command is then kept and
            // nothing is removed or added.
            if ((okLabel == null) || (okLabel.compareTo(newOkLabel) != 0))
            {                    
                // The old command is removed before the new one is added, so only one OK command
                // stays on the canvas.
                if (okCommand != null)
                {
                    canvas.removeCommand(okCommand);
                }                
               
                okLabel = newOkLabel;
                okCommand = new Command(okLabel, Command.OK, 0 );
               
                canvas.addCommand(okCommand);
            }
        }
        else
        {            
            // Two spaces keep an OK command in place while showing no visible text.
            newOkLabel = "  ";
            if ((okLabel == null) || (okLabel.compareTo(newOkLabel) != 0))
            {
                if (okCommand != null)
                {
                    canvas.removeCommand(okCommand);
                }
                
                okLabel = newOkLabel;
                okCommand = new Command(okLabel, Command.OK, 0 );
                
                canvas.addCommand(okCommand);
            }
        }
    }
    
    /**
     * Same relabelling rule as setOkCommand, but an index of -1 removes the BACK command
     * altogether.
     */
    public static final void setBackCommand(int backCommandIndex)
    {
        String newBackLabel;        
        
        if (backCommandIndex != -1)
        {
            newBackLabel = GameMidlet.toLowerCaseCached(GameScreen.font.decodeText(backCommandIndex));
            if ((backLabel == null) || (backLabel.compareTo(newBackLabel) != 0))
            {                    
                if (backCommand != null)
                {
                    canvas.removeCommand(backCommand);
                }                
               
                backLabel = newBackLabel;
                backCommand = new Command(backLabel, Command.BACK, 0 );
               
                canvas.addCommand(backCommand);
            }
        }
        else
        {            
            if (backCommand != null)
            {
                canvas.removeCommand(backCommand);
                // Clearing backLabel as well means the next call with a valid index adds a fresh
                // command, even if its text matches the old label.
                backCommand = null;
                backLabel = null;
            }
        }
    }
    
}
