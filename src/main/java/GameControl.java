// Top-level game state machine: switches between play, menus, cut scenes and the fight,
// and draws the heads-up display and the loading screen.
public final class GameControl
{
	public CompassMIDlet theApp;
	public Renderer renderer;
	public Fight fight;
	public Cut cut;
	public Map map;
	public AI ai;
	public GameClass game;
	public Menu menu;
	
	public final static int 
	eGameControlState_Normal=0
	,eGameControlState_Menu=1
	,eGameControlState_Event=3
	,eGameControlState_Continue=4
	,eGameControlState_CutScene=5
	,eGameControlState_GameOver=6
	,eGameControlState_Cut=8
	,eGameControlState_Fight = 9
	;

	/**
	 * Read when the fight in stage 4, area 0 ends: if set, the combat-won event is recorded and a
	 * cut scene follows; if clear, the player is sent back to the stage's start area.
	 */
	public boolean wonFightingGame;

	public final static int				//event numbers, stored as bits in eventsCompleted
	EVENT_COLLECT_KEY = 0,
	EVENT_LYRA_AND_PAN = 1,
	EVENT_COLLECT_COURAGE = 2,
	EVENT_COLLECT_ARMOUR = 3,
	EVENT_MEET_IOREK = 4,
	EVENT_TOUCH_IOREK = 5,
	EVENT_CUTSCENE = 6,
	EVENT_IOREK_COMBAT = 7,
	EVENT_ALCOVE = 8,
	EVENT_DOCK_LOCK_UNLOCKED = 9,
	EVENT_LOCK_CUT_SCENE_PLAYED = 10,
	EVENT_BEWARE_WITCHES = 11,
	EVENT_IOREK_WON_COMBAT = 12,
	EVENT_ICFINAL_A = 13,
	EVENT_ICFINAL_B = 14,
	EVENT_ICFINAL_C = 15,
	NUM_EVENTS = 16;
		
	/**
	 * Holds one bit per event, indexed by the EVENT_ numbers; with 16 events the size is
	 * (16+31)/32 = 1 int.
	 */
	public int eventsCompleted[]=new int[(NUM_EVENTS+31)/32];

	public final static int CUTSCENE_NUM_STAGE_CUTSCENES=4;	//max number of cut scenes per stage
	
	public final static byte
	ccsOffsetA = 13,
	ccsOffsetB = 6,
	ccsOffsetC = 0,
	ccsOffsetD = 8,
	ccsOffsetE = 0,
	ccsOffsetF = 8,
	ccsOffsetG = 0;
	
	/**
	 * Entries are groups of three shorts, and the first match wins. Example: 16640 = 2<<13 | 4<<6
	 * | 0 is stage 4, area 0 with flag bit 2 (combat); 514 = 2<<8 | 2 is event code 2 with data 2;
	 * its text id is 14. Flag bit 1 marks a final scene.
	 */
	public static final short
		customCutScenes[]={ //per scene: flags<<13 | stage<<6 | area, event code<<8 | event data, text id
		0, 7442, 1,
		0, 1030, 2,
		0, 2823, 3,
		1, 3334, 17,
		8193, 7944, 4,
		2, 5405, 11,
		128, 26384, 5,
		128, 23570, 12,
		128, 257, 13,
		
		128, 19986, 6,
		129, 22290, 6,
		131, 786, 6,
		130, 15378, 6,
		131, 28690, 6,
		
		8325, 28178, 7,
		133, 28434, 8,
		
		8647, 1799, 7,

		256, 272, 9,
		257, 15, 10,
		
		16640, 514, 14,
		
		257, 0, 16,
		256, 0, 15,
		258, 1799, 18,
		258, 2056, 19,
		8450, 2313, 20,
		};
	
	public byte areaNumber=0;
	public byte stageNumber=1;
	public short levelNumber=0;
	public byte remapAreaNumber=0,remapStageNumber=0;
	/**
	 * A value of -1 means no pending change; any other value makes the next Normal update unload
	 * the current area and open this one.
	 */
	public byte forceNewArea=-1,forceNewStage=-1;
	public byte forcedDirection;
	
