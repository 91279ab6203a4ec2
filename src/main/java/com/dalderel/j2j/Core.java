package com.dalderel.j2j;

import com.dalderel.j2j.javax.microedition.lcdui.Displayable;
import com.dalderel.j2j.javax.microedition.lcdui.Font;
import com.dalderel.j2j.javax.microedition.media.mmapisimple.Manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Core class provide a lot of useful functions to handle resources, low level operations, text processing etc.
 * MIDlet calls <code>onInit()</code>, <code>onStartApp()</code>, <code>onPauseApp()</code> and <code>onDestroyApp()</code> on Core to allow CrossMIDP-based 
 * application respond to the MIDlet state changes.
 * Core also provide access to MIDlet and it's native display and wrapped display.
 */
public class Core {
	/**
	 * Current native MIDlet holder.
	 */
	public static J2JStartProxy j2jStartProxy;
	
	/**
	 * Current instance of Core. 
	 */
	private static Core instance;
	
	/**
	 * Value for {@link #getState()} shows Core/MIDlet is just starting up.
	 */
	public static final int STATE_STARTUP 		= 0;
	
	/**
	 * Value for {@link #getState()} shows Core/MIDlet is under constructing.
	 */
	public static final int STATE_CONSTRUCTING 	= 1;

	/**
	 * Value for {@link #getState()} shows Core/MIDlet is constructed and not yet started.
	 */
	public static final int STATE_CONSTRUCTED 	= 2;

	/**
	 * Value for {@link #getState()} shows Core/MIDlet is put on pause (i.e. application was paused).
	 */
	public static final int STATE_PAUSED 		= 3;

	/**
	 * Value for {@link #getState()} shows Core/MIDlet is running (i.e. is executing).
	 */
	public static final int STATE_RUNNING 		= 4;

	/**
	 * Value for {@link #getState()} shows Core/MIDlet is under destruction.
	 */
	public static final int STATE_DESTROYING 	= 5;

	/**
	 * Value for {@link #getState()} shows Core/MIDlet is destroyed.
	 */
	public static final int STATE_DESTROYED 	= 6;
	
	/**
	 * Current state of Core. It can have the following values: 
	 * {@link #STATE_STARTUP}, {@link #STATE_CONSTRUCTING}, {@link #STATE_CONSTRUCTED}, 
	 * {@link #STATE_PAUSED}, {@link #STATE_RUNNING}, {@link #STATE_DESTROYING}, 
	 * {@link #STATE_DESTROYED} 
	 */
	private static volatile int state = STATE_STARTUP;

	/**
	 * Current wrapped displayable being shown.
	 */
	private volatile Displayable currentDisplayable = null;
	
	/**
	 * Constant for LIST_ELEMENT.
	 */
	public static final int LIST_ELEMENT 				= 0x1;
	
	/**
	 * Constant for CHOICE_GROUP_ELEMENT.
	 */
	public static final int CHOICE_GROUP_ELEMENT 		= 0x2;
	
	/**
	 * Constant for ALERT.
	 */
	public static final int ALERT   					= 0x3;

	/**
	 * List/Alert colors.
	 */	
	public static final int COLOR_BACKGROUND             = 0;
	
	/**
	 * List/Alert colors.
	 */
    public static final int COLOR_FOREGROUND             = 1;
    
   	/**
   	 * List/Alert colors.
   	 */
    public static final int COLOR_HIGHLIGHTED_BACKGROUND = 2;
    
    /**
     * List/Alert colors.
     */
    public static final int COLOR_HIGHLIGHTED_FOREGROUND = 3;
    
    /**
     * List/Alert colors.
     */
    public static final int COLOR_BORDER                 = 4;
    
    /**
     * List/Alert colors.
     */
    public static final int COLOR_HIGHLIGHTED_BORDER     = 5;

	/**
	 * List/Alert color table, indexed by the COLOR_* constants.
	 */	
	private static final int[] colorTable = {
		0x00FFFFFF, 
		0x00000000, 
		0x000F0F0F, 
		0x00FFFFFF, 
		0x00DDDDFF, 
		0x000022FF
	};
	
	/**
	 * Resource path separator.
	 */	
	public static final String J2J_RESOURCE_SLASH 			    = "/";

	/**
	 * Index into rect (eg. {x,y,width,height}) for X coordinate.
	 */
	public static final int _X = 0;

	/**
	 * Index into rect (eg. {x,y,width,height}) for Y coordinate.
	 */
	public static final int _Y = 1;

	/**
	 * Index into rect (eg. {x,y,width,height}) for WIDTH coordinate.
	 */
	public static final int _WIDTH = 2;

	/**
	 * Index into rect (eg. {x,y,width,height}) for HEIGHT coordinate.
	 */
	public static final int _HEIGHT = 3;
	
// ----- STRING TOKENS -----//


	/**
	 * String wrap chars.
	 */
	private static final char[] wrapBreakChars = new char[] {
			',', '.', '@', ':', '*', '&', '?', '\\', '/', '=', '-', '{', '['
			, '('
	};
	
	/**
	 * Offsets of the break position relative to each wrap char.
	 */
	private static final int[] wrapBreakOffsets = new int[] {
			1,   1,   0,   1,   1,   0,   1,   0,    0,   1,   1,   0,   0
			,  0
	};
	
// ----- Miscellanios constant -----//
	/**
	 * Data block size.
	 */
	public static final int BLOCK_SIZE = 0x200;

	/**
	 * Character used in Resource file separator.
	 */
	public static final char RESOURCE_SLASH = '/';


	/**
	 * Set for resources (names).
	 */
	private static String resourceNames[];

	/**
	 * Set for resources (types).
	 */
	private static short resourceTypes[];

	/**
	 * Set for resources (offsets).
	 */
	private static int[] resourceOffsets;

	/**
	 * Set for resources (sizes).
	 */
	private static int[] resourceSizes;

	/**
	 * Set for resources (lock).
	 */
	private static final Object resourceLock = new Object();
	
	/**
	 * CRC-32 lookup table.
	 */
	private static final int[] crcTable = new int [] {
			0x00000000, 0x1db71064, 0x3b6e20c8, 0x26d930ac
			, 0x76dc4190, 0x6b6b51f4, 0x4db26158, 0x5005713c
			, 0xedb88320, 0xf00f9344, 0xd6d6a3e8, 0xcb61b38c
			, 0x9b64c2b0, 0x86d3d2d4, 0xa00ae278, 0xbdbdf21c
	};
	
	
	// ------ STANDARD METHOD ACCESS TO j2jStartProxy ------ //

	/**
	 * get current native MIDlet.
	 * This method return the native instance of this MIDlet.
	 * @return native MIDlet.
	 */
	public static final MIDlet getNativeMidlet() {
		// The proxy must be a MIDlet subclass, or this cast throws ClassCastException.
		return (MIDlet) j2jStartProxy;
	}
	
	/**
	 * get current native Display.
	 * This method return the native instance of J2ME Display class for this MIDlet.
	 * This method may used by a user's class extended Displayable.
	 * @return native Display
	 */
	public static final Display getNativeDisplay() {
		return Display.getDisplay(j2jStartProxy.proxyGetNativeMIDlet());
	}
	
