/**
 * Runs the scripted objects of a tile-map level (enemies, pickups, cut-scene triggers and thrown
 * stones) together with the player and, in one room, a second figure steered by the player and
 * called the pan. Each object lives in a 41-int slot of AI_Vars, and its named fields are read and
 * written through AI_GetValue and AI_SetValue, using offset, shift and mask tables that
 * AI_DestroyAll fills. Behaviour comes from the byte scripts in AI_Moves: AI_ScanAMovementState
 * runs the commands of one state to set movement, frames and a pending condition, and AI_Update
 * spawns room objects as they come into view, then moves, animates and tests that condition for
 * each slot. Player_Update reads keys, probes the map, runs a requested-state machine and calls
 * AI_CheckCollision, which returns contact damage and fires touch effects through AI_SpecialCases.
 * Player_initClass must come first, AI_OpenGame indexes the scripts before anything spawns, and
 * AI_OpenArea must run for each room before AI_Update.
 */
public final class AI 
{
	/**
	 * References to the game's other subsystems. All of them are copied from the GameControl
	 * passed to Player_initClass, so any map, renderer, menu or game access here needs that call
	 * first.
	 */
	public GameControl gamecontrol;
	public Renderer renderer;	
	public GameClass game;
	public Map map;
	public Menu menu;

	/**
	 * Supplies the random numbers for script branches and fly targets, and zeroes the arrays for
	 * AI_DestroyAll and AI_SetupAndLoadAis. Set in Player_initClass.
	 */
	public CompassMIDlet        theApp;

	/**
	 * Values of the AI_ITEM_TYPE field. AI_Create takes the low nibble of its flags as the item
	 * type. Slots of type 0 run scripts as enemies, slots of type 11 as the player's thrown
	 * weapon, and slots of any other type only fall under gravity in AI_Update.
	 */
	public static final int ITEM_IS_ENEMY = 0;
	public static final int ITEM_IS_PLAYER_WEAPON = 11;

	/**
	 * Flag bits above that nibble. ITEM_CENTRE_Y makes AI_Create lower the spawn point by half the
	 * sprite height. A thrown stone passes 64|32|11 = 107, whose low nibble 11 is the weapon item
	 * type.
	 */
	public static final int ITEM_NOT_ON_GROUND = 64;
	public static final int ITEM_CENTRE_Y = 32;


	// AI variables

	public static final int AI_ID                                = 0;
	/**
	 * Logical variable ids. Each one indexes AI_Offsets, AI_Shifts and AI_Masks, which give the
	 * word of the slot that holds the value and where its bits sit. Ids with equal numbers share
	 * storage under different names: 24 is speed and pickup number, 25 is target x, angle, sine
	 * amplitude and acceleration, 26 is target y and sine speed, and 27 and 28 are both start and
	 * anchor position.
	 */
	public static final int AI_HITPOINTS                         = 3;
	public static final int AI_X                                 = 4;
	public static final int AI_Y                                 = 5;
	public static final int AI_DX                                = 6;
	public static final int AI_DY                                = 7;
	public static final int AI_TIMER                             = 8;
	public static final int AI_MOVETYPE                          = 9;
	public static final int AI_SPRITE                            = 10;
	public static final int AI_FRAME                             = 11;
	public static final int AI_ITEM_TYPE                         = 12;
	public static final int AI_CONDITION_TO_CHECK                = 13;
	public static final int AI_CONDITION_VALUE                   = 14;
	public static final int AI_CONDITION_NEXTSTATE               = 15;
	public static final int AI_START_FRAME                       = 18;
	public static final int AI_NUM_FRAMES                        = 19;
	public static final int AI_ANIM_SPEED                        = 20;
	public static final int AI_DIRECTION                         = 21;
	public static final int AI_TIME_BEFORE_CHECKCONDITION        = 22;
	public static final int AI_DAMAGE                            = 23;
	public static final int AI_SPEED                             = 24;
	/**
	 * Same id as AI_SPEED. When AI_Create writes -1 here, the speed word is left at -1 until a fly
	 * command in a script stores a speed.
	 */
	public static final int AI_PICKUP_NUMBER                     = 24;
	public static final int AI_TARGETX                           = 25;
	public static final int AI_ANGLE                             = 25;
	public static final int AI_SIN_AMOUNT                        = 25;
	public static final int AI_ACCEL_SPEED                       = 25;
	public static final int AI_TARGETY                           = 26;
	public static final int AI_SIN_SPEED                         = 26;
	public static final int AI_STARTX                            = 27;
	/**
	 * Anchor and start share ids, so MOVEMENT_SIN_Y swings about AI_STARTY, the y that
	 * AI_SetStartPosition stored at spawn.
	 */
	public static final int AI_ANCHORX                           = 27;
	public static final int AI_STARTY                            = 28;
	public static final int AI_ANCHORY                           = 28;
	public static final int AI_BODY_FRAME                        = 29;
	public static final int AI_HIT_X                             = 33;
	public static final int AI_HIT_Y                             = 34;
	public static final int AI_HIT_W                             = 35;
	public static final int AI_HIT_H                             = 36;
	public static final int AI_SPRITES_ACTIVATED                 = 38;
	public static final int AI_CONFUSED_MOVE                     = 39;
	public static final int AI_ANIM_SPRITE                       = 40;
	public static final int AI_SPRITE1_XSHIFT                    = 41;
	public static final int AI_SPRITE2_XSHIFT                    = 42;
	public static final int AI_SPRITE3_XSHIFT                    = 43;
	public static final int AI_SPRITE4_XSHIFT                    = 44;
	public static final int AI_SPRITE1_YSHIFT                    = 45;
	public static final int AI_SPRITE2_YSHIFT                    = 46;
	public static final int AI_SPRITE3_YSHIFT                    = 47;
	public static final int AI_SPRITE4_YSHIFT                    = 48;
	public static final int AI_ESET                             = 49;
	public static final int AI_ATTACK_MOVE                       = 50;
	public static final int AI_ATTACK_MOVE_DIST                  = 51;

	/**
	 * Length of the three lookup tables, so every variable id must be below 52.
	 */
	public static final int NUM_AI_VARIABLES                     = 52;

	/**
	 * Number of copies AI_Render draws on the line from an AI's current position back to its start
	 * position when AI_BODY_FRAME is nonzero.
	 */
	public static final int NUM_BODY_SEGMENTS_TO_TARGET   = 12;
	public static final int NUM_BODY_SEGMENTS_WORM		 = 4;
	
	



	/**
	 * Packing of each variable. OFFSET is the word within a slot, SHIFT is the bit position, and
	 * MASK is the field width before shifting. Several variables share one word: word 5 holds the
	 * timer in bits 0-15 and the move type in bits 16-23, and word 6 holds the sprite in bits 0-15
	 * and the item type in bits 24-31.
	 */
	public static final int AI_ID_OFFSET    = 0;
	public static final int AI_ID_SHIFT     = 0;
	public static final int AI_ID_MASK      = 0xff;

	public static final int AI_X_OFFSET     = 1;

	public static final int AI_Y_OFFSET     = 2;

	public static final int AI_DX_OFFSET    = 3;

	public static final int AI_DY_OFFSET    = 4;

	public static final int AI_TIMER_OFFSET = 5;
	public static final int AI_TIMER_SHIFT  = 0;
	public static final int AI_TIMER_MASK   = 0xffff;

	public static final int AI_MOVETYPE_OFFSET = 5;
	public static final int AI_MOVETYPE_SHIFT  = 16;
	public static final int AI_MOVETYPE_MASK   = 0xff;

	public static final int AI_SPRITE_OFFSET = 6;
	public static final int AI_SPRITE_SHIFT  = 0;
	public static final int AI_SPRITE_MASK   = 0xffff;

	public static final int AI_ITEM_TYPE_OFFSET = 6;
	public static final int AI_ITEM_TYPE_SHIFT  = 24;
	public static final int AI_ITEM_TYPE_MASK   = 0xff;

	public static final int AI_CONDITION_TO_CHECK_OFFSET = 9;

	public static final int AI_CONDITION_VALUE_OFFSET = 10;

	public static final int AI_CONDITION_NEXTSTATE_OFFSET = 11;

	/**
	 * Word 14 packs four bytes: the start frame, the frame count, the animation speed, and which
	 * sprite segment's frame byte the animation writes.
	 */
	public static final int AI_START_FRAME_OFFSET = 14;
	public static final int AI_START_FRAME_MASK   = 0xff;
	public static final int AI_START_FRAME_SHIFT  = 0;

	public static final int AI_NUM_FRAMES_OFFSET = 14;
	public static final int AI_NUM_FRAMES_MASK   = 0xff;
	public static final int AI_NUM_FRAMES_SHIFT  = 8;

	public static final int AI_ANIM_SPEED_OFFSET = 14;
	public static final int AI_ANIM_SPEED_MASK   = 0xff;
	public static final int AI_ANIM_SPEED_SHIFT  = 16;

	public static final int AI_ANIM_SPRITE_OFFSET = 14;
	public static final int AI_ANIM_SPRITE_MASK   = 0xff;
	public static final int AI_ANIM_SPRITE_SHIFT  = 24;

	public static final int AI_DIRECTION_OFFSET = 17;

	public static final int AI_TIME_BEFORE_CHECKCONDITION_OFFSET = 18;

	public static final int AI_DAMAGE_OFFSET = 19;

	public static final int AI_SPEED_OFFSET = 20;

	public static final int AI_TARGETX_OFFSET = 21;

	public static final int AI_TARGETY_OFFSET = 22;

	public static final int AI_STARTX_OFFSET = 23;

	public static final int AI_STARTY_OFFSET = 24;

	public static final int AI_BODY_FRAME_OFFSET = 25;
	public static final int AI_BODY_FRAME_MASK   = 0xff;
	public static final int AI_BODY_FRAME_SHIFT  = 0;

	/**
	 * Bits 19-22 of word 25, above the body-frame byte, select which of the four sprite segments
	 * AI_RenderEnemy draws. Bit 0 is segment 0.
	 */
	public static final int AI_SPRITES_ACTIVATED_OFFSET = 25;
	public static final int AI_SPRITES_ACTIVATED_MASK   = 0x000f;
	public static final int AI_SPRITES_ACTIVATED_SHIFT  = 19;

	public static final int AI_HIT_X_OFFSET = 26;

	public static final int AI_HIT_Y_OFFSET = 27;

	public static final int AI_HIT_W_OFFSET = 28;

	public static final int AI_HIT_H_OFFSET = 29;

	/**
	 * Hitpoints take the upper half of word 30, so they range from 0 to 65535. A negative value
	 * written here reads back as a large positive one, which is why AI_CheckCollision clamps at 0
	 * before storing.
	 */
	public static final int AI_HITPOINTS_OFFSET = 30;
	public static final int AI_HITPOINTS_SHIFT  = 16;
	public static final int AI_HITPOINTS_MASK   = 0x0000ffff;


	/**
	 * 31 usable bits. AI_DoFrames writes one 8-bit frame index per sprite segment, and
	 * AI_RenderEnemy shifts the value right by 8 for each segment to read them back.
	 */
	public static final int AI_FRAME_OFFSET = 31;
	public static final int AI_FRAME_SHIFT  = 0;
	public static final int AI_FRAME_MASK   = 0x7fffffff;

	/**
	 * Per-segment size adjustments, one byte each, in word 32 for x and word 33 for y.
	 * AI_RenderEnemy adds them to the frame width and height of the segment.
	 */
	public static final int AI_SPRITE1_XSHIFT_OFFSET = 32;
	public static final int AI_SPRITE2_XSHIFT_OFFSET = 32;
	public static final int AI_SPRITE3_XSHIFT_OFFSET = 32;
	public static final int AI_SPRITE4_XSHIFT_OFFSET = 32;
	public static final int AI_SPRITE1_XSHIFT_MASK = 0xff;
	public static final int AI_SPRITE2_XSHIFT_MASK = 0xff;
	public static final int AI_SPRITE3_XSHIFT_MASK = 0xff;
	public static final int AI_SPRITE4_XSHIFT_MASK = 0xff;
	public static final int AI_SPRITE1_XSHIFT_SHIFT = 0;
	public static final int AI_SPRITE2_XSHIFT_SHIFT = 8;
	public static final int AI_SPRITE3_XSHIFT_SHIFT = 16;
	public static final int AI_SPRITE4_XSHIFT_SHIFT = 24;



	public static final int AI_SPRITE1_YSHIFT_OFFSET = 33;
	public static final int AI_SPRITE2_YSHIFT_OFFSET = 33;
	public static final int AI_SPRITE3_YSHIFT_OFFSET = 33;
	public static final int AI_SPRITE4_YSHIFT_OFFSET = 33;
	public static final int AI_ESET_OFFSET = 34;

	public static final int AI_SPRITE1_YSHIFT_MASK = 0xff;
	public static final int AI_SPRITE2_YSHIFT_MASK = 0xff;
	public static final int AI_SPRITE3_YSHIFT_MASK = 0xff;
	public static final int AI_SPRITE4_YSHIFT_MASK = 0xff;
	public static final int AI_SPRITE1_YSHIFT_SHIFT = 0;
	public static final int AI_SPRITE2_YSHIFT_SHIFT = 8;
	public static final int AI_SPRITE3_YSHIFT_SHIFT = 16;
	public static final int AI_SPRITE4_YSHIFT_SHIFT = 24;


	/**
	 * The low byte holds the state to switch to when hitpoints reach zero. AI_CONFUSED_FLAG (bit
	 * 20) is set while the AI is in that state. The mask 0xffffffff equals -1, so the whole word
	 * is kept.
	 */
	public static final int AI_CONFUSED_MOVE_OFFSET = 35;
	public static final int AI_CONFUSED_MOVE_MASK   = 0xffffffff;
	public static final int AI_CONFUSED_MOVE_SHIFT  = 0;
	public static final int AI_CONFUSED_FLAG        = 0x00100000;


	public static final int AI_ATTACK_MOVE_OFFSET = 39;
	public static final int AI_ATTACK_MOVE_MASK   = 0xff;
	public static final int AI_ATTACK_MOVE_SHIFT  = 0;

	public static final int AI_ATTACK_MOVE_DIST_OFFSET = 40;
	public static final int AI_ATTACK_MOVE_DIST_MASK   = 0xff;
	public static final int AI_ATTACK_MOVE_DIST_SHIFT  = 0;


	/**
	 * Each AI slot is 41 consecutive ints, and there are 30 slots. Every ai or index argument in
	 * this class is the base word of the slot (0, 41, 82 ... 1189), not a slot number, and -1
	 * stands for no slot.
	 */
	public static final int AI_DATA_SIZE = 41;
	public static final int NUM_ACTIVE_AIS = 30;

	public static final int LENGTH_AI_DATA = AI_DATA_SIZE * NUM_ACTIVE_AIS;


	public static final int ENEMY_START_INDEX    = 8;

	/**
	 * Per-variable lookup tables filled by AI_DestroyAll. Until that has run, every mask is 0, so
	 * reads return 0 and writes change nothing.
	 */
	public int[] AI_Shifts = new int[NUM_AI_VARIABLES]; 
	public int[] AI_Masks = new int[NUM_AI_VARIABLES];
	public int[] AI_Offsets = new int[NUM_AI_VARIABLES];

	/**
	 * All AI slots back to back. A slot is free when its id word and its item-type word are both
	 * 0.
	 */
	public int[] AI_Vars = new int[LENGTH_AI_DATA];

	public int AI_Index;
	/**
	 * Set by AI_DoFrames for the AI just animated and read by AI_CheckCondition in the same
	 * AI_Update step, so for each AI the two must run in that order.
	 */
	public boolean endOfAnimation; 

	// Types
	
	public static final int ENEMY_NONE          = 0 ;
	/**
	 * Type numbers, stored in the 8-bit AI_ID field. They index Enemy_Filenames, AI_Scripts, the
	 * per-type sprite arrays and, times four, Enemy_SpritesAcrossAndDown, so all of those tables
	 * must keep this order. Type 0 marks a slot that AI_Update skips.
	 */
	public static final int ENEMY_PIGEON        = 1 ;
	public static final int ENEMY_DOG           = 2 ;
	public static final int ENEMY_OWL           = 3 ;
	public static final int ENEMY_PROF          = 4 ;
	public static final int ENEMY_ICEBEAR       = 5 ;
	public static final int ENEMY_PIGEONVERT    = 6 ;
	public static final int ENEMY_OWLVERT       = 7 ;
	public static final int ENEMY_TROLLCOP      = 8 ;
	public static final int JORDAN_KEY          = 9 ;
	public static final int JORDAN_DOOR         = 10 ;
	public static final int ENEMY_WITCH         = 11 ;
	public static final int WEAPON_STONE        = 12 ;
	public static final int AI_CLOUD			= 13 ;
	public static final int AI_HITSPLAT			= 14 ;
	public static final int CUT_SCR				= 15 ;
	public static final int COUR_UP				= 16 ;
	public static final int IOREK_BELLY			= 17 ;
	public static final int IOREK_FOOT			= 18 ;
	public static final int IOREK_HAND			= 19 ;
	public static final int IOREK_HEAD			= 20 ;
	public static final int IOREK_BEAR			= 21 ;
	public static final int BEAR_IOREK_GOLD		= 22 ;
	public static final int JC_ALLETHIOMETER	= 23 ;
	public static final int RIGHTARR			= 24 ;
	public static final int ASRIEL				= 25 ;
	public static final int UPARR				= 26 ;
	public static final int DOWNARR				= 27 ;
	public static final int ENEMY_FOX			= 28 ;
	public static final int IOREK_BRAIN			= 29 ;



	/**
	 * NUMBER_AIS sizes the arrays indexed by type, so it must exceed the highest type number, 29.
	 */
	public static final int AI_NUMBER = 131;
	public static final int NUMBER_AIS = 164;


	/**
	 * Marks each type that appears in the current room's object list. Set by AI_SetupAndLoadAis.
	 */
	public boolean[] spawned = new boolean[NUMBER_AIS];

	// Enemy specs: type, hitpoints, attack damage
	public static final int ENEMY_SPEC_NUMBER = 0;
	public static final int ENEMY_SPEC_HP = 1;
	public static final int ENEMY_SPEC_ATTACK = 2;
	public static final int ENEMY_SPEC_LENGTH = 3;

	public static final int NULL = 0;
	/**
	 * Type value that ends enemySpec. AI_GetSpec returns 0 for any type it does not find before
	 * this value.
	 */
	public static final int SPEC_END = 32767;

	/**
	 * Hitpoints and contact damage per type, read by AI_GetSpec when an AI is created or when its
	 * confusion ends. WEAPON_STONE's attack value, 25, is the damage a thrown stone deals.
	 */
	public short[] enemySpec = 
	{
		ENEMY_PIGEON, 25, 9,
		ENEMY_DOG, 25, 11,
		ENEMY_OWL, 25, 16,
		ENEMY_PROF, 50, 20,
		ENEMY_ICEBEAR, 500, 80,
		ENEMY_PIGEONVERT, 25, 9,
		ENEMY_OWLVERT, 25, 16,
		ENEMY_TROLLCOP, 50, 20,
		JORDAN_KEY, 0, 0,
		JORDAN_DOOR, 0, 0,
		ENEMY_WITCH, 50, 30,
		WEAPON_STONE, 0, 25,
		AI_CLOUD, 0, 0,
		AI_HITSPLAT, 0, 0,
		CUT_SCR, 0, 0,
		COUR_UP, 0, 0,
		IOREK_BELLY, 0, 0,
		IOREK_FOOT, 0, 0,
		IOREK_HAND, 0, 0,
		IOREK_HEAD, 0, 0,
		IOREK_BEAR, 0, 0,
		BEAR_IOREK_GOLD, 0, 0,
		JC_ALLETHIOMETER, 0, 0,
		RIGHTARR, 0, 0,
		ASRIEL, 0, 0,
		UPARR, 0, 0,
		DOWNARR, 0, 0,
		ENEMY_FOX, 30, 15,
		IOREK_BRAIN, 0, 0,
		SPEC_END
	};

	
	/**
	 * Sprite sheet base names indexed by type. A null entry makes AI_LoadSprite give the type a
	 * 2-by-2 placeholder with sprite number 0. Segments after the first would append their number
	 * to the name.
	 */
	public static final String[] Enemy_Filenames = 
	{
		null, //none
		"pigeon",
		"dog",
		"owl",
		"proff",
		"icebears",
		"pigeon",
		"owl",
		"cop",
		"key",
		"door",
		"witch",
		null, // stone 
		"breath",
		"hitsplat",
		null, // cutscene trigger
		"cour_up", // courage up
		"iorek_belly",
		"iorek_foot",
		"iorek_hand",
		"iorek_head",
		"icebear",
		"icebearg",
		"jc",
		"rightarr",
		"asriel",
		"uparr",
		"downarr",
		"fox",
		"iorek_brain"

	};

	// State
	public static final short START_OF_MOVE				= 111;
	/**
	 * State numbers that follow a 127 marker in the scripts. AI_ScanAMovementState stops at the
	 * first command byte of 112 or more, so reaching the next marker ends a state.
	 */
	public static final short MOVE_STATE1				= 112;
	public static final short MOVE_STATE2				= 113;
	public static final short MOVE_STATE3				= 114;
	public static final short MOVE_STATE4				= 115;
	public static final short MOVE_STATE5				= 116;
	public static final short MOVE_STATE6				= 117;
	public static final short MOVE_STATE7				= 118;

	/**
	 * START_OF_MOVE_STATE and MOVE_END are both 127. The pair 127 plus a state number opens a
	 * state, and 127, 127 ends a script, so no script may contain two 127 bytes in a row before
	 * its end.
	 */
	public static final short START_OF_MOVE_STATE	= 127;

	public static final short MOVE_END             = 127 ;
	/**
	 * Arguments of SETSTART_POSITION. Any other argument is read as a nibble offset by
	 * AI_SetStartPosition.
	 */
	public static final int START_ON_FLOOR = 0 ;
	public static final int START_ON_ROOF  = 1 ;

	/**
	 * Script command that takes one byte of movement type, plus extra bytes for the fly, aim and
	 * sine types, as read in AI_ScanAMovementState.
	 */
	public static final byte SETMOVEMENT            = 0x01 ;
	
	// *******************************************************************
	// Movement Types
	public static final byte MOVEMENT_WALK_TOWARDS_PLAYER    = 1 ;
	/**
	 * Movement types stored in AI_MOVETYPE and applied on each update by AI_DoMovement. A type
	 * with no case there, such as MOVEMENT_AIM_AT_PLAYER, keeps moving the AI by its current dx
	 * and dy.
	 */
	public static final byte MOVEMENT_WALK_BOUNCE            = 2 ; // bounces off walls and edges
	public static final byte MOVEMENT_WALK_BOUNCE_FLAT       = 4 ;
	public static final byte MOVEMENT_WALK_TOWARDS_PLAYER_BOUNCE_FLAT = 5 ; 
	public static final byte MOVEMENT_FLY_AROUND_PLAYER      = 6 ;
	public static final byte MOVEMENT_PROJECTILE             = 9 ; // falls towards ground
	public static final byte MOVEMENT_FREEZE				 = 10; // stays in place
	public static final byte MOVEMENT_AIM_AT_PLAYER			 = 11; // aims at player
	public static final byte MOVEMENT_FACE_PLAYER			 = 14;
	public static final byte MOVEMENT_FLY_Y_IS_YSTART		 = 15;

	public static final byte MOVEMENT_FLY_AWAY			 	 = 16;
	
	public static final byte MOVEMENT_SIN_Y					 = 17;
	
	public static final byte MOVEMENT_FLY_NEAR_PLAYER		 = 23;

	
	
	// *******************************************************************
	// Action
	public static final byte INITSPEED_DX                   = 34 ;  // speed in 1/128 blocks
	/**
	 * INITSPEED_DX and INITSPEED_DY take one signed byte in 1/128 of a block per update, and apply
	 * only while the current speed on that axis is 0.
	 */
	public static final byte INITSPEED_DY                   = 35 ;  // speed in 1/128 blocks
	/**
	 * SETFRAMES takes a start frame, a frame count and an animation speed, which is a right shift
	 * of the timer. SET_ATTACK_MOVE takes a distance in chars and the state to enter when the
	 * player is that close in front of the AI.
	 */
	public static final byte SETFRAMES						= 48;
	public static final byte SET_ATTACK_MOVE				= 49;
	
	// *******************************************************************	
	// Check Conditions
	public static final byte CHECKCONDITION_BELOW_PLAYER     = 51 ; // If enemy moves below player's y 
	/**
	 * Condition commands store a pending test in AI_CONDITION_TO_CHECK. AI_CheckCondition
	 * evaluates it on every update and switches to the stored next state when it holds.
	 */
	public static final byte CHECKCONDITION_OFFSCREEN        = 52 ; // If Actor Goes off screen
	/**
	 * Takes a probability byte and a state number, and jumps to that state when a random value
	 * from 0 to 127 is above the byte.
	 */
	public static final byte IF_RANDOM_GREATER_THAN		     = 53 ;
	/**
	 * Takes a game event number. If that event is complete, the AI enters its confused state at
	 * once with zero hitpoints.
	 */
	public static final byte CHECK_CONFUSED_STATE			 = 54 ;
	/**
	 * Takes a tick count and a next state. The count is scaled by 17/4 when stored.
	 */
	public static final byte CHECKCONDITION_TIMER            = 56 ; // How long we should stay put
	/**
	 * Takes a radius in chars and a next state.
	 */
	public static final byte CHECKCONDITION_PLAYER_DISTANCE  = 57 ; // How close we should be
	public static final byte CHECKCONDITION_ANIM_FINISHED = 59 ; // Return true if anim end 
	
	// *******************************************************************	
	public static final byte GOTO                           = 60 ; // Go to state
	public static final byte CHECKCONDITION_TIMER_CONFUSED  = 61;
	

	/**
	 * SET_CONFUSED_MOVE takes the state to enter at zero hitpoints. SETSTART_POSITION is honoured
	 * only as the second byte of a script, before its first state.
	 */
	public static final byte SET_CONFUSED_MOVE				= 67;
	public static final byte SETSTART_POSITION				= 80;

	/**
	 * Frees the slot and ends the scan.
	 */
	public static final byte KILL_AI                       	= 81 ;

	
	/**
	 * Script numbers: the n-th script in AI_Moves, located through AI_ScriptIndexes. AI_OpenGame
	 * finds scripts by their order, so this numbering must follow the order of the scripts in
	 * AI_Moves.
	 */
	public static final int MOVE_PIGEON      		= 0;
	public static final int MOVE_DOG                = 1;
	public static final int MOVE_OWL          		= 2;
	public static final int MOVE_PROF               = 3;

	public static final int MOVE_ICEBEAR            = 4;
	public static final int MOVE_PIGEONVERT         = 5;
	public static final int MOVE_OWLVERT            = 6;
	public static final int MOVE_TROLLCOP       	= 7;
	public static final int MOVE_JORDANKEY          = 8;
	public static final int MOVE_JORDANDOOR         = 9 ;
	public static final int MOVE_WITCH              = 10 ;
	public static final int MOVE_STONE              = 11 ;
	public static final int MOVE_CLOUD              = 12;
	public static final int MOVE_HITSPLAT           = 13 ;
	public static final int MOVE_CUT_SCR            = 14 ;
	public static final int MOVE_COUR_UP            = 15 ;
	public static final int MOVE_IOREK_BELLY        = 16 ;
	public static final int MOVE_IOREK_FOOT         = 17 ;
	public static final int MOVE_IOREK_HAND         = 18 ;
	public static final int MOVE_IOREK_HEAD         = 19 ;
	public static final int MOVE_IOREK              = 20 ;
	public static final int MOVE_IOREK_GOLD         = 21 ;
	public static final int MOVE_JC_ALLETHIOMETER      = 22 ;
	public static final int MOVE_RIGHTARR           = 23 ;
	public static final int MOVE_ASRIEL             = 24 ;
	public static final int MOVE_UPARR              = 25 ;
	public static final int MOVE_DOWNARR            = 26 ;
	public static final int MOVE_FOX				= 27 ;
	public static final int MOVE_IOREK_BRAIN		= 28 ;



