/*****************************************************************************
 * Class:	Fight
 * Purpose:	Controls Wildebeast fighting gameplay
 ****************************************************************************/
public final class Fight
{
		/**
	 * Fighting variables
	 */

// Special Fighting Game
	public int				waitForSwitch	=	0;
	
	/**
	 * Number of Fight_Update calls the won result stays on screen before the fight ends by itself.
	 * Because the test post-increments waitForSwitch from 0, the exit comes on the 82nd call in
	 * the finished state if no key is pressed.
	 */
	public static final int PAUSE_AFTER_FIGHT	=	80;
	// Indices
	public static final int	FIGHT_PAN			= 0;
	/**
	 * FIGHT_PAN and FIGHT_ENEMY index every two-element fighter array. Since they are 0 and 1, XOR
	 * with 1 turns one fighter's index into the other's.
	 */
	public static final int FIGHT_ENEMY			= 1;
	
	/**
	 * Fight special effects
	 */
	public static final int CLOUD_DY			=	-200;
	
	/**
	 * Effect types are stored per slot in effectType and also index effectImage. NONE marks a free
	 * slot, so effectImage entry 0 is never loaded.
	 */
	public static final int FIGHT_EFFECT_NONE	=	0;
	public static final int FIGHT_EFFECT_CLOUD	=	1;
	public static final int FIGHT_EFFECT_BLOOD =	2;
	/**
	 * Size of the effect pool. Fight_InitEffect drops a new effect when all eight slots are busy.
	 */
	public static final int NUM_EFFECTS		  	=	8;
	public static final int EFFECT_FRAMES		=	3;
	/**
	 * EFFECT_FRAME_SPEED is a shift: each effect frame lasts 2^3 = 8 updates. A 3-frame effect is
	 * therefore live for 24 updates before its slot is freed.
	 */
	public static final int EFFECT_FRAME_SPEED	=	3;
	
	// Std fight sprites
	public int		effectX[]			= new int[NUM_EFFECTS];
	/**
	 * Per-slot state of the effect pool: screen position in virtual units, type, and an update
	 * counter from which the animation frame is derived.
	 */
	public int		effectY[]			= new int[NUM_EFFECTS];
	public int		effectType[]		= new int[NUM_EFFECTS];
	public int		effectCount[]		= new int[NUM_EFFECTS];
	/**
	 * Sprite handles indexed by effect type, with 0 meaning not loaded; Fight_Close checks this
	 * before unloading.
	 */
	public int		effectImage[]		= new int[3];
	/**
	 * Width of one effect frame, taken from the blood sheet and used for the cloud too. Effects
	 * are drawn as square tiles of this size.
	 */
	public int		effectWidth;
	public int 		enemyImage, enemyHeight;	// enemy sprite
	
	// Fight globals
	public int		fightWidth[]		= new int[2], fightFrame[]		= new int[2], enemyCount;
		
	public int		panImage, panHeight, panCount;	// Player sprite
	
	// Power meters
	public static final int POWER_BAR_WIDTH 	=	25000;	
	public static final int POWER_BAR_HEIGHT	=	5000;
	public static final int POWER_BAR_X			=	3000;
	/**
	 * Bar geometry in virtual units. The player's bar starts 3000 from the left edge, and the
	 * enemy's bar is mirrored to end 3000 from the right edge.
	 */
	public static final int POWER_BAR_Y			=	3000;

	/**
	 * fightX is each fighter's distance from screen centre. The enemy is drawn at centre plus
	 * fightX and the player at centre minus fightX minus its width, so both use the same scale
	 * mirrored. fightCount times stalk targets, and for the winner it also times the result pause.
	 */
	public int		fightX[]		= new int[2], fightTargX[]		= new int[2], fightCount[]		= new int[2];
	public int		fightPower[]	= new int[2];							
	/**
	 * Power uses a scale where 65536 is a full bar. 65535 times POWER_BAR_WIDTH still fits in an
	 * int before the >> 16 in Fight_Render.
	 */
	public int		MAX_POWER		= 65535;
	/**
	 * Height of the black strip cleared across the top of the screen before the power bars are
	 * drawn.
	 */
	public static final int POWER_DY = 10000;
	