	public int gameState;
	
  	/**
  	 * Both flags and the text id are filled in by GameControl_StartCustomCutScene and read when
  	 * the Cut state opens and closes.
  	 */
  	public boolean  cutSceneFinalFlag=false;
  	public boolean  cutSceneCombatFlag=false;
  	public short  cutSceneTextId=0;
  	
	public final static byte 
		FORCED_OFF_TOP = 0
		,FORCED_OFF_LEFT = 1
		,FORCED_OFF_RIGHT = 2
		,FORCED_OFF_BOTTOM = 3;

	public byte currentEvent = 0,eventPages = 0,eventScreen = 0;

	public boolean isSave;

	public int oldLevelXOffset;
	
	public int newLevelPlayerScreenY,newLevelPlayerScreenX,levelDirection,newLevelScreenY,newLevelScreenX;
	
	public int oldLevelXAdjust,oldLevelYAdjust;
	
	public final static int
	  STATS_PLAYER_STATS	= 0;

	/**
	 * State changes are requested by writing nextGameControlState; GameControl_Update applies them
	 * at its start, so a request made during a frame takes effect on the next update.
	 */
	public int	currentGameControlState,nextGameControlState;
	public long	gameStartTime;
	public long	gameTime;
	public int		percentCompleted;
	
	public boolean bStartGame=true;
	
	/**
	 * Must run before GameControl_OpenGame, which uses renderer, game and menu; ai and map are
	 * cleared so that OpenGame builds fresh ones.
	 */
	public final void	GameControl_InitClass(CompassMIDlet app)
	{
		ai = null;
		map = null;
		theApp = app;
		renderer = theApp.renderer;
		game = theApp.game;			
		menu = theApp.menu;
		
	}	
	
	public final boolean	GameControl_OpenGame()
	{
		// While set, the loading counter reaching zero does not pause the app, even if a pause
		// arrived during loading.
		bStartGame=true;
		renderer.Renderer_translateScene( true);

		try{		

		// Raises the loading nesting count; the finally block lowers it again, even when loading
		// throws.
		updateLoadingScreen(1);
		
		theApp.zeroIntArray(eventsCompleted);

		renderer.RFM_Open();		

		gameState = eGameControlState_Normal;

		if(map ==null)map = new Map();
		if(ai ==null)ai = new AI();
		ai.newGame=true;
		ai.Player_initClass(this);
		map.Map_initClass(this);
		// Map and player must be initialised first, because stage setup runs on both.
		map.Map_SetupStage(game.startFromStage);
		updateLoadingScreen();

		game.gameSave(false);

		ai.Player_OpenGame();
		updateLoadingScreen();
		// Called only now because Hud_initClass copies the map reference, which exists only after
		// the lines above.
		Hud_initClass(this);
		Hud_OpenGame();
		ai.AI_OpenGame();
		
		updateLoadingScreen();

		// GameControl_OpenArea switches translation on and off itself, so it is switched back on
		// afterwards for the remaining loading steps.
		renderer.Renderer_translateScene( false);
		GameControl_OpenArea();
		
		renderer.Renderer_translateScene( true);
		
		currentGameControlState = eGameControlState_Normal;
		gameStartTime = System.currentTimeMillis();
		forceNewArea = -1;
		forceNewStage = -1;
		
		// This sets nextGameControlState to Event, but the lines below overwrite it with Normal,
		// so only the event number and page count remain.
		GameControl_StartEvent(0,3);
		updateLoadingScreen();
		nextGameControlState = eGameControlState_Normal;
		currentGameControlState = nextGameControlState;

		}
		catch(Throwable t)
		{

			// Any failure replaces the loading caption with the exception text, which the loading
			// screen then displays.
			game.gameStrings[GameClass.TEXT_LOADING] = t.toString();
		}
		finally
		{
			updateLoadingScreen(-1);
		}
 		renderer.Renderer_translateScene( false);
		bStartGame=false;
		return true;
	}
	
	public final boolean GameControl_Close()
	{
		map = null;
		ai.enemySpec =null;
		ai = null;
		Hud_Close();
		return true;			
	}