	/**
	 * Number of scripts AI_OpenGame scans for. It must equal the number of scripts ending in 127,
	 * 127 in AI_Moves.
	 */
	public static final int NUMBER_OF_MOVES        = 29;
	
	/**
	 * First entry of AI_Scripts, standing for type 0. It is larger than any script number.
	 */
	public static final int MOVE_BLANK       = 50;


	/**
	 * Lower bound on the squared speed of an aimed shot in AI_ScanAMovementState. The upper bound
	 * is six times this value.
	 */
	public static final int MIN_WEAPON_SPEED  = 1000000;

	// Movement scripts, one per MOVE_ type, each terminated by MOVE_END, MOVE_END.
	// A state starts with START_OF_MOVE_STATE, state and runs until the next state marker.
	public static final byte[] AI_Moves =
	{
	// MOVE_PIGEON
	50, 127, 0, 80, 1, 127, 112, 67, 114, 48, 0, 2, 1, 57, 32, 113, 127, 113, 1, 6, 20, 1, 113, 48, 2, 4, 1,
	127, 114, 1, 16, 50, 1, 114, 48, 2, 4, 1, 52, 115, 127, 115, 81, 127, 127,

	// MOVE_DOG
	1, 80, 0, 127, 112, 67, 113, 49, 8, 114, 34, 10, 1, 5, 48, 0, 4, 1, 56, 12, 112,
	127, 113, 1, 10, 48, 5, 2, 1, 61, 40, 112,
	127, 114, 1, 14, 48, 4, 1, 1, 56, 1, 112, 127, 127,

	// MOVE_OWL
	2, 80, 1, 127, 112, 67, 114, 53, 80, 113, 48, 0, 4, 1, 1, 23, 30, 4, 112,
	127, 113, 48, 4, 1, 1, 1, 11, 18, 56, 4, 112,
	127, 114, 1, 16, 55, 1, 114, 48, 0, 4, 1, 52, 115, 127, 115, 81, 127, 127,

	// MOVE_PROF
	3, 80, 0, 127, 112, 67, 113, 49, 12, 114, 34, 11, 1, 5, 48, 0, 4, 1, 56, 16, 112,
	127, 113, 1, 10, 48, 5, 3, 1, 61, 40, 112,
	127, 114, 1, 14, 48, 4, 1, 1, 56, 4, 112, 127, 127,

	// MOVE_ICEBEAR
	4, 80, 0, 127, 112, 67, 113, 49, 24, 114, 54, 12, 34, 14, 1, 5, 48, 1, 3, 1, 56, 3, 112,
	127, 113, 1, 10, 48, 6, 2, 1,
	127, 114, 1, 14, 48, 0, 1, 1, 56, 1, 115,
	127, 115, 1, 5, 48, 4, 2, 2, 59, 112, 127, 127,

	// MOVE_PIGEONVERT
	5, 127, 112, 67, 113, 34, 0, 1, 17, 2, 25, 48, 2, 4, 1,
	127, 113, 1, 16, 50, 1, 113, 48, 2, 4, 1, 52, 114, 127, 114, 81, 127, 127,

	// MOVE_OWLVERT
	6, 127, 112, 67, 113, 34, 0, 1, 17, 2, 26, 48, 0, 4, 1,
	127, 113, 1, 16, 65, 1, 113, 48, 0, 4, 1, 52, 114, 127, 114, 81, 127, 127,

	// MOVE_TROLLCOP
	7, 80, 0, 127, 112, 67, 113, 49, 12, 114, 34, 10, 1, 5, 48, 0, 4, 1, 56, 4, 112,
	127, 113, 1, 10, 48, 5, 2, 1, 61, 40, 112,
	127, 114, 1, 14, 48, 4, 1, 1, 56, 2, 112, 127, 127,

	// MOVE_JORDANKEY
	8, 127, 112, 48, 0, 1, 1, 1, 10, 127, 127,

	// MOVE_JORDANDOOR
	9, 127, 112, 1, 10, 48, 0, 1, 1, 127, 127,

	// MOVE_WITCH
	10, 127, 112, 67, 115, 1, 15, 22, 2, 113, 48, 0, 4, 3,
	127, 113, 53, 48, 112, 1, 10, 56, 8, 114,
	127, 114, 1, 11, 30, 51, 112,
	127, 115, 1, 16, 127, 5, 115, 52, 116, 127, 116, 81, 127, 127,

	// MOVE_STONE
	11, 127, 112, 1, 9, 34, 24, 35, -25, 52, 127, 127,

	// MOVE_CLOUD
	12, 127, 112, 48, 0, 3, 2, 35, -5, 59, 113, 127, 113, 81, 127, 127,

	// MOVE_HITSPLAT
	13, 127, 112, 48, 0, 3, 2, 59, 113, 127, 113, 81, 127, 127,

	// MOVE_CUT_SCR
	14, 127, 112, 1, 10, 127, 127,

	// MOVE_COUR_UP
	15, 127, 112, 1, 10, 48, 0, 1, 1, 127, 127,

	// MOVE_IOREK_BELLY
	16, 127, 112, 1, 10, 48, 0, 1, 1, 1, 10, 127, 127,

	// MOVE_IOREK_FOOT
	17, 127, 112, 1, 10, 48, 0, 1, 1, 127, 127,

	// MOVE_IOREK_HAND
	18, 127, 112, 1, 10, 48, 0, 1, 1, 127, 127,

	// MOVE_IOREK_HEAD
	19, 127, 112, 1, 10, 48, 0, 1, 1, 127, 127,

	// MOVE_IOREK
	20, 127, 112, 1, 14, 48, 0, 1, 1, 127, 127,

	// MOVE_IOREK_GOLD
	21, 80, 0, 127, 112, 1, 10, 48, 0, 1, 1, 57, 16, 114,
	127, 113, 1, 10, 48, 4, 2, 2, 59, 112,
	127, 114, 34, -13, 1, 4, 48, 0, 4, 1, 56, 20, 112, 127, 127,

	// MOVE_JC_ALLETHIOMETER
	22, 127, 112, 1, 10, 48, 0, 1, 1, 127, 127,

	// MOVE_RIGHTARR
	23, 127, 112, 1, 10, 48, 0, 3, 2, 127, 127,

	// MOVE_ASRIEL
	24, 127, 112, 1, 10, 48, 0, 1, 1, 127, 127,

	// MOVE_UPARR
	25, 127, 112, 1, 10, 48, 0, 3, 3, 127, 127,

	// MOVE_DOWNARR
	26, 127, 112, 1, 10, 48, 0, 3, 3, 127, 127,

	// MOVE_FOX
	27, 80, 0, 127, 112, 67, 113, 49, 24, 114, 34, 12, 1, 5, 48, 0, 5, 1, 56, 4, 112,
	127, 113, 1, 10, 48, 8, 2, 1, 61, 40, 112,
	127, 114, 1, 14, 48, 5, 1, 1, 56, 1, 115,
	127, 115, 34, 15, 1, 5, 48, 5, 3, 1, 59, 112, 127, 127,

	// MOVE_IOREK_BRAIN
	28, 127, 112, 1, 10, 48, 0, 5, 1, 1, 10, 127, 127

};

/**
 * Start index in AI_Moves of each script, filled by AI_OpenGame. Worked example, MOVE_DOG: after
 * its leading byte, 80, 0 places it on the floor. State 112 stores confused state 113, an attack
 * move of 8 chars into 114, an initial dx of 10/128 block, movement 5, frames 0-3 at speed 1, and
 * a timer of 12 (51 updates) back to 112. State 113 freezes under a confused timer of 40. State
 * 114 faces the player for 1*17>>2 = 4 updates.
 */
public int[] AI_ScriptIndexes = new int[NUMBER_OF_MOVES]; 

/**
 * Maps a type number to its script number. Position 0 belongs to ENEMY_NONE, so entry n is the
 * script of type n.
 */
public static final byte[] AI_Scripts = {MOVE_BLANK,
	0, //MOVE_PIGEON 1
	1, //MOVE_DOG 2
	2, //MOVE_OWL 3
	3, //MOVE_PROF 4
	4, //MOVE_ICEBEAR 5
	5, //MOVE_PIGEONVERT 6
	6, //MOVE_OWLVERT 7
	7, //MOVE_TROLLCOP 8
	8, //MOVE_JORDANKEY 9
	9, // MOVE_JORDANDOOR 10
	10, // MOVE_WITCH 11 
	11, // MOVE_STONE 12
	12, // MOVE_CLOUD 13
	13, // MOVE_HITSPLAT 14
	14, // MOVE_CUT_SCR 15
	15, // MOVE_COUR_UP 16
	16, // MOVE_IOREK_BELLY 17
	17, // MOVE_IOREK_FOOT 18
	18, // MOVE_IOREK_HAND 19
	19, // MOVE_IOREK_HEAD 20
	20, // MOVE_IOREK 21
	21, // MOVE_IOREK_GOLD 22
	22, // MOVE_JC_ALLETHIOMETER 23
	23, // MOVE_RIGHTARR 24
	24, // MOVE_ASRIEL 25
	25, // MOVE_UPARR 26
	26, // MOVE_DOWNARR 27
	27, // MOVE_FOX 28
	28,	// MOVE_IOREK_BRAIN 29
}; 

// High nibble: frames down, low nibble: frames across
public static final byte[] Enemy_SpritesAcrossAndDown = {
	
	0x00,0,0,0, // none
	0x16,0,0,0, // "pigeon"
	0x17,0,0,0, // "dog"
	0x15,0,0,0, // "owl"
	0x18,0,0,0, // "proff"
	0x18,0,0,0, // "icebears"
	0x16,0,0,0, // "pigeon"
	0x15,0,0,0, // "owl"
	0x17,0,0,0, // "cop"
	0x11,0,0,0, // "key"
	0x11,0,0,0, // "door"
	0x15,0,0,0, // "witch"
	0x11,0,0,0, // stone
	0x13,0,0,0, // "breath"
	0x13,0,0,0, // "hitsplat"
	0x11,0,0,0, // cutscene trigger
	0x11,0,0,0, // "cour_up"
	0x11,0,0,0, // "iorek_belly"
	0x11,0,0,0, // "iorek_foot"
	0x11,0,0,0, // "iorek_hand"
	0x11,0,0,0, // "iorek_head"
	0x11,0,0,0, // "icebear"
	0x16,0,0,0, // "icebearg"
	0x11,0,0,0, // "jc"
	0x13,0,0,0, // "rightarr"
	0x11,0,0,0, // "asriel"
	0x13,0,0,0, // "uparr"
	0x13,0,0,0, // "downarr"
	0x1A,0,0,0, // "fox"
	0x11,0,0,0, // "iorek_brain"
	
};

	
public static final int NUM_AIS_PER_LEVEL = 28;
public byte[] AI_SpawnInfo = new byte[NUM_AIS_PER_LEVEL*3];


/**
 * One byte per object in the current room's list, in list order, set to 1 once that object has
 * spawned during this visit. Allocated by AI_SetupAndLoadAis and dropped by AI_UnloadArea.
 */
public byte[] AI_Spawned;
public int numSpawnCoords;

/**
 * Room object records are nine bytes: x and y in half-block units, the set kind, the type, four
 * parameter bytes and a dead flag. A list ends with 127, 127. ROOM_PICKUP_NUMBER and
 * ROOM_OBJECT_PARAM1_LO name the same byte.
 */
public static final int ROOM_OBJECT_X = 0;
public static final int ROOM_OBJECT_Y = 1;
public static final int ROOM_OBJECT_SETKIND = 2;
public static final int ROOM_OBJECT_KIND = 3;
public static final int ROOM_OBJECT_PARAM0_HI = 4;
public static final int ROOM_OBJECT_PARAM0_LO = 5;
public static final int ROOM_OBJECT_PARAM1_HI = 6;
public static final int ROOM_OBJECT_PARAM1_LO = 7;
public static final int ROOM_PICKUP_NUMBER = 7;
public static final int ROOM_OBJECT_DEAD = 8;
public static final int ROOM_OBJECT_SIZE = 9;

/**
 * Set-kind byte values. AI_GetEsetData gives a type only for ESET_KIND_ENEMY and -1 for anything
 * else.
 */
public static final short ESET_KIND_NONE   = 0;
public static final short ESET_KIND_ENEMY    = 1;


public int AI_SpawnWithTime;

public static final int NUM_SPRITES_PER_AI = 4;
/**
 * For each type and segment, holds the renderer's sprite number in bits 0-6, with
 * AI_SPRITE_PERMANENT (bit 7) marking sheets that room changes keep loaded.
 */
public byte[][] AI_SpriteNumbers = new byte[NUMBER_AIS][NUM_SPRITES_PER_AI]; 

/**
 * AI_SPRITE_PERMANENT_INVERSE masks off the permanent bit to give the renderer's sprite number.
 */
public static final int AI_SPRITE_PERMANENT = 0x80;
public static final int AI_SPRITE_FLIPX = 0x01;
public static final int AI_SPRITE_PERMANENT_INVERSE = 0x7F;
/**
 * Frame size of each loaded segment in virtual units. A width of 0 means not loaded: AI_LoadSprite
 * then loads the segment, and AI_OpenArea and AI_UnloadArea write 0 to force a reload.
 */
public int[][] AI_SpriteHeights = new int[NUMBER_AIS][NUM_SPRITES_PER_AI];
public int[][] AI_SpriteWidths = new int[NUMBER_AIS][NUM_SPRITES_PER_AI];

public static final int AI_SPLAT_MAX_TIME = 45;

public static final int AI_SPLAT_SPEED = 200;


public static final int AI_STATE_SPAWN = 0;
public static final int AI_STATE_WALK = 1;
public static final int AI_STATE_ATTACK1 = 2;
public static final int AI_STATE_DESTROY = 3;
public static final int AI_STATE_ATTACK2 = 4;
public static final int AI_STATE_WEAPON = 5;

// AI Vars
public int aiSpawnTimer;

public static final int FRAMES_BETWEEN_AIS = 30;

/**
 * Seven x,y pairs on a quarter circle of radius 256; for example, 181,181 has a length of about
 * 256. AI_SetupFlyTarget picks one pair, scales it by a distance >> 8, and flips signs at random
 * to cover the whole circle.
 */
public static final int[] flyAroundPlayerTargets = { 0,256,  66,247, 128,221, 181,181, 221,128, 247,66, 256,0,  };

/**
 * Layout of the six-int array that AI_GetEsetData fills for one room object.
 */
public static final int OBJECT_X             = 0;
public static final int OBJECT_Y             = 1;


public static final int OBJECT_ID            = 2;
public static final int OBJECT_ITEM_TYPE            = 3;

public static final int OBJECT_IS_DEAD        = 4;
public static final int OBJECT_ESET_OFFSET    = 5;
public static final int OBJECT_ARRAY_SIZE    = 6;


// Room objects: x, y, set kind, kind, params, dead flag
public static final byte[] JC_AI_Room0 = 
{
	29, 18, ESET_KIND_ENEMY, CUT_SCR, 0,0,0,0,0,
	4, 6, ESET_KIND_ENEMY, CUT_SCR, 0,0,0,0,0,
	11, 7, ESET_KIND_ENEMY, CUT_SCR, 0,0,0,0,0,
	17, 8, ESET_KIND_ENEMY, ENEMY_PIGEON, 0,0,0,0,0,
	18, 8, ESET_KIND_ENEMY, ENEMY_PIGEON, 0,0,0,0,0,
	19, 8, ESET_KIND_ENEMY, ENEMY_PIGEON, 0,0,0,0,0,
	24, 8, ESET_KIND_ENEMY, ENEMY_PIGEON, 0,0,0,0,0,
	25, 8, ESET_KIND_ENEMY, ENEMY_PIGEON, 0,0,0,0,0,
	26, 8, ESET_KIND_ENEMY, ENEMY_PIGEON, 0,0,0,0,0,
	127, 127,
}; 

public static final byte[] JC_AI_Room1 = 
{
	13, 6, ESET_KIND_ENEMY, CUT_SCR, 0,0,0,0,0,
	11, 8, ESET_KIND_ENEMY, ENEMY_PIGEON, 0,0,0,0,0,
	12, 8, ESET_KIND_ENEMY, ENEMY_PIGEON, 0,0,0,0,0,
	19, 16, ESET_KIND_ENEMY, ENEMY_PIGEON, 0,0,0,0,0,
	21, 16, ESET_KIND_ENEMY, ENEMY_PIGEON, 0,0,0,0,0,
	20, 38, ESET_KIND_ENEMY, ENEMY_DOG, 0,0,0,0,0,
	31, 8, ESET_KIND_ENEMY, JC_ALLETHIOMETER, 0,0,0,0,0,
	127, 127,
}; 

public static final byte[] JC_AI_Room2 =
{
	21, 29, ESET_KIND_ENEMY, CUT_SCR, 0,0,0,0,0,
	14, 4, ESET_KIND_ENEMY, JORDAN_KEY, 0,0,0,0,0,
	22, 30, ESET_KIND_ENEMY, JORDAN_DOOR, 0,0,0,0,0,
	21, 26, ESET_KIND_ENEMY, RIGHTARR, 0,0,0,0,0,
	127, 127,
};



public static final byte[] JC_AI_Room3 = 
{
	25, 18, ESET_KIND_ENEMY, ENEMY_PROF, 0,0,0,0,0,
	127, 127,
}; 

public static final byte[] JC_AI_Room4 = 
{
	14, 18, ESET_KIND_ENEMY, ENEMY_DOG, 0,0,0,0,0,
	18, 18, ESET_KIND_ENEMY, ENEMY_DOG, 0,0,0,0,0,
	127, 127,
}; 

public static final byte[] JC_AI_Room5 = 
{
	20, 18, ESET_KIND_ENEMY, ENEMY_PROF, 0,0,0,0,0,
	127, 127,
}; 


public static final byte[] JC_AI_Room6 = 
{
	25, 8, ESET_KIND_ENEMY, ENEMY_OWL, 0,0,0,0,0,
	26, 8, ESET_KIND_ENEMY, ENEMY_OWL, 0,0,0,0,0,
	127, 127,
}; 

public static final byte[] JC_AI_Room7 = 
{
	127, 127,
}; 

public static final byte[] JC_AI_Room8 = 
{
	127, 127,
}; 

public static final byte[] JC_AI_Room9 = 
{
	24, 10, ESET_KIND_ENEMY, ENEMY_OWLVERT, 0,0,0,0,0,
	20, 10, ESET_KIND_ENEMY, ENEMY_PIGEONVERT, 0,0,0,0,0,
	127, 127,
}; 

public static final byte[] JC_AI_Room10 = {
	127, 127,
};



/**
 * Rooms of stage 0, indexed by area number.
 */
public static final byte[][] JC_AI_Rooms = {JC_AI_Room0, JC_AI_Room1, JC_AI_Room2, JC_AI_Room3, JC_AI_Room4, JC_AI_Room5, JC_AI_Room6, JC_AI_Room7, JC_AI_Room8, JC_AI_Room9, JC_AI_Room10, };

public static final byte[] TL_AI_Room0 = 
{
	103, 16, ESET_KIND_ENEMY, CUT_SCR, 0,0,0,0,0,
	92, 18, ESET_KIND_ENEMY, IOREK_BEAR, 0,0,0,0,0,
	78, 18, ESET_KIND_ENEMY, IOREK_BELLY, 0,0,0,0,0,
	40, 18, ESET_KIND_ENEMY, ENEMY_TROLLCOP, 0,0,0,0,0,
	50, 18, ESET_KIND_ENEMY, ENEMY_TROLLCOP, 0,0,0,0,0,
	25, 18, ESET_KIND_ENEMY, UPARR, 0,0,0,0,0,
	97, 18, ESET_KIND_ENEMY, UPARR, 0,0,0,0,0,
	127, 127,
}; 

public static final byte[] TL_AI_Room1 = 
{
	87, 18, ESET_KIND_ENEMY, IOREK_FOOT, 0,0,0,0,0,
	114, 18, ESET_KIND_ENEMY, ENEMY_TROLLCOP, 0,0,0,0,0,
	62, 18, ESET_KIND_ENEMY, ENEMY_TROLLCOP, 0,0,0,0,0,
	10, 18, ESET_KIND_ENEMY, ENEMY_TROLLCOP, 0,0,0,0,0,
	26, 18, ESET_KIND_ENEMY, DOWNARR, 0,0,0,0,0,
	37, 18, ESET_KIND_ENEMY, UPARR, 0,0,0,0,0,
	51, 18, ESET_KIND_ENEMY, UPARR, 0,0,0,0,0,
	96, 18, ESET_KIND_ENEMY, DOWNARR, 0,0,0,0,0,
	107, 18, ESET_KIND_ENEMY, UPARR, 0,0,0,0,0,
	127, 127,
}; 

public static final byte[] TL_AI_Room2 = 
{
	60, 18, ESET_KIND_ENEMY, IOREK_HEAD, 0,0,0,0,0,
	48, 18, ESET_KIND_ENEMY, COUR_UP, 0,0,0,0,0,
	92, 18, ESET_KIND_ENEMY, ENEMY_TROLLCOP, 0,0,0,0,0,
	100, 18, ESET_KIND_ENEMY, ENEMY_TROLLCOP, 0,0,0,0,0,
	25, 18, ESET_KIND_ENEMY, UPARR, 0,0,0,0,0,
	40, 18, ESET_KIND_ENEMY, DOWNARR, 0,0,0,0,0,
	68, 18, ESET_KIND_ENEMY, DOWNARR, 0,0,0,0,0,
	79, 18, ESET_KIND_ENEMY, UPARR, 0,0,0,0,0,
	107, 18, ESET_KIND_ENEMY, UPARR, 0,0,0,0,0,
	114, 18, ESET_KIND_ENEMY, DOWNARR, 0,0,0,0,0,
	127, 127,
}; 

public static final byte[] TL_AI_Room3 = 
{
	94, 18, ESET_KIND_ENEMY, COUR_UP, 0,0,0,0,0,
	3, 18, ESET_KIND_ENEMY, IOREK_HAND, 0,0,0,0,0,
	32, 18, ESET_KIND_ENEMY, ENEMY_TROLLCOP, 0,0,0,0,0,
	50, 18, ESET_KIND_ENEMY, ENEMY_TROLLCOP, 0,0,0,0,0,
	18, 18, ESET_KIND_ENEMY, DOWNARR, 0,0,0,0,0,
	24, 14, ESET_KIND_ENEMY, ENEMY_OWL, 0,0,0,0,0,
	26, 14, ESET_KIND_ENEMY, ENEMY_OWL, 0,0,0,0,0,
	60, 18, ESET_KIND_ENEMY, DOWNARR, 0,0,0,0,0,
	82, 18, ESET_KIND_ENEMY, DOWNARR, 0,0,0,0,0,
	96, 14, ESET_KIND_ENEMY, ENEMY_OWL, 0,0,0,0,0,
	102, 14, ESET_KIND_ENEMY, ENEMY_OWL, 0,0,0,0,0,
	112, 18, ESET_KIND_ENEMY, IOREK_BRAIN, 0,0,0,0,0,
	127, 127,
}; 

public static final byte[][] TL_AI_Rooms = {TL_AI_Room0, TL_AI_Room1, TL_AI_Room2, TL_AI_Room3};


// Stage IC

public static final byte[] IC_AI_Room0 = 
{
	1, 16, ESET_KIND_ENEMY, CUT_SCR, 0,0,0,0,0,
	8, 20, ESET_KIND_ENEMY, BEAR_IOREK_GOLD, 0,0,0,0,0,
	30, 8, ESET_KIND_ENEMY, ENEMY_FOX, 0,0,0,0,0,
	52, 16, ESET_KIND_ENEMY, ENEMY_ICEBEAR, 0,0,0,0,0,
	127, 127,
}; 

public static final byte[] IC_AI_Room1 = 
{
	0, 15, ESET_KIND_ENEMY, CUT_SCR, 0,0,0,0,0,
	10, 9, ESET_KIND_ENEMY, ENEMY_WITCH, 0,0,0,0,0,
	20, 9, ESET_KIND_ENEMY, ENEMY_WITCH, 0,0,0,0,0,
	30, 9, ESET_KIND_ENEMY, ENEMY_WITCH, 0,0,0,0,0,
	127, 127,
}; 

public static final byte[] IC_AI_Room2 = 
{
	59, 14, ESET_KIND_ENEMY, ASRIEL, 0,0,0,0,0,
	40, 8, ESET_KIND_ENEMY, ENEMY_FOX, 0,0,0,0,0,
	127, 127,
}; 




public static final byte[][] IC_AI_Rooms = {IC_AI_Room0, IC_AI_Room1, IC_AI_Room2};


/**
 * Room lists indexed by stage, then by area; stages 1 and 3 have none. The inner arrays are shared
 * static data, and their dead flags are written at run time.
 */
public static final byte[][][] AIareas = {JC_AI_Rooms,null,TL_AI_Rooms, null, IC_AI_Rooms};

/**
 * Number of rooms per stage. It must match AIareas, since AI_ResetEsetData walks that many rooms.
 */
public int[] areasPerStage = { 11, 0, 4, 0, 3};


/**
 * Reset to Integer.MAX_VALUE at the start of each AI_CheckCollision.
 */
public int AI_MinXDist;

// keys
public static final int KEY_UP       =           0x00000001;
/**
 * Bit masks tested against the GameClass key maps. The code reads currentKeyMap for held actions
 * such as running and charging, and debounceKeyMap for jumps, crouches, exits and attack starts.
 */
public static final int KEY_DOWN       =         0x00000002;
public static final int KEY_LEFT     =        0x00000004;
public static final int KEY_RIGHT    =        0x00000008;
public static final int KEY_SELECT   =         0x00000010;
public static final int KEY_SOFT1    =         0x00000020;
public static final int KEY_SOFT2    =         0x00000040;
public static final int KEY_0  =               0x00000080;
public static final int KEY_1		       =      0x00000100;
public static final int KEY_2               =   0x00000200;
public static final int KEY_3               =   0x00000400;
public static final int KEY_4               =   0x00000800;
public static final int KEY_5               =   0x00001000;
public static final int KEY_6               =   0x00002000;
public static final int KEY_7               =   0x00004000;
public static final int KEY_8               =   0x00008000;
public static final int KEY_9               =   0x00010000;
public static final int KEY_CLR            =    0x00020000;

public static final int KEY_GREEN			   = 0x00040000;

public static final int KMF_EMPTY          = 0x00000000;
public static final int KMF_FLUSH          = 0x10000000;
public static final int KMF_KEY_PRESS      = 0x20000000;
public static final int KMF_KEY_RELEASE    = 0x40000000;
public static final int KEY_EXIT           = 0x80000000;


public boolean newGame = true;

// Move bounds    
	 
public static final byte FORCED_OFF_TOP = 0;
public static final byte FORCED_OFF_LEFT = 1;
public static final byte FORCED_OFF_RIGHT = 2;
public static final byte FORCED_OFF_BOTTOM = 3;




public static final short C_FIRE_FREQUENCY =       1;
public static final short C_FIRE_ROTATE_SPEED    = 27; 

public static final short FIRE_DISTANCE = 2000;
public static final short FIRE_NUMBER         =   13;
public static final short FIRE_FREQUENCY      =   1;

public static final int SPIKE_DAMAGE = 100;


public static final int PLAYER_MP_RECOVERY_SPEED = 31;

	

public static boolean DEBUG_CAMERA = false;
public static final int DEBUG_SPEED = 4000;
public static int debugCamera=0;

public boolean playerOnFloor = false;

// Player state bits
public static final int NORMAL_JUMP = 0;
/**
 * Player state bits. Each PLAYERSTATE_ value is an OR of them: ONFLOOR 257 = STAND|FLOOR,
 * CROUCHING 5 = CROUCH|FLOOR, CROUCHATTACK 13 = ATTACK|CROUCH|FLOOR, JUMPING 258 = STAND|AIR and
 * CLIMBING 16386 = CLIMB|AIR. A test such as playerState & CROUCH therefore covers both crouch
 * states. CLIMB and USEIOREK share a bit.
 */
public static final int FLOOR = 1;
public static final int AIR = 2;
public static final int CROUCH = 4;
public static final int ATTACK = 8;
public static final int HIT = 16;
public static final int DEAD = 32;
public static final int DROPDOWN = 64;
public static final int STONE = 128;
public static final int STAND = 256;
public static final int LIFE = 512;
public static final int EXITAREA = 4096;
public static final int USEPAN = 8192;
public static final int USEIOREK = 16384;
public static final int CLIMB = 16384;

/**
 * Whole player states, compared with == in Player_Update and Player_Render.
 */
public static final int PLAYERSTATE_ONFLOOR = 257;
public static final int PLAYERSTATE_CROUCHING = 5;
public static final int PLAYERSTATE_JUMPING = 258;
public static final int PLAYERSTATE_CLIMBING = 16386;
public static final int PLAYERSTATE_DROPDOWN = 66;
public static final int PLAYERSTATE_STANDATTACK = 265;
public static final int PLAYERSTATE_JUMPATTACK = 266;
public static final int PLAYERSTATE_CROUCHATTACK = 13;
public static final int PLAYERSTATE_HIT = 272;
public static final int PLAYERSTATE_DEAD = 32;
public static final int PLAYERSTATE_CONTINUE = 512;
public static final int PLAYERSTATE_STONE = 129;
public static final int PLAYERSTATE_EXITAREA = 4096;
public static final int PLAYERSTATE_USEPAN = 8192;

/**
 * States of the pan, drawn from the same values.
 */
public static final int PANSTATE_ONFLOOR = 257;
public static final int PANSTATE_JUMPING = 258;
public static final int PANSTATE_DROPDOWN = 66;

/**
 * Offset from the camera origin to the player's feet. The camera is placed at the player position
 * minus these values.
 */
public static final int PLAYER_SCREEN_X = 32768;
public static final int PLAYER_SCREEN_Y = 49152;
public static final int MIN_BACKDASH_DISTANCE = 9000;
public static final int BACKDASH_SPEED = 6144;
public static final int CROUCH_TO_DROPDOWN_TIME = 9;

public boolean playerCanUsePan;
public boolean playerUsingPan;
/**
 * True only after the AI_CheckCollision call that touched JORDAN_KEY, because that method clears
 * it at the start of every call.
 */
public boolean playerHasJordanKey;
/**
 * Cleared at the start of every AI_CheckCollision. While it is true, Player_MoveX pushes the
 * player back instead of moving them.
 */
public boolean collideAI;
/**
 * One bit per collected IOREK piece: belly 1, foot 2, hand 4, head 8, brain 16, so 31 means all
 * five. The field is static, so every AI instance shares it.
 */
public static byte playerHasYorekArmor = 0;
public static int playerVisitsSc = 0;
public int playerWeapon;
public int playerhp;
public int playermaxhp;
public int attackedhp;
/**
 * Player_Update requests PLAYERSTATE_CONTINUE once this exceeds 30. Player_Reset and
 * Player_OpenArea set it back to 0.
 */
public int playerOutOfMap = 0;
public boolean playerCanClimb;
/**
 * Set by up or a diagonal jump key. Together with a permitted climb, it starts a ledge climb.
 */
public boolean isPlayerPressUp;
public int playerClimbFloorY = 0;
/**
 * Halves horizontal speed for the rest of a jump once the player turns in the air. Cleared when a
 * jump starts from the floor.
 */
public boolean slowJumping = false;
public byte allowToClimbUp = 0;
/**
 * When set, finishing a climb steps the player a quarter of the sprite width forward onto the
 * ledge.
 */
public boolean afterClimbOffset = false;

/**
 * Values for allowToClimbUp, written by the climb probe at the start of each Player_Update.
 */
public static final byte CLIMB_DENY = 0;
public static final byte CLIMB_ALLOW_UP = 1;
public static final byte CLIMB_ALLOW_SIDE = 2;
public static final byte CLIMB_ALLOW_LITTLE = 2;

public static final int NEW_PLAYER_SIZE = 33;
public static final int OLD_PLAYER_SIZE = 37;
public static final int PLAYER_ARM_X_STANDING = 0;
public static final int PLAYER_ARM_Y_STANDING = -25;
public static final int PLAYER_ARM_X_CROUCHING = 0;
public static final int PLAYER_ARM_Y_CROUCHING = -12;
public static final int PLAYER_ARM_X_JUMPING = 1;
public static final int PLAYER_ARM_Y_JUMPING = -25;
public static final int WEAPON_SPRITE_X = 0;
public static final int WEAPON_SPRITE_Y = 1;
public static final int WEAPON_SPRITE_W = 2;
public static final int WEAPON_SPRITE_H = 3;
public static final int WEAPON_SPRITE_PIVOTX = 4;
public static final int WEAPON_SPRITE_PIVOTY = 5;
public static final int NUM_WEAPON_SPRITE_VARS = 6;
public static final int NUM_WEAPON_STAGES = 3;

/**
 * Number of updates an attack state waits, counted by playerFrameTimer, before the stone is
 * thrown. Set to 3 on entering an attack.
 */
public int playerWeaponFrames;
public boolean playerCanExitUp;
public boolean playerCanExitDown;
public byte playerJumpCount;

/**
 * Collision types passed to Map_GetFloor. The player uses the standard type and the pan uses the
 * demon type.
 */
public static final int COLLISIONTYPE_STANDARD = 0;
public static final int COLLISIONTYPE_DEMON = 1;

public static int playerMapStartX;
public static int playerMapStartY;
public static int playerMaxX;
public static int playerMaxY;
public static int playerMinX;
public static int playerMinY;

/**
 * Number of updates a standing player spends turning round before running the other way.
 */
public static final int FLIP_TIME = 2;

public int playerArmHeightStood;
public int playerArmHeightCrouch;
public int playerStoneFrameCount;
public boolean playerThrown;
/**
 * Bit n forces collision probe n to solid on the next Player_Update. Touch effects set it during
 * one update's AI_CheckCollision, and it is applied and cleared when the probes are read next.
 */
public int forceCollision = 0;
public boolean nearLockedObject = false;

// Collision sample points around the player
public static final int HEAD_CHAR = 0;
public static final int LEFT_CHAR = 1;
public static final int RIGHT_CHAR = 2;
public static final int RIGHT_FOOT_CHAR = 3;
public static final int LEFT_FOOT_CHAR = 4;
public static final int UNDERFOOT_CHAR = 5;
public static final int AT_FOOT_CHAR = 6;
public static final int DROPDOWN_CHAR = 7;
public static final int CENTRE_CHAR = 8;
public static final int NECK_CHAR = 9;
public static final int NUM_COLLISION_CHARS = 10;

/**
 * Physics in map units per update. Gravity adds to dy on each update, up to PLAYER_MAX_GRAVITY. A
 * jump at 2250 with gravity 300 moves through dy -1950, -1650 ... -150, rising about 7350 units
 * before it falls.
 */
public static final int GRAVITY = 300;
public static final int PANGRAVITY = 660;
public static final int PAN_RUN_SPEED = 1410;
public static final int PAN_JUMP_SPEED = 3375;
public static final int PLAYER_MAX_GRAVITY = 2560;
public static final int PLAYER_RUN_SPEED = 1410;
public static final int SLIDE_SPEED = 3290;
public static final int MIN_SLIDE_SPEED = 235;
public static final int PLAYER_JUMP_SPEED = 2250;
public static final int PLAYER_DEAD_DY = 1125;
public static final int PLAYER_DEAD_DX = 375;

/**
 * False until the player first leaves the start room. Player_OpenArea uses it to send the player
 * back to the start block.
 */
public boolean playerExitedFirstRoom;
public int playerFallTimer = 0;
public int playerState;
public int requestedPlayerState;
public int[] playerSprite = new int[5];
public int playerSprWidth;
public int playerSprHeight;
public int playerMapX;
public int playerMapY;
public int playerScreenX;
public int playerScreenY;
public int playerIX;
public int playerIY;
public int playerFrame;
public int playerSprFrame;
public int playerFrameTimer;
public int playerDY;
public int playerDX;
public int playerDirection;
public int oldPlayerDirection;
public int playerMapSmoothTimer;
public int playerFlipTimer;
public int playerFlipTimerDirection;
public int playerTimer;
/**
 * Map collision values at the probe points named by the *_CHAR indices, refreshed near the start
 * of each Player_Update.
 */
public byte[] playerCollisionChars = new byte[NUM_COLLISION_CHARS];
public int camId = -1;
public boolean showCam = false;

public int panState;
public int requestedPanState;
public int panSprite = 0;
public int panSprWidth;
public int panSprHeight;
public int panMapX;
public int panMapY;
public int panScreenX;
public int panScreenY;
public int panIX;
public int panIY;
public int panFrame;
public int panSprFrame;
public int panFrameTimer;
public int panDY;
public int panDX;
public int panDirection;
public int panFlipTimer;
public int panFlipTimerDirection;
public int panTimer;
public byte[] panCollisionChars = new byte[NUM_COLLISION_CHARS];

public static final int PLAYER_CURSE_TIME = 120;
public static final int PLAYER_POISON_TIME = 120;
public static final int PLAYER_STONE_TIME = 120;

public boolean playerHasHitSomething;

// Player sprite sheet layout and animation
public static final int NUM_SPRITES_X = 4;
/**
 * Player frames are numbered across five sheets of eight frames, four across and two down. The
 * *_OFFSET constants are global frame numbers, so 18 is frame 2 of sheet p3.
 */
public static final int NUM_SPRITES_Y = 4;
public static final int LEFT_OFFSET = 8;
public static final int NUM_RUN_FRAMES = 8;
public static final int NUM_JUMPUP_FRAMES = 1;
public static final int NUM_JUMPDOWN_FRAMES = 1;
public static final int NUM_STAND_FRAMES = 2;
public static final int NUM_CLIMBUP_FRAMES = 6;
public static final int RUN_OFFSET = 0;
public static final int JUMPUP_OFFSET = 15;
public static final int JUMPDOWN_OFFSET = 8;
public static final int CLIMBUP_OFFSET = 32;
public static final int STAND_OFFSET = 10;
public static final int STAND_ATTACK_OFFSET = 18;
public static final int HIT_OFFSET = 11;
public static final int CROUCH_OFFSET = 16;
public static final int CROUCH_NUMFRAMES = 2;
public static final int CROUCH_ATTACK_OFFSET = 21;
public static final int JUMP_ATTACK_OFFSET = 26;
public static final int RUN_ANIM_SPEED = 2;
public static final int CROUCH_ANIM_SPEED = 1;
public static final int CLIMBUP_SPEED = 2;
public static final int EXITDOWN_OFFSET = 30;
public static final int EXITDOWN_NUM_FRAMES = 2;
public static final int EXITDOWN_ANIM_SPEED = 3;
public static final int EXITUP_OFFSET = 28;
public static final int EXITUP_NUM_FRAMES = 2;
public static final int EXITUP_ANIM_SPEED = 3;
public static final int HIT_ANIM_SPEED = 4;
public static final int PLAYER_HIT_DX = 0;
public static final int ATTACK_ANIM_SPEED = 1;
/**
 * Updates of invulnerability after a hit. While hitTimer is positive, no new damage is taken and
 * the sprite flickers.
 */
public static final int TIME_BETWEEN_HITS = 40;

public int hitTimer;

// Fixed camera zones: stage, area, x1, y1, x2, y2, cameraX, cameraY (in blocks)
public static final int[] cameraMovements = 
{
	0, 1, 6, 3, 13, 6, 4, 0,
	0, 1, 10, 5, 18, 8, 12, 6,
	0, 1, 11, 9, 14, 13, 12, 9,
	0, 1, 10, 14, 14, 18, 12, 13,
	0, 7, 11, 3, 18, 6, 12, 2,
	0, 7, 0, 3, 5, 8, -1, 2,
	0, 8, 6, 5, 12, 8, 5, 3,
	0, 9, 0, 3, 7, 9, 2, 3,
	0, 10, 6, 4, 8, 8, 3, 5,
	0, 10, 3, 4, 5, 6, -1, 2
};

/**
 * Compared with gamecontrol.levelDirection in Player_OpenArea to decide which edge the player
 * enters from.
 */
public static final int EXIT_AT_LEFT = 0;
public static final int EXIT_AT_TOP = 1;
public static final int EXIT_AT_RIGHT = 2;
public static final int EXIT_AT_BOTTOM = 3;

/**
 * Start position in blocks for each stage number. A start x below 14 makes the player face right.
 */
public static final int[] startX = {15, 8, 52, 16, 1};
public static final int[] startY = {10, 8, 3, 6, 8};

public static final int PLAYER_BOB_SPEED = 27;
public static final int PLAYER_BOB_HEIGHT = 700;



//Constructor
public AI()
{


}



/**
 * Frees a slot by zeroing its id word and the word that holds its item type and sprite, which are
 * exactly the two words AI_Create checks. The slot's other words keep stale values until AI_Create
 * clears them on reuse.
 */
public final void AI_Destroy(int ai)
{
	AI_Vars[ai + AI_ID_OFFSET] = 0;
	AI_Vars[ai + AI_ITEM_TYPE_OFFSET] = 0;

}

/**
 * Frees the first slot, in slot order, whose type is aiType. Later slots of the same type stay,
 * and nothing happens if no slot matches.
 */
public final void AI_DestroyID(int aiType)
{
	int slotType = 0;
 	int ai_data = 0;
	boolean aiDestroyed = false;	

	// The bound stops at the base of the last slot, 1189.
	while (( !aiDestroyed ) && ( ai_data <= (LENGTH_AI_DATA-AI_DATA_SIZE )) )
	{

		slotType = (  AI_GetValue(ai_data,AI_ID) ) ;

		if ( slotType == aiType )
		{	
			aiDestroyed = true;
		}
		else
		{	
			ai_data += AI_DATA_SIZE;
		}	
					
	}	

	if ( aiDestroyed )
	{
		AI_Vars[ai_data + AI_ID_OFFSET] = 0;
		AI_Vars[ai_data + AI_ITEM_TYPE_OFFSET] = 0;
	}	

}

/**
 * Writes data into one packed field. It masks the value to the field width, shifts it into place,
 * clears the old bits and ORs in the new ones, leaving the word's other fields untouched. Returns
 * the whole updated word. An index of -1 writes nothing and returns 0, so the result of a failed
 * AI_Create can be passed straight in. Example: setting move type 5 in word 5 while it holds timer
 * 0x0123 gives 0x00050123.
 */
public final int AI_SetValue(int index, int data, int variable)
{
	int var_shift = AI_Shifts[variable];
	int new_value;

	int ai_var_base = index + AI_Offsets[variable];
	
	if(index == -1) return 0;
	
	new_value = data & AI_Masks[variable];
	new_value <<= var_shift;

	AI_Vars[ai_var_base] &= ~(AI_Masks[variable] << var_shift);//Clear the bits we've got a new value to OR in
	AI_Vars[ai_var_base] |= new_value;	

	return (AI_Vars[ai_var_base]);

}


/**
 * Reads a packed field by shifting its word right arithmetically and masking. With a -1 mask the
 * full signed value comes back, while narrower fields come back unsigned; move type, for example,
 * is (word >> 16) & 0xff.
 */
public final int AI_GetValue(int index, int variable)
{
	if(index == -1) return 0;
	
	int ai_var_index = index + AI_Offsets[variable];
	int var_shift = AI_Shifts[variable];
	int mask = AI_Masks[variable];

	int value_requested = AI_Vars[ai_var_index] >> var_shift;
	value_requested&=mask;

	return value_requested;	
	}

	
/**
 * Overlap test for two boxes, each given by its top-left corner and size. Boxes whose edges only
 * touch count as overlapping because the tests use < rather than <=; for example, x1=0, w1=10 and
 * x2=10 overlap on x.
 */
public final boolean AI_CheckBoxCollision(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2 )
{	
	if(x1 + w1 < x2)
		return false;
	if(x2 + w2 < x1)
		return false;
	if(y1 + h1 < y2)
		return false;
	if(y2 + h2 < y1)
		return false;
		
	return true;
}


/**
 * Signed gap between two spans on one axis. The result is negative when a ends before b starts,
 * positive when b ends before a starts, and 0 when they overlap or touch. For example, a=0, w=10,
 * b=15 gives -5, and a=15, b=0, w=10 gives 5.
 */
public final int AI_CheckCollisionInPlane(int a, int a_width, int b, int b_width)
{
	if(a + a_width < b)
		return (a+a_width) - b;
	if(b + b_width < a)
		return a - (b+b_width);
	return 0;
}

/**
 * Treats x as the horizontal centre and y as the bottom of a w by h box, converts that to a
 * top-left corner, and tests it against the camera rectangle starting at map.mapX, map.mapY with
 * the renderer's virtual screen size. Touching an edge counts as on screen.
 */
public final boolean AI_IsOnScreen(int x, int y, int w, int h)
{
	
	int screenWidth = Renderer.virtualScreenWidth;
	int screenHeight = Renderer.virtualScreenHeight;
	
	int sx = map.mapX;
	int sy = map.mapY;
	
	x -= ( w) >> 1;
	y -= h;
	
	if(x + w < sx)
		return false;

	if(x  > sx+screenWidth)
		return false;		
	            
	if(y + h < sy)
		return false;

	if(y > sy + screenHeight)
		return false;

	return true;

}

/**
 * Returns the x of a point 8192 units beyond the left edge of the view for a negative dir, and
 * beyond the right edge otherwise.
 */
public final int AI_GetSpawnPointX(int dir)
{
	if(dir < 0)
		return (map.mapX - 8192 );  
	else
		return (map.mapX + 8192 + Renderer.virtualScreenWidth);
}


/**
 * One-time set-up: records where each script starts, loads the sprites needed in every room, and
 * clears every room object's dead flag for the current stage.
 */
public final void AI_OpenGame()
{

	int index = 0;

	// find the start of each movement script
	for (int level_index=0; level_index< NUMBER_OF_MOVES; level_index++ )
	{
		AI_ScriptIndexes[level_index]=index;
	
		// Advances to the 127, 127 pair that ends the current script. This relies on no earlier
		// pair of 127 bytes in that script.
		while ( ( AI_Moves[index] != MOVE_END)|| (AI_Moves[index+1] != MOVE_END) )
		{
			index++;
		}
		// Steps over the terminator so that the next recorded start is the first byte of the next
		// script.
		index +=2; 					
	}

	// AI_CLOUD and AI_HITSPLAT are loaded as permanent, so room changes keep them.
	AI_LoadSprite(MOVE_PIGEON, AI_CLOUD, AI_SPRITE_PERMANENT);
	
	AI_LoadSprite(MOVE_PIGEON, AI_HITSPLAT, AI_SPRITE_PERMANENT); 

	// Always needed
	AI_LoadSprite(MOVE_STONE, WEAPON_STONE, 0);

	// Needs gamecontrol.stageNumber to be set, since it picks that stage's room lists.
	AI_ResetEsetData();
}


/**
 * Prepares a new room. It forgets the sizes of non-permanent sprites so they reload, empties all
 * slots and rebuilds the field tables, then loads the sprites of the room's objects and allocates
 * their spawn flags. Always returns true.
 */
public final boolean AI_OpenArea()
{

	AI_Index = 0;
		
	aiSpawnTimer = FRAMES_BETWEEN_AIS;	

	for(int i=0;i<NUMBER_AIS;i++)
	{
	 	// Only the width of segment 0 is cleared. AI_LoadSprite checks segment 0 first and returns
	 	// at the first loaded segment, so clearing segment 0 is enough to make it load again.
	 	if( (AI_SpriteNumbers[i][0] & AI_SPRITE_PERMANENT ) == 0) 
			{ 
			AI_SpriteWidths[i][0] = 0; // force reload of non permanent enemy sprites
	     }

	}
	
	// All AI decided upon in level data, but only spawned when shown on screen
	AI_DestroyAll(); // clear all AI
		
	// Reads the room selected by gamecontrol.areaNumber.
	AI_SetupAndLoadAis();
	// load ai sprites data for levels

	return true;	
	
}

/**
 * Searches forward from index for the byte pair 127, stateToFind and returns the index just past
 * it, where the state's first command sits. The search stops at the 127, 127 end of the script and
 * returns -1, so the state must exist in the same script.
 */
public final int AI_FindMoveState(byte[] moves, short stateToFind, int index)
{
	while( ( (moves[index+1] != MOVE_END) || ( moves[index] != MOVE_END) ) )
	{
		
		if( ( moves[index+1] == stateToFind ) && ( moves[index] == START_OF_MOVE_STATE))
		{			
				return index+2;		
		}
		index++;

	}

return -1;
}


/**
 * Applies a script's optional start rule, which must be the second and third bytes of the script
 * (80 and an argument). It then stores the resulting position as both the current and the start
 * position. ai_x is the horizontal centre and ai_y the bottom.
 */
public final void AI_SetStartPosition(int enemyType, int ai,int ai_x, int ai_y)
{
	byte AI_start_pos;
	byte[] moves = AI_Moves;
	int index = AI_ScriptIndexes[AI_Scripts[enemyType]];

	if ( moves[index+1] == SETSTART_POSITION )
	{			
		AI_start_pos = moves[index+2];
		// START_ON_FLOOR: y becomes the floor found from one char above the given point, and x
		// moves left by half the sprite width.
		if (  AI_start_pos == START_ON_FLOOR )
		{

			ai_y = map.Map_GetFloor(ai_x, ai_y-map.charWidth, COLLISIONTYPE_STANDARD );
			ai_x -= ( AI_SpriteWidths[enemyType][0] ) >> 1;
		}
		else if ( AI_start_pos == START_ON_ROOF )
		{							
			// START_ON_ROOF: moves up one char at a time until Map_GetCollision has either of its
			// low two bits set or y reaches 0. It then drops back one char and adds the sprite
			// height, so the sprite's top sits just under the ceiling.
			while( ( map.Map_GetCollision(ai_x,ai_y) & 3  )  == 0 && ai_y > 0 )
			{
				ai_y -= map.charWidth;							
			}
						
			ai_y += map.charWidth;
			ai_y += AI_SpriteHeights[enemyType][0];
			ai_x -= ( AI_SpriteWidths[enemyType][0] ) >> 1;
		}
		else // offset in eighths of a block
		{
			// Any other argument gives a high nibble in eighths of a block to the left and a low
			// nibble in eighths of a block down. For example, 0x24 moves the AI 2/8 block left and
			// 4/8 block down.
			int x_percent = ( AI_start_pos >> 4 ) & 0xf;
			int y_percent = ( AI_start_pos & 0xf );
			ai_x -= (map.blockWidth*x_percent) >> 3;
			ai_y += (map.blockWidth*y_percent) >> 3;
		}
			
	}

	AI_SetValue(ai,ai_x, AI_X);
	AI_SetValue(ai,ai_y, AI_Y);
	AI_SetValue(ai,ai_x, AI_STARTX);
	AI_SetValue(ai,ai_y, AI_STARTY);
}

/**
 * Derives the current frame from the AI's update timer as start + (timer >> speed) % count. For
 * example, start 4, count 2, speed 1 and timer 7 give 4 + 3 % 2 = 5. The index goes into the byte
 * of AI_FRAME chosen by AI_ANIM_SPRITE, and endOfAnimation is raised on the last update of the
 * last frame. A count of 0 holds the start frame and never ends.
 */
public final void AI_DoFrames(int ai)
{
	
	int next_frame = 0;		

	int timer = AI_GetValue(ai,AI_TIMER);
	int ai_sprite_frame = AI_GetValue(ai,AI_FRAME);
	int start_frame = AI_GetValue(ai,AI_START_FRAME);
	int num_frames = AI_GetValue(ai,AI_NUM_FRAMES);
	int animation_speed = AI_GetValue(ai,AI_ANIM_SPEED);
	int shift = 8;
	
	endOfAnimation = false;

	// each animated sprite uses its own byte of the frame value
	shift *= AI_GetValue(ai,AI_ANIM_SPRITE);

	if( num_frames == 0 )
	{
		next_frame = start_frame;
	}
	else
		next_frame = start_frame + ( ( timer >> animation_speed ) % num_frames );
	
	// check for end of animation
	if ( next_frame == ( ( start_frame + num_frames ) - 1 ) )
	{
		// Mask of the low bits of the timer, as many as the speed shift. They are all set on the
		// last update a frame is shown. For speed 0 the mask is 0, so every update on the last
		// frame counts as the end.
		int animationSpeedMask = 0xff;
		animationSpeedMask >>= ( 8 - animation_speed );
		if ( ( timer & animationSpeedMask ) == animationSpeedMask )
		{
			endOfAnimation = true;
		}
	}

	// Replaces only this segment's byte, so the other segments keep their frames.
	ai_sprite_frame &= ~(0xff << shift);
	ai_sprite_frame |= next_frame << shift;

	AI_SetValue(ai,ai_sprite_frame,AI_FRAME);

}


/**
 * Runs once per update, after movement and animation, and decides whether the AI moves to another
 * state. The checks, in order, are the switch to the confused state at zero hitpoints, an attack
 * move when the player is close in front, and the pending condition stored by the last scanned
 * state. Any switch rescans the new state, resets the timer and returns.
 */
public final void AI_CheckCondition(int index)
{
	int next_state = 0;
	int condition = 0;
	int condition_value = 0;
	int ai_type = AI_GetValue(index,AI_ID);
	int confused_move = 0;
	

	condition = AI_GetValue(index,AI_CONDITION_TO_CHECK);

		
	// A positive hold-off counter, counted down in AI_Update, postpones all checks.
	if(AI_GetValue(index,AI_TIME_BEFORE_CHECKCONDITION) > 0 )
	{
		return;	
	}

	confused_move = AI_GetValue(index,AI_CONFUSED_MOVE);
	// If a confused state is set but not yet active, it is entered when hitpoints reach zero and
	// the flag is set. Once it is active, only the confused timer and the off-screen check run, so
	// attack moves and other conditions are ignored while the AI is confused.
	if(confused_move != 0)
	{
		if((confused_move & AI_CONFUSED_FLAG) == 0)
		{
			// switch to the confused move once all hitpoints are gone
			if(AI_GetValue(index,AI_HITPOINTS) == 0)
			{
				int newState = confused_move;
				AI_SetValue(index,newState | AI_CONFUSED_FLAG,AI_CONFUSED_MOVE);
				AI_ScanAMovementState(ai_type,newState,index);
				AI_SetValue(index,0,AI_TIMER);
				// Defeating the ice bear also starts a cut scene and records the combat event.
				if(ai_type == ENEMY_ICEBEAR)
				{
					this.gamecontrol.GameControl_StartCustomCutScene(4,0,2,2); 
	 				this.gamecontrol.GameControl_SetEventCompleted(GameControl.EVENT_IOREK_COMBAT);
				}
				return;
			}
		}
		else if(condition != CHECKCONDITION_TIMER_CONFUSED && condition != CHECKCONDITION_OFFSCREEN)
			{
				return;	
			}
	}
	
	// Attack moves are skipped while the AI is confused and while the player's state has the
	// CROUCH bit set, which covers both crouch states.
	if( (confused_move & AI_CONFUSED_FLAG) == 0 )	
		{
		if( (playerState & CROUCH) == 0) // ! crouching
		{
			// xdist is positive when the AI is to the right of the player. The attack fires only
			// within the distance in chars and when the AI's direction has the opposite sign,
			// meaning it faces the player. Clearing AI_ATTACK_MOVE makes it fire once, until a
			// script sets it again.
			int ai_attack_move = AI_GetValue(index,AI_ATTACK_MOVE);

			
			if(ai_attack_move != 0)
			{
				int ai_attack_move_dist = AI_GetValue(index,AI_ATTACK_MOVE_DIST) * map.charWidth;
				int xdist = AI_GetValue(index,AI_X) - playerMapX;
				if( (CompassMIDlet.abs(xdist) < ai_attack_move_dist) )
				{
					// only attack when facing the player
					if( (CompassMIDlet.sgn(xdist)) != (CompassMIDlet.sgn(AI_GetValue(index,AI_DIRECTION))) )
					{
						AI_ScanAMovementState(ai_type,ai_attack_move,index);
						AI_SetValue(index,0,AI_TIMER);
						AI_SetValue(index,0,AI_ATTACK_MOVE);
						return;
					}				
				}
			}				
		}
	}
	
	
	switch (condition)
	{
	
		// Larger y is lower on the map, so this fires once the AI is below the player's feet.
		case CHECKCONDITION_BELOW_PLAYER:
			condition_value = AI_GetValue(index,AI_Y);
			if(condition_value > playerMapY)
			{
				next_state = AI_GetValue(index,AI_CONDITION_NEXTSTATE);
				AI_ScanAMovementState(ai_type,next_state,index);
				AI_SetValue(index,0,AI_TIMER);
				return;
			}
	
			break;
		case CHECKCONDITION_OFFSCREEN:

				// Destroys the AI once it has left the camera view.
				if(!AI_IsOnScreen( AI_GetValue(index,AI_X), AI_GetValue(index,AI_Y), AI_SpriteWidths[ai_type][0], AI_SpriteHeights[ai_type][0] ))
				{
					AI_Destroy(index);
					return;
				}	
	
	
			break;
			
		case CHECKCONDITION_TIMER_CONFUSED:
		case CHECKCONDITION_TIMER:
				// Counts the stored ticks down by one per update. AI_ScanAMovementState stored
				// ticks*17/4, so a script value of 12 lasts 51 updates.
				condition_value = AI_GetValue(index,AI_CONDITION_VALUE);
				condition_value --;
				AI_SetValue(index,condition_value,AI_CONDITION_VALUE );					
			if(condition_value <= 0)
			{
				// confusion over: restore hitpoints and clear the confused flag
				if(condition == CHECKCONDITION_TIMER_CONFUSED)
				{
					// Hitpoints are refilled from the spec table. Only the low byte of the
					// confused word is kept, which drops AI_CONFUSED_FLAG but keeps the confused
					// state for the next time hitpoints reach 0.
					AI_SetValue(index,AI_GetSpec(ai_type, ENEMY_SPEC_HP ,0),AI_HITPOINTS );
					AI_SetValue(index,AI_GetValue(index,AI_CONFUSED_MOVE) & 0x000000ff,AI_CONFUSED_MOVE);
				}
				next_state = AI_GetValue(index,AI_CONDITION_NEXTSTATE );
				AI_ScanAMovementState(ai_type,next_state,index);
				AI_SetValue(index,0,AI_TIMER);
				return;
			}
			break;
			
		case CHECKCONDITION_PLAYER_DISTANCE:
		{
		

			int player_distance_sq, playerDistance,playerDistanceX, playerDistanceY;
			
			// Compares the squared distance in whole chars, each axis truncated toward zero, with
			// the squared radius. With radius 32 and an offset of 10 by 3 chars, 109 < 1024, so
			// the state changes.
			condition_value = AI_GetValue(index,AI_CONDITION_VALUE);
			player_distance_sq = condition_value*condition_value;
			playerDistanceX = (AI_GetValue(index,AI_X) - playerMapX) / map.charWidth;  // distance in chars
			playerDistanceY = (AI_GetValue(index,AI_Y) - playerMapY) / map.charWidth;
			
			playerDistance = (playerDistanceX*playerDistanceX) + (playerDistanceY * playerDistanceY);
			
			if(playerDistance < player_distance_sq)
			{
				next_state = AI_GetValue(index,AI_CONDITION_NEXTSTATE );
				AI_ScanAMovementState(ai_type,next_state,index);
				AI_SetValue(index,0,AI_TIMER);
				return;
			}	
			
			
		}
		break;

		case CHECKCONDITION_ANIM_FINISHED:

			// Relies on the endOfAnimation value from the AI_DoFrames call made just before for
			// this AI.
			if ( endOfAnimation )
			{	
				next_state = AI_GetValue(index,AI_CONDITION_NEXTSTATE);
				AI_ScanAMovementState(ai_type,next_state,index);
				AI_SetValue(index,0,AI_TIMER);
				break;
			}	

				
			break;

		default:
			break;
	
	}
	
}

/**
 * Looks up one column of a type's spec record by walking the table three shorts at a time. For
 * example, ENEMY_DOG with ENEMY_SPEC_HP skips the pigeon record and returns 25. Types not in the
 * table give 0. Only theSpecs 0 selects a table.
 */
public final int AI_GetSpec(int enemyType, int dataRequired, int theSpecs)
{
	int index = 0;
	int entrySize = 0; 
	short[] specs = null; 
	
	if( theSpecs == 0 )
	{
		specs = enemySpec;
		entrySize = ENEMY_SPEC_LENGTH; 
	}
	
	while( (specs[index]) != enemyType )
	{
		if( (specs[index]) == SPEC_END)
			return 0;
		index += entrySize;
	}
	
	return specs[index + dataRequired];

}
/**
 * Called when leaving a room. It empties all slots, drops the spawn flags, and unloads each type's
 * non-permanent first-segment sheet, zeroing its size so the next AI_LoadSprite reloads it.
 */
public final void AI_UnloadArea()
{
	
	// unload loaded sprites
	AI_DestroyAll(); 
	AI_Spawned = null;

	for(int i=0;i<NUMBER_AIS;i++)
	{
		
	 	// Entries with sprite number 0, whether never loaded or placeholders, are skipped before
	 	// the permanent bit is checked.
	 	if( ( (AI_SpriteNumbers[i][0] & AI_SPRITE_PERMANENT_INVERSE )     ) != 0 )
	 	{ 
	 		if( ( (AI_SpriteNumbers[i][0] & AI_SPRITE_PERMANENT) == 0 ) )
	 		{ 	
	 			renderer.RFM_IUnload( AI_SpriteNumbers[i][0] );
    	     	AI_SpriteNumbers[i][0] = 0;
	 		 	AI_SpriteWidths[i][0] = 0; //forcereload
    	    	AI_SpriteHeights[i][0] = 0; 
		     }
		}            

	}
	
	
}




/**
 * Interprets one state of a type's script. It finds the state, clears the pending condition and
 * movement type, then executes commands, each consuming exactly its own argument bytes, until it
 * reads a byte of 112 or more (the next 127 marker). GOTO, IF_RANDOM_GREATER_THAN and
 * CHECK_CONFUSED_STATE jump to another state and continue there. KILL_AI frees the slot and stops.
 * Most callers reset AI_TIMER afterwards, so animation restarts.
 */
public final void AI_ScanAMovementState(int ai_type,int move, int ai_index)
{
	int command = 0;
	int aimDx = 0;
	
	byte[] moves = AI_Moves; // copy to local for speed
	
	int index = AI_ScriptIndexes[AI_Scripts[ai_type]];
	int moveIndex = AI_FindMoveState(moves,(short) move,index);

	AI_SetValue(ai_index,0,AI_CONDITION_TO_CHECK);	
	AI_SetValue(ai_index,0,AI_MOVETYPE);
	
	// run commands until the next state marker is reached
	do
	{
		// Command bytes are read unsigned. Argument bytes are read signed, so negative values such
		// as a dy of -25 keep their sign.
		command = moves[moveIndex++] & 0xff;

		switch(command)
		{
	
			case SETMOVEMENT:
				{		
					int next_move = moves[moveIndex++];
					AI_SetValue(ai_index,next_move,AI_MOVETYPE);	
					// Walking toward the player keeps the magnitude of the current speed but turns
					// its sign toward the player. A zero dx stays zero, so a script needs
					// INITSPEED_DX before this command for the AI to walk.
					if( (next_move == MOVEMENT_WALK_TOWARDS_PLAYER) || (next_move == MOVEMENT_WALK_TOWARDS_PLAYER_BOUNCE_FLAT) )
					{
						int xdist = playerMapX - AI_GetValue(ai_index,AI_X);
						int xspeed = AI_GetValue(ai_index,AI_DX);
						AI_SetValue(ai_index,CompassMIDlet.sgn(xdist)*CompassMIDlet.abs(xspeed),AI_DX);
					}		
					// Fly types take three more bytes: a speed, a distance in blocks, and the
					// state to enter when the flight timer ends.
					if( (next_move == MOVEMENT_FLY_AROUND_PLAYER) || (next_move ==MOVEMENT_FLY_Y_IS_YSTART) || (next_move == MOVEMENT_FLY_AWAY) || (next_move == MOVEMENT_FLY_NEAR_PLAYER) ) // get target
					{
						int speed = moves[moveIndex++];
						int num_screen_blocks = moves[moveIndex++];
						int next_state = moves[moveIndex++];
						AI_SetupFlyTarget(ai_index,next_move,num_screen_blocks,speed,next_state);
					}		
					if(next_move == MOVEMENT_AIM_AT_PLAYER)
					{
						// Aimed shot: the vector to the player's mid-height is divided by the
						// split byte, then doubled until its squared length reaches 1,000,000 and
						// halved while it exceeds 6,000,000. For example, an offset of (3000,
						// -4000) with split 10 gives (300, -400), squared 250,000; doubling once
						// gives (600, -800), squared 1,000,000.
						int split_factor = moves[moveIndex++];
						
						aimDx = (playerMapX - AI_GetValue(ai_index,AI_X)) / split_factor;
						int aimDy = (playerMapY - (playerSprHeight >> 1) - AI_GetValue(ai_index,AI_Y)) / split_factor;

						int speedSquared = aimDx*aimDx + aimDy*aimDy;
						
						// ensure min speed
						while(speedSquared < MIN_WEAPON_SPEED)
						{
							aimDx <<= 1;
							aimDy <<= 1;
							speedSquared = aimDx*aimDx + aimDy*aimDy;
						}
						
						while(speedSquared > (MIN_WEAPON_SPEED * 6))
						{
							aimDx >>= 1;
							aimDy >>= 1;
							speedSquared = aimDx*aimDx + aimDy*aimDy;
						}
						
						AI_SetValue(ai_index,aimDx,AI_DX);		
						AI_SetValue(ai_index,aimDy,AI_DY);		
					} 
					
					
					if(next_move == MOVEMENT_SIN_Y)
					{
						// Sine movement takes an amplitude in blocks and a shift applied to the
						// timer.
						AI_SetValue(ai_index,moves[moveIndex++] * map.blockWidth,AI_SIN_AMOUNT);		
						AI_SetValue(ai_index,moves[moveIndex++],AI_SIN_SPEED);		
					}
					
					break;					
				
				}

			case INITSPEED_DX:

					{
						int initSpeed = moves[moveIndex++];
				
						// Left alone when dx is already set, so re-entering the state keeps the
						// current speed and direction.
						if(AI_GetValue(ai_index,AI_DX) != 0)
						{
							break;
						}
						
						// Converts 1/128-block units to map units. With a 4096-unit block, an
						// argument of 10 gives 320.
						initSpeed *= map.blockWidth;
						 
						initSpeed >>= 7;
						
						// Player weapons go the way the player faces. Everything else starts
						// toward the player.
						if(AI_GetValue(ai_index,AI_ITEM_TYPE) == ITEM_IS_PLAYER_WEAPON)
						{
							if(playerDirection < 0)
								initSpeed = -initSpeed;
						}
						else
						{
							if(playerMapX < AI_GetValue(ai_index,AI_X))
								initSpeed = -initSpeed;
								
						}
						
							
						AI_SetValue(ai_index,initSpeed,AI_DX);		
					}
					break;

			case INITSPEED_DY:
					{
						int initSpeed = moves[moveIndex++];
				
						// dy takes the signed byte as it is, with negative values meaning upward.
						if(AI_GetValue(ai_index,AI_DY) != 0)
						{
							break;
						}
						
						initSpeed *= map.blockWidth;
						 
						initSpeed >>= 7;
						
							
						AI_SetValue(ai_index,initSpeed,AI_DY);		
					}
					
				break;

			case SETFRAMES:
				{
					int startFrame = moves[moveIndex++];
					int numFrames = moves[moveIndex++];
					int animationSpeed = moves[moveIndex++];
					AI_SetValue(ai_index,startFrame,AI_START_FRAME);
					AI_SetValue(ai_index,numFrames,AI_NUM_FRAMES);
					AI_SetValue(ai_index,animationSpeed,AI_ANIM_SPEED);

				}		
				break;

			case SET_ATTACK_MOVE:
				AI_SetValue(ai_index,moves[moveIndex++],AI_ATTACK_MOVE_DIST);
				AI_SetValue(ai_index,moves[moveIndex++],AI_ATTACK_MOVE);
				break;

			case CHECKCONDITION_BELOW_PLAYER:
				AI_SetValue(ai_index,CHECKCONDITION_BELOW_PLAYER,AI_CONDITION_TO_CHECK);
				AI_SetValue(ai_index,moves[moveIndex++],AI_CONDITION_NEXTSTATE);
				break;

			case CHECKCONDITION_OFFSCREEN	:

					AI_SetValue(ai_index,command,AI_CONDITION_TO_CHECK);
					break;
				
			case IF_RANDOM_GREATER_THAN:
				{
					// Draws a random value from 0 to 127 and jumps when it exceeds the byte, so 80
					// jumps for 47 of the 128 values. Without a jump, the state byte is skipped
					// and the current state continues.
					int rand = 	theApp.randomNumber256() & 0x7f;
					int needed_prob = moves[moveIndex++];
					if(rand > needed_prob)
					{
						moveIndex=AI_FindMoveState(moves,moves[moveIndex],index);
					}
					else
					{
						moveIndex++;
					}
				}
			break;		
				
	
		
			case CHECKCONDITION_TIMER_CONFUSED:
			case CHECKCONDITION_TIMER	:
				{
					AI_SetValue(ai_index,command,AI_CONDITION_TO_CHECK);
					int numTicks = moves[moveIndex++];
					
					// Ticks are scaled by 17/4 through a right shift, so 1 becomes 4 updates and
					// 40 becomes 170.
					AI_SetValue(ai_index,(numTicks * 17) >> 2,AI_CONDITION_VALUE);
					AI_SetValue(ai_index,moves[moveIndex++],AI_CONDITION_NEXTSTATE);
				}
					
				break;
			
			case CHECK_CONFUSED_STATE:
				{
					int levelEvent = moves[moveIndex++];
					// When the given event is complete, the confused state replaces this one at
					// once: the flag is set, hitpoints go to 0, and the scan resumes in that
					// state. The confused state must already have been stored by an earlier
					// SET_CONFUSED_MOVE in this script.
					if(gamecontrol.GameControl_IsEventCompleted(levelEvent)) 
					{
						int confusedMove = AI_GetValue(ai_index, AI_CONFUSED_MOVE) & ~AI_CONFUSED_FLAG;
						AI_SetValue(ai_index,confusedMove | AI_CONFUSED_FLAG,AI_CONFUSED_MOVE);

						AI_SetValue(ai_index,0,AI_HITPOINTS);
						moveIndex=AI_FindMoveState(moves,(short)confusedMove,index);	
					}
				}	
				break;
	
			case SET_CONFUSED_MOVE:
				AI_SetValue(ai_index,moves[moveIndex++], AI_CONFUSED_MOVE);
				break;
				
			case CHECKCONDITION_ANIM_FINISHED	:
				AI_SetValue(ai_index,CHECKCONDITION_ANIM_FINISHED,AI_CONDITION_TO_CHECK);
				AI_SetValue(ai_index,moves[moveIndex++],AI_CONDITION_NEXTSTATE);
				break;

			case 	CHECKCONDITION_PLAYER_DISTANCE:
				AI_SetValue(ai_index,command,AI_CONDITION_TO_CHECK);
				AI_SetValue(ai_index,moves[moveIndex++],AI_CONDITION_VALUE);
				AI_SetValue(ai_index,moves[moveIndex++],AI_CONDITION_NEXTSTATE);
				break;
		
			case 	GOTO: 
				moveIndex=AI_FindMoveState(moves,moves[moveIndex],index);
				break;

			case 	KILL_AI: 
				AI_Destroy(ai_index);
			return;  

			default:
				break;
			
		}
		
	}		
	while( command < MOVE_STATE1 );

}


/**
 * Chooses a random target for the fly movements and arms a timer condition that ends the flight.
 * For MOVEMENT_FLY_AROUND_PLAYER the target lies on an ellipse around the player's middle, with an
 * x radius of half the player width plus the distance and a y radius of half the player and AI
 * heights. Other types use the distance on both axes. The same speed byte is both the divisor of
 * the approach in AI_DoMovement and the raw timer length.
 */
public final void AI_SetupFlyTarget(int ai_index,int move_type, int num_screen_blocks, int speed, int next_state) 
{
	int ax = 0, ay = 0;
	int dist = num_screen_blocks*map.blockWidth;	
	
	int ai_type = AI_GetValue(ai_index, AI_ID);
	int ai_height = AI_SpriteHeights[ai_type][0];
	
	int min_dist_x= move_type == MOVEMENT_FLY_AROUND_PLAYER ? (playerSprWidth >> 1) + dist: dist;
	int min_dist_y= move_type == MOVEMENT_FLY_AROUND_PLAYER ? (playerSprHeight >> 1) + ( ai_height >> 1): dist;

	// set random target
	int targetPnt = theApp.randomNumber256();
	
	// randomNumber256 taken modulo the table length and made even picks one of the seven x,y
	// pairs. Pair (128, 221) with an x radius of 1000 gives ax = 128000 >> 8 = 500.
	targetPnt %= flyAroundPlayerTargets.length;
	targetPnt &= ~1; // only need pairs
	
	ax = flyAroundPlayerTargets[targetPnt];
	ax *= min_dist_x;
	ax >>= 8;

	ay = flyAroundPlayerTargets[targetPnt+1];
	ay *= min_dist_y;
	ay >>= 8;
	
	if( theApp.randomNumber256() < 128)
		ax = -ax;
		
	if( theApp.randomNumber256() < 128)
		ay = -ay;

	switch(move_type)
	{
		case MOVEMENT_FLY_AROUND_PLAYER:
			ax += playerMapX;
			ay += playerMapY - (playerSprHeight >> 1) + ( ai_height >> 2) ;
			break;
			
		case MOVEMENT_FLY_NEAR_PLAYER:
			{
				// The near-player target goes on the side of the player facing the screen centre.
				// xsign is +1 when the player is right of centre, which places the target left of
				// the player by the distance less up to one random block. On the other side, the
				// AI's hit width is also subtracted.
				int xsign = CompassMIDlet.sgn(  playerScreenX - ( Renderer.virtualScreenWidth >> 1 ) );
				ax = playerMapX - xsign*( dist - theApp.randomNumberLimit(map.blockWidth) );   
				ax -= xsign == -1 ? AI_GetValue(ai_index,AI_HIT_W) : 0; // allow for item hit width
				ay = playerMapY - theApp.randomNumberLimit(playerSprHeight);
			}
			break;

		default:
			break;
					
	}

	AI_SetValue(ai_index,ax,AI_TARGETX);		
	// MOVEMENT_FLY_Y_IS_YSTART keeps the spawn height as its target y, and AI_DoMovement reapplies
	// it on every update.
	if( (move_type == MOVEMENT_FLY_Y_IS_YSTART)) 	
	{
		AI_SetValue(ai_index,AI_GetValue(ai_index,AI_STARTY),AI_TARGETY);			
	}
	else
		AI_SetValue(ai_index,ay,AI_TARGETY);			
		
	AI_SetValue(ai_index,speed,AI_SPEED);			
	// The flight ends through the ordinary timer condition. The speed byte is stored unscaled
	// here, so a speed of 30 ends after 30 updates.
	AI_SetValue(ai_index,CHECKCONDITION_TIMER,AI_CONDITION_TO_CHECK);		
	AI_SetValue(ai_index,speed,AI_CONDITION_VALUE);							
	AI_SetValue(ai_index,next_state,AI_CONDITION_NEXTSTATE);		


}


/**
 * Advances one AI by one update. It proposes x+dx and y+dy, lets the movement type correct
 * position and speed against floors, the player or a target, then stores the result. A nonzero dx
 * is also stored as the direction, so direction holds a signed speed and its readers only use the
 * sign.
 */
public final void AI_DoMovement(int ai)
{
int ai_x = AI_GetValue(ai,AI_X);
int ai_dx = AI_GetValue(ai,AI_DX);
int ai_y = AI_GetValue(ai,AI_Y);
int ai_dy = AI_GetValue(ai,AI_DY);

int move_type = 0;

int ai_old_x = ai_x;
int ai_old_y = ai_y;
int x_bounds = map.maxMapVirtualWidth;


	move_type = AI_GetValue(ai,AI_MOVETYPE);
	
	int ai_new_x = ai_x + ai_dx;
	int ai_new_y = ai_y + ai_dy;
	
	switch(move_type)
	{

		case MOVEMENT_WALK_TOWARDS_PLAYER:
			{
			// Snaps to the floor found from one char above. If that floor is higher than the new
			// y, as at a step up, dx is cleared so the walk stops there.
			int floor_y = map.Map_GetFloor(ai_new_x,ai_new_y-map.charWidth,COLLISIONTYPE_STANDARD );
		
			if(floor_y < ai_new_y)	
			{
				ai_dx = 0;		
			}
			ai_new_y = floor_y;
			}

			break;
		
		
		case MOVEMENT_WALK_BOUNCE:
			{
			int floor_y = map.Map_GetFloor(ai_new_x,ai_new_y, COLLISIONTYPE_STANDARD );

			// The AI stays on the floor while the floor is within one block of the new y and
			// inside the map width.
			if( ( CompassMIDlet.abs(ai_new_y - floor_y) <= map.blockWidth ) && (ai_new_x >= 0) && (ai_new_x <= x_bounds) )
			{
				ai_new_y = floor_y;
				break;
			}

			// Otherwise the AI turns round and moves back four times its speed, and is destroyed
			// if there is still no floor within a block there. For example, dx 100 becomes -100
			// and x moves 400 back.
			ai_dx = -ai_dx;
			ai_new_x += (ai_dx << 2);
			
			if( ( CompassMIDlet.abs(ai_new_y - map.Map_GetFloor(ai_new_x,ai_new_y, COLLISIONTYPE_STANDARD )) > map.blockWidth ) )
			{
				AI_Destroy(ai);
				return;
			}
			}

			break;
		
		case MOVEMENT_WALK_BOUNCE_FLAT:
		case MOVEMENT_WALK_TOWARDS_PLAYER_BOUNCE_FLAT:
			{
			// Probes the floor 4000 units to each side. Any change in floor height, or leaving the
			// map, turns the AI and moves it back twice its speed, so it patrols a flat stretch.
			// If the floor under the new x still differs, the AI is destroyed.
			int floor_y_left = map.Map_GetFloor(ai_new_x - 4000,ai_new_y-map.charWidth, COLLISIONTYPE_STANDARD );
			int floor_y_right = map.Map_GetFloor(ai_new_x + 4000,ai_new_y-map.charWidth, COLLISIONTYPE_STANDARD );
			
			if( (floor_y_left != ai_new_y) || (floor_y_right != ai_new_y) || (ai_new_x < 0) || (ai_new_x > x_bounds) )
			{
				ai_dx = -ai_dx;
				ai_new_x += (ai_dx << 1);
			}
			if(map.Map_GetFloor(ai_new_x,ai_new_y-map.charWidth, COLLISIONTYPE_STANDARD ) != ai_new_y)
			{
				AI_Destroy(ai);
			}
			}
			break;

		case MOVEMENT_FLY_Y_IS_YSTART:
			AI_SetValue(ai,AI_GetValue(ai,AI_STARTY),AI_TARGETY);
			// fall through to fly towards target
		case MOVEMENT_FLY_AROUND_PLAYER:
		case MOVEMENT_FLY_NEAR_PLAYER:
			{
				// Closes 1/speed of the remaining distance to the target on each update, slowing
				// as it nears. At 3000 units away and speed 30, the step is 100.
				int targetX = AI_GetValue(ai,AI_TARGETX);
				int targetY = AI_GetValue(ai,AI_TARGETY);
				int distToTargetX = targetX - ai_new_x;
				int distToTargetY = targetY - ai_new_y;
				int flyAroundPlayerSpeed = AI_GetValue(ai,AI_SPEED);
				
				ai_dx = (distToTargetX) / flyAroundPlayerSpeed;
				ai_dy = (distToTargetY) / flyAroundPlayerSpeed;
			}
			break;
		
		case MOVEMENT_PROJECTILE:
			{
			// When Map_GetCollision half a char below has either low bit set, the AI bounces back
			// up at two thirds of its speed, so dy 900 becomes -600. A bounce slower than 150
			// upward destroys it. Gravity is added afterwards, so the new dy takes effect on the
			// next update.
			if( ( map.Map_GetCollision(ai_new_x,ai_new_y+(map.charWidth>>1)) & 3 ) != 0 )
			{   
				ai_dy = -(ai_dy - ( ai_dy / 3 ) ); // bounce with reduced speed
				// small bounce
				if( ( ai_dy > -150 ) && ( ai_dy < 0 ) )
				{
					AI_Destroy(ai);
				}
			}

			ai_dy += GRAVITY;
			}
			break;
			
		case MOVEMENT_FREEZE:	 // freeze in mid air

			// Position is held, but dx and dy are kept for whatever movement type follows.
			ai_new_x = ai_old_x;
			ai_new_y = ai_old_y;
			break;

		case MOVEMENT_FACE_PLAYER:
			{
				// Turns to face the player and stops. Direction is stored as ±1 here because dx is
				// 0.
				int direction = playerMapX > ai_new_x ? 1:-1;
				AI_SetValue(ai,direction,AI_DIRECTION);
				ai_dx = 0;
			}
			break;

		case MOVEMENT_FLY_AWAY:
			{
				// Moves away from the player horizontally and upward at 16 times the stored speed.
				// At the player's own x, the horizontal part is 0.
				int flyAwaySpeed = AI_GetValue(ai,AI_SPEED) << 4;
				ai_dx = CompassMIDlet.sgn(ai_new_x - playerMapX) * flyAwaySpeed;
				ai_dy = -flyAwaySpeed;
			}
			break;

		case MOVEMENT_SIN_Y:
			// Rides on AI_ANCHORY, which is AI_STARTY. y is the anchor plus the sine of (timer <<
			// sine speed) times the amplitude, shifted right by 12. x keeps moving by dx.
			ai_new_y = AI_GetValue(ai,AI_ANCHORY);
			ai_new_y += ( ( CompassMIDlet.cmSin(    AI_GetValue(ai,AI_TIMER) << AI_GetValue(ai,AI_SIN_SPEED)  ) * AI_GetValue(ai,AI_SIN_AMOUNT) ) >> 12 ); 
			break;

		default:
			break;					
	}

	AI_SetValue(ai,ai_new_x,AI_X);		
	AI_SetValue(ai,ai_dx,AI_DX);
	AI_SetValue(ai,ai_new_y,AI_Y);
	AI_SetValue(ai,ai_dy,AI_DY);

	if( ai_dx != 0)
	{
		AI_SetValue(ai,ai_dx,AI_DIRECTION);		
	}

}

	
	
/**
 * Takes the first free slot (id and item-type words both 0), clears it, and fills it from the
 * type's script and spec. Returns the slot base, or -1 when all 30 slots are in use. The flags
 * carry the item type in their low nibble plus ITEM_CENTRE_Y, and esetOffset is the room object
 * number, kept so the object can be marked dead later. Only enemy and weapon item types get a
 * position, hitpoints, damage, first state and hit box here.
 */
public final int AI_Create(int ai_type,int ai_x, int ai_y, int flags, int esetOffset)
{
	int ai_index = -1;

	int ai_data = 0;
	
	while( ai_data != LENGTH_AI_DATA )
	{

		if( ( AI_Vars[ai_data + AI_ID_OFFSET] == 0   ) &&
			( AI_Vars[ai_data + AI_ITEM_TYPE_OFFSET] == 0   ) )
		{
			ai_index = ai_data;
			break;
		}

		ai_data+=AI_DATA_SIZE;

	}

	// no free slot, nothing spawns until something is destroyed
	if(ai_index == -1 )
		return ai_index;

	boolean centreY = ( flags & ITEM_CENTRE_Y ) != 0 ;
	int itemType =   ( flags      ) & 0xf ;
	
	for(int j=0;j<AI_DATA_SIZE;j++)
	{
		AI_Vars[ai_index+j] = 0;
	}

	// Written directly because the id field has shift 0 and the whole word was just cleared.
	AI_Vars[ai_index+AI_ID_OFFSET] = ( ai_type << AI_ID_SHIFT );
	AI_SetValue(ai_index,itemType,AI_ITEM_TYPE);
	// Same id as AI_SPEED, so the speed word starts at -1.
	AI_SetValue(ai_index,-1,AI_PICKUP_NUMBER);
	AI_SetValue(ai_index,esetOffset,AI_ESET);

	// Set height modified by size of sprite
	if(centreY)
		ai_y += ( AI_SpriteHeights[ai_type][0] >>1);

	if( ( itemType==ITEM_IS_ENEMY) || (itemType==ITEM_IS_PLAYER_WEAPON) )
	{
		AI_SetStartPosition(ai_type,ai_index,ai_x,ai_y);

		// Set hitpoints	
		AI_SetValue(ai_index,AI_GetSpec(ai_type, ENEMY_SPEC_HP ,0),AI_HITPOINTS );
		
		AI_SetValue(ai_index,AI_GetSpec(ai_type, ENEMY_SPEC_ATTACK ,0),AI_DAMAGE );

		// Runs state 112, the first state, so movement, frames and a condition are in place before
		// the AI's first update.
		AI_ScanAMovementState(ai_type, MOVE_STATE1,ai_index);

		// hit box in middle of sprite
		int hitWidth = AI_SpriteWidths[ai_type][0] >> 1;
		// Builds a hit box centred on the sprite: take half the width, cut it to two thirds when
		// it is over one char, then double it. For a width of 3000 and a charWidth of 1000, 1500
		// becomes 1000, giving HIT_X = 500 and HIT_W = 2000.
		if(hitWidth > map.charWidth)
		{
			hitWidth *= 2;
			hitWidth /=3;
		}
		AI_SetValue(ai_index,(AI_SpriteWidths[ai_type][0] >> 1) - hitWidth,AI_HIT_X);
		AI_SetValue(ai_index,hitWidth *2,AI_HIT_W);
		AI_SetValue(ai_index,AI_SpriteHeights[ai_type][0],AI_HIT_H);
		
		// Only segment 0 is drawn.
		AI_SetValue(ai_index,1,AI_SPRITES_ACTIVATED);
			
	}
	return ai_index;
}	


/**
 * One game update for all AIs. It clears the map's collision boxes and spawns room objects that
 * have come into view. Then, for each occupied enemy or weapon slot, it advances the timer, moves,
 * animates and checks conditions, in that order. Thrown stones then hurt what they touch and are
 * destroyed on hits, walls or leaving the screen. Slots of other item types just fall to the
 * floor. Always returns true.
 */
public final boolean AI_Update()
{

	int value = 0;

	map.Map_ClearCollisionBoxes( );

	AI_CheckSpawnCoords();

	for(int ai=0;ai<=(LENGTH_AI_DATA-AI_DATA_SIZE);ai+=AI_DATA_SIZE)
	{

			int ai_type = AI_GetValue(ai,AI_ID);
			int itemType = AI_GetValue(ai,AI_ITEM_TYPE);

			switch(itemType)
			{
						
				case ITEM_IS_ENEMY:
				case ITEM_IS_PLAYER_WEAPON:
				
						if(ai_type != ENEMY_NONE)
						{
							int ai_x = 0;
							int ai_y = 0;	
							int ai_hitbox_width = 0;
							int ai_hitbox_height = 0;

							// Incremented in place. The timer is the low 16 bits of a word it
							// shares with the move type.
							AI_Vars[ai + AI_TIMER_OFFSET] ++;

							// count down before conditions are checked
							value = AI_GetValue(ai,AI_TIME_BEFORE_CHECKCONDITION);
							// The hold-off counter stops at 0 instead of going negative.
							value--;
							if(value >= 0)
								AI_SetValue(ai,value,AI_TIME_BEFORE_CHECKCONDITION);
							
							AI_DoMovement(ai);
							AI_DoFrames(ai);
							AI_CheckCondition(ai);

							
							
							if(itemType == ITEM_IS_PLAYER_WEAPON)
							{
								ai_hitbox_width = AI_GetValue(ai,AI_HIT_W);
								ai_hitbox_height = AI_GetValue(ai,AI_HIT_H);

								// Hit box from the stored offsets: x is centred on the AI, and the
								// box rises from the AI's bottom.
								ai_x = AI_GetValue(ai,AI_X) - (ai_hitbox_width >> 1)  + AI_GetValue(ai,AI_HIT_X);
								ai_y = AI_GetValue(ai,AI_Y) - ai_hitbox_height  + AI_GetValue(ai,AI_HIT_Y);
								
								// Any damage dealt destroys the stone, which can still hurt
								// several overlapping enemies within this one call.
								int damageDealt = AI_CheckCollision(ai_x,ai_y, ai_hitbox_width, ai_hitbox_height,AI_GetValue(ai,AI_DAMAGE)); 
								
								if(damageDealt > 0)
								{
									AI_Destroy(ai);
								}	
								
								// if off screen or colliding with map, destroy
								ai_x = AI_GetValue(ai,AI_X);
								ai_y = AI_GetValue(ai,AI_Y);
								
								int map_collision = map.Map_GetCollision(ai_x,ai_y);
								
								// A stone on a solid tile or off screen is destroyed as well.
								// Freeing an already freed slot again has no further effect.
								if( ( map_collision & Map.COLLISION_SOLID ) !=0)
								{
									AI_Destroy(ai);
								}
								
								if(!AI_IsOnScreen(ai_x,ai_y,AI_SpriteWidths[ai_type][0],AI_SpriteHeights[ai_type][0]))
									AI_Destroy(ai);
							}

							// BEAR_IOREK_GOLD deals 100 to each enemy with hitpoints inside its
							// box, and restarts at state 113 whenever it hits.
							if(ai_type == BEAR_IOREK_GOLD)
							{
								ai_hitbox_width = AI_GetValue(ai,AI_HIT_W);
								ai_hitbox_height = AI_GetValue(ai,AI_HIT_H);

								ai_x = AI_GetValue(ai,AI_X) - (ai_hitbox_width >> 1)  + AI_GetValue(ai,AI_HIT_X);
								ai_y = AI_GetValue(ai,AI_Y) - ai_hitbox_height  + AI_GetValue(ai,AI_HIT_Y);
								
								int damageDealt = AI_CheckCollision(ai_x,ai_y, ai_hitbox_width, ai_hitbox_height,100); 
								
								if(damageDealt > 0)
								{
									AI_ScanAMovementState(ai_type,MOVE_STATE2,ai);	
									AI_SetValue(ai, 0, AI_TIMER);
								}	
								
							}
							
							
						}
						
						break;								
				default:
					
					{ // for falling pickups etc
					// Falling items: gravity builds dy, and y is clamped to the floor below.
					int floor_y = map.Map_GetFloor(AI_GetValue(ai,AI_X),AI_GetValue(ai,AI_Y), COLLISIONTYPE_STANDARD);
					int ai_y = AI_GetValue(ai,AI_Y);
					int ai_dy = AI_GetValue(ai,AI_DY);
					ai_dy += GRAVITY;
					ai_y += ai_dy;

					if(floor_y < ai_y)
									ai_y = floor_y;
					AI_SetValue(ai,ai_dy,AI_DY);
					AI_SetValue(ai,ai_y,AI_Y);
					}				
					break;
			}
		
	}	
	return true;
}
	
	
	// called each time new level found and reloaded
public final void AI_ResetEsetData()
{
	for (int area = 0; area < areasPerStage[gamecontrol.stageNumber ]; area++)
	{
		byte[] areaData;
		if ( (areaData = (AIareas[gamecontrol.stageNumber][area])) != null )
		{
			int offset = 0;
			// length/9 ignores the two terminator bytes and gives the object count.
			for (int objectNumber = 0; objectNumber < (areaData.length/ROOM_OBJECT_SIZE); objectNumber++) 
			{
				areaData[offset+ROOM_OBJECT_DEAD] = 0;
				offset+=ROOM_OBJECT_SIZE;
			}			
		}
	}

	playerHasYorekArmor = 0;

}

/**
 * Marks a room object dead so AI_CheckSpawnCoords no longer spawns it. objectNumber is the record
 * index, that is, the byte offset divided by 9.
 */
public final void AI_SetEsetDataKilled(int stage, int area, int objectNumber)
{
	AIareas[stage][area] [(objectNumber*ROOM_OBJECT_SIZE) + ROOM_OBJECT_DEAD] = 1;
}


// set it's opposite
public final void AI_SetEsetData(int stage, int area, int objectNumber)
{

	// Clears the dead flag, letting the object spawn again.
	AIareas[stage][area] [(objectNumber*ROOM_OBJECT_SIZE) + ROOM_OBJECT_DEAD] = 0;


}


// returns the offset of the next object, or -1 when there are no more
public final int AI_GetEsetData(int npcEsetOffset, int[] esetInfo)
{
	
	// Reads the record at byte offset npcEsetOffset of the current room: x, y, dead flag and
	// object number, plus the type when the set kind is ESET_KIND_ENEMY and -1 otherwise. The item
	// type is always reported as 0. For example, offset 18 is object 2, and the call returns 27.
	int currentIndex = npcEsetOffset;
	int enemyType = ENEMY_NONE; 

	byte[] npcData = AIareas[gamecontrol.stageNumber][gamecontrol.areaNumber];

	// Stops at the 127, 127 end marker or at the end of the array.
	if( (currentIndex < npcData.length ) && ( ( npcData[currentIndex] != 127) || ( npcData[currentIndex+1] != 127) ))
	{
		enemyType = -1;

		esetInfo[OBJECT_X] = npcData[currentIndex + ROOM_OBJECT_X];
		esetInfo[OBJECT_Y] = npcData[currentIndex + ROOM_OBJECT_Y];
		esetInfo[OBJECT_IS_DEAD] = npcData[currentIndex + ROOM_OBJECT_DEAD];
		esetInfo[OBJECT_ESET_OFFSET] = npcEsetOffset/ROOM_OBJECT_SIZE;

		switch(npcData[currentIndex + ROOM_OBJECT_SETKIND])
		{
			case ESET_KIND_ENEMY:
				enemyType = npcData[currentIndex + ROOM_OBJECT_KIND];
				break;
			
			default:
				break;
		}
		
		esetInfo[OBJECT_ID] = enemyType;
		esetInfo[OBJECT_ITEM_TYPE] = 0;
		npcEsetOffset = currentIndex + ROOM_OBJECT_SIZE;
	}
	else
	{
		// No more to read
		npcEsetOffset = -1;
	}
				
	return npcEsetOffset;

}

/**
 * Runs on each update over the room's objects in list order, with coordsIndex kept in step with
 * AI_Spawned. An object spawns once per visit when its type's sprite is loaded, its position is on
 * screen, it is not dead and a slot is free. If the pool is full, its flag stays clear and it is
 * retried on the next update.
 */
public final void AI_CheckSpawnCoords()
{				
	int enemyType, enemyX, enemyY,enemyEsetCoord, enemyWidth, enemyHeight;
	
	int[] npcEsetData = new int[OBJECT_ARRAY_SIZE]; 

	enemyEsetCoord = 0;
	int coordsIndex = 0;
	int esetKind;
	
	enemyEsetCoord = AI_GetEsetData(enemyEsetCoord,npcEsetData);

	while(enemyEsetCoord != -1)
	{
		enemyWidth = map.blockWidth; // So collision box is always set
		enemyHeight = map.blockWidth;
		enemyType = npcEsetData[OBJECT_ID];	
		esetKind = npcEsetData[OBJECT_ITEM_TYPE];
		if(( enemyType != -1 )&& (npcEsetData[OBJECT_ITEM_TYPE] == ESET_KIND_NONE) )
		{
			// Every reported item type is 0 (ESET_KIND_NONE), so the type's frame size is used. A
			// type whose sprite is not loaded (width 0) is skipped.
			enemyWidth = AI_SpriteWidths[enemyType][0];
			if ( enemyWidth != 0)
			{

				enemyHeight = AI_SpriteHeights[enemyType][0];		
			}
			else 
			{
				enemyType = -1;
			}
		}
		
		
		if ( (enemyType != -1) && ( AI_Spawned[coordsIndex] == 0 ) )
		{
	     	// Room units are half blocks: x*16*blockWidth >> 5 is x*blockWidth/2, and half a block
	     	// is added to centre x. With blockWidth 4096, x = 17 gives 34816 + 2048 = 36864, and y
	     	// = 8 gives 16384.
	     	enemyX = npcEsetData[OBJECT_X]<<4;
	     	enemyY = npcEsetData[OBJECT_Y]<<4;
			enemyX *= map.blockWidth;
			enemyY *= map.blockWidth;
			
			enemyX = (enemyX >> 5) + (map.blockWidth>>1);
			enemyY = enemyY >> 5;																		
			if ( AI_IsOnScreen(enemyX,enemyY,enemyWidth, enemyHeight))
			{
				if ( npcEsetData[OBJECT_IS_DEAD] == 0 ) // not killed yet
				{
				
					// The object's item type, 0, is passed as AI_Create's flags, so the object
					// spawns as an enemy with no centring, and its record index is stored as
					// AI_ESET.
					if ( AI_Create(enemyType, enemyX, enemyY, esetKind, npcEsetData[OBJECT_ESET_OFFSET]) != -1 )  
					AI_Spawned[coordsIndex] = 1;
				}
			}		
		}
					
		enemyEsetCoord = AI_GetEsetData(enemyEsetCoord,npcEsetData);
		coordsIndex++;
	}
}

/**
 * Walks the current room's object list once. For each type present it loads the sprite and marks
 * the type in spawned, and it counts the objects. It then allocates AI_Spawned with one zeroed
 * byte per object. Must run before AI_CheckSpawnCoords, which indexes that array.
 */
public final void AI_SetupAndLoadAis()
{				
	int enemyType, enemyEsetCoord;
				
	int[] npcEsetData = new int[OBJECT_ARRAY_SIZE]; 
	enemyEsetCoord = 0;
	numSpawnCoords = 0;
	
	
	AI_SpawnWithTime = 0;
	enemyEsetCoord = AI_GetEsetData(enemyEsetCoord,npcEsetData);

	//loop through esets, looking for non -1
	while(enemyEsetCoord != -1)
	{
		enemyType = npcEsetData[OBJECT_ID];

		if ( enemyType != -1 )
		{


			switch(npcEsetData[OBJECT_ITEM_TYPE])
			{
			
				case ESET_KIND_NONE:
					AI_LoadSprite(MOVE_PIGEON, enemyType, 0); 
					spawned[enemyType] = true;
					break;
				default:
					break;
			}				
		}
		
		enemyEsetCoord = AI_GetEsetData(enemyEsetCoord,npcEsetData);
		numSpawnCoords ++;
	}
	
	AI_Spawned = new byte[numSpawnCoords];
	theApp.zeroByteArray( AI_Spawned);
}
				

				

				
/**
 * Empties every slot and fills in the offset, shift and mask of each variable id. AI_OpenArea
 * calls it. Until it has run once, AI_GetValue returns 0 and AI_SetValue changes nothing. Ids
 * without an entry here keep all zeros.
 */
public final void AI_DestroyAll()
{
	theApp.zeroIntArray(AI_Vars);

			AI_Masks[AI_ID] = AI_ID_MASK;
			AI_Shifts[AI_ID] = AI_ID_SHIFT;
			AI_Offsets[AI_ID] = AI_ID_OFFSET;

			AI_Masks[AI_ITEM_TYPE] = AI_ITEM_TYPE_MASK;
			AI_Shifts[AI_ITEM_TYPE] = AI_ITEM_TYPE_SHIFT;
			AI_Offsets[AI_ITEM_TYPE] = AI_ITEM_TYPE_OFFSET;

			AI_Masks[AI_HITPOINTS] = AI_HITPOINTS_MASK;
			AI_Shifts[AI_HITPOINTS] = AI_HITPOINTS_SHIFT;
			AI_Offsets[AI_HITPOINTS] = AI_HITPOINTS_OFFSET;

			AI_Masks[AI_TIMER] = AI_TIMER_MASK;
			AI_Shifts[AI_TIMER] = AI_TIMER_SHIFT;
			AI_Offsets[AI_TIMER] = AI_TIMER_OFFSET;

			AI_Masks[AI_MOVETYPE] = AI_MOVETYPE_MASK;
			AI_Shifts[AI_MOVETYPE] = AI_MOVETYPE_SHIFT;
			AI_Offsets[AI_MOVETYPE] = AI_MOVETYPE_OFFSET;

			
			AI_Masks[AI_SPRITE] = AI_SPRITE_MASK;
			AI_Shifts[AI_SPRITE] = AI_SPRITE_SHIFT;
			AI_Offsets[AI_SPRITE] = AI_SPRITE_OFFSET;

			AI_Masks[AI_ITEM_TYPE] = AI_ITEM_TYPE_MASK;
			AI_Shifts[AI_ITEM_TYPE] = AI_ITEM_TYPE_SHIFT;
			AI_Offsets[AI_ITEM_TYPE] = AI_ITEM_TYPE_OFFSET;

			AI_Masks[AI_X] = -1; // 32 bit variable
			AI_Shifts[AI_X] = 0;
			AI_Offsets[AI_X] = AI_X_OFFSET;
			
			AI_Masks[AI_Y] = -1; // 32 bit variable
			AI_Shifts[AI_Y] = 0;
			AI_Offsets[AI_Y] = AI_Y_OFFSET;

			AI_Masks[AI_DX] = -1;				
			AI_Shifts[AI_DX] = 0;
			AI_Offsets[AI_DX] = AI_DX_OFFSET;

			AI_Masks[AI_DY] = -1;
			AI_Shifts[AI_DY] = 0;
			AI_Offsets[AI_DY] = AI_DY_OFFSET;

			
			AI_Masks[AI_CONDITION_TO_CHECK] = -1;
			AI_Shifts[AI_CONDITION_TO_CHECK] = 0;
			AI_Offsets[AI_CONDITION_TO_CHECK] = AI_CONDITION_TO_CHECK_OFFSET;
			AI_Masks[AI_CONDITION_VALUE] = -1;
			AI_Shifts[AI_CONDITION_VALUE] = 0;
			AI_Offsets[AI_CONDITION_VALUE] = AI_CONDITION_VALUE_OFFSET;
			AI_Masks[AI_CONDITION_NEXTSTATE] = -1;
			AI_Shifts[AI_CONDITION_NEXTSTATE] = 0;
			AI_Offsets[AI_CONDITION_NEXTSTATE] = AI_CONDITION_NEXTSTATE_OFFSET;

			
			AI_Offsets[AI_SPRITE1_XSHIFT] = AI_SPRITE1_XSHIFT_OFFSET;
			AI_Offsets[AI_SPRITE2_XSHIFT] = AI_SPRITE2_XSHIFT_OFFSET;
			AI_Offsets[AI_SPRITE3_XSHIFT] = AI_SPRITE3_XSHIFT_OFFSET;
			AI_Offsets[AI_SPRITE4_XSHIFT] = AI_SPRITE4_XSHIFT_OFFSET;

			AI_Masks[AI_SPRITE1_XSHIFT] = AI_SPRITE1_XSHIFT_MASK;
			AI_Masks[AI_SPRITE2_XSHIFT] = AI_SPRITE2_XSHIFT_MASK;
			AI_Masks[AI_SPRITE3_XSHIFT] = AI_SPRITE3_XSHIFT_MASK;
			AI_Masks[AI_SPRITE4_XSHIFT] = AI_SPRITE4_XSHIFT_MASK;
			AI_Shifts[AI_SPRITE1_XSHIFT] = AI_SPRITE1_XSHIFT_SHIFT;
			AI_Shifts[AI_SPRITE2_XSHIFT] = AI_SPRITE2_XSHIFT_SHIFT;
			AI_Shifts[AI_SPRITE3_XSHIFT] = AI_SPRITE3_XSHIFT_SHIFT;
			AI_Shifts[AI_SPRITE4_XSHIFT] = AI_SPRITE4_XSHIFT_SHIFT;

			AI_Offsets[AI_SPRITE1_YSHIFT] = AI_SPRITE1_YSHIFT_OFFSET;
			AI_Offsets[AI_SPRITE2_YSHIFT] = AI_SPRITE2_YSHIFT_OFFSET;
			AI_Offsets[AI_SPRITE3_YSHIFT] = AI_SPRITE3_YSHIFT_OFFSET;
			AI_Offsets[AI_SPRITE4_YSHIFT] = AI_SPRITE4_YSHIFT_OFFSET;

			AI_Masks[AI_SPRITE1_YSHIFT] = AI_SPRITE1_YSHIFT_MASK;
			AI_Masks[AI_SPRITE2_YSHIFT] = AI_SPRITE2_YSHIFT_MASK;
			AI_Masks[AI_SPRITE3_YSHIFT] = AI_SPRITE3_YSHIFT_MASK;
			AI_Masks[AI_SPRITE4_YSHIFT] = AI_SPRITE4_YSHIFT_MASK;
			AI_Shifts[AI_SPRITE1_YSHIFT] = AI_SPRITE1_YSHIFT_SHIFT;
			AI_Shifts[AI_SPRITE2_YSHIFT] = AI_SPRITE2_YSHIFT_SHIFT;
			AI_Shifts[AI_SPRITE3_YSHIFT] = AI_SPRITE3_YSHIFT_SHIFT;
			AI_Shifts[AI_SPRITE4_YSHIFT] = AI_SPRITE4_YSHIFT_SHIFT;

			AI_Masks[AI_ESET] = -1;
			AI_Shifts[AI_ESET] = 0;
			AI_Offsets[AI_ESET] = AI_ESET_OFFSET;

			AI_Masks[AI_FRAME] = AI_FRAME_MASK;
			AI_Shifts[AI_FRAME] = AI_FRAME_SHIFT;
			AI_Offsets[AI_FRAME] = AI_FRAME_OFFSET;
			
			AI_Masks[AI_START_FRAME] = AI_START_FRAME_MASK;
			AI_Shifts[AI_START_FRAME] = AI_START_FRAME_SHIFT;
			AI_Offsets[AI_START_FRAME] = AI_START_FRAME_OFFSET;
			
			AI_Masks[AI_NUM_FRAMES] = AI_NUM_FRAMES_MASK;
			AI_Shifts[AI_NUM_FRAMES] = AI_NUM_FRAMES_SHIFT;
			AI_Offsets[AI_NUM_FRAMES] = AI_NUM_FRAMES_OFFSET;
			
			AI_Masks[AI_ANIM_SPEED] = AI_ANIM_SPEED_MASK;
			AI_Shifts[AI_ANIM_SPEED] = AI_ANIM_SPEED_SHIFT;
			AI_Offsets[AI_ANIM_SPEED] = AI_ANIM_SPEED_OFFSET;
			
			AI_Masks[AI_ANIM_SPRITE] = AI_ANIM_SPRITE_MASK;
			AI_Shifts[AI_ANIM_SPRITE] = AI_ANIM_SPRITE_SHIFT;
			AI_Offsets[AI_ANIM_SPRITE] = AI_ANIM_SPRITE_OFFSET;

			AI_Masks[AI_DIRECTION] = -1;
			AI_Shifts[AI_DIRECTION] = 0;
			AI_Offsets[AI_DIRECTION] = AI_DIRECTION_OFFSET;

			AI_Masks[AI_TIME_BEFORE_CHECKCONDITION] = -1;
			AI_Shifts[AI_TIME_BEFORE_CHECKCONDITION] = 0;
			AI_Offsets[AI_TIME_BEFORE_CHECKCONDITION] = AI_TIME_BEFORE_CHECKCONDITION_OFFSET;

			AI_Masks[AI_DAMAGE] = -1;
			AI_Shifts[AI_DAMAGE] = 0;
			AI_Offsets[AI_DAMAGE] = AI_DAMAGE_OFFSET;

			AI_Masks[AI_SPEED] = -1;
			AI_Shifts[AI_SPEED] = 0;
			AI_Offsets[AI_SPEED] = AI_SPEED_OFFSET;

			
			AI_Masks[AI_TARGETX] = -1;
			AI_Shifts[AI_TARGETX] = 0;
			AI_Offsets[AI_TARGETX] = AI_TARGETX_OFFSET;

			AI_Masks[AI_TARGETY] = -1;
			AI_Shifts[AI_TARGETY] = 0;
			AI_Offsets[AI_TARGETY] = AI_TARGETY_OFFSET;

			AI_Masks[AI_STARTX] = -1;
			AI_Shifts[AI_STARTX] = 0;
			AI_Offsets[AI_STARTX] = AI_STARTX_OFFSET;

			AI_Masks[AI_STARTY] = -1;
			AI_Shifts[AI_STARTY] = 0;

			
			AI_Masks[AI_HIT_X] = -1;
			AI_Shifts[AI_HIT_X] = 0;
			AI_Offsets[AI_HIT_X] = AI_HIT_X_OFFSET;

			AI_Masks[AI_HIT_Y] = -1;
			AI_Shifts[AI_HIT_Y] = 0;
			AI_Offsets[AI_HIT_Y] = AI_HIT_Y_OFFSET;

			AI_Masks[AI_HIT_W] = -1;
			AI_Shifts[AI_HIT_W] = 0;
			AI_Offsets[AI_HIT_W] = AI_HIT_W_OFFSET;
			
			AI_Masks[AI_HIT_H] = -1;
			AI_Shifts[AI_HIT_H] = 0;
			AI_Offsets[AI_HIT_H] = AI_HIT_H_OFFSET;

			AI_Offsets[AI_STARTY] = AI_STARTY_OFFSET;

			AI_Masks[AI_BODY_FRAME] = AI_BODY_FRAME_MASK;
			AI_Shifts[AI_BODY_FRAME] = AI_BODY_FRAME_SHIFT;
			AI_Offsets[AI_BODY_FRAME] = AI_BODY_FRAME_OFFSET;
		
			AI_Masks[AI_SPRITES_ACTIVATED] = AI_SPRITES_ACTIVATED_MASK;
			AI_Shifts[AI_SPRITES_ACTIVATED] = AI_SPRITES_ACTIVATED_SHIFT;
			AI_Offsets[AI_SPRITES_ACTIVATED] = AI_SPRITES_ACTIVATED_OFFSET;
			
			AI_Masks[AI_CONFUSED_MOVE] = AI_CONFUSED_MOVE_MASK;
			AI_Shifts[AI_CONFUSED_MOVE] = AI_CONFUSED_MOVE_SHIFT;
			AI_Offsets[AI_CONFUSED_MOVE] = AI_CONFUSED_MOVE_OFFSET;
			
			AI_Masks[AI_CONFUSED_MOVE] = AI_CONFUSED_MOVE_MASK;
			AI_Shifts[AI_CONFUSED_MOVE] = AI_CONFUSED_MOVE_SHIFT;
			AI_Offsets[AI_CONFUSED_MOVE] = AI_CONFUSED_MOVE_OFFSET;


			AI_Masks[AI_ATTACK_MOVE] = AI_ATTACK_MOVE_MASK;
			AI_Shifts[AI_ATTACK_MOVE] = AI_ATTACK_MOVE_SHIFT;
			AI_Offsets[AI_ATTACK_MOVE] = AI_ATTACK_MOVE_OFFSET;
			
			
			AI_Masks[AI_ATTACK_MOVE_DIST] = AI_ATTACK_MOVE_DIST_MASK;
			AI_Shifts[AI_ATTACK_MOVE_DIST] = AI_ATTACK_MOVE_DIST_SHIFT;
			AI_Offsets[AI_ATTACK_MOVE_DIST] = AI_ATTACK_MOVE_DIST_OFFSET;

}


/**
 * Loads the sheet of each sprite segment of a type and records its frame size. It returns at the
 * first segment already loaded, so calling it again for a loaded type does nothing. The sheet is
 * cut into a grid read from Enemy_SpritesAcrossAndDown, frames down in the high nibble and across
 * in the low. In that table every segment after the first has 0 across, so only segment 0 gets a
 * sheet. A null file name gives a 2-by-2 placeholder.
 */
public final void AI_LoadSprite(int ai_move, int enemyType,int ai_sprite_number_permanent) 
{
	int i=0;	
	String fileName = null;
	int numAcross = 0;
	int numDown = 0;
	int loadedSprite = 0;
	
	// Load them all if possible
	for(i=0;i < NUM_SPRITES_PER_AI;i++)
	{
			if (AI_SpriteWidths[enemyType][i] != 0)
			{
				return;
			}
			fileName = Enemy_Filenames[enemyType];
			if ( fileName == null )
			{
				AI_SpriteNumbers[enemyType][i] = 0;
				AI_SpriteWidths[enemyType][i] = 2;
				AI_SpriteHeights[enemyType][i] = 2;
			}
			else
			{
				if (i!=0)
				{
					fileName += i;						
				}	
				
				numDown = (Enemy_SpritesAcrossAndDown[ (enemyType << 2) + i ] >> 4 ) & 0xf;
				numAcross = Enemy_SpritesAcrossAndDown[ (enemyType << 2) + i ] & 0xf;
				
				if ( numAcross != 0) 
				{					
					loadedSprite = renderer.RFM_ILoad(fileName);
					// The low byte is the renderer's sprite number. Bit 7 is added when the caller
					// asks for a permanent sprite, and the sum is stored as a byte.
					int spriteNum = loadedSprite & 0xff;
					// The frame size is the sheet size divided by the frame count on each axis.
					int spriteWidth = CompassMIDlet.divideWithRemainder(renderer.Renderer_GetSpriteWidthVirtual(spriteNum),numAcross);
					int spriteHeight = CompassMIDlet.divideWithRemainder(renderer.Renderer_GetSpriteHeightVirtual(spriteNum),numDown);


					AI_SpriteNumbers[enemyType][i] = (byte)((spriteNum & 0xff) + (ai_sprite_number_permanent & AI_SPRITE_PERMANENT)); 
					AI_SpriteWidths[enemyType][i] = spriteWidth; 
					AI_SpriteHeights[enemyType][i] = spriteHeight;
				}
				
			}  	       
	}

}