	// Fight Logic Globals
	public static final int FIGHT_RESULT_COUNT	= 4;
	
	// Fight positioning
	public static final int FIGHT_MAX_X			= 6000;	// offset from middle
	/**
	 * Stalk targets are FIGHT_MIN_X plus a random amount limited by the 8000 span. Negative
	 * targets put a fighter past the centre line into the other's half.
	 */
	public static final int FIGHT_MIN_X			= -2000;
	
	// Fight computer decisions
	public static final int STALK_COUNT_HI		= 30;
	/**
	 * A stalk target is kept for 15 frames plus a random amount limited by 15, before a new one is
	 * picked.
	 */
	public static final int STALK_COUNT_LO		= 15;
	/**
	 * Knock-back distance added to the loser's target when a bout is decided.
	 */
	public static final int FIGHT_HIT_DX		= 2000;
	public static final int FIGHT_STALK_SPEED	= 4;
	public static final int FIGHT_ATTACK_SPEED	= 2;
	
	// Fight animations
	public static final int FIGHT_ENEMY_FOX			= 0;
	public static final int FIGHT_ENEMY_WOLVERINE	= 1;
	public static final int	FIGHT_ENEMY_SNOWCAT		= 2;
	public static final int	FIGHT_ENEMY_TERRIER		= 3;
	public static final int	FIGHT_ENEMY_MONKEY		= 4;
	public static final int	FIGHT_ENEMY_BEAR		= 5;
	public static final int	FIGHT_HITLOW			= 0;
	public static final int	FIGHT_HITHIGH			= 1;
	public static final int	FIGHT_CROUCH1			= 2;
	public static final int	FIGHT_CROUCH2			= 3;
	public static final int	FIGHT_HIT				= 4;
	/**
	 * FIGHT_HITLOW to FIGHT_HIT are column indices into each fighter's sprite strip. FIGHT_FRAMES
	 * is the number of columns Fight_initClass cuts each sheet into.
	 */
	public static final int FIGHT_FRAMES			= 5;
	
	/**
	 * The states run in order: START_BOUT waits for a key, FIGHT runs the meter arrow, ATTACK
	 * moves the winner in, RESULT pauses, and FINISHED shows the outcome. Fight_Update depends on
	 * START_BOUT and FIGHT being the two lowest values and on ++ stepping to the next state.
	 */
	public int		fightState;
	/**
	 * Floor line; fighter sprites are drawn bottom-aligned on it at fighty minus their height.
	 */
	public int		fighty;		// floor
	public static final int FIGHT_STATE_START_BOUT	= 0;
	public static final int FIGHT_STATE_FIGHT		= 1;
	public static final int FIGHT_STATE_ATTACK		= 2;
	public static final int FIGHT_STATE_RESULT		= 3;
	public static final int FIGHT_STATE_FINISHED	= 4;
	
	// Fight power drain
	public static final int FIGHT_POWER_REDUCE		= 10000;
	// Fight frame change speed
	public static final int	FIGHT_FRAME_SPEED	= 65536 / 5;
	
	// Fight animation
	public int		panX;		
	public int		enemyX;		
	/**
	 * Holds FIGHT_PAN or FIGHT_ENEMY for the last decided bout. Fight_Render reads it in the
	 * finished state to choose the text and set wonFightingGame.
	 */
	public int		fightWinner;
	
	// Offscreen map position _before_ the fight started
	public int		mapX, mapY;
	
	// Fight sweet spot
	public int		sweetSpotTargSize;
	/**
	 * Current half-width of the sweet spot on the 0..65536 meter. Fight_Render moves it toward
	 * sweetSpotTargSize once per call.
	 */
	public int		sweetSpotSize;
	/**
	 * Centre of the sweet spot on the meter, set by Fight_StartBout.
	 */
	public int		sweetSpotPosition;
	/**
	 * One of SWEET_SPOT_RED, GREEN or YELLOW; it selects a pair from sweetSpotColourShifts.
	 */
	public int		sweetSpotColour;
	