	public final boolean	GameControl_Update()
	{
		// Only demo play outside menus advances gameTime; otherwise gameStartTime is moved forward
		// so that gameTime stays frozen while paused or in menus.
		if (theApp.demoMode &&
				currentGameControlState != eGameControlState_Menu && 
				currentGameControlState != eGameControlState_Continue)
		{ 
			gameTime = System.currentTimeMillis() - gameStartTime;
		}
		else
		{
			gameStartTime = System.currentTimeMillis() - gameTime;
		}
		// After 60 s of demo play the trial ends once; the Normal state then resets the player and
		// opens in-game menu 27.
		if (!trailOver && gameTime > 60000L && theApp.demoMode)
		{
			trailOver = true;
			nextGameControlState = eGameControlState_Normal;
		} 

		if(nextGameControlState != currentGameControlState)
		{

			// The menu is kept open only when the next state is itself menu-driven.
			if (nextGameControlState !=eGameControlState_Menu &&
					nextGameControlState !=eGameControlState_GameOver &&
						nextGameControlState != eGameControlState_Continue)menu.Menu_Close();
			
			if(currentGameControlState == eGameControlState_Fight )
			{
				fight.Fight_Close();
				fight = null;
				if( stageNumber == 4  && areaNumber == 0)
				{
					if( wonFightingGame )
					{
						GameControl_SetEventCompleted(GameControl.EVENT_IOREK_WON_COMBAT);
	 					// This sets nextGameControlState to Cut, and the assignment below applies
	 					// it in this same update, so the cut scene starts at once.
	 					GameControl_StartCustomCutScene(4,0,0,0);
					}
					else 
					{
						// After a lost fight, the player restarts at the stage's start area
						// through a forced area change on the next Normal update.
						ai.newGame=true;
						forceNewArea = map.startArea[stageNumber];
	 					forceNewStage = stageNumber;
						nextGameControlState = eGameControlState_Normal;
					}
				}
			}
			
			if(currentGameControlState == eGameControlState_Cut)
			{
				cut.Cut_Close();
				cut = null;
				if( cutSceneFinalFlag )
				{
					// Unlocks stages: stage 4 sets 5; otherwise, for example, stage 1 with
					// availableStage -1 becomes 0 and then 2, and a value already above the stage
					// is left alone.
					if(stageNumber == 4) game.availableStage = 5;
					else 
					{
						if(game.availableStage == -1) game.availableStage = 0;
						if(game.availableStage <= stageNumber)
							game.availableStage += 2;
					}
					game.gameSave(false);
					game.openStartGame = stageNumber != 4;
					
					game.nextState = GameClass.eGameState_Frontend;
					nextGameControlState = GameControl.eGameControlState_Menu;
					menu.Menu_SetMenu(Menu.Menu_StartGame);

				}
				else
				{
					if(stageNumber == 4 && areaNumber == 0 && !GameControl_IsEventCompleted(GameControl.EVENT_IOREK_WON_COMBAT) )
					{
						// Only a cut scene flagged as combat leads into the fight.
						if( cutSceneCombatFlag )
						{
							cutSceneCombatFlag = false;
							nextGameControlState = eGameControlState_Fight;
							renderer.Renderer_drawIngameBackground();
						}
					}
					else
						if(stageNumber == 4 && areaNumber == 1 && !GameControl_IsEventCompleted(GameControl.EVENT_BEWARE_WITCHES) )
						{
		 					GameControl_SetEventCompleted(GameControl.EVENT_BEWARE_WITCHES);
		 					// Matches the table entry 257, 0, 16, so cut text 16 plays in this
		 					// same update.
		 					GameControl_StartCustomCutScene(4,1,0,0);
						}
				}
			}
			// Any state requested above, including a cut scene started while closing a previous
			// one, is applied here before the new state's object is built.
			currentGameControlState = nextGameControlState;
			if(currentGameControlState == eGameControlState_Fight )
			{
				renderer.Renderer_translateScene( true);
				
				// Fight construction is wrapped as a long operation with scene translation on.
				renderer.beginLongOperation();
								
				fight = new Fight();
		
				fight.Fight_initClass(this,1);
				
				renderer.endLongOperation();
				
				renderer.Renderer_translateScene( false);
				renderer.Renderer_drawIngameBackground();
				

			}
			if(currentGameControlState == eGameControlState_Cut )
			{
				cut = new Cut();
				cut.Cut_initClass(this,cutSceneFinalFlag,cutSceneTextId);
			}
		}
		
		switch(currentGameControlState)
		{
			case eGameControlState_Normal:
				{ 	
					if(forceNewArea != -1)
					{
						// The request is copied and cleared before the area changes, so it runs
						// only once.
						byte area = forceNewArea;
						byte stage = forceNewStage;
						forceNewArea = -1;
						forceNewStage = -1;
						unloadArea();
						areaNumber = area;
						stageNumber = stage;
						GameControl_OpenArea();
					}

					// Either soft key 2 or the clear key pauses the app.
					if((game.debounceKeyMap &(GameClass.KEY_SOFT2 | GameClass.KEY_CLR)) != 0)
  					{   	
						 theApp.pauseApp();
  					}	

					if (theApp.cheats)
					{ 	
						if((game.debounceKeyMap & (GameClass.KEY_SELECT | GameClass.KEY_5)) !=0 && AI.DEBUG_CAMERA)
						{ 	
							AI.DEBUG_CAMERA = false;
							AI.debugCamera = 0;
							// The bits are cleared so that later handling in this update does not
							// also react to the same press.
							game.debounceKeyMap &= ~(GameClass.KEY_SELECT | GameClass.KEY_5);
						}
					}


		// trailOver stays set here, so every return to Normal reopens the menu.
		if (trailOver)
		{
			ai.Player_Reset();
			menu.fromGameMenu = false;
			GameControl_InitInGameMenu(27);
		}
		
						// Order matters: the map updates first, then the other actors, then the
						// player.
						map.Map_Update();
						
						ai.AI_Update();
						
						ai.Player_Update();
			
			// This is the only path that returns false.
			if(!renderer.isShown())
				return false;

				break;
			}
			case eGameControlState_Menu:
			case eGameControlState_GameOver:
				if (!menu.Menu_Update())
				{
					nextGameControlState = eGameControlState_Normal;
				}
				break;
			case eGameControlState_Continue:
				if (!menu.Menu_Update())
				{
					nextGameControlState = eGameControlState_Normal;						
					ai.Player_Reset();
					// The player resumes at the start area of the current stage; the area is
					// loaded through the forced-change path on the next Normal update.
					areaNumber = map.startArea[stageNumber];
					forceNewArea = areaNumber;
					forceNewStage = stageNumber;
				}
				break;
			
			case eGameControlState_CutScene:
				if (!menu.Menu_Update())
				{
					nextGameControlState = eGameControlState_Normal;
				}
				break;
			case eGameControlState_Cut:
				cut.Cut_Update();
				break;
			case eGameControlState_Fight:
				if (!fight.Fight_Update())
				{
					nextGameControlState = eGameControlState_Normal;
				}
				break;
		}
	return true;
	}
	
	
	public final boolean	GameControl_Render()
	{
		switch(currentGameControlState)
		{
			case eGameControlState_Normal:
				// The frame is skipped while a switch to Cut, Fight, Menu or the frontend is
				// pending.
				if ( nextGameControlState != eGameControlState_Cut && nextGameControlState != eGameControlState_Fight &&  nextGameControlState != eGameControlState_Menu && game.nextState != GameClass.eGameState_Frontend )
				{
					renderer.Renderer_translateScene( true);
					if(stageNumber == 2)renderer.bgColor = 0x8f;
					else if(stageNumber == 4)renderer.bgColor = 0x57dfb7;
					else renderer.bgColor = 0xd3e3ff;
					renderer.Renderer_ClearScreen();
					renderer.bgColor = 0;
					
					map.Map_RenderLayer(1);	
					// When layer 2 is drawn in front, the actors are drawn before it so that layer
					// 2 covers them; otherwise they appear on top of it.
					if (map.layer2drawInFront)
					{	
						ai.AI_Render(0);//render AIs
						ai.Player_Render();	

						map.Map_RenderLayer(2);
					}
					else
					{
						map.Map_RenderLayer(2);
						ai.AI_Render(0);//render AIs
						ai.Player_Render();	
					}
			
					Hud_Render();			
					renderer.Renderer_translateScene( false);
					renderer.Renderer_drawIngameBackground();
				}
				break;
			case eGameControlState_Event:
				break;
			case eGameControlState_Cut:
				cut.Cut_Render();
				break;
			case eGameControlState_Fight:
				renderer.Renderer_translateScene( true);
				renderer.bgColor = 0x57dfb7;	
				renderer.Renderer_ClearScreen();
				renderer.bgColor = 0;
				map.Map_RenderLayer(1);	
				fight.Fight_Render();

				renderer.Renderer_translateScene( false);
				renderer.Renderer_drawIngameBackground();
				break;
			// The Menu, GameOver, Continue and CutScene states are all drawn by the menu.
			default:
				menu.Menu_Render();
				break;
		}
	return true;
	}
	
