/*
 * Runs as the MIDlet entry point: on first start it reads the ms-upSell, ms-demoMode and CHEATS
 * application properties, builds and initializes the renderer, game and menu objects, opens the
 * game and queues itself through Core.callSerially. Each run call advances one frame and queues
 * itself again until exit is set, then closes the game and quits. Shared helpers live here too:
 * array fill and copy loops, a save store named by GAME_FILENAME, resource loading into byte or
 * big-endian short arrays, and fixed-point maths built on a 1024-entry sine table that
 * initAllClasses fills before the game is initialized.
 */
import com.dalderel.j2j.Core;
import com.dalderel.j2j.javax.microedition.lcdui.Display;
import com.dalderel.j2j.javax.microedition.midlet.MIDlet;

import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class CompassMIDlet extends MIDlet implements Runnable {

    /*
     * Declarations
     */

    public volatile boolean     firstStart      = true;

    public    Display           display;
    /**
     * Raw property values; the "0" fallback in getProperty and the ignored NumberFormatException
     * both leave these at 0 when a key is missing or not numeric.
     */
    public    int               ms_upsell       = 0,
                                ms_demoMode     = 0;
    public    String            ms_upsellUrl    = "",
                                ms_demoUrl      = "";
    public    boolean           getMoreGamesExist = false,
                                demoMode        = false,
                                cheats          = false;

    // public variables
    public long lastTime,timeToSleep,nextTime;

    
	// Application manager attributes
    public boolean              exit;
	
    // rms library
    public RecordStore rec = null;
    /**
     * Record store name shared by openFile, deleteFile and the save and load methods.
     */
    public static final String GAME_FILENAME  = "cv";
    /**
     * Holds the id addRecord returned on the first save into an empty store; it stays -1 until
     * then.
     */
    public int fileID=-1;

    // random numbers
    private final Random random = new Random();
    
    //sinTable
    public static final short[] sinTable = new short[1024];

    /*
     * Application start
     */
    public void startApp() {
        if (firstStart) {
            firstStart = false;

            // Retrieve application parameters
            try {
                ms_upsell = Integer.parseInt(getProperty("ms-upSell"));
            } catch (NumberFormatException nfe) {
            }
            ms_upsellUrl = getProperty("ms-upSellUrl");

            // Upsell counts only for modes 1 or 2 and needs a non-empty URL; any other mode leaves
            // getMoreGamesExist false.
            switch (ms_upsell){
                case 1:
                case 2:
                    getMoreGamesExist = (ms_upsellUrl.length() != 0);
                    break;
            }//switch (ms_upsell)

            try {
                ms_demoMode = Integer.parseInt(getProperty("ms-demoMode"));
            } catch (NumberFormatException nfe) {
            }
            ms_demoUrl = getProperty("ms-demoUrl");

            switch (ms_demoMode){
                case 1:
                case 2:
                    demoMode = (ms_demoUrl.length() != 0);
                    break;
            }//switch (ms_demoMode)
            
            // A missing CHEATS property comes back as "0", so only the word true, in any letter
            // case, enables cheats.
            cheats = getProperty("CHEATS").toLowerCase().equals("true");

            // Create all the relevent classes
            createAllClasses();

            // Initialize all the relevent classes
            initAllClasses();

            // Open application.
            game.Game_Open();

            // Must be false before the first frame is queued, because run checks it after every
            // frame to choose between queuing again and shutting down.
            exit = false;
            display = Core.getDisplay(this);
            Core.callSerially(this);
        }
    }

    public final void run() {
        try {

            // Application main loop.
            game.Game_Update();
            // Frame pacing: the target is 58 ms after the timestamp taken at the end of the
            // previous frame, and the loop yields until the clock passes it, leaving the new time
            // in lastTime for the next frame.
            nextTime = lastTime + 58L;
            do {
                Thread.yield();
            }
            while (nextTime >= (lastTime = System.currentTimeMillis()));
        } catch(Throwable t) {
            // Any Throwable from a frame is only printed, so one failed update does not stop the
            // loop.
            t.printStackTrace();
        }
        if (!exit) {
            Core.callSerially(this);
        } else {
            game.Game_Close();

            // Exit
            quit();
        }
    }

    /*
     * MIDlet methods
     */
    public void pauseApp() {
        
        // pauseApp can arrive before createAllClasses has run, while game is still null.
        if(game == null){
            return;
        }
        
        game.stop();
    
        // The pause menu opens only during gameplay, and only when not already in the menu or
        // continue state, not already paused and not loading.
        if (game.currentState == GameClass.eGameState_GameControl) {
            // open the pause menu unless already paused or loading
            if (game.gamecontrol.currentGameControlState != GameControl.eGameControlState_Menu && game.gamecontrol.currentGameControlState != GameControl.eGameControlState_Continue
                    && (game.gamecontrol.inPause == false) && (game.gamecontrol.loading == 0)) {
                menu.Menu_Open();                        
                menu.Menu_SetMenu(Menu.Menu_Game_Menu);    
                game.gamecontrol.inPause = true;
                return;
            }
            // While loading, the menu is not opened here; catchedInPause records that a pause was
            // requested.
            if (game.gamecontrol.loading != 0) {
                game.gamecontrol.catchedInPause = true;
            }
        }
    }

    public void destroyApp(boolean arg0) {
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /*
     * Created all objects
     */
    public void createAllClasses() {
        
        // Creation is kept apart from initialization so every object exists before any init call
        // receives this MIDlet.
        renderer =  new  Renderer(false);
        
        game =      new  GameClass();
        
        menu = new Menu();
        
    }

    /*
     * Init all objects
     */
    public void initAllClasses() {
        
        // The renderer and then the sine table are set up before game and menu are initialized.
        renderer.Renderer_initClass        (this);
        
        // Initialize application.
        Maths_initClass(this);

        // Initialize game.
        game.Game_InitClass(this);
                
        // Initialize menu.
        menu.Menu_initClass(this);
        
    }

    // return the specified property.
    public String getProperty(String key) {
        String property = getAppProperty(key);
        // Missing keys yield "0" rather than null, which keeps the parseInt, length and
        // toLowerCase calls in startApp from failing on absent properties.
        return (property == null)?"0":property;
    }

    public void zeroByteArray(byte[] buffer) {
        for (int i = 0, num = buffer.length; i < num; i++) {
            buffer[i] = 0;
        }
    }

    public void zeroShortArray(short[] buffer) {
        for (int i = 0, num = buffer.length; i < num; i++) {
            buffer[i] = 0;
        }
    }

    public void zeroIntArray(int[] buffer) {
        for (int i = 0, num = buffer.length; i < num; i++) {
            buffer[i] = 0;
        }
    }

    public void fillByteArray(byte[] buffer, byte val) {
        for (int i = 0, num = buffer.length; i < num; i++) {
            buffer[i] = val;
        }
    }

    public void fillShortArray(short[] buffer, short val) {
        for (int i = 0, num = buffer.length; i < num; i++) {
            buffer[i] = val;
        }
    }

    /**
     * Fills indexes offset to offset+len-1; for example offset 4 and len 3 write indexes 4, 5 and
     * 6.
     */
    public void fillByteArraySection(byte[] buffer, byte value, int offset, int len) {
        len += offset;
        for (int i = offset; i < len; i++) {
            buffer[i] = value;
        }
    }

    public void fillIntArray(int[] buffer, int val) {
        for (int i = 0, num = buffer.length; i < num; i++) {
            buffer[i] = val;
        }
    }

    /**
     * Copies from.length entries, so to must be at least as long as from.
     */
    public void copyByteArray(byte[] to, byte[] from) {
        for (int i = 0, num = from.length; i < num; i++) {
            to[i] = from[i];
    	}
    }

    public void copyIntArray(int[] to, int[] from) {
        for (int i = 0, num = from.length; i < num; i++) {
            to[i] = from[i];
    	}
    }
    
    
    // ***********************************************
    // *************** SAVE MANAGER ******************
    // ***********************************************

    public boolean openFile() {
        try {
            // The true argument creates the store when it does not exist yet.
            rec = RecordStore.openRecordStore(GAME_FILENAME, true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean closeFile(){
        try {
            rec.closeRecordStore();
            rec = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    } //close file

    /**
     * Deletion is attempted only when listRecordStores returns non-null, which MIDP does only when
     * the suite owns at least one store.
     */
    public boolean deleteFile(){
        String[] recs;
        recs = RecordStore.listRecordStores();
        if (recs != null) {
            try {
                RecordStore.deleteRecordStore(GAME_FILENAME);
                return true;
            } catch (Exception e){
                return false;
            }
        }
        return false;
    } //delete files

    /**
     * An empty store gets the buffer added as a new record, otherwise record id 1 is overwritten;
     * each failure closes the store before returning false, and success returns the result of
     * closeFile.
     */
    public boolean fileSave(byte[] mBuffer){
        if (!openFile()) {
            return false;
        }
        
        int nr;
        try {
            nr = rec.getNumRecords();
        } catch (Exception e) {
            closeFile();
            return false;
        }

        if (nr == 0){
			try {
				fileID = rec.addRecord(mBuffer, 0, mBuffer.length);
			} catch (Exception e) {
				closeFile();
				return false;
			}
        } else {
			try {
				rec.setRecord(1, mBuffer, 0, mBuffer.length);
			} catch (Exception e) {
				closeFile();
				return false;
			}
        }

        return closeFile();
    } //fileSave

    public boolean fileLoad(byte[] mBuffer) {
        if (!openFile()) {
            return false;
        }

        try {
			// Copies record 1 into mBuffer from offset 0, so the buffer must hold the whole record
			// or getRecord throws and false is returned.
			rec.getRecord(1,mBuffer,0);
		} catch (Exception e) {
			closeFile();
			return false;
		}
        
        return closeFile();
    }

    /**
     * With size true, returns the resource's byte size without reading it; otherwise reads from
     * seek into buffer and returns the length of the returned array.
     */
    public int fileLoad(String file, byte[] buffer, boolean size, int offset, int seek) {
        if (size) {
            return Core.getResourceSize(file);
        }
        
        return Core.getResourceAsByteArray(file, seek, buffer).length;
    } //fileLoad

    public int fileLoadShort(String file, short[] buffer, boolean size, int offset, int seek) {

        if (size) {
            return fileLoad(file, null, true, offset, seek);
        } else {
            // Two bytes per short, so the byte buffer is twice the length of the short array; the
            // size query returns a byte count, not a short count.
            byte[] bbuffer = new byte[buffer.length<<1];

            fileLoad(file, bbuffer, false, offset, seek);
            convertByteArrayToShortArray(bbuffer, buffer);
        }
        
        // Returns 0 after loading; only the size query returns a meaningful number.
        return 0;

    } //fileLoad

    public void convertByteArrayToShortArray(byte[] bb, short[] ss){
        int s=0;
        // Big-endian pairs: bytes 0x12 and 0x34 become 0x1234, and masking with 0xFF stops
        // negative bytes from sign-extending; bb needs an even length of at most twice ss.
        for (int i = 0; i < bb.length; ) {
            int b0 = bb[i++] & 0x00FF;
            b0 <<= 8;
            int b1 = bb[i++] & 0x00FF;
            ss[s++] = (short) (b0 | b1);
        }
    }

    /*
     * Maths static objects
     */
    public void Maths_initClass(CompassMIDlet theApp) {
        initSinTable();
    }

    public final int randomNumber256() {
        // Keeps the low 8 bits, giving 0 to 255.
        return random.nextInt() & 0xFF;
    }

    public final int randomNumber65536() {
        return random.nextInt() & 0xFFFF;
    }

    public final int randomNumberLimit(final int max) {
        // The result lies in 0 to max-1 for a positive max; a max of 0 throws ArithmeticException.
        return randomNumber65536() % max;
    }

    public void initSinTable() {
        // Only entries 0-255 of the loaded data survive, since the loops below overwrite 256-1023.
        fileLoadShort("sin.bin", sinTable, false, 0, 0);
        for (int i=256;i<512;i++) {
            // The second quarter mirrors the first: index 256 copies 255 and index 511 copies 0.
            sinTable[i] = sinTable[511-i];
        }
        for (int i=512;i<1024;i++) {
            // The second half is the negated first half, since the sine of x plus half a turn is
            // minus the sine of x.
            sinTable[i] = (short) -sinTable[i-512];
        }
    }
    
    public static final int cmSin(int radian) {
        // Angles are 32-bit with a full turn of 2^32; shifting by 22 keeps the top 10 bits as the
        // index and the mask folds negative angles, so 0x40000000 reads index 256.
        return sinTable[(radian >> 22) & 1023];
    }

    public static final int cmCos(int radian) {
        // Adding a quarter turn turns sine into cosine, and int overflow simply wraps around the
        // circle.
        return cmSin(radian+0x40000000);
    }

    public static final int abs(int val) {
        if (val < 0) {
            return -val;
        }
	return val;
    }

    public static final int sgn(int val) {
        if (val < 0) {
            return -1;
        }
        // Zero counts as positive and returns 1.
        return 1;
    }
    
    /**
     * Clamps into min..max; for example limit(15, 0, 10) gives 10 and limit(-3, 0, 10) gives 0.
     */
    public static final int limit(int value, int min, int max) {
        if (value>max) {
            return max;
        } else if (value < min) {
            return min;
        }
        return value;
    }

    public static final int moveTowards(int value, int target, int divisor) {
        int step;
        do {
            // Tries a shift of divisor first and retries with smaller shifts while the step is 0;
            // the post-decrement means a shift of 0 is never tried. For value 100, target 0 and
            // divisor 3 the step is 12, so the result is 12.
            step = (value - target) >> divisor--;
        } while ((step == 0) && (divisor > 0));
        // A gap too small for even a shift of 1, such as value 1 and target 0, leaves value
        // unchanged.
        if (step == 0) {
            return value;
        }
        return target + step;
    }
    
    public static final int divideWithRemainder(int dividend, int divisor) {
        int remain = dividend % divisor;
        // Rounds up when dividing positive numbers: 7 by 2 gives 4, and 8 by 2 also gives 4.
        return (remain != 0)?(dividend/divisor) + 1:(dividend/divisor);
    }

    
    // Main classes
    public Renderer      renderer;
    public Menu          menu;
    public GameClass             game;
    
}