	public static final int	SWEET_SPOT_SIZE			= 5000;
	/**
	 * Brightness of each section, outermost first, so the centre is drawn brightest.
	 */
	public static final int sweetSpotColours[]		= { 0x90, 0xAC, 0xE0, 0xFE };
	public static final int SWEET_SPOT_RED			= 0, SWEET_SPOT_GREEN = 1, SWEET_SPOT_YELLOW = 2;
	/**
	 * Two multipliers per colour index: entry 2i moves the brightness into the red byte and entry
	 * 2i+1 into the green byte. Red therefore gives red only, green gives green only, and yellow
	 * gives both; for example, yellow at 0x90 gives 0x909000.
	 */
	public static final int sweetSpotColourShifts[]	= { 0x10000, 0, 0x100, 0, 0x10000, 0x100 };
	
	public static final int	SWEET_SPOT_GROW_SPEED	= 1;
	/**
	 * Number of nested rectangles that make up the sweet spot.
	 */
	public static final int SWEETSPOT_SECTIONS		= 4;
	public static final int	SWEETSPOT_STATE_GROW		= 0, 
							SWEETSPOT_STATE_SHRINK	= 1;
	
	// Fight meter variables
	public int		fightMeterButton = 1;
	/**
	 * Arrow position on the meter. It starts at -3000 each bout and moves 2000 per update while in
	 * the FIGHT state.
	 */
	public int		fightArrowX;
	public static final int	FIGHT_ARROW_MOVE_SPEED	= 2000;
	/**
	 * Also used as half the base and the height of the arrow triangle.
	 */
	public static final int MOVE_METER_DY			= 3000;
	public static final int FIGHT_ARROW_COLOUR		= 0x00FF0000;
	/*****************************************************************************		
	 * Fight_init :	Initialises Fight class
	 * Entry:			GameControl gamecontrol, int animalEnemy
	 * Exit:			void
	 ****************************************************************************/
	public final void Fight_initClass(GameControl gamecontrol, int animalEnemy )
	{
		this.gamecontrol = gamecontrol;
		this.game = gamecontrol.game;
		this.renderer = gamecontrol.renderer;
		this.theApp = gamecontrol.theApp;
		this.ai = gamecontrol.ai;
		this.map = gamecontrol.map;
		
		fightAnimal	= animalEnemy;
		
		// Save map pos off
		mapX = map.mapX;
		mapY = map.mapY - 10000;
		
		enemyImage		= renderer.RFM_ILoad( "fbs" );
		panImage		= renderer.RFM_ILoad( "fbg" );

		// Each fighter sheet is a horizontal strip of FIGHT_FRAMES equal frames, so one frame is
		// the sheet width divided by 5 and the full sheet height.
		fightWidth[ FIGHT_ENEMY ] = renderer.Renderer_GetSpriteWidthVirtual( enemyImage ) / FIGHT_FRAMES;
		enemyHeight  = renderer.Renderer_GetSpriteHeightVirtual( enemyImage ); 

		fightWidth[ FIGHT_PAN ]		= renderer.Renderer_GetSpriteWidthVirtual( panImage ) / FIGHT_FRAMES;
		panHeight				= renderer.Renderer_GetSpriteHeightVirtual( panImage ); 

	
		// Each new fight begins waiting for a key, with both fighters at full power.
		fightState			= FIGHT_STATE_START_BOUT;
		
		fightPower[ FIGHT_ENEMY ] = MAX_POWER;
		fightPower[ FIGHT_PAN ] = MAX_POWER;

		// The floor sits one map block up from the bottom of the virtual screen.
		fighty = Renderer.V_H - map.blockWidth;

		// breathe, blood pulse
		effectImage[ FIGHT_EFFECT_CLOUD ] = renderer.RFM_ILoad( "breath" );
		effectImage[ FIGHT_EFFECT_BLOOD ] = renderer.RFM_ILoad( "bloodsplat" );
		// Each effect sheet holds EFFECT_FRAMES frames side by side.
		effectWidth = renderer.Renderer_GetSpriteWidthVirtual( effectImage[ FIGHT_EFFECT_BLOOD ] ) / EFFECT_FRAMES;

		// opens the area for the fight..
		map.Map_OpenArea();
	}
	/*****************************************************************************		
	 * Fight_Update :			Controls Fighting logic				
	 * Entry:					void
	 * Exit:					boolean ( false if back to the game )
	 ****************************************************************************/
	public final boolean Fight_Update()
	{
		// Every key test in this update reads this one snapshot.
		int	keymap = game.debounceKeyMap;

		/**
		 * Pause
		 */
		if ( ( keymap & ( GameClass.KEY_SOFT2 | GameClass.KEY_CLR ) ) != 0 )
		{	theApp.pauseApp();
			// Returning true keeps the fight running; only the won-fight exit returns false.
			return true;
		}

		/**
		 * Move Wildebeest and Animal
		 */
		if ( fightState <= FIGHT_STATE_FIGHT )
		{
			// Both fighters show a crouch while stalking and during the meter; the attack and
			// result code later in the same update overwrites the frames.
			fightFrame[ FIGHT_PAN ] = FIGHT_CROUCH1;
			fightFrame[ FIGHT_ENEMY ] = FIGHT_CROUCH1;
		
			for ( int count = 0; count < 2; count++ )
			{
				fightCount[ count ] --;
				// When a fighter's counter drops below 0, it gets a fresh random target and a
				// 15..30 frame count.
				if ( fightCount[ count ] < 0 )
				{
					// Find new target x position & count range
					fightTargX[ count ]	= theApp.randomNumberLimit( FIGHT_MAX_X - FIGHT_MIN_X ) + FIGHT_MIN_X;
					fightCount[ count ] = theApp.randomNumberLimit( STALK_COUNT_HI - STALK_COUNT_LO ) + STALK_COUNT_LO;
				}

				// Move towards the target
				fightX[ count ] = CompassMIDlet.moveTowards(  fightTargX[ count ], fightX[ count ], FIGHT_STALK_SPEED );
			}
			
			if ( fightState == FIGHT_STATE_START_BOUT )
			{
				// Wait for button to begin fight
				if ( ( keymap & ( GameClass.KEY_SELECT | GameClass.KEY_SOFT1 ) ) != 0 )
				{	
					// Moves from START_BOUT to FIGHT.
					fightState++;
					fightWinner	= 0;
					
				// Sneak in a fight initialisation
					Fight_StartBout();
				}

			}
			else
			{
				// Move the fight slider bar
				fightArrowX += FIGHT_ARROW_MOVE_SPEED;
				
				// Check for button press or end of fight arrow
				if ( ( ( keymap & ( GameClass.KEY_0 << fightMeterButton | GameClass.KEY_SELECT ) ) != 0 || ( fightArrowX > 65536 ) ) )
				{
					// A hit needs the arrow within sweetSpotSize of the centre. For example, with
					// the centre at 40000, size 5000 and the arrow at 43000, the distance is 3000,
					// so the player wins.
					int distanceToHit	= CompassMIDlet.abs( fightArrowX - sweetSpotPosition );

					if ( distanceToHit < sweetSpotSize )
					{	
						sweetSpotColour	= SWEET_SPOT_GREEN;
						fightWinner			= FIGHT_PAN;
					}
					else
					{	
						sweetSpotColour	= SWEET_SPOT_RED;
						fightWinner			= FIGHT_ENEMY;
					}

					// Initialise attacking player's position
					fightTargX[ fightWinner ^ 1 ] = fightX[ fightWinner ^ 1 ] + FIGHT_HIT_DX;

					fightState++;

					// Sweet spot starts off big and shrinks
					sweetSpotSize <<= 2;
					sweetSpotTargSize = 0;
				}
			}
		}
		/**
		 * Attack!
		 */
		if ( fightState == FIGHT_STATE_ATTACK )
		{
			// Sign used to mirror effect x. Player coordinates run the opposite way from the
			// centre, so this is -1 when the player wins.
			int attackChangeX = -1;
			
			if ( fightWinner == FIGHT_ENEMY )
			{
				// Blood shed!! End of the player :(
				attackChangeX = 1;
				game.GameControl_Vibrate( 100 );
			}	
			// Breath cloud
			Fight_InitEffect( (	( fightX[ fightWinner ] + fightWidth[ fightWinner ] ) >> 1 ) * attackChangeX + ( Renderer.V_W >> 1 ), fighty - effectWidth, FIGHT_EFFECT_CLOUD );

			// A cloud is added on every attack update, so several puffs can be alive at once up to
			// the slot limit. The winner aims at minus the loser's x minus half its width, a point
			// on the loser's side of centre, because the two x values are measured in opposite
			// directions.
			fightX[ fightWinner ]	= CompassMIDlet.moveTowards( -fightX[ fightWinner ^ 1 ] - ( fightWidth[ fightWinner ^ 1 ] >> 1 ), fightX[ fightWinner ],		FIGHT_ATTACK_SPEED );
			fightX[ fightWinner ^ 1 ]	= CompassMIDlet.moveTowards(  fightTargX[ fightWinner ^ 1 ], 											fightX[ fightWinner ^ 1 ],	FIGHT_ATTACK_SPEED );

			fightFrame[ fightWinner ]	= FIGHT_HITHIGH;

			// Contact is made once the winner passes the loser's position plus a quarter of its
			// width. This point lies before the half-width target, so the attack ends before the
			// target is reached.
			if ( fightX[ fightWinner ] < -( fightX[ fightWinner ^ 1 ] + ( fightWidth[ fightWinner ^ 1 ] >> 2 ) ) )
			{	
				fightState = FIGHT_STATE_RESULT;
				fightFrame[ fightWinner ^ 1 ]	= FIGHT_HIT;
				fightCount[ fightWinner ]		= FIGHT_RESULT_COUNT;
				// Each lost bout costs 10000. From 65535 a fighter drops to 5535 after six losses
				// and below zero on the seventh, which ends the fight.
				fightPower[ fightWinner ^ 1 ]  -= FIGHT_POWER_REDUCE;
				// Blood effect
				Fight_InitEffect( ( fightX[ fightWinner ] * attackChangeX) + ( Renderer.V_W >> 1 ), fighty - (effectWidth<<1), FIGHT_EFFECT_BLOOD );
			}
		}

		// let the player enjoy the carnage
		if ( fightState == FIGHT_STATE_RESULT )
		{
			// The winner's counter, set to 4 at contact, counts down the pause before the next
			// step.
			fightCount[ fightWinner ]--;
			
			if ( fightCount[ fightWinner ] <= 0)
			{
				// Only negative power ends the fight. With steps of 10000 from 65535, power never
				// lands exactly on 0.
				if ( ( fightPower[ 0 ] < 0 ) || ( fightPower[ 1 ] < 0 ) )
					fightState = FIGHT_STATE_FINISHED;
				else
					fightState = FIGHT_STATE_START_BOUT;
			}
		}

		// display result and wait for button to carry on fighting or not
		if ( fightState == FIGHT_STATE_FINISHED )
		{
			// wonFightingGame is written by Fight_Render when it draws the finished state.
			if ( !gamecontrol.wonFightingGame )
			{
				if ( ( keymap & ( GameClass.KEY_SELECT | GameClass.KEY_SOFT1 ) ) != 0 )
				{	
					fightState = FIGHT_STATE_START_BOUT;
					
					// After a loss, a key press restarts a fresh fight at full power.
					fightPower[ 0 ] = MAX_POWER;
					fightPower[ 1 ] = MAX_POWER;
				}
			}
			else
			{
				// Leave the fight
				if ( ( keymap & ( GameClass.KEY_SELECT | GameClass.KEY_SOFT1 ) ) != 0 || waitForSwitch++ > PAUSE_AFTER_FIGHT )
				{
					// False tells the caller to leave the fight, either on a key press or after
					// PAUSE_AFTER_FIGHT updates.
					return	false;
				}				
			}
		}
		
		/**
		 * Update special effects (blood spurt)
		 */
		for ( int count = 0; count < NUM_EFFECTS; count++ )
		{
			// Effects keep animating in every state, including the result pause.
			if ( effectType[ count ] != FIGHT_EFFECT_NONE )
			{	
				// Clouds rise by 200 per update.
				if ( effectType[ count ] == FIGHT_EFFECT_CLOUD )
					effectY[ count ] += CLOUD_DY;
				effectCount[ count ] ++;
				// The slot is freed once the derived frame reaches 3, that is, after 24 updates.
				if ( ( effectCount[ count ] >> EFFECT_FRAME_SPEED ) >= EFFECT_FRAMES )
				{	
					effectType[ count ] = FIGHT_EFFECT_NONE;
				}
			}
		}
		return	true;
	}