	public final void unloadArea()
	{
		ai.AI_UnloadArea();
		map.Map_UnloadArea();
	}
	/**
	 * Unlike SetContinue, this does not call Menu_Open first.
	 */
	public final void SetGameOver()
	{
		menu.Menu_SetMenu(Menu.Menu_GameOver);
		nextGameControlState = eGameControlState_GameOver;
	}
	public final void SetContinue()
	{
		menu.Menu_Open();
		menu.Menu_SetMenu(Menu.Menu_Continue);
		nextGameControlState = eGameControlState_Continue;
	}
	
	/**
	 * Values are narrowed to byte; the state switches to Event on the next update.
	 */
	public final void GameControl_StartEvent(int eventNumber, int eventPages)
	{
		currentEvent = (byte)eventNumber;
		this.eventPages = (byte)eventPages;	
		nextGameControlState = eGameControlState_Event;
		eventScreen = 0;
	}
	
	/**
	 * Loading here nests inside any outer loading count, for example 1 to 2 and back to 1 when
	 * called from GameControl_OpenGame.
	 */
	public final void GameControl_OpenArea()
	{
		renderer.Renderer_translateScene( true);
		try{
			updateLoadingScreen(1);
		map.Map_OpenArea();
		updateLoadingScreen();
					
		ai.AI_OpenArea();
		updateLoadingScreen();
		
		ai.Player_OpenArea();
		updateLoadingScreen();
		
		}
		catch(Throwable t)
		{
				game.gameStrings[GameClass.TEXT_LOADING] = t.toString();
		}
		finally
		{
			updateLoadingScreen(-1);
		}

		renderer.Renderer_translateScene( false);
		
	}	
	/**
	 * These are virtual screen coordinates and colours used by the text box.
	 */
	public final static int TEXT_BOX_X = 1000;
	public final static int TEXT_BOX_Y = 1000;
	public final static int TEXT_BOX_BORDER = 500;
	public final static int TEXT_BOX_BACK_COLOUR = 0x8080;
	public final static int TEXT_BOX_COLOUR = 0xFFFFFF;
	/**
	 * Counted in calls to Hud_DrawTextBox, each of which uses one tick.
	 */
	public final static int TEXT_BOX_ON_TIME = 120;
	
	
	