 /**
  * Draws each sprite segment of one AI whose bit is set in AI_SPRITES_ACTIVATED, with x as the
  * horizontal centre and y as the bottom, in screen units. Each segment takes its frame from the
  * next byte of AI_FRAME and a size enlarged by its x and y shift. The source x is frame times
  * width, or 0 for a sheet one frame across. The sprite is flipped when direction is positive.
  * CUT_SCR is never drawn, and the stone is a grey filled rectangle.
  */
 public final void AI_RenderEnemy(int ai, int x, int y, int ai_type,int ai_spriteNum)
 {
	if (ai_type == CUT_SCR)
		return;

 	
	int ai_sprite = AI_GetValue(ai,AI_FRAME);
	int body_frame = AI_GetValue(ai,AI_SPRITES_ACTIVATED);
	int body_segment = 0;
	
	int ai_sprite_width = 0;
	int ai_sprite_height = 0;
	int ai_x_add = 0;
	int ai_y_add = 0;

	while(body_segment < NUM_SPRITES_PER_AI)
	{
		// draw enemy parts add shift for body
		if( ( body_frame & 1) != 0 )
		{
			ai_sprite_width = AI_SpriteWidths[ai_type][body_segment];
			ai_sprite_height = AI_SpriteHeights[ai_type][body_segment];		
			
			ai_y_add = AI_GetValue(ai,AI_SPRITE1_YSHIFT + body_segment);
			ai_x_add = AI_GetValue(ai,AI_SPRITE1_XSHIFT + body_segment);
	
			ai_sprite_width += ai_x_add;
			ai_sprite_height += ai_y_add; 
			
			int spriteCoordX = (ai_sprite & 0xff ) * ai_sprite_width;
			int spriteCoordY = 0;

			int ai_sprites_across = Enemy_SpritesAcrossAndDown[(ai_type << 2) + body_segment];
			ai_sprites_across = ai_sprites_across & 0x000f;
			
			boolean flipSprite = AI_GetValue(ai, AI_DIRECTION) > 0;

			if(ai_sprites_across == 1)
				spriteCoordX = 0;
						
		if(ai_type == WEAPON_STONE) 
		{
			renderer.Renderer_FillRectVirtual(x,y,1000,1000,0x8f8f8f);
		}
		else
		{
				renderer.Renderer_DrawClippedIndexedBmpVirtual(AI_SpriteNumbers[ai_type][body_segment] & AI_SPRITE_PERMANENT_INVERSE,x-(ai_sprite_width>>1),y - ai_sprite_height,ai_sprite_width, ai_sprite_height,spriteCoordX,spriteCoordY,flipSprite);
		}

		}

		body_segment++;		
		
		// get next bank of flags
		body_frame >>= 1;
		ai_sprite >>= 8;
		
			
	}
	
 }
 

/**
 * Draws every occupied enemy or weapon slot that is on screen, converting map positions to screen
 * positions by subtracting the camera origin. Types with a loaded sprite are drawn normally, with
 * a chain added when AI_BODY_FRAME is set. The stone, whose sprite number is 0, goes through its
 * own branch. With cheats on and the location display enabled, it also prints the stage, the area
 * and the player position.
 */
public final boolean AI_Render(int ai)
{
	int currentAI = 0;
	int ai_spriteNum = 0;
	int type = 0;
	int itemType = 0;
	
	int x = 0;
	int y = 0;
	int initialX;
	int initialY;


	while( currentAI <= (LENGTH_AI_DATA-AI_DATA_SIZE) )
			{
			type = AI_GetValue(currentAI,AI_ID);
			itemType = AI_GetValue(currentAI,AI_ITEM_TYPE);
						
			initialX = AI_Vars[currentAI + AI_X_OFFSET] - map.mapX;
			initialY = AI_Vars[currentAI + AI_Y_OFFSET] - map.mapY;

			if( ( (itemType == ITEM_IS_ENEMY) || (itemType == ITEM_IS_PLAYER_WEAPON) ) && (type != ENEMY_NONE) &&
				AI_IsOnScreen( AI_GetValue(currentAI,AI_X), AI_GetValue(currentAI,AI_Y), AI_SpriteWidths[type][0], AI_SpriteHeights[type][0] ) )
			{
				if( (AI_SpriteNumbers[type][0] & AI_SPRITE_PERMANENT_INVERSE) != 0)
				{

					x = initialX;
					y = initialY;	

					int bodyFrames = AI_GetValue(currentAI,AI_BODY_FRAME); 
					// Body chain: AI_FRAME is swapped for the low nibble of AI_BODY_FRAME, and 12
					// copies are drawn at equal steps from the AI toward its start position, the
					// last near the start. The frame is then restored and the head is drawn on
					// top.
					if (bodyFrames != 0)
					{
						int saveFrames = AI_GetValue(currentAI,AI_FRAME);
						AI_SetValue(currentAI,(bodyFrames & 0xf),AI_FRAME);
						
						// draw body segments from the start position to the current one
						int xdist = (AI_GetValue(currentAI,AI_STARTX) - AI_GetValue(currentAI,AI_X));
						int ydist = (AI_GetValue(currentAI,AI_STARTY) - AI_GetValue(currentAI,AI_Y));
						xdist =  xdist/NUM_BODY_SEGMENTS_TO_TARGET;
						ydist =  ydist/NUM_BODY_SEGMENTS_TO_TARGET;

						int segmentX = initialX;
						int segmentY = initialY;

						for(int i=0;i<NUM_BODY_SEGMENTS_TO_TARGET;i++)
						{
							segmentX+=xdist;
							segmentY+=ydist;
							AI_RenderEnemy(currentAI,segmentX,segmentY, type, ai_spriteNum);

						}
							
						AI_SetValue(currentAI,saveFrames,AI_FRAME);
					}	
					
					AI_RenderEnemy(currentAI,x,y, type, ai_spriteNum);

				}	
				else if(type == WEAPON_STONE)
				{
					AI_RenderEnemy(currentAI,initialX,initialY, type, ai_spriteNum);
				}
			}
			currentAI += AI_DATA_SIZE;
		}	

		if( (menu.showLocation) && (theApp.cheats) )
		{
			renderer.Renderer_DrawText("Stage: " +gamecontrol.stageNumber+ " Area: " + gamecontrol.areaNumber, 0, 50, 10, 10 );
			renderer.Renderer_DrawText("mapX: " + Renderer.convertToBuild(playerMapX) + " mapY: " + Renderer.convertToBuild(playerMapY), 0, 50, 10, 30 );
			
		}

		return(true);
	}