	/*****************************************************************************		
	 * Fight_Close :						Closes fighting 
	 * Entry:					void
	 * Exit:					void
	 ****************************************************************************/
	public final void Fight_Close()
	{
		// Handles are zeroed after unloading, so a second Fight_Close does not unload them again.
		if ( enemyImage != 0 )
		{	
			renderer.RFM_IUnload( enemyImage );
			enemyImage = 0;
		}
		
		if ( panImage != 0 )
		{	
			renderer.RFM_IUnload( panImage );
			panImage = 0;
		}
		
		// Unload the special effects sprites
		if ( effectImage[ FIGHT_EFFECT_CLOUD ] != 0 )
		{	
			renderer.RFM_IUnload( effectImage[ FIGHT_EFFECT_CLOUD ] );
			effectImage[ FIGHT_EFFECT_CLOUD ] = 0;
		}
		if ( effectImage[ FIGHT_EFFECT_BLOOD ] != 0 )
		{	
			renderer.RFM_IUnload( effectImage[ FIGHT_EFFECT_BLOOD ] );
			effectImage[ FIGHT_EFFECT_BLOOD ] = 0;
		}					
		// After a win, only stage 4 moves the map on to the next area; after a loss, the area is
		// reopened.
		if ( gamecontrol.wonFightingGame )
		{
			if ( gamecontrol.stageNumber == 4 )
				map.Map_GetNextAreaAndExit( 2 );
		}
		else
		{
			// opens the area again
			map.Map_OpenArea();
		}
	}