	public final void	GameControl_InitInGameMenu(int menuNum)
	{
		menu.Menu_Open();
		menu.Menu_SetMenu(menuNum);
		nextGameControlState = eGameControlState_Menu;
	}



/**********************************************************************************************************************************
Here begin heads-up-display functions
**********************************************************************************************************************************/
	public GameControl gamecontrol;
	public int	hudX,hudY;

	/**
	 * These hold image handles returned by RFM_ILoad.
	 */
	public int hudstoneSprite,hudIorekArmorParts[]=new int[4],hudMenubar;


	/**
	 * Zero means not yet loaded; Hud_Render loads each image the first time it is needed.
	 */
	public int
		hudKey = 0,
		hudIorekBelly = 0,
		hudIorekFoot = 0,
		hudIorekHand = 0,
		hudIorekHead = 0,
		hudIorekBrain = 0;
		
	public	String  Hud_TextBoxString = null;
	public int     Hud_TextBoxTimer,textBoxLeftSprite,textBoxRightSprite,textBoxMidSprite;
	
	/**
	 * GameControl_OpenGame passes this object itself, so these fields end up pointing at the
	 * objects that are already set.
	 */
	public final void Hud_initClass(GameControl gamecontrol)
	{
		this.gamecontrol = gamecontrol;
		renderer = gamecontrol.renderer;
		theApp = gamecontrol.theApp;
		map = gamecontrol.map;
		game = gamecontrol.game;		
	}