	/**
	 * Touch effects, run when the player's box meets an enemy-type AI in AI_CheckCollision. Keys,
	 * COUR_UP, IOREK pieces and cut-scene triggers are collected or played. JORDAN_DOOR and
	 * IOREK_BEAR make the player's side solid on the next update. ASRIEL plays three scenes, one
	 * per touch.
	 */
	public final void AI_SpecialCases(int type, int ai)
		{
			switch(type)
			{
				case JORDAN_KEY:
					// playerHasJordanKey is cleared at the start of every AI_CheckCollision, so
					// this true value lasts only until the next check.
					gamecontrol.GameControl_SetEventCompleted(GameControl.EVENT_COLLECT_KEY);	
					playerHasJordanKey = true;		
					
					switch(gamecontrol.stageNumber)
					{
						case 0:
							{
								// Object 1 of stage 0's room 2 is the key. It is marked dead and
								// removed, the pan is disabled, and all key state is cleared so no
								// held key carries over.
								AI_SetEsetDataKilled(0,2,1);
								AI_DestroyID(JORDAN_KEY);								
									
								playerUsingPan = false;
								playerCanUsePan = false;
								requestedPlayerState = PLAYERSTATE_ONFLOOR;
								
								game.keyMap = 0x00000000;
								game.debounceKeyMap = 0x00000000;
								game.currentKeyMap = 0x00000000;
								game.clearStoredKeyCodes();						

							}
							break;
						
						default:
							break;
							
					}					
						
					
					return;
				case JORDAN_DOOR:
					{

							// Blocks the right side for the next update and flags the player as
							// being at a locked object. Player_Update opens it once the key event
							// is complete.
							forceCollision |= ( 1 << RIGHT_CHAR );
							nearLockedObject = true;
													
					}
						break;

				case CUT_SCR:
					{
						AI_HandleCustomCutScreenCase(ai,true);			
						// In stage 0 room 2, the trigger also moves the player to its x and
						// enables the pan at the player's position. doorX*2/blockWidth - 1 undoes
						// the spawn conversion back to half-block units, and doorX*blockWidth >> 1
						// turns that back into map units without the half-block centring.
						if( ( gamecontrol.stageNumber == 0 ) && ( gamecontrol.areaNumber == 2) )
						{
							int doorX = AI_GetValue(ai,AI_X);
						
							doorX *= 2;
							doorX /= map.blockWidth;
							doorX -= 1;
							
							nearLockedObject = false;
											
							playerMapX = doorX*map.blockWidth>>1;
							playerCanUsePan = true;
							panMapX = playerMapX;
							panMapY = playerMapY;
							panScreenX = playerScreenX;
							panScreenY = playerScreenY;
							return;
						}
					}
					break;
					
				case COUR_UP:
					AI_HandleCourupCase(type, ai); 
					return;
					
				case IOREK_BELLY:
				case IOREK_FOOT:
				case IOREK_HAND:
				case IOREK_HEAD:
				case IOREK_BRAIN:

					AI_HandleIorekArmorCase( type, ai);
					return;
					
					
				case IOREK_BEAR:
					// The first touch plays the meeting scene and records both the meeting and the
					// touch events. A touch with the meeting already recorded but not the touch
					// plays the second scene. Either way, the left side is blocked on the next
					// update.
					if(!gamecontrol.GameControl_IsEventCompleted(GameControl.EVENT_MEET_IOREK))
					{
				 		this.gamecontrol.GameControl_StartCustomCutScene(gamecontrol.stageNumber,gamecontrol.areaNumber,92,18); 
						gamecontrol.GameControl_SetEventCompleted(GameControl.EVENT_MEET_IOREK);
						gamecontrol.GameControl_SetEventCompleted(GameControl.EVENT_TOUCH_IOREK);
						playerDX = 0;
					}
					else if(!gamecontrol.GameControl_IsEventCompleted(GameControl.EVENT_TOUCH_IOREK))
					{
				 		this.gamecontrol.GameControl_StartCustomCutScene(gamecontrol.stageNumber,gamecontrol.areaNumber,1,1); 
						gamecontrol.GameControl_SetEventCompleted(GameControl.EVENT_TOUCH_IOREK);
					}
					forceCollision |= ( 1 << LEFT_CHAR );
					nearLockedObject = true;
					return;
					
				case JC_ALLETHIOMETER:
					AI_HandleCustomCutScreenCase(ai,false);			
					return;
					
				case ASRIEL:
					// Each touch plays the next of three scenes and returns. After the third, a
					// touch does nothing more.
					if(!gamecontrol.GameControl_IsEventCompleted(GameControl.EVENT_ICFINAL_A))
					{
				 		gamecontrol.GameControl_StartCustomCutScene(4,2,7,7); 
						gamecontrol.GameControl_SetEventCompleted(GameControl.EVENT_ICFINAL_A);
						return;
					}
					if(!gamecontrol.GameControl_IsEventCompleted(GameControl.EVENT_ICFINAL_B))
					{
				 		gamecontrol.GameControl_StartCustomCutScene(4,2,8,8); 
						gamecontrol.GameControl_SetEventCompleted(GameControl.EVENT_ICFINAL_B);
						return;
					}
					if(!gamecontrol.GameControl_IsEventCompleted(GameControl.EVENT_ICFINAL_C))
					{
				 		gamecontrol.GameControl_StartCustomCutScene(4,2,9,9); 
						gamecontrol.GameControl_SetEventCompleted(GameControl.EVENT_ICFINAL_C);
						return;
					}
					
					break;

				default:
					break;
			}	
			
			
	}
	
	
	/**
	 * The first COUR_UP touched only plays its story scene and stays in place. A later touch heals
	 * a quarter of the maximum hitpoints, capped at the maximum (with a maximum of 99 it adds 24,
	 * so 90 becomes 99), then marks the object dead and removes it. storyX and storyY turn the
	 * AI's map position back into the room's half-block coordinates.
	 */
	public final void AI_HandleCourupCase(int type, int ai)
	{
		if(!gamecontrol.GameControl_IsEventCompleted(GameControl.EVENT_COLLECT_COURAGE))
		{
			int storyX = AI_GetValue(ai,AI_X);
			int storyY = AI_GetValue(ai,AI_Y);
			
			storyX *= 2;
			storyX /= map.blockWidth;
			storyX -= 1;

			storyY *= 2;
			storyY /= map.blockWidth;
		 	gamecontrol.GameControl_StartCustomCutScene(gamecontrol.stageNumber,gamecontrol.areaNumber,storyX,storyY); 
			// Show Courage Up the first time only
			gamecontrol.GameControl_SetEventCompleted(GameControl.EVENT_COLLECT_COURAGE);	
			return;	
		}
		playerhp +=playermaxhp>>2;

		if(playerhp>playermaxhp)
		{
			playerhp = playermaxhp;
		}

		int esetData = AI_GetValue(ai,AI_ESET);
		AI_SetEsetDataKilled( gamecontrol.stageNumber,gamecontrol.areaNumber,esetData ); 

		// Removes the first COUR_UP slot in slot order.
		AI_DestroyID(COUR_UP);


	}