	/*****************************************************************************		
	 * Fight_Render:				Renders Fighting Scene into Render Service frame buffer.
	 * Entry:						void
	 * Exit:						boolean
	 ****************************************************************************/
	public final boolean Fight_Render()
	{
		int	imageX;
		int	imageY;
		
		int	softKeys;
		String str;
		
		// Enemy
		imageX	= ( ( fightFrame[ FIGHT_ENEMY ]		* 	fightWidth[ FIGHT_ENEMY ] ) );
		// The enemy is drawn rightwards from the centre, and its source column is frame times
		// frame width.
		renderer.Renderer_DrawClippedIndexedBmpVirtual( enemyImage, ( Renderer.V_W >> 1 ) +  fightX[ FIGHT_ENEMY ],	fighty - enemyHeight,
										fightWidth[ FIGHT_ENEMY ],	enemyHeight, imageX, 	0, false );

		// Player							
		imageX	= ( ( FIGHT_FRAMES - fightFrame[ FIGHT_PAN ] - 1 )	* 	fightWidth[ FIGHT_PAN ] );
		// The player's sheet is read in reverse column order: crouch (2) uses column 2, and high
		// hit (1) uses column 3.
		renderer.Renderer_DrawClippedIndexedBmpVirtual( panImage, ( Renderer.V_W >> 1 ) - fightX[ FIGHT_PAN ] - fightWidth[ FIGHT_PAN ], fighty - panHeight,
				fightWidth[ FIGHT_PAN ], panHeight, imageX, 0, false );

		// Power meters
		renderer.Renderer_FillRectVirtual( 0, 0, Renderer.V_W, POWER_DY, 0 );
		
		// The player's green bar fills from the left. Its width is power * 25000 >> 16, so full
		// power 65535 gives 24999.
		Fight_DrawPowerBar( POWER_BAR_X,
						POWER_BAR_Y,
						0, fightPower[ FIGHT_PAN ] * POWER_BAR_WIDTH  >> 16 );

		// The enemy's green bar is inset so that it stays right-aligned. For example, power 32768
		// gives a width of 12500 and an inset of 12500.
		imageX	= fightPower[ FIGHT_ENEMY ] * POWER_BAR_WIDTH >> 16;
		Fight_DrawPowerBar( Renderer.V_W - POWER_BAR_X - POWER_BAR_WIDTH,
						POWER_BAR_Y,
						POWER_BAR_WIDTH - imageX, imageX );

		
		// Sweet spot flash bar
		renderer.Renderer_FillRectVirtual( 0, 0, Renderer.V_W, POWER_BAR_Y, 0 );
				
		// The section step uses the size from before this frame's shrink.
		imageY			= sweetSpotSize / SWEETSPOT_SECTIONS;
		imageX			= sweetSpotColourShifts[ sweetSpotColour << 1 ];
		int colourShift	= sweetSpotColourShifts[ ( sweetSpotColour << 1 ) + 1 ];
		
		// Shrink sweet spot
		sweetSpotSize = CompassMIDlet.moveTowards( sweetSpotTargSize, sweetSpotSize, SWEET_SPOT_GROW_SPEED );

		// Sections are drawn widest first, so each narrower, brighter one is painted over the
		// last. With a size of 5000 the half-widths are 5000, 3750, 2500 and 1250.
		for ( int count = 0; count < SWEETSPOT_SECTIONS; count++ )
		{	
			int fightMeterDY = sweetSpotSize - count * imageY;
			// The colour is the section brightness times the red multiplier plus the brightness
			// times the green multiplier.
			renderer.Renderer_FillRectVirtual( sweetSpotPosition - fightMeterDY, 0,  fightMeterDY << 1, POWER_BAR_Y,  sweetSpotColours[ count ] * imageX + sweetSpotColours[ count ] * colourShift );
		}
		int		tx0, ty0, tx1, ty1, tx2, ty2;
		
		if ( fightState == FIGHT_STATE_FIGHT )
		{
			// The triangle's apex sits at the top of the strip at the arrow's x, and its 6000-wide
			// base lies on y 3000.
			tx0		= fightArrowX;
			ty0	= 0;
			tx1	= fightArrowX - MOVE_METER_DY;
			ty1	= MOVE_METER_DY;
			tx2	= fightArrowX + MOVE_METER_DY;
			ty2	= MOVE_METER_DY;
			
			renderer.Renderer_FillTriVirtual(tx0, ty0, tx1, ty1, tx2, ty2, FIGHT_ARROW_COLOUR );
		}
		
		// Bounding box
		renderer.Renderer_DrawRect( 0, Renderer.convertToBuild( 0 ), 175, Renderer.convertToBuild( POWER_BAR_Y ), 0x00FFFFFF );
		
		// Effects
		for ( int count = 0; count < NUM_EFFECTS; count++ )	
		{
			if ( effectType[ count ] != FIGHT_EFFECT_NONE )
			{
				// The frame index (0..2) comes from the counter shifted by 3, and the source x
				// picks that column.
				imageY = effectCount[ count ] >> EFFECT_FRAME_SPEED;
				imageX = imageY * effectWidth;
				renderer.Renderer_DrawClippedIndexedBmpVirtual( effectImage[ effectType[ count ] ],
							effectX[ count ], effectY[ count ], effectWidth, effectWidth, imageX, 0, false );
			}
		}
		
		// Setting wonFightingGame here decides whether Fight_Update restarts the fight or exits.
		if ( fightState == FIGHT_STATE_FINISHED )
		{
			if ( fightWinner == FIGHT_ENEMY )
			{
				str = game.gameStrings[ GameClass.TEXT_FIGHTLOST ];	// defeat
				gamecontrol.wonFightingGame = false;
			}
			else
			{
				str = game.gameStrings[ GameClass.TEXT_FIGHTWON ];	// victory
				gamecontrol.wonFightingGame = true;
			}			
			renderer.Renderer_DrawTextMultipleVirtual( str, Renderer.RTA_XC | Renderer.RTA_YC, Renderer.BLACK, 0, 0, 0 );

		}

		// soft keys

		softKeys = 0xA;
		if ( fightState == FIGHT_STATE_START_BOUT )
		{
			softKeys = 0xA | 0x50000;
		}
		else if ( fightState == FIGHT_STATE_FINISHED )
		{
			if ( fightWinner == FIGHT_ENEMY )
				softKeys =        0x10006;
			else
				softKeys = 0xA | 0x10000;
		}
		// The menu bar is drawn bottom-aligned under the soft keys.
		int barHeight = renderer.Renderer_GetSpriteHeightVirtual( gamecontrol.hudMenubar );
		renderer.Renderer_DrawBmpVirtual( gamecontrol.hudMenubar, 0, Renderer.V_H-barHeight );
		renderer.Renderer_DrawSoftKeys( softKeys, 0 );
		
		return true;
	}
	/*****************************************************************************		
	 * Fight_DrawPowerBar :				Draw fighting power bar			
	 * Entry:					int x, int y, int powerInset, int powerWidth 
	 * Exit:						void
	 ****************************************************************************/
	public final void Fight_DrawPowerBar( int x, int y, int powerInset, int powerWidth )
	{
		// The full bar is filled red as the lost part, then green for powerWidth from
		// x+powerInset, and finally outlined in white.
		renderer.Renderer_FillRectVirtual( x, y, POWER_BAR_WIDTH, POWER_BAR_HEIGHT, 0x00FF0000 );

		renderer.Renderer_FillRectVirtual( x + powerInset, y, 
									powerWidth, POWER_BAR_HEIGHT, 0x0000FF00 );
		
		renderer.Renderer_DrawRectVirtual( x, y , POWER_BAR_WIDTH, POWER_BAR_HEIGHT, 0x00FFFFFF );
	}
	/*****************************************************************************		
	 * Fight_StartBout :				Starts fighting with bigger sweep spot														
	 * Entry:					None
	 * Exit:						void
	 ****************************************************************************/
	public final void Fight_StartBout()
	{
		// Setup sweet spot position & init fight meter
		sweetSpotPosition	= theApp.randomNumberLimit( 25000 ) + 32000;
		// The arrow begins 3000 left of the meter, so the triangle slides into the strip. The
		// sweet-spot centre is 32000 plus a random amount limited by 25000.
		fightArrowX	= -MOVE_METER_DY;
		// With 5, the extra key accepted alongside SELECT is KEY_0 shifted left by 5.
		fightMeterButton 	= 5;
		// Starting at 0 with a target of 5000 makes the spot open up as Fight_Render grows it.
		sweetSpotSize = 0;
		sweetSpotTargSize	= SWEET_SPOT_SIZE;
		sweetSpotColour	= SWEET_SPOT_YELLOW;
	}
	/*****************************************************************************		
	 * Fight_InitEffect :				Initialises special effect (breathy cloud etc)														
	 * Entry:					int x, int y, int type
	 * Exit:						void
	 ****************************************************************************/
	public final void Fight_InitEffect( int x, int y, int type )
	{
	// The effect takes the first free slot in index order; if none is free, it is dropped.
	int	count	= 0;
			
		for ( count = 0; count < NUM_EFFECTS; count ++ )
		{
			if ( effectType[ count ] == FIGHT_EFFECT_NONE )
			{	
				effectType[ count ]	= type;
				effectX[ count ]	= x;
				effectY[ count ]	= y;
				// Resetting the counter restarts the animation at frame 0.
				effectCount[ count ] = 0;
				break;
			}
		}
	}
	/**
	 * These references are set from gamecontrol in Fight_initClass, so that call must come before
	 * any other method.
	 */
	public GameControl gamecontrol;
	public GameClass game;
	public Renderer renderer;
	public Map map;	
	public CompassMIDlet theApp;
	public AI ai;
	public int fightAnimal;
}