	/**
	 * Get current state of the Core.
	 * @return state of the Core. Return values can be one of the following:
	 * <ul>
	 * <li> STATE_STARTUP </li>
	 * <li> STATE_CONSTRUCTING </li>
	 * <li> STATE_CONSTRUCTED </li>
	 * <li> STATE_PAUSED </li>
	 * <li> STATE_RUNNING </li>
	 * <li> STATE_DESTROYING </li>
	 * <li> STATE_DESTROYED </li>
	 * </ul>
	 */
	public static final int getState() {
		return state;
	}

	// ------ Methods which replace corresponding ones for the Midlet class ------ //
	/**
	 * Initialize Core with a particular native MIDlet instance.
	 * Creates the wrapped Display if no Core instance exists yet.
	 * @param j2jStartProxy midlet.
	 */
	public static final synchronized void onInit(J2JStartProxy j2jStartProxy) {
		// This must run before any other lifecycle call, since those use instance and
		// j2jStartProxy without null checks.
		Core.j2jStartProxy = j2jStartProxy;
		if (instance == null) {
			// The wrapped Display is a Core (getDisplay casts instance to it), so its constructor
			// installs it as instance.
			new com.dalderel.j2j.javax.microedition.lcdui.Display();
		}
	}
	
	/**
	 * Default constructor for Core.
	 */
	public Core() {
		instance = this;
	}
	
	/**
	 * Create Midlet instance {@link #j2jStartProxy}.
	 */
	private static synchronized void createMidlet() {
		state = STATE_CONSTRUCTING;
		try {
			j2jStartProxy.proxyCreateGameMIDlet();
		}
		catch (Throwable e) {
			// On failure the host is told to destroy and the state stays STATE_CONSTRUCTING. As a
			// result, later start calls do nothing and destroyInternal skips destroyMidlet.
			j2jStartProxy.proxyNotifyDestroyed();
			return;
		}
		state = STATE_CONSTRUCTED;
	}
	
	/**
	 * Destroy Midlet instance {@link #j2jStartProxy}.
	 */
	private static synchronized void destroyMidlet() {
		try {
			j2jStartProxy.proxyDestroyApp(true);
		}
		catch (MIDletStateChangeException e) {}
		finally {
			// Reached even when proxyDestroyApp throws, so the state ends DESTROYED and media is
			// shut down either way.
			state = STATE_DESTROYED;
			Manager.onDestroyApp();
		}
	}

	/**
	 * To be called from the MIDlet's startApp(). MIDlet/Application start/resume processing begins.
	 */
	public static void onStartApp() throws MIDletStateChangeException {
		instance.startInternal();
	}

	/**
	 * This is a helper method for <code>onStartApp()</code>.
	 */
	private synchronized void startInternal() throws MIDletStateChangeException {
		if (state == Core.STATE_STARTUP) {
			// startInternal holds the instance lock and createMidlet is synchronized on the Core
			// class, so the lock order here is instance, then class.
			createMidlet();
		}

		if (state == STATE_CONSTRUCTED
				|| state == STATE_PAUSED)
		{		
			// Only a constructed or paused application is started, so a second start while running
			// does nothing.
			state = STATE_RUNNING;
			try {
				j2jStartProxy.proxyStartApp();
			}
			catch (MIDletStateChangeException e) {
				state = STATE_PAUSED; // it did not start: it stays paused, and the host is told
				throw e;
			}

			Displayable displayable;

			// The current wrapper is told it is shown again. Lifecycle calls pass true here, while
			// setCurrent and clearCurrent pass false.
			if ((displayable = currentDisplayable) != null) {
				displayable.j2j_onShowNotify(true);
			}
		}
	}

	/**
	 * To be called from the MIDlet's pauseApp(). MIDlet/Application pause processing begins.
	 */
	public static void onPauseApp() {
		instance.pauseInternal();
	}
	
	/**
	 * This is a helper method for <code>onPauseApp()</code>.
	 */
	private synchronized void pauseInternal() {
		// Pausing anything but a running application does nothing, so repeated pause calls have no
		// effect.
		if (state != STATE_RUNNING) {
			return;
		}
		
		try {
			Displayable displayable;
			if ((displayable = currentDisplayable) != null) {
				displayable.j2j_onHideNotify(true);
			}
			j2jStartProxy.proxyPauseApp();
			// Stops any vibration still running while paused.
			Core.vibrate(0);
		}
		finally {
			// The state becomes PAUSED even if the hide callback or proxyPauseApp throws, so a
			// later start resumes.
			state = STATE_PAUSED;
		}
	}
	
	/**
	 * To be called from the MIDlet's destroyApp(). MIDlet/Application finalization begins.
	 * @param unconditional false if a request is made for the MIDlet to destroy,
	 * and true if this method by a mandatory destroy request from the Java Application Manager.
	 */
	public static void onDestroyApp(boolean unconditional) {
		instance.destroyInternal();
	}
	
	/**
	 * This is a helper method for <code>onDestroyApp()</code>.
	 */
	private synchronized void destroyInternal() {
		int oldState = state;
		// Set first so isDestroyed and later lifecycle calls see destruction under way. Only an
		// application that reached construction is destroyed, and any failure is swallowed.
		state = STATE_DESTROYING;
		try {
			if (oldState == STATE_CONSTRUCTED 
					|| oldState == STATE_RUNNING
					|| oldState == STATE_PAUSED)
			{
				destroyMidlet();
			}
		} catch (Throwable e) {}
	}

	// ------ GENERAL CONTROL FUNCTIONS ------ //

	/**
	 * Checks if the Core/MIDlet is in STATE_PAUSED state.
	 * @return true, if it is, and otherwise false.
	 */
	public static final boolean isPaused() {
		return (state == Core.STATE_PAUSED);
	}
	
	/**
	 * Checks if the Core/MIDlet is in STATE_DESTROYED state.
	 * @return true, if it is, and otherwise false.
	 */
	public static final boolean isDestroyed() {
		return (state == Core.STATE_DESTROYED);
	}
	
	/**
	 * Callback executed each time a native Displayable is shown; starts or resumes the application.
	 */

	public static final void j2j_onShowNotify(
			javax.microedition.lcdui.Displayable nativeDisplayable) 
	{
		try {
			// All exceptions are swallowed here, including a refused start.
			Core.onStartApp();
		} catch (Throwable e) {}
	}

	/**
	 * Callback executed each time a native Displayable is hidden; pauses the application
	 * if it is the one behind the current wrapped displayable.
	 */
	public static final void j2j_onHideNotify(
			javax.microedition.lcdui.Displayable nativeDisplayable) 
	{
		// Only hiding the native displayable behind the current wrapper pauses. Once clearCurrent
		// or a native setCurrent has dropped the wrapper, no hide pauses.
		synchronized (instance) {
			Displayable displayable;
			if ((displayable = instance.currentDisplayable) != null
					&& nativeDisplayable == displayable.getNativeDisplayable())
			{
				Core.onPauseApp();
			}
		}
	}

// ------ Analog to lcdui.Display ------ //