	/**
	 * While EVENT_CUTSCENE is incomplete, a touch starts the scene at the trigger's room
	 * coordinates and records the event only if the scene actually started, so a refused start is
	 * retried on the next touch. Once the event is complete, a touch removes the trigger, and also
	 * marks its room object dead when destroy is set so it does not respawn.
	 */
	public final void AI_HandleCustomCutScreenCase(int ai, boolean destroy)
	{
		if(!gamecontrol.GameControl_IsEventCompleted(GameControl.EVENT_CUTSCENE))
		{
			int storyX = AI_GetValue(ai,AI_X);
			int storyY = AI_GetValue(ai,AI_Y);
		
			storyX *= 2;
			storyX /= map.blockWidth;
			storyX -= 1;

			storyY *= 2;
			storyY /= map.blockWidth;
		 	if(gamecontrol.GameControl_StartCustomCutScene(gamecontrol.stageNumber,gamecontrol.areaNumber,storyX,storyY))
			{ 
				gamecontrol.GameControl_SetEventCompleted(GameControl.EVENT_CUTSCENE);
			}
			return;	
		}

		int esetData = AI_GetValue(ai,AI_ESET);
		int mapX = AI_GetValue(ai,AI_X);
		int mapY = AI_GetValue(ai,AI_Y);
		
		if(destroy)
			AI_SetEsetDataKilled( gamecontrol.stageNumber,gamecontrol.areaNumber,esetData ); 

		AI_Destroy(ai);
		gamecontrol.GameControl_SetEventDirty(6);
		

	}


