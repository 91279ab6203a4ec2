/*
 * Runs the game's top-level loop: each Game_Update call advances one frame, turns queued key input
 * into held and newly pressed bitmasks, and switches state by closing the current state and
 * opening nextState. It then updates and renders the screen the state selects (intro, title, menu
 * or gameplay); while gamecontrol.inPause is set, the pause menu takes over both. Platform key
 * events come in through keyPressed and keyReleased, which translate codes to KEY_* bits and queue
 * them in a two-slot buffer that is read once per frame. Settings and progress share one 32-byte
 * record, read by gameLoad and rewritten by gameSave. Game_InitClass must run before Game_Open,
 * and Intro_InitClass supplies the game reference that the intro, theme and vibration code read.
 */
import com.dalderel.j2j.Core;
import com.dalderel.j2j.javax.microedition.media.Player;
import com.dalderel.j2j.javax.microedition.media.mmapisimple.Manager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameClass
{
	public CompassMIDlet theApp;
	public Renderer renderer;
	public GameControl gamecontrol;
	public Menu menu;
	public AI ai;
	public Map map;
	public String fileString;

	/**
	 * Save record layout: byte 0 holds the saved marker, bytes 1 to 3 hold music, vibration and
	 * language, and progress starts at byte 4.
	 */
	public static final int GAME_SAVED_OFFSET = 0;
	public static final int MUSIC_VOLUME_OFFSET = 1;
	public static final int VIBRATION_OFFSET = 2;
	public static final int LANGUAGE_OFFSET = 3;
	public static final int	SAVE_HEADER_SIZE = 4;

	/**
	 * gameLoad reads progress only when byte 0 equals this marker; gameSave writes (byte)-1 there
	 * when there is no progress.
	 */
	public static final byte GAME_SAVED = (byte)127;

	/**
	 * Progress uses 4 header bytes, 1 stage byte and 12 puzzle bytes, so 17 bytes in all; the
	 * other bytes keep whatever fileLoad read.
	 */
	public static final int SAVE_GAME_SIZE = 32;

	public boolean gameSaved = false;
	/**
	 * -1 means no progress, and gameSave then clears the saved marker instead of writing stages.
	 */
	public int availableStage = -1;
	public int startFromStage = -1;

	/**
	 * Copied byte for byte into the record right after the stage byte, so its length fixes the
	 * record layout.
	 */
	public byte[] puzzleAnswered = new byte[12];


	public static final boolean REMOVE_EVENTS = false;								// Allow the SAVE file to be built with out the Events map.
	public static final boolean NO_DEATH = false;									// Allow the SAVE file to be built with out any Dead Rooms.
	public static final boolean VISITED_ALL_ROOMS = false;							// Allow the SAVE file to be built with all the Rooms Visited.

	/**
	 * Indices into gameStrings; slot TEXT_BLANK is forced to an empty string by Game_LoadLanguage.
	 */
	public static final int TEXT_BLANK = 0;
	public static final int TEXT_NEW_GAME = 1;
	public static final int TEXT_OPTIONS = 2;
	public static final int TEXT_QUIT_GAME = 3;
	public static final int TEXT_YES = 4;
	public static final int TEXT_NO = 5;
	public static final int TEXT_ARE_YOU_SURE = 6;
	public static final int TEXT_GOOD = 7;
	public static final int TEXT_CONFIG = 8;
	public static final int TEXT_MUSIC_VOLUME = 9;
	public static final int TEXT_SFX_VOLUME = 10;
	public static final int TEXT_CREDITS = 11;
	public static final int TEXT_ABOUT = 12;
	public static final int TEXT_OFF = 13;
	public static final int TEXT_ON = 14;
	public static final int TEXT_OK = 15;
	public static final int TEXT_NEXT = 16;
	public static final int TEXT_SELECT = 17;
	public static final int TEXT_BACK = 18;
	public static final int TEXT_PRESS_ANY_BUTTON = 19;
	public static final int TEXT_LANGUAGE = 20;
	public static final int TEXT_ENGLISH = 21;
	public static final int TEXT_FRENCH = 22;
	public static final int TEXT_ITALIAN = 23;
	public static final int TEXT_GERMAN = 24;
	public static final int TEXT_SPANISH = 25;
	public static final int TEXT_PORTUGUESE = 26;
	public static final int TEXT_ENABLE_SOUND = 27;
	public static final int TEXT_VIBRATE = 28;
	public static final int TEXT_CONTINUE = 29;
	public static final int TEXT_MORE = 30;
	public static final int TEXT_GAMESAVED = 31;
	public static final int TEXT_MENU = 32;
	public static final int TEXT_MAIN_MENU = 33;
	public static final int TEXT_START_GAME = 34;
	public static final int TEXT_LOAD_GAME = 35;
	public static final int TEXT_HELP = 36;
	public static final int TEXT_CHOOSE_LANGUAGE = 37;
	public static final int TEXT_SKIP = 38;
	public static final int TEXT_VENDOR1 = 39;
	public static final int TEXT_VENDOR2 = 40;
	public static final int TEXT_VENDOR3 = 41;
	public static final int TEXT_APPLICATION_NAME = 42;
	public static final int TEXT_VERSION_NUMBER = 43;
	public static final int TEXT_DEVELOPER = 44;
	public static final int TEXT_HELP1 = 45;
	public static final int TEXT_HELP2 = 46;
	public static final int TEXT_HELP3 = 47;
	public static final int TEXT_HELP4 = 48;
	public static final int TEXT_HELP5 = 49;
	public static final int TEXT_GAMEOVER = 50;
	public static final int TEXT_LOSTLIFE = 51;
	public static final int TEXT_CUTSCENE = 52;
	public static final int TEXT_JORDANCOLLEGE = 53;
	public static final int TEXT_LONDONDOCKS = 54;
	public static final int TEXT_TROLLSUND = 55;
	public static final int TEXT_BALLVANGER = 56;
	public static final int TEXT_ICESHEETS = 57;
	public static final int TEXT_SOUND = 58;
	public static final int TEXT_PAUSE = 59;
	public static final int TEXT_GET_MORE_GAMES = 60;
	public static final int TEXT_UPSELL_TEXT_NO_PUSH = 61;
	public static final int TEXT_FREE_TRIAL = 62;
	public static final int TEXT_START_TRIAL = 63;
	public static final int TEXT_GET_THE_GAME = 64;
	public static final int TEXT_GET_IT = 65;
	public static final int TEXT_START = 66;
	public static final int TEXT_EXIT = 67;
	public static final int TEXT_DEMO_TEXT_NO_PUSH = 68;
	public static final int TEXT_DEMO_TEXT_NO_PUSH2 = 69;
	public static final int TEXT_TRIAL_REMAINDER = 70;
	public static final int TEXT_TRIAL_OVER = 71;
	public static final int TEXT_EXIT_DEMO = 72;
	public static final int TEXT_RESUME = 73;
	public static final int TEXT_GAMENOTSAVED = 74;
	public static final int TEXT_FIGHTWON = 75;
	public static final int TEXT_FIGHTLOST = 76;
	public static final int TEXT_LOADING = 77;

	/**
	 * One entry per language, in the same order as ENGLISH to SPANISH.
	 */
	public static final String LSK[] = { "LSK", "G", "sx", "(L)", "IZQ." };
	public static final String HELP_CONTROL[] = { "LEFT Soft-Key:Pause = RIGHT Soft-Key", "Touche prog G:Pause = Touche prog DR", "tasto funzione a sx:Pausa = tasto funzione a dx", "Softkey (L):Pause = Softkey (R)", "Tec. multif. IZQ.:Pausa = Tec. multif. DER." };

	/**
	 * File-name codes indexed by language; loadStrings appends ".utf8", so FRENCH reads "f.utf8".
	 */
	public static final String[] languageStrings = { "e", "f", "i", "g", "s" };

	public static final int ENGLISH   = 0;
	public static final int FRENCH    = 1;
	public static final int ITALIAN   = 2;
	public static final int GERMAN    = 3;
	public static final int SPANISH   = 4;

	public String[] gameStrings;

	public int language = ENGLISH;
	/**
	 * Stays -1 until a settings load succeeds; while it is -1, the Init state opens the language
	 * menu instead of the sound menu.
	 */
	public int savedLanguage = -1;

	/**
	 * When true, translateKey also maps digits 2, 4, 6 and 8 to directions; Game_Update sets it
	 * back to true on every state change.
	 */
	public boolean mapKeyboardToJoystick = true;





//----------------------------------------------------------------------
//                            Defines
//----------------------------------------------------------------------
public static final int		II_FLASH_DELAY					= 250;

public static final int		IIF_FONT_RED					= 0x0040;
public static final int		IIF_FONT_BLACK					= 0x0080;
public static final int		IIF_FONT_WHITE					= 0x0100;
public static final int		IIF_FLASH						= 0x0200;
public static final int		IIF_PLACK						= 0x0800;
public static final int		IIF_TEXT_LEFT					= 0x1000;
public static final int		IIF_TEXT_RIGHT					= 0x2000;

public static final int		IIA_LEFT						= 0x01;
public static final int		IIA_RIGHT						= 0x02;
public static final int		IIA_CENTER_HORZ					= 0x04;
public static final int		IIA_TOP							= 0x08;
public static final int		IIA_BOTTOM						= 0x10;
public static final int		IIA_CENTER_VERT					= 0x20;
public static final int		IIA_SOFT_BOTTOM					= 0x40;

/**
 * DELTA_TIME is 1000 / 17 truncated to 58 ms, and time grows by that fixed step each frame rather
 * than by wall-clock time.
 */
public static final int		FRAMES_PER_SECOND				= 17;
public static final int		DELTA_TIME						= 58;
public static final int		KM_BUFFER_MAX					= 3;

	/**
	 * One bit per key, so held keys combine in one int; KEY_0 to KEY_9 are consecutive, which lets
	 * translateKey use KEY_0 shifted by the digit.
	 */
	public static final int		KEY_UP				= 1 << 0;
	public static final int		KEY_DOWN			= 1 << 1;
	public static final int		KEY_LEFT			= 1 << 2;
	public static final int		KEY_RIGHT			= 1 << 3;
	public static final int		KEY_SELECT			= 1 << 4;
	public static final int		KEY_SOFT1			= 1 << 5;
	public static final int		KEY_SOFT2			= 1 << 6;
	public static final int		KEY_0				= 1 << 7;
	public static final int		KEY_1				= 1 << 8;
	public static final int		KEY_2				= 1 << 9;
	public static final int		KEY_3				= 1 << 10;
	public static final int		KEY_4				= 1 << 11;
	public static final int		KEY_5				= 1 << 12;
	public static final int		KEY_6				= 1 << 13;
	public static final int		KEY_7				= 1 << 14;
	public static final int		KEY_8				= 1 << 15;
	public static final int		KEY_9				= 1 << 16;
	public static final int		KEY_CLR				= 1 << 17;
	public static final int		KEY_GREEN			= 1 << 18;

	/**
	 * These flags sit in bits 28 to 30, clear of the key bits, which end at bit 18.
	 */
	public static final int KMF_EMPTY 				= 0x0000;
	public static final int KMF_FLUSH				= 0x10000000;
	public static final int	KMF_KEY_PRESS 			= 0x20000000;
	public static final int KMF_KEY_RELEASE 		= 0x40000000;

	public static final int KEY_EXIT 				= 0x80000000;

	/**
	 * Null marks the gap between Game_CloseCurrentState and Game_OpenNextState; it is also the
	 * default value of currentState.
	 */
	public static final int eGameState_Null = 0;
	public static final int eGameState_Intro = 1;
	public static final int eGameState_Title = 2;
	public static final int eGameState_Frontend = 3;
	public static final int eGameState_GameControl = 4;
	public static final int eGameState_Menu = 5;
	public static final int eGameState_Init = 6;
	public static final int eGameState_NameEntry = 7;
	public static final int eGameState_Quit = 14;

	/*******************************************************
		Pause Menu
	 *******************************************************/
	public static final int ePauseMenu_Null = -1;

	public static final int ePauseMenu_Continue = 0;
	public static final int ePauseMenu_Quit = 1;
	public static final int ePauseMenu_Max = 2;

	/***********************************
		OMS PopUp Menu
	 **********************************/
	public static final int OMS_DIFF_ENH = 3;
	public static final int OMS_SFX_ONOFF = 1 << 2;
	public static final int OMS_MUS_ONOFF = 1 << 3;
	public static final int OMS_VIB_ONOFF = 1 << 4;

	/**
	 * Zero makes playTheme return without playing.
	 */
	public byte music = 0;			// Muted = 0x00
	public byte vibrate = 1;

	public static final int MUSIC_VOLUME_MASK = 0xFF;
	public static final int MUSIC_VOLUME_SHIFT = 0;

	public static final int SFX_VOLUME_MASK = 0xFF;
	public static final int SFX_VOLUME_SHIFT = 8;

	public static final int VIBRATE_MASK = 0x01;
	public static final int VIBRATE_SHIFT = 16;

	public static final int MAX_PLAYING_SFX = 1;

	public boolean openStartGame = false;

	public int frameCounter; 						// Overall cycle counter

	public int currentState;
	public int nextState;
	public int prevState;

	public int ThisAllocSize;
	public boolean bTimeUp;
	public boolean forcePause;

	public int delay;

	public int currentPauseMenuItem;
	public int currentAppSusMenuItem;

	/**
	 * 257 << 1 is 514, so WStrBuff holds 514 >> 1 = 257 bytes.
	 */
	public static final int WStrBuffMax = 257 << 1;
	public byte[] WStrBuff = new byte[WStrBuffMax >> 1];

	public boolean goBack;

	public boolean QuitReturnTo;

	public int time;

	// * Input Buffer Stuff **********************
	public int KM_WriteDebounce;
	public int KM_ReadIndex;
	public int KM_WriteIndex;
	public int[] KM_CBuffer = new int[KM_BUFFER_MAX];
	public int newKeyMap;
	public int newKeyMapUnBuffered;
	public int keyMap;
	public int debounceKeyMap;

	/**
	 * Live set of held keys, kept by keyPressed and keyReleased; the per-frame keyMap comes from
	 * the stored-key queue instead.
	 */
	public int currentKeyMap = KMF_EMPTY;
	public int storedKeyCodesIndex;
	public static final int MAX_NUM_STORED_KEYS = 2;
	/**
	 * Two-slot FIFO filled by storeKey and drained one entry per frame by retrieveStoredKeyCode.
	 */
	public int[] storedKeyCodes = new int[MAX_NUM_STORED_KEYS];


	public int Temp_Stage = -1;

	public static int thru_ticks = 0;

	public int temp;

	public long lastDebug = 0L;

	public boolean intro = true;

	public static long lastTime = 0L;

	public GameClass game;

/**
 * Must be called before Game_Open, because nearly every method here goes through theApp or
 * renderer.
 */
public void Game_InitClass( CompassMIDlet theApp )
{
	this.theApp = theApp;
	renderer = this.theApp.renderer;
}

/**
 * Settings are loaded before Game_LoadLanguage so the saved language picks the string file.
 * Because currentState starts at Null, the first Game_Update sees that it differs from Intro and
 * opens the intro.
 */
public boolean Game_Open()
{
	gameLoad( true );
	Game_LoadLanguage();
	renderer.RFM_Open();

	nextState = eGameState_Null;
	prevState = eGameState_Null;
	bTimeUp = false;
	forcePause = false;
	ThisAllocSize = 0;
	KeyMan_Open();

	nextState = eGameState_Intro;
	return true;
}
/**
 * Only the settings bytes are written on close; progress is written elsewhere through
 * gameSave(false).
 */
public boolean Game_Close()
{
	gameSave( true );
	Game_CloseCurrentState();

	stop();

	return true;
}
/**
 * Returns false after a normal frame. It returns true, skipping rendering for that frame, when a
 * close or open step fails or a non-menu state's update returns false, as Title_Update does on its
 * exit frame.
 */
public boolean Game_Update()
{
	frameCounter++;

	renderer.getKeyStates();

	KeyMan_UpdateBufferedKeys();			// Process key retrieval here

	// A random draw happens only on frames with no key held, so the number of draws depends on how
	// long the player idles.
	if( currentKeyMap == 0 )
	{
		theApp.randomNumber256();
	}

	// Primary State Machine Change
	if( currentState != nextState )
	{
		mapKeyboardToJoystick = true;

		// Close the current one
		if( !Game_CloseCurrentState() )
		{
			return true;
		}

		// Open the new one
		if( !Game_OpenNextState() )
			return true;
	}

	// Added before the state update, which is why Intro_Update subtracts it again while paused.
	time+= DELTA_TIME;

// The pause menu replaces the normal state update; Menu_Update returning false ends the pause.
if( gamecontrol != null && gamecontrol.inPause && menu != null )
{
	if( !menu.Menu_Update() )
	{
		gamecontrol.inPause = false;
	}
}
else
{
	// Non-Interactive State Machine Update
	switch( currentState )
	{

	case eGameState_Intro:
		if( !Intro_Update() )
		{
			return true;
		}
	break;

	case eGameState_Title:
		if( !Title_Update() )
		{
			return true;
		}
	break;

	// Interactive State Machines Update
	case eGameState_Init:
	// Frontend and Init ignore Menu_Update's result, unlike the Menu state, so they never end the
	// frame early.
	case eGameState_Frontend:
		menu.Menu_Update();
	break;

	case eGameState_Menu:
		if( !menu.Menu_Update() )
		{
			return true;
		}
	break;

	case eGameState_GameControl:
		if( !gamecontrol.GameControl_Update() )
		{
			return true;
		}
	break;

	// Quit redirects straight to Frontend, and the switch happens on the next Game_Update.
	case eGameState_Quit:
		nextState = eGameState_Frontend;
	break;

}
}

	// Render based on current state, not next state
if( gamecontrol != null && gamecontrol.inPause && menu != null )
{
	menu.Menu_Render();
}
else
{
	switch( currentState )
	{
	case eGameState_GameControl:
		gamecontrol.GameControl_Render();
	break;

	case eGameState_Menu:
	case eGameState_Frontend:
	case eGameState_Init:
		menu.Menu_Render();
	break;

	case eGameState_Intro:
		Intro_Render();
	break;

	case eGameState_Title:
		Title_Render();
	break;

	}
}
	// Called after the state has drawn, whichever branch ran above.
	renderer.Renderer_Render();

	return false;
}
public void Game_SetState( int state )
{
	nextState = state;
}
/**
 * Resets input, time and renderer state before the new state's open code runs, so no key or timer
 * carries over from the previous state.
 */
public boolean Game_OpenNextState()
{
	clearStoredKeyCodes();
	time = 0;
	currentState = nextState;

	bTimeUp = false;

	KeyMan_Open();
	renderer.RFM_Open();

	switch( currentState )
	{
		case eGameState_Intro:
			Intro_InitClass( theApp );
			Intro_Open();
		break;

		case eGameState_Title:
			Title_Open();
		break;

		case eGameState_Init:
		case eGameState_Frontend:
			// If no record can be read, defaults are written from the current music, vibrate and
			// language. Otherwise saved progress is loaded. For example, on a first run fileLoad
			// fails, gameLoad returns false, and gameSave(true) creates the record.
			if( !gameLoad( true ) )
				gameSave( true );
			else
				gameLoad( false );		// Load the saved progress

			// Initialize Menu Class
			menu = theApp.menu;
			menu.Menu_Open();
			if( currentState == eGameState_Frontend ) {
				// openStartGame lets a caller reopen the frontend on the start-game menu; it is
				// cleared right after use.
				menu.Menu_SetMenu( openStartGame ? Menu.Menu_StartGame : Menu.Menu_Main );
				// intro is true on the first frontend entry, so the theme is not restarted then;
				// on later entries it plays only if Title_Open never started it.
				if( !openStartGame && !intro && !themeStarted ) playTheme();
				intro = false;
				openStartGame = false;
			} else if( savedLanguage == -1 )
				menu.Menu_SetMenu( Menu.Menu_Language );
			else
				menu.Menu_SetMenu( Menu.Menu_Sound );
		break;
	// Game_CloseCurrentState nulls gamecontrol when leaving gameplay, so each entry normally
	// builds a new GameControl.
	case eGameState_GameControl:
			if( gamecontrol == null )
			{
				gamecontrol = new GameControl();
			}

			gamecontrol.GameControl_InitClass( theApp );
			gamecontrol.GameControl_OpenGame();
		break;
	}

	return true;
}
/**
 * Leaving gameplay closes the pause menu and the game, then clears the menu's references to the
 * game objects.
 */
public boolean Game_CloseCurrentState()
{
	KeyMan_Open();	// Set all key structures to zero.
	clearStoredKeyCodes();

	switch( currentState )
	{
		case eGameState_Init:
		case eGameState_Frontend:
			menu.Menu_Close();
		break;

		case eGameState_GameControl:
			menu.Menu_Close();
			gamecontrol.GameControl_Close();

			gamecontrol = null;
			menu.gamecontrol = null;
			menu.ai = null;
			menu.map = null;
		break;

		case eGameState_Intro:
			Intro_Close();
		break;
	}

	// prevState keeps the state just closed; currentState stays Null until Game_OpenNextState
	// assigns it.
	prevState = currentState;
	currentState = eGameState_Null;

	// Releases the renderer's loaded images on every transition, so each state loads what it needs
	// after it opens.
	renderer.RFM_IEmptyLib();

	return true;
}
public int Game_GetKeyMap()
{
	return keyMap;
}
public int Game_GetDebounceKeyMap()
{
	return debounceKeyMap;
}
/**
 * Clears both key bitmasks, the read and write indices and KM_CBuffer; the stored-key queue is
 * cleared separately by clearStoredKeyCodes.
 */
public void KeyMan_Open()
{
	keyMap = 0;
	newKeyMap = 0;
	debounceKeyMap = 0x0;
	KM_ReadIndex = 0;
	KM_WriteIndex = 0;
	KM_WriteDebounce = -1;
	currentKeyMap = 0;

	theApp.zeroIntArray( KM_CBuffer );
}
/**
 * debounceKeyMap holds bits set now but not last frame. For example, keyMap UP and a new map
 * UP|DOWN give debounceKeyMap = DOWN.
 */
public void KeyMan_UpdateBufferedKeys()
{
	newKeyMap = retrieveKey( true );

	debounceKeyMap = ( newKeyMap & ~keyMap );

	keyMap = newKeyMap;
}
public int retrieveKey( boolean buffered )
{
	return ( buffered ) ? retrieveStoredKeyCode() : currentKeyMap;
}
/**
 * A code equal to the next free slot, which is KMF_EMPTY after a clear or a shift, is not stored,
 * so a zero key map never enters the queue.
 */
public void storeKey( int keyCode )		// Since debouncing is nessesary anyway, we can just overwrite the filled element as it is never seen by KeyMan_UpdateBufferedKeys() anyway.
{
	if( storedKeyCodesIndex == MAX_NUM_STORED_KEYS )	// full: the newest element is overwritten
		storedKeyCodes[MAX_NUM_STORED_KEYS - 1] = keyCode;
	else if( keyCode != storedKeyCodes[storedKeyCodesIndex] )
		storedKeyCodes[storedKeyCodesIndex++] = keyCode;
}
public void clearStoredKeyCodes()
{
	storedKeyCodesIndex = 0;
	for( int i = 0; i < storedKeyCodes.length; i++ )
		storedKeyCodes[i] = KMF_EMPTY;
}
/**
 * Returns the oldest entry and shifts the rest down, or KMF_EMPTY when nothing is queued. For
 * example, pressing UP queues UP; the next frame reads UP, and the frame after reads 0. A held key
 * is therefore seen for one frame only.
 */
public int retrieveStoredKeyCode()
{
	int code = storedKeyCodes[0];	// the oldest first
	System.arraycopy( storedKeyCodes, 1, storedKeyCodes, 0, MAX_NUM_STORED_KEYS - 1 );
	storedKeyCodes[MAX_NUM_STORED_KEYS - 1] = KMF_EMPTY;

	if( storedKeyCodesIndex != 0 )
		storedKeyCodesIndex--;

	return code;
}
/**
 * Moves the selection with newly pressed UP or DOWN and wraps around the ends. For example, with
 * min 0 and max 3, UP from 0 gives 3. time is reset only when the move does not wrap.
 */
public int FE_SelectCurrentItem( GameClass lgc, int value, int min, int max )
{
	// Up
	if( ( debounceKeyMap & KEY_UP ) != 0 )
	{
		value--;
		if( value < min )
		{
			value = max;
		}
		else
		{
			time = 0;
		}
	}

	// Down
	if( ( debounceKeyMap & KEY_DOWN ) != 0 )
	{
		value++;
		if( value > max )
		{
			value = min;
		}
		else
		{
			time = 0;
		}
	}

	return value;
}
public int translateKey( int keyCode )
{
	int keys = 0;
	// 999 matches no Canvas game action, so the action checks below do nothing when getGameAction
	// is skipped or throws.
	int action = 999;

	if( keyCode == -6 )
		keys = KEY_SOFT1;
	else if( keyCode == -7 )
		keys = KEY_SOFT2;
	else
	{
		try {
			action = renderer.getGameAction( keyCode );
		} catch( Exception e ) {}
	}

	// keys is still 0 here whenever action was set, because the soft-key branches never assign
	// action.
	if( action == Canvas.LEFT )
		keys = KEY_LEFT;
	if( action == Canvas.RIGHT )
		keys |= KEY_RIGHT;
	if( action == Canvas.UP )
		keys |= KEY_UP;
	if( action == Canvas.DOWN )
		keys |= KEY_DOWN;

	if( mapKeyboardToJoystick )
	{
		if( keyCode == '4' )
			keys |= KEY_LEFT;
		if( keyCode == '6' )
			keys |= KEY_RIGHT;
		if( keyCode == '2' )
			keys |= KEY_UP;
		if( keyCode == '8' )
			keys |= KEY_DOWN;
	}

	// Each digit adds its own bit: '7' gives KEY_0 << 7, which is KEY_7. Canvas.KEY_NUM5 is '5',
	// so that key also sets KEY_SELECT.
	if( keyCode >= '0' && keyCode <= '9' )
		keys |= KEY_0 << ( keyCode - '0' );

	if( keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE )
		keys |= KEY_SELECT;

	return keys;
}
/**
 * Queues the whole held set at the moment of the press, not just the new key.
 */
public void keyPressed( int keyCode )
{
	renderer.anyKeyPressed = true;
	currentKeyMap |= translateKey( keyCode );
	storeKey( currentKeyMap );
}
/**
 * Releases only clear live bits and queue nothing, so the per-frame keyMap changes only through
 * presses.
 */
public void keyReleased( int keyCode )
{
	currentKeyMap &= ~translateKey( keyCode );
}
/**
 * The existing record is read first so bytes not written here keep their values. If that read
 * fails, data stays zeroed and is still written. Returns fileSave's result, or false on any
 * exception.
 */
public boolean gameSave( boolean settingsOnly )
{
	int offset = 0;
	boolean saved = false;

	try {
		byte[] data = new byte[SAVE_GAME_SIZE];

		theApp.fileLoad( data );

		if( settingsOnly )
		{
			data[MUSIC_VOLUME_OFFSET] = music;
			data[VIBRATION_OFFSET] = vibrate;
			data[LANGUAGE_OFFSET] = (byte)language;
		}
		else
		{
			// With no progress, byte 0 becomes 0xFF, so gameLoad will not read stages from this
			// record.
			if( availableStage == -1 )
			{
				data[offset] = (byte)-1;

				// we could miss setting the language
				data[LANGUAGE_OFFSET] = (byte)language;

				gameSaved = false;
			}
			else
			{
				// For example, availableStage 2 gives byte 0 = 127, byte 4 = 2, and bytes 5 to 16
				// set to the puzzle flags.
				data[offset] = GAME_SAVED;
				offset += SAVE_HEADER_SIZE;

				data[offset++] = (byte)availableStage;

				for( int i = 0; i < puzzleAnswered.length; i++ )
					data[offset++] = puzzleAnswered[i];

				gameSaved = true;
			}
		}

		saved = theApp.fileSave( data );
	} catch( Exception e ) {}

	return saved;
}
/**
 * Returns false when no record can be read or progress is requested but no marker is found. It
 * returns true after a settings load, after progress is read, or when an exception is caught.
 */
public boolean gameLoad( boolean settingsOnly )
{
	try {
	int offset = 0;

	byte[] data = new byte[SAVE_GAME_SIZE];

	if( !theApp.fileLoad( data ) )
		return false;

	if( settingsOnly )
	{
		music = data[MUSIC_VOLUME_OFFSET];
		vibrate = data[VIBRATION_OFFSET];
		savedLanguage = data[LANGUAGE_OFFSET];						// Here we can be sure what the saved language was.
		language = data[LANGUAGE_OFFSET];

		return true;
	}

	if( data[GAME_SAVED_OFFSET] == GAME_SAVED )
	{
		gameSaved = true;
		offset += SAVE_HEADER_SIZE;

		availableStage = data[offset++];

		for( int i = 0; i < puzzleAnswered.length; i++ )
			puzzleAnswered[i] = data[offset++];

		return true;
	}

	gameSaved = false;

	} catch( Exception e ) { return true; }
	return false;
}
/**
 * Unpacks big-endian ints four bytes each and returns the offset just past the last byte read;
 * bytes 00 00 01 02 give 258. from must hold offset + 4 * to.length bytes.
 */
public int convertByteArrayToIntArray( int[] to, byte[] from, int offset )

{
	for( int i = 0; i < to.length; i++ )
	{
		to[i] = ( from[offset++] & 0xFF ) << 24;
		to[i] += ( from[offset++] & 0xFF ) << 16;
		to[i] += ( from[offset++] & 0xFF ) << 8;
		to[i] += ( from[offset++] & 0xFF );
	}

	return offset;
}

/**
 * If the chosen language's file loads as null, each language is tried in order until one loads.
 */
public void Game_LoadLanguage()
{
	gameStrings = loadStrings( languageStrings[language] );

	for( int i = 0; ( gameStrings == null ) && ( i < languageStrings.length ); i++ )
		gameStrings = loadStrings( languageStrings[i] );

	gameStrings[0] = "";	// TEXT_BLANK
}
/**
 * Builds the resource name as the language code plus ".utf8" and returns what Core.readUTF8Array
 * gives.
 */
public static final String[] loadStrings( String language )
{
	return Core.readUTF8Array( language + ".utf8", true );
}		

public void Intro_InitClass( CompassMIDlet theApp )
{
	this.theApp = theApp;

	renderer = this.theApp.renderer;
	game = this.theApp.game;
}
public boolean Intro_Open()
{
	currentImage = INTRO_SEGA;
	time = 0;

	return true;
}
public boolean Intro_Close()
{
	return true;
}
/**
 * Always returns true, so Game_Update never ends an intro frame early. While paused, game.time is
 * pulled back by one frame step, clamped at zero, so the image timer does not advance.
 */
public boolean Intro_Update()
{
	if( Core.isPaused() )
	{
		// Hold the intro while the app is paused
		game.time -= DELTA_TIME;
		if( game.time < 0 ) game.time = 0;
	}
	else
	{
		// The sheet loads on the first unpaused update; an introSprite of 0 means it is not yet
		// loaded.
		if( introSprite == 0 )
			introSprite = renderer.RFM_ILoad( "sl" );

		// At 58 ms per frame, time first exceeds 2800 after 49 frames, so each image shows for
		// about 2.8 seconds.
		if( time > INTRO_SCREEN_TIME )
		{
			currentImage++;

			// After the last image the sheet is unloaded and the next frame opens the Init state.
			if( currentImage == INTRO_IMAGES )
			{
				renderer.RFM_IUnload( introSprite );
				nextState = eGameState_Init;
			}

			time = 0;
		}
	}

	return true;
}
/**
 * The first image draws on white and the second on black. The two share one sheet: the first is 83
 * by 27 at y 0, and the second is 83 by 49 at y 27. Each is centred vertically as (B_H - height)
 * >> 1.
 */
public boolean Intro_Render()
{
	if( currentImage < INTRO_IMAGES )
	{
		renderer.Renderer_FillRectVirtual( 0, 0, Renderer.V_W, Renderer.V_H, currentImage == INTRO_SEGA ? 0x00ffffff : 0x0 );

		if( currentImage == INTRO_SEGA )
		{
			renderer.drawRegion( introSprite, 0, 0, 83, 27, 0, 46, ( Renderer.B_H - 27 ) >> 1, 0 );
		}
		else
		{
			renderer.drawRegion( introSprite, 0, 27, 83, 49, 0, 46, ( Renderer.B_H - 49 ) >> 1, 0 );
		}
	}

	return true;
}

public final static int	INTRO_SEGA = 0;
public final static int	INTRO_NEWLINE = 1;
public final static int	INTRO_IMAGES = 2;
/**
 * Compared against time in milliseconds, which grows by DELTA_TIME each frame.
 */
public final static int INTRO_SCREEN_TIME = 2800;

// * Intro Specific Data *********************

public int currentImage;

/**
 * Renderer handle from RFM_ILoad; 0 means no sprite is held.
 */
public int introSprite;

public Image introImage = null;

/**
 * Lets Title_Open start the theme only the first time it runs.
 */
private boolean themeStarted = false;
public Player theme;




public static final int TONE_MONSTER_HIT = 0;
public static final int TONE_MONSTER_CONFUSED = 1;
public static final int TONE_FIGHT = 2;

/**
 * anyKeyPressed is cleared last, so presses made before the title appeared do not skip it.
 */
public void Title_Open()
{
	introImage = renderer.loadImage( "t" );
	introSprite = renderer.RFM_ILoad( "tt" );

	if( !themeStarted )
	{
		themeStarted = true;
		playTheme();
	}

	renderer.anyKeyPressed = false;
}
public void Title_Render()
{
	if( introImage != null )
		renderer.drawImage( introImage, 0, 0, 0 );

	// Centred by subtracting half the sprite's width and height from the screen centre.
	renderer.Renderer_DrawBmpVirtual( introSprite
		, ( Renderer.V_W >> 1 ) - ( renderer.Renderer_GetSpriteWidthVirtual( introSprite ) >> 1 )
		, ( Renderer.V_H >> 1 ) - ( renderer.Renderer_GetSpriteHeightVirtual( introSprite ) >> 1 ) );

	// flash is set only around the prompt text, so only that line flashes.
	renderer.flash = true;
	renderer.Renderer_DrawTextVirtual( gameStrings[TEXT_PRESS_ANY_BUTTON], Renderer.RTA_XC | Renderer.RTA_YB, 0, 0, Renderer.virtualScreenHeight );
	renderer.flash = false;
}
/**
 * Any key unloads the sprite and queues Frontend. Returning false makes Game_Update skip rendering
 * this frame.
 */
public boolean Title_Update()
{
	if( renderer.anyKeyPressed )
	{
		renderer.RFM_IUnload( introSprite );
		introSprite = 0;

		nextState = eGameState_Frontend;

		return false;
	}

	return true;
}
/**
 * Does nothing while music is 0. The MIDI player is created once and reused on later calls.
 */
public void playTheme()
{
	if( game.music == 0 ) return;
	if( theme == null )
	{
		theme = Manager.createPlayer( "t.mid", "audio/midi" );
	}

	Manager.play( theme, false );
}
public void stop()
{
	Manager.stop();
}
public void playTone( int tone )
{
}
/**
 * -1 means not yet probed, 1 means supported and 0 means unsupported; isVibrationSupported probes
 * once with a zero-length vibrate.
 */
private int vibrationSupport = -1;

/**
 * Vibrates only when the vibrate setting is nonzero and the probe reported support.
 */
public void GameControl_Vibrate( int duration )
{
	if( game.vibrate != 0 && isVibrationSupported() )
	{
		Core.getDisplay( theApp );
		Core.vibrate( duration );
	}
}

public boolean isVibrationSupported()
{
	if( vibrationSupport < 0 )
	{
		Core.getDisplay( theApp );
		vibrationSupport = Core.vibrate( 0 ) ? 1 : 0;
	}
	return vibrationSupport == 1;
}

}