	public final void	Hud_OpenGame()
	{
		hudstoneSprite = renderer.RFM_ILoad("sticon");
		hudMenubar = renderer.RFM_ILoad("menubar");
	}
	public final void	Hud_OpenArea()		
	{
		Hud_TextBoxTimer = 0;
		Hud_TextBoxString = null;
	}
		
	public final void Hud_Render()
	{
		int a;

 		// Places the menubar flush with the bottom of the virtual screen.
 		int sY = Renderer.V_H  - renderer.Renderer_GetSpriteHeightVirtual(hudMenubar);	
		renderer.Renderer_DrawBmpVirtual(hudMenubar,0,sY);
		int h = renderer.Renderer_GetFontHeightVirtual();
 		int textBorder = 500;
 		int y = Renderer.V_H - h;
 		y+=(textBorder);

		 renderer.Renderer_DrawTextVirtual(game.gameStrings[GameClass.TEXT_PAUSE]+" ",Renderer.RTA_XR,0xFFFFFF ,900,y);

		// The stone icons start 900 units to the right of the pause label.
		int x = 900 + Renderer.convertToVirtual(renderer.Renderer_GetStringWidth(game.gameStrings[GameClass.TEXT_PAUSE])) + 900;

		int s = renderer.Renderer_GetSpriteHeightVirtual(hudMenubar);
		s += renderer.Renderer_GetSpriteHeightVirtual(hudstoneSprite);
		s >>=1;
		// Centres the stone icons vertically on the menubar: V_H minus half the sum of the two
		// heights.
		sY = Renderer.V_H  - s;

 		// One icon is drawn per 5 frames, with each icon 4000 units apart; for example, 12 frames
 		// draws 2 icons, at x+4000 and x+8000.
 		int count=ai.playerStoneFrameCount/5;
		for(a = 1;a<=count;a++)
		{
			renderer.Renderer_DrawBmpVirtual(hudstoneSprite,x+a*4000,sY);
		}

		//health bar above the menu bar
		a = renderer.Renderer_GetSpriteHeight(hudMenubar);
		// These are buffer pixels, not virtual units: a black strip 4 pixels high sits just above
		// the menubar.
		a = Renderer.B_H - a - 4;
		renderer.Renderer_FillRect(0,a,Renderer.B_W,4,0);
		a+=1;
		// The inner bar scales to 174 pixels; for example, 50 of 100 hp gives a width of 87.
		renderer.Renderer_FillRect(1,a,(ai.playerhp *174)/ai.playermaxhp,2,0xF7D76B);

		// The belly image is always loaded because its size sets the row's layout, even when that
		// piece isn't owned.
		if( hudIorekBelly == 0)
			hudIorekBelly = renderer.RFM_ILoad("hud_iorek_belly");
		a = renderer.Renderer_GetSpriteHeight(hudMenubar);
		a += renderer.Renderer_GetSpriteHeight(hudIorekBelly);
		y = (Renderer.B_H - (a >> 1) );
		int w = renderer.Renderer_GetSpriteWidth(hudIorekBelly);
		// Starts one width left of 8 so that the first x+=w draws at 8; each later icon moves
		// right by the belly width.
		x = 8 - w;
		// The key shows only after it is collected and before the lock cut scene has played.
		if( GameControl_IsEventCompleted(EVENT_COLLECT_KEY) && !GameControl_IsEventCompleted(EVENT_LOCK_CUT_SCENE_PLAYED) )
			{
			if( hudKey == 0)
				hudKey = renderer.RFM_ILoad("hud_key");
			renderer.Renderer_DrawBmp( hudKey, x+=w, y);
		}
		a = 1;
		// Armour bits 1, 2, 4, 8 and 16 map to belly, foot, hand, head and brain, in draw order.
		if( (AI.playerHasYorekArmor & a) != 0)
		{
			renderer.Renderer_DrawBmp( hudIorekBelly, x+=w, y);
		}
		if( (AI.playerHasYorekArmor & (a<<=1)) != 0)
		{
			if( hudIorekFoot == 0)
				hudIorekFoot = renderer.RFM_ILoad("hud_iorek_foot");
			renderer.Renderer_DrawBmp( hudIorekFoot, x+=w, y);
		}
		if( (AI.playerHasYorekArmor & (a<<=1)) != 0)
		{
			if( hudIorekHand == 0)
				hudIorekHand = renderer.RFM_ILoad("hud_iorek_hand");
			renderer.Renderer_DrawBmp( hudIorekHand, x+=w, y);
		}
		if( (AI.playerHasYorekArmor & (a<<=1)) != 0)
		{ 
			if( hudIorekHead == 0)
				hudIorekHead = renderer.RFM_ILoad("hud_iorek_head");
			renderer.Renderer_DrawBmp( hudIorekHead, x+=w, y);
		}
		if( (AI.playerHasYorekArmor & (a<<=1)) != 0)
		{
			if( hudIorekBrain == 0)
				hudIorekBrain = renderer.RFM_ILoad("hud_iorek_brain");
			renderer.Renderer_DrawBmp( hudIorekBrain, x+=w, y);
		}

	}
	