	/**
	 * Adds the piece's bit to playerHasYorekArmor, plays the story scene if EVENT_COLLECT_ARMOUR
	 * is incomplete, then marks the piece dead and removes it. When all five bits (31) are held,
	 * it plays a further scene if EVENT_CUTSCENE is incomplete.
	 */
	public final void AI_HandleIorekArmorCase(int type, int ai)
	{
		if(type == IOREK_BELLY)	
			playerHasYorekArmor |=  (1);
		if(type == IOREK_FOOT)
			playerHasYorekArmor |=  (1<<1);
		if(type == IOREK_HAND)
			playerHasYorekArmor |=  (1<<2);
		if(type == IOREK_HEAD)
			playerHasYorekArmor |=  (1<<3);
		if(type == IOREK_BRAIN)
			playerHasYorekArmor |=  (1<<4);

		if(!gamecontrol.GameControl_IsEventCompleted(GameControl.EVENT_COLLECT_ARMOUR))
		{

			int storyX = AI_GetValue(ai,AI_X);
			int storyY = AI_GetValue(ai,AI_Y);
		
			storyX *= 2;
			storyX /= map.blockWidth;
			storyX -= 1;

			storyY *= 2;
			storyY /= map.blockWidth;

			gamecontrol.GameControl_StartCustomCutScene(gamecontrol.stageNumber,gamecontrol.areaNumber,storyX,storyY); 
			gamecontrol.GameControl_SetEventCompleted(3);
		}

	
		int esetData = AI_GetValue(ai,AI_ESET) ;
		
		int mapX = AI_GetValue(ai,AI_X) ;
		int mapY = AI_GetValue(ai,AI_Y) ; 
	
		AI_SetEsetDataKilled( gamecontrol.stageNumber,gamecontrol.areaNumber,esetData ); 
		AI_Destroy(ai);

		// all five armour pieces collected
		if( playerHasYorekArmor == 31 )
		{

			if(!gamecontrol.GameControl_IsEventCompleted(GameControl.EVENT_CUTSCENE))
			{
				gamecontrol.GameControl_StartCustomCutScene(7,7,7,7); 
				gamecontrol.GameControl_SetEventCompleted(6);
			}
			else
			{
				gamecontrol.GameControl_SetEventDirty(6);
			}	
		}

	}


/**
 * Tests a box, given by top-left and size, against each AI's hit box, which is centred on the AI's
 * x and rises from its y. Player weapons and empty enemy slots are skipped. With doDamage > 0 it
 * subtracts doDamage from each overlapping AI that still has hitpoints, spawns a splat, turns
 * survivors except the ice bear round, and returns the total dealt. With doDamage 0 it acts as the
 * player's probe: an enemy runs its touch effect and returns its damage (0 while confused), and an
 * AI of any other item type is removed.
 */
public final int AI_CheckCollision(int x,int y,int width,int height, int doDamage)
{
	int damage = 0;
	int hitWidth = 0;
	int hitHeight = 0;

	AI_MinXDist = Integer.MAX_VALUE;
	playerHasJordanKey = false;
	collideAI = false;


	for(int ai = 0; ai < (NUM_ACTIVE_AIS * AI_DATA_SIZE); ai += AI_DATA_SIZE)
	{
		int itemType = AI_GetValue(ai,AI_ITEM_TYPE);

		if( itemType == ITEM_IS_PLAYER_WEAPON ) 
			continue;

		if( ( AI_GetValue(ai,AI_ID) == ENEMY_NONE ) && ( itemType == ITEM_IS_ENEMY ) )
			continue;
							
		int ai_x = AI_GetValue(ai,AI_X);
		int ai_y = AI_GetValue(ai,AI_Y);

		// hit box size is only taken from enemies
		if(itemType == ITEM_IS_ENEMY)
		{
			hitWidth = AI_GetValue(ai,AI_HIT_W);
			hitHeight = AI_GetValue(ai,AI_HIT_H);
		}
			
		
		if(hitWidth != 0 )
		{
			
			int hitpoints = AI_GetValue(ai,AI_HITPOINTS);
			if(AI_CheckBoxCollision(ai_x - (hitWidth >>1),ai_y-hitHeight, hitWidth, hitHeight,x,y,width,height))			
			{


				if(doDamage > 0)
				{
					// AIs already at 0 hitpoints take no more damage and are not counted.
					if(hitpoints > 0)
					{
						damage += doDamage;
						hitpoints -= doDamage;
						if(hitpoints < 0 )
							hitpoints = 0;
						// hitsplat
						AI_Create(AI_HITSPLAT,x+(width>>1),y+(height>>1),0,0);
						AI_SetValue(ai,hitpoints,AI_HITPOINTS);
						if( (hitpoints > 0) && (AI_GetValue(ai,AI_ID) != ENEMY_ICEBEAR) )
						{
							AI_SetValue(ai,-AI_GetValue(ai,AI_DX),AI_DX);
						}
					}
				}	
				else if(itemType == ITEM_IS_ENEMY) 
				{
					AI_SpecialCases(AI_GetValue(ai,AI_ID),ai);

					// A confused enemy ends the scan and deals nothing.
					if( ( AI_GetValue(ai,AI_CONFUSED_MOVE) & AI_CONFUSED_FLAG ) != 0)
					{
						return 0;
					}

					int enemyDamage = AI_GetValue(ai,AI_DAMAGE);
					// An enemy with 0 damage, such as a trigger, does not end the scan, so later
					// AIs are still tested and can fire their own touch effects.
					if( enemyDamage != 0)
					{
						return enemyDamage;
					}
				}
				else if(doDamage == 0)
				{
					AI_Destroy(ai);
					return 0;
				}
			}
		}
	}
	
	return damage;	
}


/**
 * Connects this object to GameControl's subsystems. Must come before every other call.
 */
public final void Player_initClass( GameControl gc )
	{
		this.gamecontrol = gc;
		this.renderer = this.gamecontrol.renderer; 
		this.theApp = this.gamecontrol.theApp; 
		this.map = this.gamecontrol.map;
		this.game = this.gamecontrol.game;	
		this.menu = this.gamecontrol.menu;
		
	}

	/**
	 * Loads the five player sheets, p1 to p5, once. It sets the frame size to sheet width / 4 and
	 * sheet height / 2, matching four by two frames per sheet, gives full hitpoints of 99 and sets
	 * direction -1.
	 */
	public final boolean Player_OpenGame( )
	{
		for (int i = 0; i < 5; i++)
		{
			if ( playerSprite[i]  == 0)
			{
				 playerSprite[i] = renderer.RFM_ILoad("p" + (i+1) );
			}
    	}
	
		playerSprWidth = CompassMIDlet.divideWithRemainder(renderer.Renderer_GetSpriteWidthVirtual(playerSprite[0]),NUM_SPRITES_X);
		playerSprHeight = renderer.Renderer_GetSpriteHeightVirtual(playerSprite[0]) >> 1;
	    
		playerState = PLAYERSTATE_ONFLOOR;

		playermaxhp = 99;
		playerhp = playermaxhp;

		playerDirection = -1;

		
		return true;
	}

	public final boolean Player_Reset( )
	{
		playerState = PLAYERSTATE_ONFLOOR;
		hitTimer = 0;
		playerStoneFrameCount = 0;
		playerOutOfMap = 0;
		playerhp = playermaxhp;
		return true;
	}