	/**
	 * Get current Core instance as wrapped Display. 
	 * @return current Display.
	 */
	public static final com.dalderel.j2j.javax.microedition
		.lcdui.Display getDisplay(Object midlet) 
	{
		return (com.dalderel.j2j.javax.microedition.lcdui
									.Display) instance;
	}

	/**
	 * Get current Core instance as wrapped Display. 
	 * @return current Display.
	 */
	public static final com.dalderel.j2j.javax.microedition
		.lcdui.Display getDisplay() 
	{
		return getDisplay(null);
	}

	/**
	 * Get color from List/Alert color table.
	 * @param ind color color table index
	 * @return color color table value
	 */
	public static final int getColor(int ind) {
		// ind must be one of the COLOR_* constants (0 to 5). The values are 0x00RRGGBB.
		return colorTable[ind];
	}

	/**
	 * Get the border style to be used for drawing an item.
	 * For CrossMIDP it always return 0.
	 * @param highlighted Boolean indicating highlighted state.
	 * @return border style.
	 */
	public static final int getBorderStyle(boolean highlighted) {
		return 0;
	}

	/**
	 * If it returns true, then Displayable display is color-depended.
	 * @return true if display is color, false otherwise.
	 */
	public static final boolean isColor() {
		return true;
	}

	/**
	 * Get count of supported colors.
	 * For CrossMIDP it always returns 65536.
	 * @return Number of distinct colors.
	 */
	public static final int numColors() {
		return 65536;
	}

	/**
	 * Get number of alpha blending levels.
	 * For CrossMIDP it always returns 0.
	 * @return Number of distinct levels of alpha.
	 */
	public static final int numAlphaLevels() {
		return 0;
	}

	/**
	 * Get current displayable item.
	 * @return current item.
	 */
	public static final Displayable getCurrent() {
		return instance.currentDisplayable;
	}
	
	/**
	 * Set current displayable item.
	 * In this case wrapped item gets showed by Core.
	 * @param displayable Displayable wrapper to be installed as current
	 */
	public static final void setCurrent(Displayable displayable) {
		synchronized (instance) {
			// Setting the current wrapper again, or null, is ignored, so no hide/show pair fires.
			if (instance.currentDisplayable == displayable || displayable == null) {
				return;
			}
			
			// The old wrapper is told it is hidden before the swap, and the new one is shown after
			// the native display switches.
			if (instance.currentDisplayable != null) {
				instance.currentDisplayable.j2j_onHideNotify(false);
			}
			instance.currentDisplayable = displayable;
			
			getNativeDisplay().setCurrent(displayable.getNativeDisplayable());
			displayable.j2j_onShowNotify(false);
		}
	}

	/**
	 * Set current alert and wrapped item. Does nothing.
	 * @param alert Alert Displayable.
	 * @param nextDisplayable Next item.
	 */
	public static final void setCurrent(Alert alert, Displayable nextDisplayable) {
		
	}
	
	/**
	 * Set current item.
	 * Clear old current item.
	 * @param item Item to be installed as current
	 */
	public static void setCurrentItem(Item item) {
		clearCurrent();
		getNativeDisplay().setCurrentItem(item);
	}

	/**
	 * Set current native displayable.
	 * Clear old current item.
	 * @param nativeDisplayable Displayable to be installed as current
	 */
	public static final void setCurrent(javax.microedition.lcdui.Displayable nativeDisplayable) {
		clearCurrent();
		getNativeDisplay().setCurrent(nativeDisplayable);
	}
	
	/**
	 * Set current alert and native displayable.
	 * Clear old current item.
	 * @param alert Alert Displayable
	 * @param nextNativeDisplayable Next item
	 */
	public static final void setCurrent(
			Alert alert, javax.microedition.lcdui.Displayable nextNativeDisplayable) 
	{
		clearCurrent();
		getNativeDisplay().setCurrent(alert, nextNativeDisplayable);
	}

	/**
	 * Clear current item.
	 */
	private static final void clearCurrent() {
		// With the wrapper dropped, j2j_onHideNotify finds no current wrapper and will not pause
		// while a native screen is up.
		synchronized (instance) {
			if (instance.currentDisplayable != null) {
				instance.currentDisplayable.j2j_onHideNotify(false);
				instance.currentDisplayable = null;
			}
		}
	}

	/**
	 * Backlight flashing is not supported.
     * In CrossMIDP always return false.
     * @param duration time to flash backlight
     * @return true if successful, false otherwise.
     * @throws IllegalArgumentException if duration is negative
     */
	public static final boolean flashBacklight(int duration) {
		if (duration < 0) {
			throw new IllegalArgumentException();
		}
		return false;
	}