	public final void Hud_Close()
	{
		renderer.RFM_IUnload(hudMenubar );
		renderer.RFM_IUnload(hudstoneSprite);
		renderer.RFM_IUnload(hudKey);
		renderer.RFM_IUnload(hudIorekBelly);
		renderer.RFM_IUnload(hudIorekFoot);
		renderer.RFM_IUnload(hudIorekHand);
		renderer.RFM_IUnload(hudIorekHead);
		renderer.RFM_IUnload(hudIorekBrain);
	}

	public final void Hud_InitTextBox(String msg)
	{
		// Empty messages are ignored, leaving any current box untouched.
		if(msg.compareTo("")!=0 )	
		{
			Hud_TextBoxString = msg;
			Hud_TextBoxTimer = TEXT_BOX_ON_TIME;
		}
	}

	public final void Hud_DrawTextBox()
	{
		if (Hud_TextBoxTimer > 0)
		{  
			Hud_TextBoxTimer--;
			int w = renderer.Renderer_GetStringLength(Hud_TextBoxString);
			
			int h = renderer.Renderer_GetSpriteHeightVirtual(textBoxMidSprite);
			h -= renderer.Renderer_GetFontHeightVirtual();
			// Centres the text vertically inside the middle sprite's height.
			h >>=1;
			h += TEXT_BOX_Y;
			int x = (Renderer.V_W - w)>>1;
			int textX = x;
			
			renderer.Renderer_DrawBmpVirtual(textBoxLeftSprite,x - renderer.Renderer_GetSpriteWidthVirtual(textBoxLeftSprite),TEXT_BOX_Y);

			int msx = renderer.Renderer_GetSpriteWidthVirtual(textBoxMidSprite);
			
			// Tiles middle pieces while text width remains; for example, w=5000 with msx=2000
			// draws two tiles, and the right cap lands at x+4000.
			while (w>msx)
			{
				renderer.Renderer_DrawBmpVirtual( textBoxMidSprite,x,TEXT_BOX_Y);
				x += msx;
				w -= msx;
			}

			renderer.Renderer_DrawBmpVirtual(textBoxRightSprite,x,TEXT_BOX_Y);

			renderer.Renderer_DrawTextVirtual(Hud_TextBoxString,0,TEXT_BOX_COLOUR,textX,h);
			}
	}
	