	/**
	 * Returns the first fixed-camera row of cameraMovements whose stage and area match and whose
	 * rectangle, in blocks, strictly contains the point, or -1. For example, in stage 0 area 1, a
	 * player between blocks 6 and 13 across and 3 and 6 down gets row 0, whose camera sits at
	 * block 4, 0.
	 */
	public final int isCameraNeedToMove(int x, int y)
	{
		for (int i = 0; i < ( cameraMovements.length >> 3) ; i++)
		{
			if( gamecontrol.stageNumber == cameraMovements[ i*8  + 0 ] )
			{
				if ( gamecontrol.areaNumber == cameraMovements[ i*8  + 1 ] )
				{
					if (x > cameraMovements[ i*8 + 2 ]*map.blockWidth)
					{
						if (y > cameraMovements[ i*8 + 3 ]*map.blockWidth)
						{
							if (x < cameraMovements[ i*8 + 4 ]*map.blockWidth)
							{
								if (y < cameraMovements[ i*8 + 5 ]*map.blockWidth)
								{
									return i;
								}
							}
						}
					}
				}
			}
		}

		return -1;
	}
		
	/**
	 * Places the player when a room opens. A new game starts at the stage's start block. Otherwise
	 * the player keeps the entry coordinates GameControl holds, with two exceptions: in the start
	 * room before any exit, the player restarts at the start block, and after a left or right
	 * exit, the player moves to the opposite edge. y is then snapped to the floor. The method also
	 * loads or frees the pan sheet, sets movement bounds, snaps the camera and resets the state to
	 * standing.
	 */
	public final boolean Player_OpenArea( )
	{
		playerOutOfMap = 0;

		if( newGame )
		{
			
			newGame = false;
			playerExitedFirstRoom = false;
		
			playerMapX = startX[gamecontrol.stageNumber] * map.blockWidth;
			playerMapY = startY[gamecontrol.stageNumber] * map.blockWidth;
			
			this.gamecontrol.newLevelPlayerScreenX = playerMapX;
			this.gamecontrol.newLevelPlayerScreenY = playerMapY;
			

			if( startX[gamecontrol.stageNumber] < 14 )
				playerDirection = 1;	
			else
				playerDirection = -1;	
			
			playerMapY = map.Map_GetFloor(playerMapX, playerMapY,COLLISIONTYPE_STANDARD );

		}
		else
		{
			playerMapX = this.gamecontrol.newLevelPlayerScreenX;
			playerMapY = this.gamecontrol.newLevelPlayerScreenY;
			if(gamecontrol.areaNumber == map.startArea[gamecontrol.stageNumber] && !playerExitedFirstRoom)
			{
				playerMapX = startX[gamecontrol.stageNumber] * map.blockWidth;
				playerMapY = startY[gamecontrol.stageNumber] * map.blockWidth;
				playerMapY = map.Map_GetFloor(playerMapX, playerMapY,COLLISIONTYPE_STANDARD );
				if( startX[gamecontrol.stageNumber] < 14 )
					playerDirection = 1;	
				else
					playerDirection = -1;	
				
			}
			else
			{
				if(gamecontrol.levelDirection == EXIT_AT_LEFT)
				{
					// Leaving by the left edge enters the next room one block in from its right
					// edge. Leaving by the right edge enters just over half a block from the left.
					playerMapX = (map.maxMapVirtualWidth - map.blockWidth);
	 			}
				if(gamecontrol.levelDirection == EXIT_AT_RIGHT)
				{
					playerMapX = ( map.blockWidth >> 1) + 1;
	 			}
				
				playerMapY = map.Map_GetFloor(playerMapX, playerMapY,COLLISIONTYPE_STANDARD );

			}
			playerExitedFirstRoom = true;
			menu.lastActionWasContinue = false;
		}

		// Only stage 0 room 2 uses the pan, whose sheet is 11 frames across.
		if(gamecontrol.stageNumber == 0 && gamecontrol.areaNumber == 2)
		{
			if(panSprite == 0)
			{
				panSprite = renderer.RFM_ILoad("pan");
				
				panSprWidth = CompassMIDlet.divideWithRemainder(renderer.Renderer_GetSpriteWidthVirtual(panSprite),11);
				panSprHeight = renderer.Renderer_GetSpriteHeightVirtual(panSprite);
			}
		}
		else
		{
			if(panSprite != 0)
			{
				renderer.RFM_IUnload(panSprite);
				panSprite = 0;
			}

		}

		//Set MinMax values
		int screen_bounds = (map.blockWidth >> 4 );
		
		// blockWidth >> 4 gives a sixteenth of a block of slack beyond each map edge.
		playerMaxX = map.maxMapVirtualWidth + screen_bounds;
		playerMaxY = map.maxMapVirtualHeight + screen_bounds;
		playerMinX = - screen_bounds;
		playerMinY = - screen_bounds;
		map.mapSnap = true;
		map.MAP_SMOOTH = 1;
				
		// The camera origin is the player's feet minus PLAYER_SCREEN_X/Y, with map.mapSnap set and
		// smoothing level 1.
		map.Map_setMapCoords(playerMapX - PLAYER_SCREEN_X,playerMapY - PLAYER_SCREEN_Y);	

		oldPlayerDirection = playerDirection;

		playerState = PLAYERSTATE_ONFLOOR;		
		playerDX = 0;
		playerDY = 0;

		return true;
	}