	/**
	 * This method attempts to vibrate the device for the time 
	 * duration in milliseconds specified by its parameter.
     * A duration of zero attempts to stop any ongoing 
     * vibration.
     * @param duration time to vibrate
     * @return true if successful, false otherwise.
	 */
	public static final boolean vibrate(int duration) {
		if (duration < 0) {
			throw new IllegalArgumentException();
		}
		try {
			// A duration of 0 stops any ongoing vibration, and any platform exception is turned
			// into false.
			if (duration > 0) {
				getNativeDisplay().vibrate(duration);
			}
			else {
				getNativeDisplay().vibrate(0);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Requests the main thread to run a task (eg. a Runnable object) as soon as possible.
	 * @param task a Runnable object that run() method will be executed by the main thread
	 */
	public static final void callSerially(Runnable task) {
		getNativeDisplay().callSerially(task);
	}

// ------ Standards Platform-specific functions ------ //

	/**
	 * Terminate the MIDlet.
	 */
	public static void notifyDestroyed() {
		j2jStartProxy.proxyNotifyDestroyed();
	}
	
	/**
	 * Notify that the MIDlet entered the paused state.
	 */
	public static void notifyPaused() {
		j2jStartProxy.proxyNotifyPaused();
	}
	
	/**
	 * Get a MIDlet-defined property.
	 * @param key the name of the property
	 * @return the property, o null if no such property exists
	 */
	public static String getAppProperty(String key) {
		return j2jStartProxy.proxyGetAppProperty(key);
	}

	/**
	 * Request the application to resume.
	 */
	public static void resumeRequest() {
		j2jStartProxy.proxyResumeRequest();
	}

	/**
	 * Request platform to handle the specified URL.
	 * @param url the URL to be requested
	 * @return true if the platform has begun processing of the URL and
	 * the MIDlet should be terminated to allow the platform to continue;
	 * false otherwise.
	 * @throws ConnectionNotFoundException
	 * if the request cannot be handled due to some error condition.
	 */
	public static synchronized boolean platformRequest(
			String url) throws ConnectionNotFoundException
	{
		return j2jStartProxy.proxyPlatformRequest(url);
	}
	
	/**
	 * Get the permission status for a given permission.
	 * @param permission string of the permission
	 * @return permission status reported by the native MIDlet
	 */
	public static int checkPermission(String permission) {
		return j2jStartProxy.proxyCheckPermission(permission);
	}

// ------ Supplemental functions ------ //

	/**
	 * Add wrapped lines into Vector.
	 * @param targetWidth desired width for string
	 * @param src string
	 * @param xlines array of result strings
	 * @param font font used for wrapping
	 */
	private static final void addWrappedLines(
			int targetWidth
			, String src
			, Vector xlines
			, Font font) 
	{
		while (font.stringWidth(src) > targetWidth) {
			int slashSrc = src.length();
			for (int i = wrapBreakChars.length - 1; i >= 0; i--) {
				// Each break char is searched from the end of the line backwards, and the chars
				// are tried in reverse table order, so '(' is tried before ','. A match at
				// position 0 is never used, so no line is cut off empty.
				for (int slash = slashSrc; (slash = src.lastIndexOf(
						wrapBreakChars[i], slash - 1)) > 0;) 
				{
					// Offset 1 keeps the char on the first line and 0 moves it to the next:
					// "abc,def" splits as "abc," and "def", while "abc(def" splits as "abc" and
					// "(def".
					int slashDst = slash + wrapBreakOffsets[i];
					// A break at the very end would leave nothing to carry over, and a break whose
					// head is still too wide is passed over for an earlier occurrence.
					if (slashDst >= slashSrc
							|| font.substringWidth(src, 0, slashDst)
								> targetWidth)
					{
						continue;
					}
					xlines.addElement(src.substring(0, slashDst));
					src = src.substring(slashDst);
					slashSrc = -1;
					break;
				}
				if (slashSrc == -1) {
					break;
				}
			}

			if (slashSrc == -1) {
				continue;
			}

			// This is the fallback when no break char fits: the line is cut before the first char
			// that overflows. Starting at 2 keeps at least one char per line even when a single
			// char is wider than targetWidth.
			for (int i = 2; i <= src.length(); i++) {
				if (font.substringWidth(src, 0, i) > targetWidth) {
					xlines.addElement(src.substring(0, i - 1));
					src = src.substring(i - 1);
					slashSrc = -1;
					break;
				}
			}

			if (slashSrc != -1) {
				// We were unable to wrap the string.
				break;
			}
		}
		xlines.addElement(src);
	}

	/**
	 * split string to lines via width
	 * @param width target width
	 * @param rawText initial text
	 * @param xlines result lines
	 * @param font font used for wrapping
	 */
	public static final void splitStrings(
			int width, String rawText, Vector xlines, Font font) 
	{
		// Null text or a non-positive width adds no lines.
		if (rawText == null || width <= 0) {
			return;
		}

		int rawTextLength;
		if ((rawTextLength = rawText.length()) == 0) {
			return;
		}

		// True at the start and after a line break: leading spaces are kept.
		boolean newline = true;
		String accumulatedString = "";

		StringBuffer accumulatedLine = new StringBuffer();
		for (int textIndex = 0; textIndex < rawTextLength; ) {
			int lastTextIndex, newTextIndex, spaceIndex;
			String stringToAppend, combinedString;
				
			// Get the next word: skip leading spaces and find the next space.
			spaceIndex = textIndex;
			
			while (spaceIndex < rawTextLength
					&& rawText.charAt(spaceIndex) == ' ') 
			{
				++spaceIndex;
			}
			newTextIndex = rawText.indexOf(' ', spaceIndex);


			if (newTextIndex == -1) {
				// If there are no more spaces, set the end index to point
				// to one character past the end of the input string.
				newTextIndex = rawText.length();
			}
				
			// After a line break, leading spaces are kept from textIndex. Otherwise the word
			// starts after the skipped spaces.
			if (newline) {
				lastTextIndex = textIndex;
			}
			else {
				lastTextIndex = spaceIndex;
			}
			
			stringToAppend = rawText.substring(lastTextIndex, newTextIndex);
			// Check if this string contains a new line.  If so, cut it there
			// and continue after the new line.
			int newlineIndex;
			if (newline = ((newlineIndex = stringToAppend.indexOf(
								'\n')) != -1)) 
			{
				stringToAppend = stringToAppend.substring(0, newlineIndex);
				newTextIndex = lastTextIndex + newlineIndex;
			}

			// The +1 steps over the space or the '\n' that ended this piece.
			textIndex = newTextIndex + 1;	
			// Make a new string that is a combination of the accumulated
			// string and the one to append, separated by a space.
			accumulatedLine.setLength(0);
			accumulatedLine.append(accumulatedString);

			if (accumulatedString.length() != 0
					&& stringToAppend.length() != 0) 
			{
				accumulatedLine.append(' ');
			}
			accumulatedLine.append(stringToAppend);

			combinedString = accumulatedLine.toString();
			// Determine which string to use.
			if (font.stringWidth(combinedString) > width) {
				if (accumulatedString.length() != 0) {
					// The combination is too large.  Output the accumulated 
					// string and start accumulating from the string to append.
					addWrappedLines(width, accumulatedString, xlines, font);
				}
				// The word starts a new line even if it is wider than width on its own;
				// addWrappedLines cuts it later.
				accumulatedString = stringToAppend;
			}
			else {
				// Didn't exceed the length so use the combined string.
				accumulatedString = combinedString;
			}
			
			if (newline) {
				// An empty piece before a '\n' still adds a line, so "a\n\nb" yields "a", "" and
				// "b".
				addWrappedLines(width, accumulatedString, xlines, font);
				accumulatedString = "";
			}
		}
		if (accumulatedString.length() != 0) {
			addWrappedLines(width, accumulatedString, xlines, font);
		}
	}

	/**
	 * Split strings to lines
	 * @param width target width
	 * @param rawText initial text
	 * @param font font used for wrapping
	 * @return result strings
	 */
	public static final String[] splitStrings(
			int width, String rawText, Font font) 
	{
		Vector xlines = new Vector();
		splitStrings(width, rawText, xlines, font);
		String[] lines = new String[xlines.size()];
		for (int i = 0; i < xlines.size(); i++) {
			lines[i] = (String) xlines.elementAt(i);
		}
		return lines;
	}

// ------ Miscellanios routines ------ //

	/**
	 * Deflate rect coordinates by given width and height.
	 * @param rect
	 * @param width
	 * @param height
	 */
	public static final void deflateRect(int[] rect, int width, int height) {
		// Shrinks from both sides: {0,0,100,50} deflated by 2 and 3 becomes {2,3,96,44}. Negative
		// values enlarge the rect.
		rect[_X] += width;
		rect[_Y] += height;
		rect[_WIDTH] -= width * 2;
		rect[_HEIGHT] -= height * 2;
	}
	
	/**
	 * Compute rect intersection.
	 * This routine is analogous to Microsoft Windows IntersectRect, and
	 * can be used to clip input rect coordinates to the bounding rect.
	 * @param rect2 bounding rect; input/output
	 * @param rect1 rect to be clipped
	 */
	public static final void intersectRect(int[] rect2, int[] rect1) {
		intersectRect(rect2, rect1[_X], rect1[_Y], rect1[_WIDTH], rect1[_HEIGHT]);
	}

	/**
	 * Compute rect intersection.
	 * This routine is analogous to Microsoft Windows IntersectRect, and
	 * can be used to clip input rect coordinates to the bounding rect.
	 * @param rect2 bounding rect; input/output
	 * @param x1
	 * @param y1
	 * @param w1
	 * @param h1
	 */
	public static final void intersectRect(
			int[] rect2, int x1, int y1, int w1, int h1) 
	{
		int rect1r = x1 + w1;
		int rect2r = rect2[_X] + rect2[_WIDTH];

		// Keeps the larger left edge and the smaller right edge: {0,0,10,10} clipped by
		// {5,5,10,10} becomes {5,5,5,5}. Disjoint rects leave a negative width or height, which
		// isNormalRect detects.
		rect2[_X] = rect2[_X] > x1 ? rect2[_X] : x1;
		rect2[_WIDTH] = (rect2r < rect1r ? rect2r : rect1r) - rect2[_X];

		rect1r = y1 + h1;
		rect2r = rect2[_Y] + rect2[_HEIGHT];
		rect2[_Y] = rect2[_Y] > y1 ? rect2[_Y] : y1;
		rect2[_HEIGHT] = (rect2r < rect1r ? rect2r : rect1r) - rect2[_Y];
	}
	
	/**
	 * Compute rect union; the result is stored in rect1.
	 * @param rect1
	 * @param rect2
	 */
	public static final void unionRect(int[] rect1, int[] rect2) {
		unionRect(rect1, rect2[_X], rect2[_Y], rect2[_WIDTH], rect2[_HEIGHT]);
	}

	/**
	 * Compute rect union; the result is stored in rect1.
	 * @param rect1
	 * @param x1
	 * @param y1
	 * @param w1
	 * @param h1
	 */
	public static final void unionRect(
			int[] rect1, int x1, int y1, int w1, int h1) 
	{
		int rect1r = x1 + w1;
		int rect2r = rect1[_X] + rect1[_WIDTH];
		// {0,0,10,10} joined with {5,5,10,10} becomes {0,0,15,15}. For disjoint rects the result
		// also covers the gap between them.
		rect1[_X] = rect1[_X] < x1 ? rect1[_X] : x1;
		rect1[_WIDTH] = (rect2r > rect1r ? rect2r : rect1r) - rect1[_X];

		rect1r = y1 + h1;
		rect2r = rect1[_Y] + rect1[_HEIGHT];
		rect1[_Y] = rect1[_Y] < y1 ? rect1[_Y] : y1;
		rect1[_HEIGHT] = (rect2r > rect1r ? rect2r : rect1r) - rect1[_Y];
	}
	
	/**
	 * Determine if the rect is normal.
	 * Width and height are both non-negative.
	 * @param rect
	 * @return true if the given rect has non-negative width and height
	 */
	public static final boolean isNormalRect(int[] rect) {
		return rect[_WIDTH] >= 0 && rect[_HEIGHT] >= 0;
	}

// ------ Various Java Utilities ------ //

	/**
	 * Find the last occurrence of a key in the array.
	 * @param a byte[] array
	 * @param key byte key to be found
	 * @return last index of the key, or -1 if it is not contained in the array.
	 */
	public static final int indexOf(byte[] a, byte key) {
		// Searches from the end, so with duplicates the highest index is returned.
		for (int i = a.length - 1; i >= 0; i--) {
			if (a[i] == key) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Find the last occurrence of a key in the array.
	 * @param a char[] array
	 * @param key char key to be found
	 * @return last index of the key, or -1 if it is not contained in the array.
	 */
	public static final int indexOf(char[] a, char key) {
		for (int i = a.length - 1; i >= 0; i--) {
			if (a[i] == key) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Find the last occurrence of a key in the array.
	 * @param a short[] array
	 * @param key short key to be found
	 * @return last index of the key, or -1 if it is not contained in the array.
	 */
	public static final int indexOf(short[] a, short key) {
		for (int i = a.length - 1; i >= 0; i--) {
			if (a[i] == key) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Find the last occurrence of a key in the array.
	 * @param a int[] array
	 * @param key int key to be found
	 * @return last index of the key, or -1 if it is not contained in the array.
	 */
	public static final int indexOf(int[] a, int key) {
		for (int i = a.length - 1; i >= 0; i--) {
			if (a[i] == key) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Find the last occurrence of a key in the array.
	 * @param a long[] array
	 * @param key long key to be found
	 * @return last index of the key, or -1 if it is not contained in the array.
	 */
	public static final int indexOf(long[] a, long key) {
		for (int i = a.length - 1; i >= 0; i--) {
			if (a[i] == key) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Search int[] for key pattern and return value in next cell.
	 * The reverse function for this function is {@link Core#pairMapReverse(int[], int, int)}.
	 * @param map [RO] int[] mapping array of key/value pairs.
	 * @param key int key to be found
	 * @param defaultValue value, returned in case key pattern isn't found
	 * @return value in next map cell due to key pattern.
	 */
	public static final int pairMap(int map[], int key, int defaultValue) {
		// The array must have even length, with keys at even indices and each value right after
		// its key. The first match wins.
		for (int i = 0, lim = map.length; i < lim; i += 2) {
			if (map[i] == key) {
				return map[i + 1];
			}
		}
		return defaultValue;
	}
	
	/**
	 * Search int[] for key pattern and return value in previous cell.
	 * The reverse function for this function is {@link Core#pairMap(int[], int, int)}.
	 * @param map [RO] int[] mapping array.
	 * @param key int key to be found
	 * @param defaultValue value, returned in case key pattern isn't found
	 * @return value in previous map cell due to key pattern.
	 */
	public static final int pairMapReverse(int map[], int key, int defaultValue) {
		// Searches the value cells (odd indices) and returns the key before the first match.
		for (int i = 1, lim = map.length; i < lim; i += 2) {
			if (map[i] == key) {
				return map[i - 1];
			}
		}
		return defaultValue;
	}

	/**
	 * Put current thread to sleep for the specified duration, ignoring any errors.
	 * @param millis sleep duration in milliseconds
	 */
	public static final void threadSleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Throwable e) {}
	}
	
	/**
	 * Get timer, equal to System.currentTimeMillis() truncated to int.
	 * @return int timer.
	 */
	public static final int time() {
		// The cast keeps the low 32 bits, so the value wraps about every 49.7 days. Compare
		// differences such as time() - start rather than raw values.
		return (int) System.currentTimeMillis();
	}


	/**
	 * Read data from buffer as big endian int.
	 * @param in input byte buffer
	 * @param o offset
	 * @return integer
	 */
	public static final int readBEIntFromBuffer(byte[] in, int o) {
		// Masking with & 0xFF stops sign extension of negative bytes, so 0x00 0x00 0x01 0xFF reads
		// as 511. Four bytes from o must exist.
		return (
		 (((in[o++]) & 0xFF) << 24)
		+(((in[o++]) & 0xFF) << 16)
		+(((in[o++]) & 0xFF) <<  8)
		+(((in[o  ]) & 0xFF) <<  0) );
	}
	
	/**
	 * Write int to buffer as big endian.
	 * @param b output byte buffer
	 * @param o offset
	 * @param i value to be written
	 */
	public static final void writeBEIntToBuffer(byte[] b, int o, int i) {
		b[o++] = (byte)((i >>> 24) & 0xFF);
		b[o++] = (byte)((i >>> 16) & 0xFF);
		b[o++] = (byte)((i >>>  8) & 0xFF);
		b[o  ] = (byte)((i >>>  0) & 0xFF);
	}

	/**
	 * Change an entry on palette of a PNG image and update the PLTE chunk CRC.
	 * @param b PNG image data
	 * @param paletteIndex index of the palette entry to be replaced
	 * @param rgb24Color RGB24 color code by which we will replace the palette entry
	 */
	public static final void replacePNGpallete(
			byte[] b, int paletteIndex, int rgb24Color) 
	{
		int chunkType;

		final int PLTE_SIG = 0x504C5445;

		// Offset 8 skips the fixed PNG signature before the first chunk.
		int pltePos = 8, chunkLength, crcPos;
		do {
			crcPos = pltePos;
			chunkLength = readBEIntFromBuffer(b, pltePos);
			pltePos += 4;
			chunkType = readBEIntFromBuffer(b, pltePos);
			// Each chunk is length (4) + type (4) + data + CRC (4), so this jumps to the next
			// chunk header while crcPos keeps the start of the chunk just read. The data must hold
			// a PLTE chunk, because the scan stops only when it finds one.
			pltePos += 4 + chunkLength + 4;
		} while (chunkType != PLTE_SIG);

		// Palette entries are 3 bytes (R, G, B) after the 8-byte chunk header. With PLTE at 33
		// (after a 13-byte IHDR), entry 2 starts at 33 + 8 + 6 = 47.
		pltePos = crcPos + 8 + paletteIndex * 3;

		b[pltePos    ] = (byte)((rgb24Color >>> 16 ) & 255);
		b[pltePos + 1] = (byte)((rgb24Color >>> 8  ) & 255);
		b[pltePos + 2] = (byte)((rgb24Color >>> 0  ) & 255);

		crcPos += 8 + chunkLength; // CRC here
		// The PNG chunk CRC covers the type and the data but not the length, so it starts 4 bytes
		// before the data and spans 4 + chunkLength bytes.
		writeBEIntToBuffer(b, crcPos, crc32(b, crcPos - 4 - chunkLength, 4 + chunkLength));
	}


// ------ resources ------ //

	/**
	 * Skip data in stream.
	 * @param in input stream
	 * @param nSkip number of bytes to be skipped
	 * @throws java.io.IOException if EOF reached before the number of actually skipped bytes becomes <code>nSkip</code>
	 */
	public static final void skip(InputStream in, int nSkip) 
		throws IOException 
	{
		while (nSkip > 0) {
			long l;
			// InputStream.skip may skip fewer bytes than asked, so this loops. A result of 0 or
			// less is treated as end of stream.
			if ((l = in.skip(nSkip)) <= 0) {
				throw new EOFException();
			}
			nSkip -= l;
		} 
	}

	/**
	 * Convert J2J resource name to native resource name.
	 * Replace all occurrence of '\\' with '/'.  Also add a leading '/' if the name does not start with '/'. 
	 * @param s Java resource name
	 * @return native resource name
	 */
	public static final String toNativeResName(String s) {
		char[] p = s.toCharArray();
		int i;
		for (i = 0; i < p.length; i++) {
			if (p[i] == '\\') {
				p[i] = RESOURCE_SLASH;
			}
		}
		// A leading '/' makes the name absolute: "a\\b" becomes "/a/b", and an empty name stays
		// empty.
		if (i > 0 && p[0] != RESOURCE_SLASH) {
			return RESOURCE_SLASH + new String(p);
		}
		return new String(p);
	}

	/**
	 * Convert J2J resource name to jar resource name.
	 * Replace all occurrence of '\\' with '/'.  Also remove a leading '/'. 
	 * @param s Java resource name
	 * @return resource name in jar
	 */
	private static final String toJarResName(String s) {
		char[] p = s.toCharArray();
		int i;
		for (i = 0; i < p.length; i++) {
			if (p[i] == RESOURCE_SLASH || p[i] == '\\') {
				p[i] = RESOURCE_SLASH;
			}
		}
		// Only one leading '/' is removed: "/a\\b" becomes "a/b" and "//a" becomes "/a".
		if (i > 0 && p[0] == RESOURCE_SLASH) {
			return new String(p, 1, p.length - 1);
		}
		return new String(p);
	}

	/**
	 * Read data of a resource file.
	 * Pass sizeOut to query only the resource size.
	 * @param name java resource name
	 * @param off offset to begin reading at
	 * @param len maximum length to read
	 * @param byteArray buffer, into which the data is read; allocated if null.
	 * @param sizeOut array to receive the total lengths of resource's data. Used if user only need resource's size.
	 * @return null if not found or on a size query, resource's data otherwise
	 */
	private static final byte[] readResourceData(
			String name, int off, int len, byte[] byteArray, int[] sizeOut) 
	{
		// A size query returns before opening any stream: sizeOut[0] gets the computed length
		// (size minus offset) and the return value is null.
		if (sizeOut != null) {
			sizeOut[0] = len;
			return null;
		}

		// The leading '/' added here makes the name resolve from the jar root.
		InputStream in = name.getClass().getResourceAsStream(
					toNativeResName(name));
		if (in == null) return null;
		try {
			if (byteArray == null) {
				byteArray = new byte[len];
			}
			else if (len > byteArray.length) {
				len = byteArray.length;
			}
			try {
				skip(in, off);
				int pos = 0;
				int rd;
				while (len > 0) {
					if ((rd = in.read(byteArray, pos, len)) < 0) {
						// A stream that ends early, or a failure in skip or read, yields null
						// rather than a partly filled buffer.
						byteArray = null;
						break;
					}
					pos += rd;
					len -= rd;
				}
			}
			catch (Throwable e) {
				byteArray = null;
			}
		}
		finally {
			try {
				in.close();
			}
			catch (Throwable e) {}
		}
		return byteArray;
	}

	/**
	 * Calls {@link Core#readResourceData(String, int, int, byte[], int[])} for a numbered resource file.
	 * @param type number of the resource file
	 * @param off offset
	 * @param len length
	 * @param byteArray out array
	 * @param sizeOut array to receive the total lengths of resource's data. Used if user only need resource's size.
	 * @return null if not found, resource's data
	 */
	private static final byte[] readIndexedResource(
			int type, int off, int len, byte[] byteArray, int[] sizeOut) 
	{
		// A numbered container file is named by its type number, so type 3 reads "/3".
		return readResourceData(
				toJarResName(Integer.toString(type)), off, len, byteArray, sizeOut);
	}
	
	/**
	 * Read the resource index and create the data structures.
	 * MUST be called with protection from resourceLock.
	 * @throws IOException
	 */
	private static final void loadResourceIndex() throws IOException {
		InputStream cis = "0".getClass().getResourceAsStream(
				toNativeResName("0")
				);
		try {
			DataInputStream din = new DataInputStream(cis);

			int i;
			// Index file "0" layout is an int count, then per entry a UTF name, a short type, an
			// int offset and an int size. Entries are stored from the last slot down, so the first
			// record in the file lands at index count - 1.
			resourceNames = new String[i = din.readInt()];
			resourceTypes = new short[i];
			resourceOffsets = new int[i];
			resourceSizes = new int[i];

			while (i-- > 0) {
				resourceNames[i] = din.readUTF();
				resourceTypes[i] = din.readShort();
				resourceOffsets[i] = din.readInt();
				resourceSizes[i] = din.readInt();
			}
		}
		finally {
			cis.close();
		}
	}

	/**
	 * Get resource data, while the resource is stored in resource index.
	 * @param name java resource name
	 * @param off offset
	 * @param byteArray buffer, into which the data is read; allocated if null.
	 * @param sizeOut array to receive the total lengths of resource's data. Used if user only need resource's size.
	 * @return null if not found, resource's data
	 */
	private static final byte[] readNamedResource(
			String name, int off, byte[] byteArray, int[] sizeOut) 
	{
		// resourceLock keeps two threads from loading the index at the same time.
		synchronized (resourceLock) {
			if (resourceNames == null) try {
				loadResourceIndex();
			}
			catch (Exception e) {
				// Clears a half-filled index so the next call tries loading again. Until then
				// every lookup returns null.
				resourceNames = null;
			}
		}

		if (resourceNames == null) return null;

		// Lookup is a linear scan for the first match, so among records with the same name the one
		// latest in the index file wins.
		for (int i = 0; i < resourceNames.length; i++) {
			if (!resourceNames[i].equals(name)) continue;
			// Type -1 marks a resource stored as its own file under its name. Any other type names
			// a numbered container file, and the resource begins at the recorded offset inside it.
			if (resourceTypes[i] == -1) {
				// The length read is the recorded size minus off, so off must not exceed the
				// resource size.
				return readResourceData(name, off
						, resourceSizes[i] - off, byteArray, sizeOut);
			}
			else {
				return readIndexedResource(resourceTypes[i]
						, resourceOffsets[i] + off, resourceSizes[i] - off, byteArray, sizeOut);
			}
		}

		return null;
	}

	/**
	 * Get resource data as inputStream from Core.
	 * Note: if the resource was not found, return null.
	 * @param name java resource name
	 * @return null if not found, resource's InputStream
	 */
	public static final InputStream getResourceAsStream(String name) {
		byte[] b;
		if ((b = readNamedResource(toJarResName(name), 0, null, null)) 
				== null) 
		{
			return null;
		}
		return new ByteArrayInputStream(b);
	}
	
	/**
	 * Get the size of resource.
	 * Note: if the resource was not found, return 0.
	 * @param name java resource name
	 * @return resource size, zero in case of error
	 */
	public static final int getResourceSize(String name) {
		int[] n = new int[1];
		byte[] b;
		if ((b = readNamedResource(toJarResName(name), 0, null, n)) 
				== null) 
		{
			// Size queries always come back as null, so the size is taken from n[0]. An unknown
			// name leaves it at 0.
			return n[0];
		}
		return b.length;
	}
	
	/**
	 * Read all bytes from input stream.
	 * @param inputStream data stream
	 * @return byte[] byte array
	 * @throws java.io.IOException
	 */
	public static final byte[] readInputStream(InputStream inputStream)
		throws IOException 
	{
		byte[] buffer = new byte[BLOCK_SIZE];
		int length;
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		try {
			// Reads until end of stream and leaves the input stream open for the caller.
			while ((length = inputStream.read(buffer)) != -1) {
				bOut.write(buffer, 0, length);
			}
			return bOut.toByteArray();
		}
		finally {
			bOut.close();
		}
	}

	/**
	 * Get resource data as array of bytes from Core.
	 * Note: if the resource was not found, return null.
	 * @param name name of resource
	 * @param off offset
	 * @param byteArray buffer, into which the data is read; allocated if null.
	 * @return null if not found, resource's data
	 */
	public static final byte[] getResourceAsByteArray(
			String name, int off, byte[] byteArray) 
	{
		return readNamedResource(toJarResName(name), off, byteArray, null);
	}

	/**
	 * Get resource data as array of bytes from Core.
	 * Note: if the resource was not found, return null.
	 * @param name name of resource
	 * @return null if not found, resource's data
	 */
	public static final byte[] getResourceAsByteArray(String name) {
		return getResourceAsByteArray(name, 0, null);
	}

	/**
	 * Determine the MIDI length in ms.
	 * @param in MIDI file
	 * @return file length in miliseconds
	 */
	public static final int getMIDILength(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		// Skips the "MThd" tag. The 2 bytes of format after the header length are skipped as well.
		skip(din, 4);
		int hdrlen = din.readInt();
		skip(din, 2);
		int ntracks = din.readShort();
		int division = din.readShort();
		// A negative division is an SMPTE time format and is treated as 96 ticks per quarter note.
		if (division < 0) {
			division = 96;
		}
		// The header length counts format, track count and division (6 bytes), so any extra header
		// bytes are skipped here.
		skip(din, hdrlen - 6);

		long longest = 0;

		while (ntracks > 0) {
			int chunkType = din.readInt();
			int chunkLen = din.readInt();
			if (chunkType == 0x4d54726b) { // MTrk
				--ntracks;
				long len = readTrackDuration(din, division);
				if (len > longest) {
					longest = len;
				}
			}
			else {
				// Chunks other than MTrk are skipped and do not count toward ntracks.
				skip(din, chunkLen);
			}
		}

		// Converts the longest track from microseconds to milliseconds, rounded: 2,500,400 becomes
		// 2500.
		return (int) ((longest + 500) / 1000);
	}

	/**
	 * Read MIDI track duration in microseconds.
	 * @param in MIDI track stream
	 * @param division MIDI division
	 * @return MIDI track duration in microseconds
	 */
	private static final long readTrackDuration(DataInputStream in, 
			int division) throws IOException 
	{
		long time = 0;
		long ticks = 0;
		// MIDI tempo is microseconds per quarter note, so dividing by ticks per quarter gives
		// microseconds per tick. The default 500000 (120 beats per minute) with division 96 gives
		// 5208, with the fraction truncated.
		int tempo = 500000 / division;
		int runningStatus = 0;
		int metaType = 0;
		// The loop stops only after an end-of-track meta event (type 0x2F). A stream that ends
		// first throws EOFException.
		do {
			ticks += readVarLen(in);
			int c = in.readUnsignedByte();
			int read = 0; // data bytes already read: 1 under running status
			// Running status: reuse the last status byte.
			if ((c & 0x80) != 0) {
				runningStatus = c;
			}
			else {
				c = runningStatus;
				// A data byte here means running status. The last status byte applies and this
				// byte is already the first data byte, so one fewer byte is skipped below.
				read = 1;
			}
			if ((c & 0x80) != 0) {
				switch (c & 0xF0) {
					case 0x80:
					case 0x90:
					case 0xA0:
					case 0xB0:
					case 0xE0:
					{
						// Note off/on, key pressure, controller and pitch bend carry two data
						// bytes. Program change and channel pressure carry one.
						skip(in, 2 - read);
					}
					break;

					case 0xC0:
					case 0xD0:
					{
						skip(in, 1 - read);
					}
					break;

					case 0xF0:
					{
						// On a tempo change, the ticks so far are converted at the old tempo
						// before the new one is read, so each stretch is timed at its own tempo.
						if (c == 0xFF && (metaType = in.readUnsignedByte()) == 0x51) {
							// Set tempo meta event.
							time += ticks * tempo;
							ticks = 0;
							in.readUnsignedByte(); // length of the tempo data (3)
							c = in.readUnsignedByte();
							tempo = (c << 16 
									| in.readUnsignedByte() << 8
									| in.readUnsignedByte()) / division;
						}
						else {
							// Other meta events and system exclusive events carry a
							// variable-length size. End of track has size 0, so nothing is skipped
							// before the loop ends.
							skip(in, readVarLen(in));
						}
					}
					break;
				}
			}
		} while (metaType != 0x2F); // end of track meta event

		// Ticks after the last tempo change are added at the current tempo.
		return time + ticks * tempo;
	}

	/**
	 * Read Var Len (MIDI).
	 * @param in DataInputStream
	 * @return Var Len
	 */
	private static final int readVarLen(DataInputStream in) throws IOException {
		int c = in.readUnsignedByte();
		int n = c;
		if ((c & 0x80) != 0) {
			n &= 0x7F;
			do {
				c = in.readUnsignedByte();
				// Each byte carries 7 bits, with the high bit set on all but the last: 0x81 0x00
				// gives 128.
				n = (n << 7) | (c & 0x7F);
			} while ((c & 0x80) != 0);
		}
		return n;
	}

	/**
	 * Start a thread for the given runnable at maximum priority.
	 * @param runnable object
	 */
	public static final void spawnDaemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		try {
			// Priority is set both before and after start, and failures are ignored, so the thread
			// starts regardless.
			thread.setPriority(Thread.MAX_PRIORITY);
		} catch (Throwable e) {}
		thread.start();
		try {
			thread.setPriority(Thread.MAX_PRIORITY);
		} catch (Throwable e) {}
	}
	
	/**
	 * Open resource and read utf8 array from it. Zero length entries
	 * become null if filterNulls is true. 
	 * @param name java resource name
	 * @param filterNulls replace empty entries with null or not
	 * @return utf8 array, null if the resource is missing or can't be read
	 */
	public static final String[] readUTF8Array(
			String name, boolean filterNulls) 
	{
		InputStream in = getResourceAsStream(name);
		if (in == null) return null;
		String[] file = null;
		DataInputStream din = new DataInputStream(in);
		try {
			try {
				// Layout is an int count followed by that many UTF strings. Any read failure
				// returns null, not a partial array.
				int c = din.readInt();
				file = new String[c];
				for (int i = 0; i < c; i++) {
					file[i] = din.readUTF();
					if (filterNulls && file[i].length() == 0) {
						file[i] = null;
					}
				}
			}
			finally {
				din.close();
			}
		}
		catch (Exception e) {
			file = null;
		}
		return file;
	}

	/**
	 * Return CRC32 for byte array.
	 * @param buf input data
	 * @param off offset
	 * @param len length of data
	 * @param crc32 CRC32 start value
	 * @return CRC32 for byte array.
	 */
	public static final int crc32(
			byte[] buf, int off, final int len, int crc32) 
	{
		// The 4-argument form returns the raw register without inversion, so its result can be fed
		// back in to continue over further buffers.
		if (len == 0) {
			return crc32;
		}
		for (int stop = off + len; off < stop; off++) {
			// Nibble-table CRC-32 (reflected polynomial 0xEDB88320): each byte is processed as two
			// 4-bit steps using the 16-entry table.
			int v = (crc32 ^ (buf[off] & 0xFF));
			v = (v >>> 4) ^ crcTable[v & 0xF];
			crc32 = (v >>> 4) ^ crcTable[v & 0xF];
		}
		return crc32;
	}

	/**
	 * Return CRC32 for byte array.
	 * @param buf input data
	 * @param off offset
	 * @param len length of data
	 * @return CRC32 for byte array.
	 */
	public static final int crc32(byte[] buf, int off, int len) {
		// Starts from all ones and inverts the result, as PNG expects; "123456789" gives
		// 0xCBF43926.
		return ~crc32(buf, off, len, 0xFFFFFFFF);
	}

	/**
	 * adler32 / adl-32
	 * <pre>
	 *   s1 = 1;
	 *   s2 = 0;
	 *   for (i = 0; i &lt; data.length; i += 1)
	 *     {
	 *       s1 += data (i);
	 *       s2 += s1;
	 *     }
	 *   s1 %= 65521;
	 *   s2 %= 65521;
	 *   a = s2 * 65536 + s1;
	 * </pre>
	 */
	public static final int adler32(byte[] b, int off, int len) {
		final int prime = 65521;
		int s1 = 1, s2 = 0;
		for(int stop = off + len; off<stop; ) {
			s1 += b[off++] & 0xFF;
			// Each byte adds at most 255 and s1 is below 65521 beforehand, so one subtraction is
			// enough; the same holds for s2. For the single byte 'a' (0x61) the result is
			// 0x00620062.
			if(s1 >= prime) {
				s1 -= prime;
			}
			s2 += s1;
			if(s2 >= prime) {
				s2 -= prime;
			}
		}
		// s2 goes in the high 16 bits and s1 in the low 16 bits.
		return (s2 << 16) | s1;
	}

	/**
	 * Get default language setting.
	 * @return default language code.
	 */
	public static int getDefaultLanguage(){
		return defaultLanguage();
	}
	
	/**
	 * Actual implementation of <code>getDefaultLanguage()</code>.
	 */
	private static int defaultLanguage() {
		return LANG_EFIGS_MIN;
	}

	/**
	 * English language.
	 */
	public static final int LANG_ENGLISH = 0;
	
	/**
	 * French language.
	 */
	public static final int LANG_FRENCH = 1;

	/**
	 * Italian language.
	 */
	public static final int LANG_ITALIAN = 2;
	
	/**
	 * German language.
	 */
	public static final int LANG_GERMAN = 3;
	
	/**
	 * Spanish language.
	 */
	public static final int LANG_SPANISH = 4;		
	
	/**
	 * Portuguese language.
	 */
	public static final int LANG_PORTUGUESE = 5;
	
	/**
	 * Minimum language code in set of EFIGS languages.
	 */
	public static final int LANG_EFIGS_MIN	= LANG_ENGLISH;
	
	/**
	 * Maximum language code in set of EFIGS languages.
	 */
	public static final int LANG_EFIGS_MAX	= LANG_SPANISH;
	
	/**
	 * Default value for missing languages.
	 */
	public static final int LANG_DEFAULT  = LANG_ENGLISH;
}