	/**********************************************************************************************************************************
	//Here end heads-up-display functions
	**********************************************************************************************************************************/
	
//************************************************************************************
//Here begin timeout functions
//************************************************************************************
	public boolean trailOver = false;
	public boolean inPause = false;

	/**
	 * This is a nesting count of loading sections; it is volatile because catchedInPause is also
	 * shared with pause handling.
	 */
	public volatile int loading=0;
	public int loadingCount=0;
	public volatile boolean catchedInPause=false;

	public final void updateLoadingScreen(int i)
	{
		// catchedInPause is reset only when an outermost loading section begins.
		if(loading==0)catchedInPause = false;
		loading+=i;
		if(loading>0)updateLoadingScreen();
		else if(loading==0 && catchedInPause)
		{
			catchedInPause = false;
			if(!bStartGame)theApp.pauseApp();
		}
		game.KeyMan_Open();
		
	}
	public final void updateLoadingScreen()
	{
		String loadingString=" ";
		loadingCount++;
		// The count cycles through 1, 2, 3 and 0, so the caption shows 1 to 3 dots or none.
		if(loadingCount > 3)loadingCount = 0;
		for(int a = 0;a<loadingCount;a++) loadingString = loadingString+".";
			
		renderer.Renderer_ClearScreen();
		renderer.Renderer_DrawTextVirtual(game.gameStrings[GameClass.TEXT_LOADING]+loadingString,Renderer.RTA_XC | Renderer.RTA_YC,0xFFFFFF,0,0);
		
		// The background is drawn with translation off, then translation is switched back on
		// before flushing.
		renderer.Renderer_translateScene( false);
		renderer.Renderer_drawIngameBackground();
		renderer.Renderer_translateScene( true);
		renderer.flushGraphics();
	}
	
	
	/**
	 * The palette number is not used; the cut scene reuses the current flags and text id.
	 */
	public final void GameControl_StartCutScene(int paletteNo)
	{
 		
		nextGameControlState = GameControl.eGameControlState_Cut;
	}
	public final boolean GameControl_StartCustomCutScene(int stage,int area,int eventCode,int eventData)
	{
		for(int a = 0 ; a < customCutScenes.length ; a++)
		{
			// The two inner increments plus the loop's own increment step the loop through the
			// table in groups of three.
			short forCompare =  customCutScenes[a++];
			short eventDataC = customCutScenes[a++];
			short textC = customCutScenes[a];
			if(((forCompare & 0x7ff)>> ccsOffsetB) == stage  && (forCompare & 0x3f) == area &&
				(eventDataC >> ccsOffsetD) == eventCode && (eventDataC & 0xff) == eventData
				)	//find desired cutscene
			{
 			
				cutSceneFinalFlag = (forCompare >> ccsOffsetA & 1) != 0;
				cutSceneCombatFlag = (forCompare >> ccsOffsetA & 2) != 0;
				// Only the low byte of the third short is kept as the text id.
				cutSceneTextId =(short) (textC & 0xff);
				
				nextGameControlState = GameControl.eGameControlState_Cut;
				return true;
			}	
			
		}
		return false;
	}
	public final boolean GameControl_IsEventCompleted(int  EventNumber)
	{
		// The event number selects a word with /32 and a bit with &31; for example, event 12 is
		// bit value 4096 of word 0.
		if( (this.eventsCompleted[EventNumber / 32] & (1<<(EventNumber & 31))) != 0 )
		{
			return true;
		}
		return false;
	}
	public final void GameControl_SetEventCompleted(int  EventIndex)
	{
		this.eventsCompleted[EventIndex / 32] |=(1<<(EventIndex & 31));
	}
	public final void GameControl_SetEventDirty(int  EventIndex)
	{
		// XOR toggles the bit, so a second call restores its earlier value.
		this.eventsCompleted[EventIndex / 32] ^=(1<<(EventIndex & 31));
	}
	
}