	/**
	 * One player update. It picks the camera position, refreshes the collision probes, and runs
	 * the handler for the current state, which writes requestedPlayerState. It then applies
	 * contact damage from AI_CheckCollision and finally switches state, resetting playerFrameTimer
	 * and doing per-state entry work. Apart from Player_MoveX's push-back, the state changes only
	 * at the end, so every handler sees the state the update started in.
	 */
	public final boolean Player_Update()
	{

	 	int keyMap =game.currentKeyMap;
		int debounceKeyMap = game.debounceKeyMap;
		int cameraIndex;

		attackedhp = 0;


		if( playerDirection == 0 )
			playerDirection = 1;

		// if direction different, smooth the camera
		if( (oldPlayerDirection != playerDirection) )
		{
			// A turn starts 15 updates of camera smoothing: level 3 for the first three, then
			// level 2, then the choice made per state.
			playerMapSmoothTimer = 15;
		}	
		oldPlayerDirection = playerDirection;

		requestedPlayerState = playerState;

		if( DEBUG_CAMERA || (debugCamera == 1) )
		{
			map.Map_setMapCoords(playerMapX - 32768, playerMapY - 32768 );
		}
		else if( playerUsingPan )
		{
			map.MAP_SMOOTH = 1;
			map.Map_setMapCoords(panMapX - PLAYER_SCREEN_X,panMapY - PLAYER_SCREEN_Y);
		}
		else if( (cameraIndex = isCameraNeedToMove(playerMapX, playerMapY)) != -1)
		{
			// A fixed camera zone overrides following, and the camera moves to the row's block
			// position with smoothing level 3.
			map.MAP_SMOOTH = 3;
			map.Map_setMapCoords(cameraMovements[cameraIndex*8 + 6]*map.blockWidth, cameraMovements[cameraIndex*8 + 7]*map.blockWidth);
		}
		else	
		{
			if( playerMapSmoothTimer > 12)
			{
				map.MAP_SMOOTH = 3;
			}
			else if (  playerMapSmoothTimer <= 0 )
			{
				if( ( playerState == PLAYERSTATE_JUMPING ) || ( playerState == PLAYERSTATE_JUMPATTACK ) || ( playerState == PLAYERSTATE_DROPDOWN ) )
				{
					 map.MAP_SMOOTH = 1;
				}
				else if ( playerDX != 0 )
				{
					 map.MAP_SMOOTH = 1;
				}
				else if ( (playerState == PLAYERSTATE_CROUCHING) || ( playerState == PLAYERSTATE_CROUCHATTACK ) )
				{
					 map.MAP_SMOOTH = 2;
				}
			}
			else
			{
				map.MAP_SMOOTH = 2;
			}

			// look ahead in the facing direction
			map.Map_setMapCoords(playerMapX - PLAYER_SCREEN_X + (16384*playerDirection),playerMapY - PLAYER_SCREEN_Y + ( (playerState != PLAYERSTATE_CROUCHING) && (playerState != PLAYERSTATE_CROUCHATTACK) ? 0 : playerSprHeight ));
		}

		// Screen positions follow the camera set above. The pan is then kept inside the screen by
		// half its size on each side, and its map position is adjusted to match.
		playerScreenX      = playerMapX - map.mapX;
		playerScreenY      = playerMapY - map.mapY;
		panScreenX      = panMapX - map.mapX;
		panScreenY      = panMapY - map.mapY;
		

		int halfHeight = panSprHeight>>1;
		int halfWidth = panSprWidth>>1;

		if(panScreenX < halfWidth)
		{
			panScreenX = halfWidth;
			panMapX = panScreenX+map.mapX;
		}	

		if(panScreenY < halfHeight)
		{
			panScreenY = halfHeight;
			panMapY = panScreenY+map.mapY;
		}	

		if(panScreenX > Renderer.virtualScreenWidth - halfWidth)
		{
			panScreenX = Renderer.virtualScreenWidth - halfWidth;
			panMapX = panScreenX+map.mapX;
		}	

		if(panScreenY > Renderer.virtualScreenHeight - halfHeight)
		{
			panScreenY = Renderer.virtualScreenHeight - halfHeight;
			panMapY = panScreenY+map.mapY;
		}	



	// Debug camera: the arrow keys move the player 4000 units per update with no collision, and
	// hitTimer keeps cycling.
	if ( ( DEBUG_CAMERA ) || ( debugCamera == 1 ) )  
	{

		if ( (keyMap & KEY_LEFT) != 0) playerMapX -= DEBUG_SPEED;
		if ( (keyMap & KEY_RIGHT) != 0) playerMapX += DEBUG_SPEED;
		if ( (keyMap & KEY_DOWN) != 0) playerMapY += DEBUG_SPEED;
		if ( (keyMap & KEY_UP) != 0) playerMapY -= DEBUG_SPEED;	
			
		hitTimer --;
		if ( hitTimer <= 0 )
			hitTimer = TIME_BETWEEN_HITS;

	}
	else
	{

			if( playerUsingPan )
			{
				int panX = panMapX;
				int panY = panMapY;
				int charWidth = map.charWidth;
				// The side probes sit 5/16 of the sprite width from the centre (width * 5 / 8 >>
				// 1).
				int sideOffset = panSprWidth * 5 / 8 >> 1;

				panCollisionChars[HEAD_CHAR] = map.Map_GetCollision(panX, panY - panSprHeight);
				panCollisionChars[NECK_CHAR] = 0;
				panCollisionChars[LEFT_CHAR] = map.Map_GetCollision(panX - sideOffset, panY - (panSprHeight >> 1));
				panCollisionChars[RIGHT_CHAR] = map.Map_GetCollision(panX + sideOffset, panY - (panSprHeight >> 1));
				panCollisionChars[LEFT_FOOT_CHAR] = map.Map_GetCollision(panX - charWidth, panY - charWidth);
				panCollisionChars[RIGHT_FOOT_CHAR] = map.Map_GetCollision(panX + charWidth, panY - charWidth);
				panCollisionChars[AT_FOOT_CHAR] = map.Map_GetCollision(panX, panY - 50);
				panCollisionChars[UNDERFOOT_CHAR] = map.Map_GetCollision(panX, panY + 50);
				panCollisionChars[DROPDOWN_CHAR] = map.Map_GetCollision(panX, panY + 50 + map.charWidth);
				panCollisionChars[CENTRE_CHAR] = map.Map_GetCollision(panX, panY - (panSprHeight >> 1));
			}	

			int px = playerMapX;
			int py = playerMapY;
			int charWidth = map.charWidth;
			int sideOffset = playerSprWidth * 5 / 8 >> 1;

			// Probe points: the head at the sprite top, the neck a fifth below it, the sides at
			// mid height, the feet one char out and one char up, and three points 50 units above,
			// 50 units below, and a further char below the feet, used for standing, landing and
			// drop-through tests.
			playerCollisionChars[HEAD_CHAR] = map.Map_GetCollision(px, py - playerSprHeight);
			playerCollisionChars[LEFT_CHAR] = map.Map_GetCollision(px - sideOffset, py - (playerSprHeight >> 1));
			playerCollisionChars[RIGHT_CHAR] = map.Map_GetCollision(px + sideOffset, py - (playerSprHeight >> 1));
			playerCollisionChars[LEFT_FOOT_CHAR] = map.Map_GetCollision(px - charWidth, py - charWidth);
			playerCollisionChars[RIGHT_FOOT_CHAR] = map.Map_GetCollision(px + charWidth, py - charWidth);
			playerCollisionChars[AT_FOOT_CHAR] = map.Map_GetCollision(px, py - 50);
			playerCollisionChars[UNDERFOOT_CHAR] = map.Map_GetCollision(px, py + 50);
			playerCollisionChars[DROPDOWN_CHAR] = map.Map_GetCollision(px, py + 50 + map.charWidth);
			playerCollisionChars[CENTRE_CHAR] = map.Map_GetCollision(px, py - (playerSprHeight >> 1));
			playerCollisionChars[NECK_CHAR] = map.Map_GetCollision(px, py - playerSprHeight + playerSprHeight / 5);

			allowToClimbUp = CLIMB_DENY;
			// A soft tile at the head or neck allows a climb straight up.
			if( (playerCollisionChars[HEAD_CHAR] == Map.COLLISION_SOFT) || (playerCollisionChars[NECK_CHAR] == Map.COLLISION_SOFT) )
			{
				allowToClimbUp = CLIMB_ALLOW_UP;
			}

			// free space above a ledge in front of the player
			if( ( map.Map_GetCollision(px + sideOffset, py - playerSprHeight) == Map.COLLISION_NONE
					&& map.Map_GetCollision(px + sideOffset, py - playerSprHeight + playerSprHeight / 5) == Map.COLLISION_SOLID
					&& playerDirection > 0 )
				|| ( map.Map_GetCollision(px - sideOffset, py - playerSprHeight) == Map.COLLISION_NONE
					&& map.Map_GetCollision(px - sideOffset, py - playerSprHeight + playerSprHeight / 5) == Map.COLLISION_SOLID
					&& playerDirection < 0 ) )
			{
				// A ledge edge in the facing direction, empty at head height and solid a fifth
				// lower, allows a side climb and overrides the straight-up case.
				allowToClimbUp = CLIMB_ALLOW_SIDE;
			}

			// Collision boxes registered in the map this update block the player's sides as if
			// they were solid.
			if( map.Map_ScanBoxes(px - charWidth, py - (playerSprHeight >> 1)) )
			{
				playerCollisionChars[LEFT_CHAR] = Map.COLLISION_SOLID;
			}
			if( map.Map_ScanBoxes(px + charWidth, py - (playerSprHeight >> 1)) )
			{
				playerCollisionChars[RIGHT_CHAR] = Map.COLLISION_SOLID;
			}

			// In stage 4 room 0, a barrier past x 252542 holds until EVENT_IOREK_WON_COMBAT is
			// complete.
			if( gamecontrol.stageNumber == 4 && gamecontrol.areaNumber == 0
					&& !gamecontrol.GameControl_IsEventCompleted(GameControl.EVENT_IOREK_WON_COMBAT) && px >= 252542 )
			{
				forceCollision |= ( 1 << RIGHT_CHAR );
			}

			// forceCollision bits were set by touch effects during the previous update's collision
			// check. They are applied to this update's probes and then cleared.
			if( forceCollision != 0 )
			{
				for( int i = 0; i < NUM_COLLISION_CHARS; i++ )
				{
					if( ( forceCollision & (1 << i) ) != 0 )
					{
						playerCollisionChars[i] = Map.COLLISION_SOLID;
					}
				}
				forceCollision = 0;
			}

			// The air states set this back to false. It gates the fall timer in Player_MoveY.
			playerOnFloor = true;

			switch( playerState )
			{
			case PLAYERSTATE_CROUCHING:
				{
				isPlayerPressUp = false;
				Player_TestLeftRight(false);
				Player_MoveY();
				playerDX = 0;

				// Down over a soft tile drops through it. Any other up, down or diagonal jump key
				// stands the player up instead.
				if( ( ( debounceKeyMap & KEY_DOWN ) != 0 ) && ( playerCollisionChars[DROPDOWN_CHAR] == Map.COLLISION_SOFT ) )
					requestedPlayerState = PLAYERSTATE_DROPDOWN;
				if( ( requestedPlayerState != PLAYERSTATE_DROPDOWN ) && ( ( debounceKeyMap & (KEY_UP | KEY_DOWN | KEY_1 | KEY_3) ) != 0 ) )
				{
					requestedPlayerState = PLAYERSTATE_ONFLOOR;
				}
				if( ( debounceKeyMap & KEY_SELECT ) != 0 )
				{
					playerStoneFrameCount = 0;
					requestedPlayerState = PLAYERSTATE_CROUCHATTACK;
				}
				}
				break;

			// Attack states. While fire is held, the throw charges one step per update, up to 15.
			// Once fire is released or the charge is full, the stone is thrown after
			// playerWeaponFrames updates in the state, and the state returns to its non-attack
			// form. The charge is reset after each update that is not charging, so the count used
			// is the one on the throw's update.
			case PLAYERSTATE_CROUCHATTACK:
			case PLAYERSTATE_STANDATTACK:
			case PLAYERSTATE_JUMPATTACK:
				if( playerState == PLAYERSTATE_JUMPATTACK )
				{
					playerOnFloor = false;
					Player_TestLeftRight(true);
					Player_MoveX();
					if ( Player_MoveY() )
					{
						requestedPlayerState = PLAYERSTATE_ONFLOOR;
					}
				}
				else
				{
					Player_MoveY();
				}

				// holding fire charges up the throw
				if( ( ( game.currentKeyMap & KEY_SELECT ) != 0 ) && ( playerStoneFrameCount < 15 ) )
				{
					playerStoneFrameCount++;
					playerThrown = false;
					break;
				}

				playerThrown = true;
				if( playerFrameTimer > playerWeaponFrames )
				{
					int weaponSpec = AI_GetSpec(WEAPON_STONE,ENEMY_SPEC_ATTACK,0);

					if( playerState == PLAYERSTATE_STANDATTACK )
					{
						requestedPlayerState = PLAYERSTATE_ONFLOOR;
						// Stones start 5000 units ahead and 12000 up, or 9000 up when crouching.
						Player_CreateWeapon(WEAPON_STONE,playerMapX + (5000*playerDirection),playerMapY - 12000,weaponSpec);
					}
					else if( playerState == PLAYERSTATE_CROUCHATTACK )
					{
						requestedPlayerState = PLAYERSTATE_CROUCHING;
						Player_CreateWeapon(WEAPON_STONE,playerMapX + (5000*playerDirection),playerMapY - 9000,weaponSpec);
					}
					else if( playerState == PLAYERSTATE_JUMPATTACK )
					{
						requestedPlayerState = PLAYERSTATE_JUMPING;
						Player_CreateWeapon(WEAPON_STONE,playerMapX + (5000*playerDirection),playerMapY - 12000,weaponSpec);
					}
				}
				playerStoneFrameCount = 0;
				break;
				
				// Dead: the player falls under a lighter gravity of 75 until reaching the floor,
				// and the game ends once hitTimer has run out.
				case PLAYERSTATE_DEAD:
					{
					playerSprFrame = 1;
					int groundY = map.Map_GetFloor(playerMapX,playerMapY, COLLISIONTYPE_STANDARD );

					if( playerMapY < groundY  )
					{
						playerSprFrame = 0;
						playerMapX += playerDX;
						playerMapY	   += playerDY;
						playerDY += 75;
					}
					else
					{
						playerMapY = groundY;
					}
					
					if ( hitTimer <= 0 )
						gamecontrol.SetGameOver();
					}
				break;

			// Drop-through: Player_MoveY ignores the floor for the first 8 updates, because
			// playerTimer was zeroed on entry, which lets the player pass a soft tile.
			case PLAYERSTATE_DROPDOWN:
				{
				playerOnFloor = false;
				Player_TestLeftRight(true);
				Player_MoveX();

				if ( Player_MoveY() )
				{
					requestedPlayerState = PLAYERSTATE_ONFLOOR;
				}
				
				if(playerCanClimb)
				{
					requestedPlayerState = PLAYERSTATE_CLIMBING;
					if( allowToClimbUp == CLIMB_ALLOW_SIDE )
					{
						playerFrameTimer = 5;
					}
					else
						playerFrameTimer = 0;
				}
			}	
				break;

			case PLAYERSTATE_ONFLOOR:
			{
				
				// At a locked object once the key event is complete, or in stage 2: in stage 0 the
				// door and the arrow beside it (room objects 2 and 3) are removed for good, and in
				// stage 2 walking into it marks event 5 dirty and stops the player.
				if(nearLockedObject && (gamecontrol.GameControl_IsEventCompleted(GameControl.EVENT_COLLECT_KEY) || gamecontrol.stageNumber == 2 ))
				{
					if( gamecontrol.stageNumber == 0 )
					{
						gamecontrol.GameControl_SetEventDirty(0);
						AI_SetEsetDataKilled(0, 2, 2);
						AI_DestroyID(JORDAN_DOOR);								
						AI_SetEsetDataKilled(0, 2, 3);
						AI_DestroyID(RIGHTARR);								
					}
					else if( ( gamecontrol.stageNumber == 2 ) && ( playerDX != 0 ) )
					{
						gamecontrol.GameControl_SetEventDirty(5);
						playerDX = 0;
					}
				}
				
				isPlayerPressUp = false;
				playerJumpCount = 0; // recharge jump
				playerFallTimer = 0;
					
				// The order matters: exits and left/right input come first, then a jump that may
				// replace dx, the horizontal move, the crouch request, the vertical move with
				// landing, and finally the pan switch.
				Player_TestExit();
				Player_TestLeftRight(false);

				Player_TestUp(0);
				Player_MoveX();
				Player_TestCrouch();
				Player_MoveY();
								
				Player_TestPan();


				if( (playerDX != 0) || (playerDY != 0) )
					nearLockedObject = false;
				
				if(playerCanClimb)
				{
					playerStoneFrameCount = 0;

					requestedPlayerState = PLAYERSTATE_CLIMBING;
					if( allowToClimbUp == CLIMB_ALLOW_SIDE )
					{
						playerFrameTimer = 5;
					}
					else
						playerFrameTimer = 0;
					break;
				}
				// Any vertical speed after moving means a jump started or the floor fell away.
				if ( playerDY != 0 )
				{
					requestedPlayerState = PLAYERSTATE_JUMPING;

					slowJumping = false;
					
				}

				if  ( ( ( debounceKeyMap & KEY_SELECT )  != 0 ) && ( !playerCanUsePan ) )
				{
					playerStoneFrameCount = 0;
					requestedPlayerState = PLAYERSTATE_STANDATTACK;
				}
			}		
				break;		
			case PLAYERSTATE_JUMPING:

			playerOnFloor = false;
			Player_TestLeftRight(true);

			Player_MoveX();
			if ( Player_MoveY() )
			{
				requestedPlayerState = PLAYERSTATE_ONFLOOR;
			}


			if(playerCanClimb)
			{
				playerStoneFrameCount = 0;
				requestedPlayerState = PLAYERSTATE_CLIMBING;
				if( allowToClimbUp == CLIMB_ALLOW_SIDE )
				{
					playerFrameTimer = 5;
				}
				else
					playerFrameTimer = 0;
		
				break;
			}
	
			if  ( ( debounceKeyMap & KEY_SELECT )  != 0  )
			{
				playerStoneFrameCount = 0;
				requestedPlayerState = PLAYERSTATE_JUMPATTACK;
				
			}
			break;

			// Hit: the knockback dx halves on each update, and control returns once
			// playerFrameTimer passes 4.
			case PLAYERSTATE_HIT:
				playerStoneFrameCount = 0;
				Player_MoveY();
				Player_MoveX();
				if(playerFrameTimer > 4 )
					requestedPlayerState = PLAYERSTATE_ONFLOOR;

				playerDX >>= 1;
				break;

			case PLAYERSTATE_CONTINUE:
				playerSprFrame = 1;
				gamecontrol.SetContinue();
				break;

			// The exit animation runs until playerFrameTimer passes 7, and then the map moves to
			// the next room.
			case PLAYERSTATE_EXITAREA:
				if(playerFrameTimer > 7)
					map.Map_SetPlayerCentreExit();
				break;
				
			// Pan control: the player stands while the pan runs its own floor and jump states with
			// the same input.
			case PLAYERSTATE_USEPAN:
			{
				if(panState == PANSTATE_ONFLOOR)
				{
					Pan_TestLeftRight(false);
					Pan_TestUp(0);
					Pan_MoveX();
					Pan_MoveY();

					if( panDY != 0 )
						panState = PANSTATE_JUMPING;


				}
				else if(panState == PANSTATE_JUMPING)
				{
					Pan_TestLeftRight(true);
					Pan_MoveX();
					if (Pan_MoveY() )
					{
						panState = PANSTATE_ONFLOOR;
					}
				}
			}
			break;
			
			// Climbing: Player_Render moves y up the ledge frame by frame, and Player_MoveY ends
			// the climb once y is above the target floor.
			case PLAYERSTATE_CLIMBING:
				isPlayerPressUp = true;
				playerOnFloor = false;
				if ( Player_MoveY() )
				{
					requestedPlayerState = PLAYERSTATE_ONFLOOR;
				}
				break;
				
			default:

			break;
		}

		// hitTimer counts down on every update. Contact damage applies only once it is 0 or below.
		hitTimer --;
		if ( playerState != PLAYERSTATE_DEAD )
		{	
		 	int hit_boxx, hit_boxy, hit_boxw, hit_boxh;
		 	
			// Hurt box: two thirds of the sprite width, centred. In the air its height is cut to
			// three quarters with the top kept. Crouching uses the lower half.
			if (playerState == PLAYERSTATE_USEPAN)
			{
				hit_boxw = (panSprWidth*2)/3;
				hit_boxx = panMapX - (hit_boxw>>1);
				hit_boxh = panSprHeight;
			 	hit_boxy = panMapY - hit_boxh;
				
				if( panDY != 0 )
				{
					hit_boxh = (hit_boxh*3)/4;
				}
			}
			else 
			{
				hit_boxw = (playerSprWidth*2)/3;
				hit_boxx = playerMapX - ( hit_boxw >> 1 );
				hit_boxh = playerSprHeight;
				if  (( playerState != PLAYERSTATE_CROUCHING ) && ( playerState != PLAYERSTATE_CROUCHATTACK ) ) 
				{
			 		hit_boxy = playerMapY - hit_boxh;
					if( playerDY != 0 )
					{
						 hit_boxh = (hit_boxh*3)/4;
					}
				}
				else
				{ 	
				 	hit_boxh >>=1;
				 	hit_boxy = playerMapY - hit_boxh;
				}
			}
			
			// Called on every update with doDamage 0, so touch effects fire even during
			// invulnerability; only the damage waits for hitTimer.
			int hitDamage = AI_CheckCollision(hit_boxx,hit_boxy,hit_boxw,hit_boxh,0);
			
			// Damage is also ignored within one char of either map edge and for the value 9999.
			if ( ( hitTimer <= 0 ) && ( ( hitDamage > 0 ) && ( hitDamage != 9999 ) && (playerMapX > map.charWidth )  && (playerMapX < (map.maxMapVirtualWidth - map.charWidth) ) ) )
			{
				AI_Create(AI_HITSPLAT,playerMapX  ,playerMapY - (playerSprHeight >>1), 0, 0);
				
				if(hitDamage < 1)
					hitDamage = 1;
					
				// Damage is skipped only when god mode and cheats are both on.
				if( (!menu.godMode) || (!theApp.cheats) )
				{
					playerhp -= hitDamage;
					game.GameControl_Vibrate(200);
				}
				hitTimer = TIME_BETWEEN_HITS;


				// At 0 hitpoints the player is knocked back and up, and the continue state is
				// requested.
				if (playerhp <= 0)
				{
					playerhp = 0;
					requestedPlayerState = PLAYERSTATE_CONTINUE;
					playerDX = - (PLAYER_DEAD_DX);
					playerDX *= playerDirection;
					playerDY = -(PLAYER_DEAD_DY);
					playerMapY -= (playerSprHeight>>2);
							
				}
				else
				{
					requestedPlayerState = PLAYERSTATE_HIT;
					playerDX = -playerDirection * PLAYER_HIT_DX;
					hitTimer = TIME_BETWEEN_HITS;
				}
			}
		}
	
		// Out of the map for more than 30 updates: with cheats and god mode the same room is
		// reloaded, otherwise the continue state is requested.
		if(playerOutOfMap > 30)
		{
			// Reset him, loss of life
			if( (theApp.cheats) && (menu.godMode)  )
			{
				playerDX = 0;
				playerDY = 0;
				gamecontrol.forceNewStage = gamecontrol.stageNumber;
				gamecontrol.forceNewArea = gamecontrol.areaNumber;
			}
			else
			 	requestedPlayerState = PLAYERSTATE_CONTINUE;
		}

		//Count for player frame timer
		playerFrameTimer++;
		playerTimer++;
		playerFlipTimer--;
		if ( playerMapSmoothTimer > 0 )
			playerMapSmoothTimer--;
			
		
		panFrameTimer++;
		panTimer++;
		panFlipTimer--;

		// Applies the state change requested this update. Entering an attack allows 3 weapon
		// frames, a drop-through restarts playerTimer, and a jump adds to playerJumpCount.
		if( requestedPlayerState != playerState )
		{
			playerState = requestedPlayerState;
			playerFrameTimer = 0;
			switch( playerState )
			{
				case PLAYERSTATE_CROUCHATTACK:
				case PLAYERSTATE_STANDATTACK:
				case PLAYERSTATE_JUMPATTACK:
						playerWeaponFrames = 3;
						playerHasHitSomething = false;	
					break;
				case PLAYERSTATE_DROPDOWN:
					playerTimer=0;
					break;
				case PLAYERSTATE_JUMPING:
					playerJumpCount++;
					break;
				default:
					break;
			}
		}

	}

	// Also runs in debug camera mode.
	map.Map_CheckExit();
	


	return true;
}

/**
 * Turns the held direction keys into run speed and facing. During a jump, keys 1 and 3 also count
 * as left and right. With no key the player stops, except while crouching or while drifting in the
 * air without down held. A turn in the air halves dx for the rest of the jump. A turn from
 * standstill sets playerFlipTimer, so the player turns in place for FLIP_TIME updates. Always
 * returns true.
 */
public final boolean Player_TestLeftRight( boolean inAir )
{
	int checkKey = game.currentKeyMap;

	int olddir = playerDirection;
	int oldDx = playerDX;
	int left = KEY_LEFT;
	int right = KEY_RIGHT;

	if ( playerState == PLAYERSTATE_JUMPING )
	{
		left = KEY_LEFT+KEY_1;
		right = KEY_RIGHT+KEY_3;

	}
	
	if ( ( checkKey & left ) != 0 )
	{				
		playerDX = -PLAYER_RUN_SPEED;
		playerDirection = -1;
	}
	else if ( ( checkKey & right ) != 0 )
	{
		playerDX = PLAYER_RUN_SPEED;
		playerDirection = 1;
	}
	else if( ( playerState != PLAYERSTATE_CROUCHING ) && ( ( !inAir ) || ( ( checkKey & KEY_DOWN) != 0 ) ) )
	{
		playerDX = 0;
		playerFrameTimer = 0;
	}
	

	if( playerDirection != olddir )
	{
		if( inAir )
			slowJumping = true;
		if( oldDx == 0 )
		{
			playerFlipTimer = FLIP_TIME;
			playerFlipTimerDirection = olddir;
		}
	}

	if( ( inAir ) && (slowJumping) )
		playerDX	/= 2;
	
	if ( ( playerFlipTimer > 0 ) && ( playerDirection != playerFlipTimerDirection ) && ( playerDY == 0 ) )
		playerDX = 0;


	return( true );
}



/**
 * The pan's version of Player_TestLeftRight, without the crouch and slow-jump rules.
 */
public final boolean Pan_TestLeftRight( boolean inAir )
{
	int checkKey = game.currentKeyMap;
				
	int olddir = panDirection;
	int oldDx = panDX;

	int left = KEY_LEFT;
	int right = KEY_RIGHT;

	if ( panState == PANSTATE_JUMPING )
	{
		left = KEY_LEFT+KEY_1;
		right = KEY_RIGHT+KEY_3;
	}


	if ( ( checkKey & left ) != 0)
	{				
		panDX = -PAN_RUN_SPEED;
		panDirection = -1;
	}
	else if ( ( checkKey & right ) != 0)
	{
		panDX = PAN_RUN_SPEED;
		panDirection = 1;
	}
	else if( ( ( !inAir ) || ( ( checkKey & KEY_DOWN) != 0 ) ) )
	{
		panDX = 0;
	}
	

	if( ( panDirection != olddir ) )
	{
		if( oldDx == 0 )
		{
			panFlipTimer = FLIP_TIME;
			panFlipTimerDirection = olddir;
		}
	}

	if ( ( panFlipTimer > 0 ) && ( panDirection != panFlipTimerDirection ) && ( panDY == 0 ) )
		panDX = 0;


	return( true );
}


/**
 * Chooses between starting a climb, a jump, or nothing. A solid tile above a standing player
 * blocks it, and at an up exit the up key is left to Player_TestExit. Up while falling sets
 * isPlayerPressUp, which, with a permitted climb and a floor above the feet, starts a climb toward
 * that floor. Otherwise, up jumps straight up, key 1 jumps left and key 3 jumps right, at
 * PLAYER_JUMP_SPEED. Returns true only when a jump starts.
 */
public final boolean Player_TestUp( int ignore_object_collision)
{
	// blocked above while standing
	if ( ( ( playerCollisionChars[ HEAD_CHAR] & Map.COLLISION_SOLID ) != 0 ) && ( playerDY == 0 ) )
	{	
		return( false );
	}

	int checkKey = game.debounceKeyMap;

	if ( ( playerCanExitUp ) && ( ( checkKey & KEY_UP ) != 0 ) )
	{
		return( false );
	}

	if ( ( ( checkKey & (KEY_UP | KEY_1 | KEY_3) ) != 0 ) && ( !isPlayerPressUp ) && ( playerDY > 0 ) )
		isPlayerPressUp = true;

	if ( ( isPlayerPressUp ) && ( allowToClimbUp != CLIMB_DENY ) )
	{
		// A floor found from head height that is above the feet means there is a ledge to climb
		// onto. A side climb measures that floor at the front probe and later steps onto it.
		if( playerMapY > map.Map_GetFloor(playerMapX,playerMapY-playerSprHeight, COLLISIONTYPE_STANDARD))
		{
			playerCanClimb = true;
			if( allowToClimbUp == CLIMB_ALLOW_SIDE )
			{
				playerClimbFloorY = map.Map_GetFloor(playerMapX + ( playerSprWidth*5/8 >>1)*((playerDirection > 0)? 1:-1),playerMapY - playerSprHeight, COLLISIONTYPE_STANDARD) ;
				afterClimbOffset = true;
			}	
			else
			{
				playerClimbFloorY = map.Map_GetFloor(playerMapX,playerMapY-playerSprHeight, COLLISIONTYPE_STANDARD);
				afterClimbOffset = false;
			}
			return( false );						
		}	
	}
	
	// A nonzero ignore_object_collision while falling reads held keys instead of new presses, so a
	// held jump key counts.
	if(ignore_object_collision != 0)
		if( playerDY > 0 )
			checkKey = game.currentKeyMap;
		
	if ( ( checkKey & (KEY_UP | KEY_1 | KEY_3) ) != 0 )
	{
		isPlayerPressUp = true;
		
		playerDY = -PLAYER_JUMP_SPEED;

		if ( ( checkKey & KEY_1 ) != 0 )
		{
			playerDX = -PLAYER_RUN_SPEED;
			playerDirection = -1;
		}
		else if ( ( checkKey & KEY_3 ) != 0 )
		{
			playerDX = PLAYER_RUN_SPEED;
			playerDirection = 1;
		}
		else
		{
			playerDX = 0;
		}	
		
		return ( true );		
	}		

	return false;
}

/**
 * The pan's jump, at PAN_JUMP_SPEED, with no climbing or exits.
 */
public final boolean Pan_TestUp( int ignore_object_collision)
{
	// blocked above while standing
	if ( ( ( panCollisionChars[ HEAD_CHAR] & Map.COLLISION_SOLID ) != 0 ) && ( panDY == 0 ) )
	{	
		return( false );
	}

	int checkKey = game.debounceKeyMap;
	
	if(ignore_object_collision != 0)
		if( panDY > 0 )
			checkKey = game.currentKeyMap;
		
	if ( ( checkKey & (KEY_UP | KEY_1 | KEY_3) ) != 0 )
	{
		panDY = -PAN_JUMP_SPEED;

		if ( ( checkKey & KEY_1 ) != 0 )
		{
			panDX = -PAN_RUN_SPEED;
			panDirection = -1;
		}
		else if ( ( checkKey & KEY_3 ) != 0 )
		{
			panDX = PAN_RUN_SPEED;
			panDirection = 1;
		}
		else
		{
			panDX = 0;
		}	
		
		return ( true );		
	}		

	return false;
}


/**
 * Down requests a crouch unless the player stands at a down exit, where Player_TestExit handles
 * it.
 */
public final boolean Player_TestCrouch(  )
{	
	int checkKey = game.debounceKeyMap;

	if ( ( ( checkKey & KEY_DOWN ) != 0 ) && ( ! playerCanExitDown ) )
	{
		requestedPlayerState = PLAYERSTATE_CROUCHING;
		playerFrameTimer = 0;
	}
	
	return( true );
}


/**
 * Down or up at an allowed exit requests the exit state. Always returns false.
 */
public final boolean Player_TestExit(  )
{
	
	int checkKey = game.debounceKeyMap;
	
	if ( ( playerCanExitDown ) && ( ( checkKey & KEY_DOWN ) != 0 ) ) 
	{
		requestedPlayerState = PLAYERSTATE_EXITAREA;
		playerFrameTimer = 0;
	}
	if ( ( playerCanExitUp ) && ( ( checkKey & KEY_UP ) != 0 ) )
	{
		requestedPlayerState = PLAYERSTATE_EXITAREA;
		playerFrameTimer = 0;
	}

	return ( false );
}

/**
 * Switches control to the pan while it is allowed and the key event is incomplete. The pan appears
 * 4000 units ahead of the player, with three AI_CLOUD puffs. Returns true when it switches.
 */
public final boolean Player_TestPan( )
{
	if( playerCanUsePan )
	{
		if( !gamecontrol.GameControl_IsEventCompleted(GameControl.EVENT_COLLECT_KEY) )
		{
			requestedPlayerState = PLAYERSTATE_USEPAN;
			playerFrameTimer = 0;
			panDirection = 1;
			panMapX = playerMapX+4000;
			panMapY = playerMapY;
			playerUsingPan = true;
			panState = PANSTATE_ONFLOOR;
			// show puff
			for(int i=0;i<3;i++)
				AI_Create(AI_CLOUD,playerMapX - 2000 + ( theApp.randomNumberLimit(2000)),playerMapY - ( theApp.randomNumberLimit(5000)),0,0 );
			
			return true;
		}
	}
	return false;
}


/**
 * Applies dx unless the side probe in the direction of travel is solid and not a slope (slopes
 * also block while jumping), or, while jumping, the foot probe on that side is solid. When
 * collideAI is set, the player is instead pushed back one run step against the facing direction
 * and set standing directly.
 */
public final boolean Player_MoveX( )
{
	int index_side = LEFT_CHAR;
	int index_foot = LEFT_FOOT_CHAR;

	if( playerDX != 0)
	{
		if (  ( playerDX > 0 ) )
	   	{
			index_side = RIGHT_CHAR;
			index_foot = RIGHT_FOOT_CHAR;
		}    
			
		if ( ( ( ( playerCollisionChars[index_side] & Map.COLLISION_ANGLE ) == 0 ) || ( playerState == PLAYERSTATE_JUMPING ) ) && ( ( playerCollisionChars[index_side] & Map.COLLISION_SOLID ) != 0 ) )
		{
			playerDX =0;
		}

		if ( ( playerState == PLAYERSTATE_JUMPING ) && ( ( playerCollisionChars[index_foot] & Map.COLLISION_SOLID ) != 0 ) )
		{			
			playerDX =0;
		}
				
	}
					
	if( !collideAI )
		playerMapX += playerDX;
	else
	{
		// push back out of the AI
		if(playerDirection == -1)
			playerMapX	+= PLAYER_RUN_SPEED;
		else 
			playerMapX	-= PLAYER_RUN_SPEED;

		playerState = PLAYERSTATE_ONFLOOR;
	}
	
	return false;
}

/**
 * The pan's version of Player_MoveX, without the push-back.
 */
public final boolean Pan_MoveX( )
{
	int index_side = LEFT_CHAR;
	int index_foot = LEFT_FOOT_CHAR;

	if( panDX != 0)
	{
		if (  ( panDX > 0 ) )
	   	{
			index_side = RIGHT_CHAR;
			index_foot = RIGHT_FOOT_CHAR;
		}    
			
		if ( ( ( ( panCollisionChars[index_side] & Map.COLLISION_ANGLE ) == 0 ) || ( panState == PANSTATE_JUMPING ) ) && ( ( panCollisionChars[index_side] & Map.COLLISION_SOLID ) != 0 ) )
		{
			panDX =0;
		}

		if ( ( panState == PANSTATE_JUMPING ) && ( ( panCollisionChars[index_foot] & Map.COLLISION_SOLID ) != 0 ) )
		{			
			panDX =0;
		}
				
	}
	
	panMapX += panDX;
	
	return false;
}



public final boolean Player_Render( )
{

	switch(playerState)
	{
		case PLAYERSTATE_CROUCHING:
			playerSprFrame = CROUCH_OFFSET;
			if(playerFrameTimer > 1)
			{
				playerFrameTimer = 2;
				playerSprFrame ++;
			}
			break;

		case PLAYERSTATE_CROUCHATTACK:
			if (!playerThrown)
		 	{
		 		playerSprFrame = CROUCH_ATTACK_OFFSET;
			}
			else
			{
				playerSprFrame = CROUCH_ATTACK_OFFSET + ( ( playerFrameTimer/2 ) % 3 );
			} 		
			break;

		case PLAYERSTATE_DROPDOWN:
			playerSprFrame = JUMPDOWN_OFFSET;
	 		break;

		case PLAYERSTATE_ONFLOOR:
			if( playerDX == 0)
				playerSprFrame = STAND_OFFSET;
			else
				playerSprFrame = RUN_OFFSET + ( ( playerFrameTimer / RUN_ANIM_SPEED ) % NUM_RUN_FRAMES );
			break;			

		case PLAYERSTATE_JUMPING:
			if(playerDY < 0)
				playerSprFrame = JUMPUP_OFFSET;
			else
				playerSprFrame = JUMPDOWN_OFFSET;
			break;

		case PLAYERSTATE_STANDATTACK:
			if (!playerThrown)
		 	{
		 		playerSprFrame = STAND_ATTACK_OFFSET;
			}
			else
			{
				playerSprFrame = STAND_ATTACK_OFFSET + ( ( playerFrameTimer/2 ) % 3 );
			} 		
			break;
					
		case PLAYERSTATE_JUMPATTACK:
			if (!playerThrown)
		 	{
		 		playerSprFrame = JUMP_ATTACK_OFFSET;
			}
			else
			{
				playerSprFrame = JUMP_ATTACK_OFFSET + ( ( playerFrameTimer/2 ) % 2 );
			} 		
			break;					

		case PLAYERSTATE_HIT:
			playerSprFrame = HIT_OFFSET;
			break;

		case PLAYERSTATE_EXITAREA:
			if( playerCanExitDown )
			{
				playerSprFrame = EXITDOWN_OFFSET + ( ( playerFrameTimer / EXITDOWN_ANIM_SPEED ) % EXITDOWN_NUM_FRAMES );
			}
			if( playerCanExitUp )
			{
				playerSprFrame = EXITUP_OFFSET + ( ( playerFrameTimer / EXITUP_ANIM_SPEED ) % EXITUP_NUM_FRAMES );
			}
			break;

		case PLAYERSTATE_USEPAN:
			playerSprFrame = STAND_OFFSET;
			if(panState == PANSTATE_ONFLOOR)
			{
				if(panDX == 0)
				{
					panSprFrame = 8 + ( (panFrameTimer/2) % 2 );
				}
				else
				{
					panSprFrame = 1 + ( (panFrameTimer/2) % 4 );
				}
			}
			else if(panState == PANSTATE_JUMPING)
			{
				if(panDY < 0)
					panSprFrame = 3;
				else
					panSprFrame = 4;
			}
			break;		
 
 		case PLAYERSTATE_CLIMBING:
			{
				int j = 0;
			
				playerSprFrame = CLIMBUP_OFFSET;
				playerSprFrame += playerFrameTimer/CLIMBUP_SPEED;
				
				if(playerSprFrame >= CLIMBUP_OFFSET+NUM_CLIMBUP_FRAMES )
				{
					playerSprFrame = CLIMBUP_OFFSET+NUM_CLIMBUP_FRAMES-1;
					j = NUM_CLIMBUP_FRAMES;
				}
				else
					j = playerFrameTimer/CLIMBUP_SPEED;
		
				if ( j == 0 )
				{
					playerMapY = playerClimbFloorY + playerSprHeight - ( playerSprHeight >> 4 ) ;
				}
				else if ( j == 1 )
				{

					playerMapY = playerClimbFloorY + ( playerSprHeight * 2 ) / 3;
				}
				else if ( j == 2 )
				{
					playerMapY = playerClimbFloorY + ( playerSprHeight  / 3 );
				}
				else if ( j == 3 )
				{
					playerMapY = playerClimbFloorY + ( playerSprHeight  / 5 );
				}
				else if ( j == 4 )
				{
					playerMapY = playerClimbFloorY + 100;
				}
				else if ( j == 5 )
				{
					playerMapY = playerClimbFloorY + 100;
				}
				else
				{
						playerMapY = playerClimbFloorY - 10;
				}		
				
				playerScreenX = playerMapX - map.mapX;
				playerScreenY	 = playerMapY - map.mapY;	
			}
			break;			

		default:
			break;
			
	}
	
	// 8 frames per sprite sheet
	int whichSprite = playerSprFrame/8;
	
	playerSprFrame %= 8;
	playerIX = playerSprFrame % NUM_SPRITES_X;
	playerIX *= playerSprWidth;
	playerIY = playerSprFrame / NUM_SPRITES_X * playerSprHeight;

	
	// flicker while invulnerable after a hit
	if ( ( ( hitTimer <= 0 ) || ( ( hitTimer & ( 1 + GameClass.thru_ticks ) ) != 0 ) ) && ( playerState != PLAYERSTATE_DEAD ) )
	{
		renderer.Renderer_DrawClippedIndexedBmpVirtual(playerSprite[whichSprite], playerScreenX-(playerSprWidth>>1), playerScreenY-playerSprHeight, playerSprWidth, playerSprHeight, playerIX, playerIY, playerDirection < 0 );
		
		if(playerState == PLAYERSTATE_USEPAN)
		{
			panIX = panSprFrame % 11;
			panIX *= panSprWidth;
			panIY = panSprFrame / 11 * panSprHeight;

			
			renderer.Renderer_DrawClippedIndexedBmpVirtual(	panSprite, panScreenX-(panSprWidth>>1), panScreenY-panSprHeight, panSprWidth, panSprHeight, panIX, panIY, panDirection > 0 );
		

		}	
	}	

	
	return true;

}

public final boolean Pan_MoveY( )
{	

	int groundY = map.Map_GetFloor(panMapX,panMapY,COLLISIONTYPE_DEMON);

	panDY += PANGRAVITY;

	if ( panDY > PLAYER_MAX_GRAVITY )
		panDY = PLAYER_MAX_GRAVITY;

	panMapY += panDY;

	if( ( panDY > 0 ) && ( ( panState != PANSTATE_DROPDOWN ) || ( panTimer > 7 ) ) && ( panMapY >= groundY ) ) 
	{
		panMapY = groundY;  	
		panDY = 0;
			
		return( true );					
	}

	return( false );
}


public final boolean Player_MoveY(  )
{	
	int groundY = map.Map_GetFloor(playerMapX,playerMapY,COLLISIONTYPE_STANDARD);

	if ( playerState == PLAYERSTATE_CLIMBING )
	{
		if( playerMapY < playerClimbFloorY )
		{
			if(afterClimbOffset)
			{
				playerMapX	+= (playerSprWidth>>2)*playerDirection;
			}	
			
			playerMapY = playerClimbFloorY;
			playerClimbFloorY = 0;

			playerDY = 0;
			afterClimbOffset = false;
			playerCanClimb = false;
			return( true );							

		}
		return( false );		
	}	
	
	
	
		if ( !playerOnFloor )
		{
			if ( playerDY < 0 )
			{
		
				playerFallTimer = 0;
			}
			else
			{
				playerFallTimer ++;
			}	
		}
		playerDY += GRAVITY;
		
		if ( playerDY > PLAYER_MAX_GRAVITY )
			playerDY = PLAYER_MAX_GRAVITY;
			
			
	playerMapY += playerDY;
	

	if ( ( ( game.debounceKeyMap & (KEY_UP | KEY_1 | KEY_3) )  != 0 ) && ( playerDY > 0 ) &&  ( !isPlayerPressUp ) )
	{
		isPlayerPressUp = true;
	}

	if( ( playerDY > 0 ) && ( ( playerState != PLAYERSTATE_DROPDOWN ) || ( playerTimer > 7 ) ) && ( playerMapY > groundY ) ) 
	{
		if( ( playerCollisionChars[LEFT_FOOT_CHAR] != Map.COLLISION_SOFT ) && ( playerCollisionChars[RIGHT_FOOT_CHAR] != Map.COLLISION_SOFT ) )
		{
		
			if(gamecontrol.stageNumber == 0 && (gamecontrol.areaNumber == 7 || gamecontrol.areaNumber == 8  || gamecontrol.areaNumber ==9 || gamecontrol.areaNumber == 10))
			{
				int groundCheck = map.Map_GetCollision(playerMapX,playerMapY - playerDY );
				if((groundCheck & Map.COLLISION_SOLID) != 0)
				{
					return( false );
				}
			}	
			playerMapY = groundY;  	
			isPlayerPressUp = false;		
			
			if ( playerDY == PLAYER_MAX_GRAVITY )
			{
				AI_Create(AI_CLOUD,playerMapX  ,playerMapY, 0,0);
			}	
			
			playerDY = 0;

			int vibrateOnDeath = 1;
			
			if ( playerFallTimer > 0 )
			{
				if ( playerFallTimer > 18 )
				{	
					if( playerFallTimer > 28 ) 
					{
						playerFallTimer = 28;
					}
					// fall damage
					if( (!menu.godMode) || (!theApp.cheats) )
					{
						playerhp -= ( playerFallTimer - 17 ) * 10;
						vibrateOnDeath = 0;
						game.GameControl_Vibrate(playerhp <= 0 ? 400 : 200);
					}
				}
		
				playerFallTimer = 0;
				playerStoneFrameCount = 0;
					
				if(playerhp <= 0 )
				{
					playerhp = 0;
					requestedPlayerState = PLAYERSTATE_CONTINUE;
						
					if( vibrateOnDeath != 0 )
						game.GameControl_Vibrate(400);

					return( false );							
				}

			}

			return( true );							
		}
		return( false );
	}
	
	if( ( isPlayerPressUp ) && ( oldPlayerDirection == playerDirection ) && ( allowToClimbUp != CLIMB_DENY ) )
	{
		playerCanClimb = true;
		if( allowToClimbUp == CLIMB_ALLOW_SIDE )
		{
			playerClimbFloorY = map.Map_GetFloor(playerMapX + ( playerSprWidth*5/8 >>1)*((playerDirection > 0)? 1:-1),playerMapY - playerSprHeight, COLLISIONTYPE_STANDARD) ;
			afterClimbOffset = true;
		}	
		else if( allowToClimbUp == CLIMB_ALLOW_LITTLE )
		{
			playerClimbFloorY = map.Map_GetFloor(playerMapX,playerMapY-playerSprHeight, COLLISIONTYPE_STANDARD);
			afterClimbOffset = false;
		}
		else
		{
			playerClimbFloorY = map.Map_GetFloor(playerMapX,playerMapY-playerSprHeight, COLLISIONTYPE_STANDARD);
			afterClimbOffset = false;
		
			if( playerClimbFloorY > playerMapY- playerSprHeight + 1000) // ledge too low to climb
			{
				playerCanClimb = false;
				playerClimbFloorY = 0;
			}
		}
	}
	else
	{
		playerCanClimb = false;
	}

	return( false );
}

	public final int Player_CreateWeapon(int itemType, int x, int y, int weaponSpec)
	{
		int newWeapon;
  		int moveType = MOVE_STONE;
		int n = 0;
		int velocity = 0;
		
		AI_LoadSprite(moveType, itemType, 0);
		newWeapon = AI_Create(itemType, x, y, ITEM_NOT_ON_GROUND | ITEM_CENTRE_Y | ITEM_IS_PLAYER_WEAPON, -1);

		// throw strength depends on how long fire was held
		if ( itemType == WEAPON_STONE )
		{

			if ( ( playerStoneFrameCount >= n ) && ( playerStoneFrameCount <  5 ) )
			{
				velocity = ( playerDirection * 8 * map.blockWidth ) >> 7;
				AI_SetValue(newWeapon,velocity,AI_DX);
			
				velocity = ( -3 * map.blockWidth ) >> 7;
				AI_SetValue(newWeapon,velocity,AI_DY);
			
			}
			
			n += 5;
			
			if ( ( playerStoneFrameCount >= n ) && ( playerStoneFrameCount <  10 ) )
			{
				velocity = ( playerDirection * 18 * map.blockWidth ) >> 7;
				AI_SetValue(newWeapon,velocity,AI_DX);
			
				velocity = ( -14 * map.blockWidth ) >> 7;
				AI_SetValue(newWeapon,velocity,AI_DY);

			}
			
			n += 5;
			
			if ( ( playerStoneFrameCount >= n ) && ( playerStoneFrameCount <  15 ) )
			{
				velocity = ( playerDirection * 30 * map.blockWidth ) >> 7;
				AI_SetValue(newWeapon,velocity,AI_DX);
			
				velocity = ( -20 * map.blockWidth ) >> 7;
				AI_SetValue(newWeapon,velocity,AI_DY);
				
			}
			
			n += 5;
			
			if ( playerStoneFrameCount >= n )
			{
				velocity = ( playerDirection * 50 * map.blockWidth ) >> 7;
				AI_SetValue(newWeapon,velocity,AI_DX);
			
				velocity = ( -16 * map.blockWidth ) >> 7;
				AI_SetValue(newWeapon,velocity,AI_DY);

			}

		}

		AI_SetValue(newWeapon, weaponSpec  ,AI_DAMAGE);
		AI_SetValue(newWeapon, playerDirection  ,AI_DIRECTION);
		
		return newWeapon;
	}



}
