/**
 * Runs a menu front end as a state machine over numbered screens, each laid out into 32 text slots
 * held in parallel arrays. Each call to Menu_Update copies the game's debounced key bits, follows
 * a back link from prevMenu on a back press, moves the cursor, and runs the current screen's
 * update handler, which sets nextMenu or changes game state. When nextMenu then differs from
 * currentMenu, the slots are cleared, the new screen's setup fills Menu_Strings and Menu_flags,
 * FE_AlignMenu positions them in a virtual space 65536 units wide, and Menu_GetGroups finds the
 * selectable range. Update handlers identify the chosen entry by counting slots from minMenuGroup1
 * in the order their setup added strings, so conditional entries must match in both.
 * Menu_initClass must run first and Menu_Open before the first update; Menu_Render draws whatever
 * the slots hold.
 */
public final class Menu {
    /**
     * Only the span menuRight - menuLeft (63536 virtual units) is used, as the wrap width for
     * measuring and drawing multi-line text; the screen itself is treated as 65536 units wide.
     */
    public static final int menuLeft = 1000;
    public static final int menuRight = 64536;
    public static final int menuTop = 1000;
    /**
     * One bit per key, tested against debounceKeyMap; several can be set in one frame, and
     * KEY_SOFT2 or KEY_CLR are both treated as back.
     */
    public static final int KEY_UP = 0x0001;
    public static final int KEY_DOWN = 0x0002;
    public static final int KEY_LEFT = 0x0004;
    public static final int KEY_RIGHT = 0x0008;
    public static final int KEY_SELECT = 0x0010;
    public static final int KEY_SOFT1 = 0x0020;//aka softkey left
    public static final int KEY_SOFT2 = 0x0040;//aka softkey right
    public static final int KEY_0 = 0x0080;
    public static final int KEY_1 = 0x0100;
    public static final int KEY_2 = 0x0200;
    public static final int KEY_3 = 0x0400;
    public static final int KEY_4 = 0x0800;
    public static final int KEY_5 = 0x1000;
    public static final int KEY_6 = 0x2000;
    public static final int KEY_7 = 0x4000;
    public static final int KEY_8 = 0x8000;
    public static final int KEY_9 = 0x10000;
    public static final int KEY_CLR = 0x20000;
    public static final int KEY_GREEN = 0x40000;

    public static final int KMF_EMPTY = 0;
    public static final int KMF_FLUSH =0x10000000;
    public static final int KMF_KEY_PRESS = 0x20000000;
    public static final int KMF_KEY_RELEASE =0x40000000;
    /**
     * Per-slot flags stored in Menu_flags: colour bits choose the font in getFontType,
     * IIF_NONSELECTABLE and IIF_GROUP2 steer Menu_GetGroups, IIF_TEXT_LEFT and IIF_TEXT_RIGHT set
     * draw alignment, IIF_LEAVEAGAP adds half a line under the slot and IIF_MULTIPLE draws wrapped
     * text.
     */
    public static final int IIF_FONT_OUTLINED = 0x40;
    public static final int IIF_FONT_RED = 0x100;
    public static final int IIF_FONT_BLACK = 0x200;
    public static final int IIF_FONT_WHITE = 0x1000;
    public static final int IIF_FONT_BROWN = 0x400;
    public static final int IIF_FONT_GREY = 0x800;
    public static final int IIF_PLACK = 0x4000;
    public static final int IIF_TEXT_LEFT = 0x8000;
    public static final int IIF_TEXT_RIGHT = 0x10000;
    public static final int IIF_NONSELECTABLE = 0x40000;
    public static final int IIF_GROUP2 = 0x80000;

    public static final int IIF_LEAVEAGAP  = 0x100000;
    public static final int IIF_MULTIPLE = 0x200000;
    /**
     * Alignment flags passed to FE_AlignMenu rather than stored per slot; they may be combined,
     * and IIA_CENTER_VERT is applied after IIA_SOFT_BOTTOM and IIA_BOTTOM, so it decides y when
     * set together with them.
     */
    public static final int IIA_LEFT   = 0x01;
    public static final int IIA_RIGHT   = 0x02;
    public static final int IIA_CENTER_HORZ= 0x04;
    public static final int IIA_BOTTOM  = 0x10;
    public static final int IIA_CENTER_VERT  = 0x20;
    public static final int IIA_SOFT_BOTTOM =0x40;
    /**
     * Screen ids used for currentMenu and nextMenu and as indices into prevMenu; Menu_Null (-1)
     * means no screen and cannot be used as an index, and Menu_Max sizes the per-screen and
     * per-slot arrays.
     */
    public static final int Menu_Null =                     -1;
    public static final int Menu_Title =                    0;
    public static final int Menu_Main =                     1;
    public static final int Menu_Quit =                     4;
    public static final int Menu_Help0 =                    6;
    public static final int Menu_Help1 =                    7;
    public static final int Menu_Help2 =                    8;
    public static final int Menu_Help3 =                    9;
    public static final int Menu_Help4 =                    10;
    public static final int Menu_About0 =                   11;
    public static final int Menu_About1 =                   12;
    public static final int Menu_Sound =                    13;
    public static final int Menu_Config =                   14;
    public static final int Menu_Game_Menu =                15;
    public static final int Menu_GetMoreGames =             16;
    public static final int Menu_Language =                 17;
    public static final int Menu_StartGame =                18;
    public static final int Menu_GameOver =                 19;
    public static final int Menu_Continue =                 20;
    public static final int Menu_Help0InGame =              21;
    public static final int Menu_Help1InGame =              22;
    public static final int Menu_Help2InGame =              23;
    public static final int Menu_Help3InGame =              24;
    public static final int Menu_Help4InGame =              25;
    public static final int Menu_TrialRemaind =             26;
    public static final int Menu_TrialOver0 =               27;
    public static final int Menu_TrialOver1 =               28;
    public static final int Menu_Cheats =                   29;
    public static final int Menu_ConfirmNewGame =           30;
    public static final int Menu_ConfirmExitToMainMenu =    31;
    public static final int Menu_Max =                      32;
    /**
     * Slot ids into the parallel Menu_* arrays: 0 to 26 hold entries in display order, 28 the
     * title and 30 and 31 the soft key labels, which lie above the range Menu_GetGroups scans and
     * so are never selectable.
     */
    public static final int eMenu_0 =                   0;
    public static final int eMenu_1 =                   1;
    public static final int eMenu_2 =                   2;
    public static final int eMenu_3 =                   3;
    public static final int eMenu_4 =                   4;
    public static final int eMenu_5 =                   5;
    public static final int eMenu_6 =                   6;
    public static final int eMenu_7 =                   7;
    public static final int eMenu_8 =                   8;
    public static final int eMenu_9 =                   9;
    public static final int eMenu_10 =                  10;
    public static final int eMenu_11 =                  11;
    public static final int eMenu_12 =                  12;
    public static final int eMenu_13 =                  13;
    public static final int eMenu_14 =                  14;
    public static final int eMenu_15 =                  15;
    public static final int eMenu_16 =                  16;
    public static final int eMenu_17 =                  17;
    public static final int eMenu_18 =                  18;
    public static final int eMenu_19 =                  19;
    public static final int eMenu_20 =                  20;
    public static final int eMenu_21 =                  21;
    public static final int eMenu_22 =                  22;
    public static final int eMenu_23 =                  23;
    public static final int eMenu_24 =                  24;
    public static final int eMenu_25 =                  25;
    public static final int eMenu_26 =                  26;
    public static final int eMenu_Price =               27;
    public static final int eMenu_Title =               28;
    public static final int eMenu_Description =         29;
    public static final int eMenu_SoftKeyLeft = 	    30;
    public static final int eMenu_SoftKeyRight = 	    31;
    public static final int eMenu_Max =                 32;
    // converts soft key indices to resource string indices
    private static final int softKeyIds[] = new int[]{0, 15, 16, 17, 18, 66, 67, 65, 32, 73, 59};
    /**
     * Per-slot layout indexed by eMenu_* slot: position and size in virtual units come from
     * FE_AlignMenu, flags and text from the setup methods; a null string marks an empty slot,
     * skipped when drawing and grouping.
     */
    public final int[] Menu_x = new int[Menu_Max];
    public final int[] Menu_y = new int[Menu_Max];
    public final int[] Menu_height = new int[Menu_Max];
    public final int[] Menu_width = new int[Menu_Max];
    public final int[] Menu_flags = new int[Menu_Max];
    public final String[] Menu_Strings = new String[Menu_Max];
    /**
     * Back link per screen: prevMenu[m] is the screen to return to from m, or Menu_Null. It is
     * written on forward transitions and cleared when followed, so it is a set of links rather
     * than a stack, and several setups overwrite it to force a fixed parent.
     */
    public final int[] prevMenu = new int[Menu_Max];
    public CompassMIDlet theApp;
    public Renderer renderer;
    public Map map;
    public GameClass game;
    public GameControl gamecontrol;
    public AI ai;
    /**
     * Slot for the cursor to start on at the next Menu_GetGroups instead of the group's first
     * selectable slot; -1 means none, and it is reset to -1 once used.
     */
    public int forceMenuPos = -1;
    /**
     * Set by handlers to request a back step; the next Menu_Update treats it exactly like a back
     * key press.
     */
    public boolean forceGoBack = false;
    /**
     * Lowest and highest selectable slot in each group, recomputed by Menu_GetGroups; an empty
     * group has min Integer.MAX_VALUE and max Integer.MIN_VALUE.
     */
    public int minMenuGroup1;
    public int maxMenuGroup1;
    public int minMenuGroup2;
    public int maxMenuGroup2;
    /**
     * 0 makes group 1 the one moved and highlighted, any other value group 2; Menu_GetGroups
     * resets it to 0.
     */
    public int currentMenuGroup;
    public int menuPositionGroup1;
    public int menuPositionGroup2;
    /**
     * Copied from game.debounceKeyMap at the start of each Menu_Update and read by every handler
     * during that call.
     */
    public int debounceKeyMap;
    public int currentMenu;
    /**
     * Screen to show next; a transition runs at the end of Menu_Update whenever this differs from
     * currentMenu.
     */
    public int nextMenu;
    public int previousMenu;
    public int currentItem;
    public boolean lastActionWasContinue = false;
    public int gluLogo;
    /**
     * True when config or the trial screens were reached from the in-game menu; it hides the music
     * entry in config and changes the trial screens' soft keys and back action.
     */
    public boolean fromGameMenu = false;
    public boolean godMode = false;
    public boolean showLocation = false;
    public boolean allStagesOpened = false;

    /**
     * Must run before any other method, since setup, update and render all go through theApp,
     * renderer and game; map and ai are filled in later by Menu_Update.
     */
    public final void Menu_initClass(CompassMIDlet app) {
        theApp = app;
        renderer = theApp.renderer;
        game = theApp.game;
    }

    public final boolean Menu_Open() {
        // Both ids start as Menu_Null, so no screen is active until Menu_SetMenu names one; the
        // next Menu_Update then runs that screen's setup.
        currentMenu = Menu_Null;
        nextMenu = Menu_Null;
        //Reset Menu Stack
        for (int i = 0; i < Menu_Max; i++) {
            prevMenu[i] = Menu_Null;
        }
        currentItem = 1;
        FE_ResetMenu();
        // A handle of 0 means the logo is not loaded, so repeated opens load it only once;
        // Menu_Close unloads it and resets the handle to 0.
        if (gluLogo == 0) {
            gluLogo = renderer.RFM_ILoad("glu");
        }
        currentItem = 0;
        return true;
    }

    public final void Menu_SetMenu(int p) {
        // Clearing currentMenu makes the next Menu_Update see a change and run setup even if p is
        // already shown. The transition then records Menu_Null as p's back link, so p has no
        // parent unless its own setup sets one.
        nextMenu = p;
        currentMenu = Menu_Null;
    }

    public final boolean Menu_Close() {
        // Drops any pending back request so it is not acted on when menus are opened again.
        forceGoBack = false;
        if (gluLogo != 0) {
            renderer.RFM_IUnload(gluLogo);
            gluLogo = 0;
        }
        return true;
    }

    public final boolean Menu_Update() {
        boolean returnCode = true;
        boolean goHome = false;
        // pick up AI and map once the game control has created them
        gamecontrol = game.gamecontrol;
        if (gamecontrol != null) {
            if (gamecontrol.ai != null) {
                ai = gamecontrol.ai;
            }
            if (gamecontrol.map != null) {
                map = gamecontrol.map;
            }
        }
        debounceKeyMap = game.debounceKeyMap;
        // A back press here is SOFT2, CLR or a pending forceGoBack. Continue and Sound return at
        // once, skipping even cursor movement this call, and the in-game menu returns false, the
        // same result handlers use to end menu handling.
        if ((debounceKeyMap & (KEY_SOFT2 | KEY_CLR)) != 0 || forceGoBack) {
            if (currentMenu == Menu_Continue || currentMenu == Menu_Sound) {
                return true;
            } else if (currentMenu == Menu_Game_Menu) {
                return false;
            }
            forceGoBack = false;
            // With no back link the method returns false. Otherwise the link is followed and
            // cleared, and goHome stops the transition below from recording the child as the
            // parent's back link, which would make back loop between the two.
            if (prevMenu[currentMenu] == Menu_Null) {
                return false;
            }
            nextMenu = prevMenu[currentMenu];
            prevMenu[currentMenu] = Menu_Null;
            goHome = true;
        }
        // The cursor moves before the handler runs, so a select pressed together with up or down
        // acts on the moved position.
        Menu_SelectCurrentItem();
        switch (currentMenu) {
            case Menu_Title:
            case Menu_Main:
                Menu_UpdateMainMenu();
                break;
            case Menu_Help0:
            case Menu_Help0InGame:
                // inGame picks the next page from the InGame chain, which in turn keeps the
                // in-game menu as the parent set by Menu_SetupHelpMenu.
                Menu_UpdateHelp0Menu(currentMenu == Menu_Help0InGame || currentMenu == Menu_Help1InGame || currentMenu == Menu_Help2InGame || currentMenu == Menu_Help3InGame);
                break;
            case Menu_Help1:
            case Menu_Help1InGame:
                Menu_UpdateHelp1Menu(currentMenu == Menu_Help0InGame || currentMenu == Menu_Help1InGame || currentMenu == Menu_Help2InGame || currentMenu == Menu_Help3InGame);
                break;
            case Menu_Help2:
            case Menu_Help2InGame:
                Menu_UpdateHelp2Menu(currentMenu == Menu_Help0InGame || currentMenu == Menu_Help1InGame || currentMenu == Menu_Help2InGame || currentMenu == Menu_Help3InGame);
                break;
            case Menu_Help3:
            case Menu_Help3InGame:
                Menu_UpdateHelp3Menu(currentMenu == Menu_Help0InGame || currentMenu == Menu_Help1InGame || currentMenu == Menu_Help2InGame || currentMenu == Menu_Help3InGame);
                break;
            case Menu_About0:
                Menu_UpdateAbout0Menu();
                break;
            case Menu_About1:
                Menu_UpdateAbout1Menu();
                break;
            case Menu_Quit:
                Menu_UpdateQuitMenu();
                break;
            case Menu_Config:
                Menu_UpdateConfigMenu();
                break;
            case Menu_Sound:
                Menu_UpdateSoundMenu();
                break;
            case Menu_GameOver:
                Menu_UpdateGOMenu();
                break;
            case Menu_Continue:
                returnCode = Menu_UpdateContinueMenu();
                break;
            case Menu_StartGame:
                Menu_UpdateStartGameMenu();
                break;
            case Menu_Game_Menu:
                returnCode = Menu_UpdateGameMenu();
                break;
            case Menu_Language:
                Menu_UpdateLanguageMenu();
                break;
            case Menu_TrialRemaind:
                Menu_UpdateTrialRemaindMenu();
                break;
            case Menu_TrialOver0:
                Menu_UpdateTrialOverMenu0();
                break;
            case Menu_TrialOver1:
                Menu_UpdateTrialOverMenu1();
                break;
            case Menu_Cheats:
                returnCode = Menu_UpdateCheatsMenu();
                break;
            case Menu_ConfirmNewGame:
                Menu_UpdateConfirmNewGameMenu();
                break;
            case Menu_ConfirmExitToMainMenu:
                Menu_UpdateConfirmExitToMainMenu();
                break;
        }
        // A false result ends the call before any transition, so a nextMenu set in the same call
        // is not set up then.
        if (returnCode == false) {
            return false;
        }
        // Forward transition example: Main to Config sets prevMenu[Config] = Main; back on Config
        // then follows that link and clears it.
        if (currentMenu != nextMenu) {
            previousMenu = currentMenu;
            forceGoBack = false;
            game.clearStoredKeyCodes();
            if (goHome == false) {
                prevMenu[nextMenu] = currentMenu;
            }
            currentMenu = nextMenu;
            // Sound gets a reset with only a left soft key (index 3, right index 0); every other
            // screen gets the generic reset with left 3 and right 8, which its own setup may
            // replace.
            if (currentMenu == Menu_Sound) {
                FE_ResetMenu();
                Menu_SetupSoftKeys(3 << 16);
            } else {
                Menu_SetupGenericMenu();
            }
            switch (currentMenu) {
                case Menu_Title:
                case Menu_Main:
                    Menu_SetupMainMenu();
                    break;
                case Menu_Help0:
                case Menu_Help1:
                case Menu_Help2:
                case Menu_Help3:
                case Menu_Help4:
                    // Page number is the offset from the first id of each range, so the Help,
                    // HelpInGame and About ids must each stay consecutive.
                    Menu_SetupHelpMenu(currentMenu - Menu_Help0, false);
                    break;
                case Menu_Help0InGame:
                case Menu_Help1InGame:
                case Menu_Help2InGame:
                case Menu_Help3InGame:
                case Menu_Help4InGame:
                    Menu_SetupHelpMenu(currentMenu - Menu_Help0InGame, true);
                    break;
                case Menu_About0:
                case Menu_About1:
                    Menu_SetupAboutMenu(currentMenu - Menu_About0);
                    break;
                case Menu_Quit:
                    Menu_SetupQuitMenu();
                    break;
                case Menu_StartGame:
                    Menu_SetupStartGameMenu();
                    break;
                case Menu_Config:
                    Menu_SetupConfigMenu();
                    break;
                case Menu_Sound:
                    Menu_SetupSoundMenu();
                    break;
                case Menu_Game_Menu:
                    Menu_SetupGameMenu();
                    break;
                case Menu_Language:
                    Menu_SetupLanguageMenu();
                    break;
                case Menu_GetMoreGames:
                    Menu_SetupGetMoreGamesMenu();
                    break;
                case Menu_GameOver:
                    Menu_SetupGOMenu();
                    break;
                case Menu_Continue:
                    Menu_SetupContinueMenu();
                    break;
                case Menu_TrialOver0:
                    Menu_SetupTrialOverMenu0();
                    break;
                case Menu_TrialOver1:
                    Menu_SetupTrialOverMenu1();
                    break;
                case Menu_TrialRemaind:
                    Menu_SetupTrialRemaindMenu();
                    break;
                case Menu_Cheats:
                    Menu_SetupCheatsMenu();
                    break;
                case Menu_ConfirmNewGame:
                    Menu_SetupConfirmNewGameMenu();
                    break;
                case Menu_ConfirmExitToMainMenu:
                    Menu_SetupConfirmExitToMainMenu();
                    break;
            }
            // Groups are computed after setup, so the cursor starts on the new screen's first
            // selectable slot or on forceMenuPos.
            Menu_GetGroups();
        }
        return true;
    }

    /**
     * Entries are added in a fixed order, and the conditional ones (the extra demo entry, more
     * games, cheats) appear only when their flag is set; Menu_UpdateMainMenu walks the same
     * conditions in the same order to map the cursor back to an action.
     */
    public final void Menu_SetupMainMenu() {
        int i = 0;
        if (theApp.demoMode) {
            Menu_SetupTitle(Menu_GetResourceString(62));
        }
        if (theApp.demoMode) {
            if (theApp.ms_demoMode == 2) {
                Menu_Strings[i++] = Menu_GetResourceString(64);
            }
            Menu_Strings[i++] = Menu_GetResourceString(63);
        } else {
            Menu_Strings[i++] = Menu_GetResourceString(34);
        }
        if (theApp.getMoreGamesExist) {
            // The flag is set before i advances, so it marks the same slot the next string fills.
            Menu_flags[i] |= IIF_FONT_BROWN;
            Menu_Strings[i++] = Menu_GetResourceString(60);
        }
        Menu_Strings[i++] = Menu_GetResourceString(2);
        Menu_Strings[i++] = Menu_GetResourceString(36);
        Menu_Strings[i++] = Menu_GetResourceString(12);
        Menu_Strings[i++] = Menu_GetResourceString(3);
        if (theApp.cheats) {
            Menu_Strings[i++] = "-= CHEATS =-";
        }
        Menu_SetupSoftKeys(3 << 16);
        // Aligning the entries also re-places the demo title if one was set: entries are centred,
        // pushed down by half the stretched title height, and the title goes directly above slot
        // 0.
        FE_AlignMenu(0, i, IIA_CENTER_HORZ | IIA_CENTER_VERT);
    }

    public final void Menu_SetupGameMenu() {
        game.stop();
        int i = 0;
        Menu_Strings[i++] = Menu_GetResourceString(73);
        Menu_Strings[i++] = Menu_GetResourceString(2);
        Menu_Strings[i++] = Menu_GetResourceString(36);
        Menu_Strings[i++] = Menu_GetResourceString(33);
        if (theApp.demoMode) {
            Menu_Strings[i++] = Menu_GetResourceString(72);
        }
        if (theApp.cheats) {
            Menu_Strings[i++] = "-= CHEATS =-";
        }
        Menu_SetupTitle(Menu_GetResourceString(59));
        // Left soft key index 3 and right index 9 packed into one int: (3 << 16) | 9 = 196617,
        // split again by Menu_SetupSoftKeys.
        Menu_SetupSoftKeys((3 << 16) | 9);
        FE_AlignMenu(0, i, IIA_CENTER_HORZ | IIA_CENTER_VERT);
    }

    public final void Menu_SetupQuitMenu() {
        Menu_SetupTitle(Menu_GetResourceString(3));
        Menu_Strings[0] = Menu_GetResourceString(4);
        Menu_Strings[1] = Menu_GetResourceString(5);
        FE_AlignMenu(0, 2, IIA_CENTER_HORZ | IIA_CENTER_VERT);
    }

    public final void Menu_SetupLanguageMenu() {
        Menu_Strings[0] = Menu_GetResourceString(21);
        Menu_Strings[1] = Menu_GetResourceString(22);
        Menu_Strings[2] = Menu_GetResourceString(23);
        Menu_Strings[3] = Menu_GetResourceString(24);
        Menu_Strings[4] = Menu_GetResourceString(25);//max 5 lang.
        // The left-only soft key pair replaces the generic one only during the init state;
        // otherwise the pair set at the transition stays.
        if (game.currentState == GameClass.eGameState_Init) {
            Menu_SetupSoftKeys(3 << 16);
        }
        // The number of slots aligned comes from GameClass.languageStrings.length rather than from
        // the five strings written above.
        FE_AlignMenu(0, GameClass.languageStrings.length, IIA_CENTER_HORZ | IIA_CENTER_VERT);
    }

    public final void Menu_SetupStartGameMenu() {
        // currentMenu already equals nextMenu here, so this overrides the link just recorded: back
        // from this screen always leads to the main menu, even when entered from the new-game
        // confirmation.
        prevMenu[nextMenu] = Menu_Main;
        int i = 0;
        Menu_Strings[i++] = Menu_GetResourceString(1);
        if (theApp.cheats && allStagesOpened) {
            game.availableStage = 5;
        }
        // A resumable stage exists when availableStage is neither -1 nor 5; its entry takes slot
        // 1, is preselected through forceMenuPos, and startFromStage is primed with it. 5 is the
        // value the cheat above writes.
        if (game.availableStage != -1 && game.availableStage != 5) {
            Menu_Strings[i++] = Menu_GetResourceString(35);
            game.startFromStage = game.availableStage;
            forceMenuPos = 1;
        }
        // leave a gap after the entries above the stage list
        Menu_flags[i - 1] |= IIF_LEAVEAGAP;
        // The three stage entries stay visible but become greyed and non-selectable until
        // availableStage reaches 0, 2 and 4 respectively; availableStage 2 enables the first two
        // and greys the third.
        Menu_Strings[i++] = Menu_GetResourceString(53);
        if (game.availableStage < 0) {
            Menu_flags[i - 1] |= IIF_NONSELECTABLE | IIF_FONT_GREY;
        }
        Menu_Strings[i++] = Menu_GetResourceString(55);
        if (game.availableStage < 2) {
            Menu_flags[i - 1] |= IIF_NONSELECTABLE | IIF_FONT_GREY;
        }
        Menu_Strings[i++] = Menu_GetResourceString(57);
        if (game.availableStage < 4) {
            Menu_flags[i - 1] |= IIF_NONSELECTABLE | IIF_FONT_GREY;
        }
        FE_AlignMenu(0, i, IIA_CENTER_HORZ | IIA_CENTER_VERT);
    }

    public final void Menu_SetupSoundMenu() {
        if (game.savedLanguage != -1) {
            FE_ResetMenu();
        }
        Menu_SetupSoftKeys(3 << 16);
        Menu_SetupTitle(Menu_GetResourceString(27));
        Menu_Strings[0] = Menu_GetResourceString(5);
        Menu_Strings[1] = Menu_GetResourceString(4);
        // Preselects the entry matching the current setting: music 0 starts on slot 0 and music 1
        // on slot 1, the same mapping Menu_UpdateSoundMenu uses when writing the value back.
        forceMenuPos = game.music;
        FE_AlignMenu(0, 2, IIA_CENTER_HORZ | IIA_CENTER_VERT);
    }

    public final void Menu_SetupGOMenu() {
        Menu_Strings[0] = Menu_GetResourceString(50);
        // Left soft key index 1, right index 0.
        Menu_SetupSoftKeys(1 << 16);
        FE_AlignMenu(0, 1, IIA_CENTER_HORZ | IIA_CENTER_VERT);
    }

    public final void Menu_SetupContinueMenu() {
        game.stop();
        Menu_SetupTitle(Menu_GetResourceString(29));
        Menu_Strings[0] = Menu_GetResourceString(4);
        Menu_Strings[1] = Menu_GetResourceString(5);
        Menu_SetupSoftKeys(3 << 16);
        FE_AlignMenu(0, 2, IIA_CENTER_HORZ | IIA_CENTER_VERT);
    }

    /**
     * Select or the left soft key moves to the next page of the same chain; the back key is
     * handled earlier in Menu_Update through the parent set in Menu_SetupHelpMenu.
     */
    public final void Menu_UpdateHelp0Menu(boolean inGame) {
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) == 0) {
            return;
        }
        nextMenu = inGame ? Menu_Help1InGame : Menu_Help1;
    }

    public final void Menu_UpdateHelp1Menu(boolean inGame) {
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) == 0) {
            return;
        }
        nextMenu = inGame ? Menu_Help2InGame : Menu_Help2;
    }

    public final void Menu_UpdateHelp2Menu(boolean inGame) {
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) == 0) {
            return;
        }
        nextMenu = inGame ? Menu_Help3InGame : Menu_Help3;
    }

    public final void Menu_UpdateHelp3Menu(boolean inGame) {
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) == 0) {
            return;
        }
        nextMenu = inGame ? Menu_Help4InGame : Menu_Help4;
    }

    /**
     * Select or the left soft key goes to the second about page.
     */
    public final void Menu_UpdateAbout0Menu() {
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) == 0) {
            return;
        }
        nextMenu = Menu_About1;
    }

    public final void Menu_UpdateAbout1Menu() {
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) == 0) {
            return;
        }
    }

    /**
     * i tracks the slot each entry occupies, starting at the first selectable slot and advancing
     * after every entry whether or not it matched. Example outside demo mode with more games
     * present: slot 0 start, 1 more games, 2 config, 3 help, 4 about, 5 quit.
     */
    public final void Menu_UpdateMainMenu() {
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) == 0) {
            return;
        }
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;
        if (theApp.demoMode) {
            if (theApp.ms_demoMode == 2) {
                if (i == pos) {
                    // Failures of platformRequest are ignored; theApp.exit is set whether or not
                    // the request succeeded.
                    try {
                        theApp.platformRequest(theApp.ms_demoUrl);
                    } catch (Throwable e) {
                    }
                    theApp.exit = true;
                }
                i++;
            }
            if (i == pos) {
                nextMenu = Menu_TrialRemaind;
            }
            i++;
        } else {
            if (i == pos) {
                nextMenu = Menu_StartGame;
            }
            i++;
        }
        if (theApp.getMoreGamesExist) {
            if (i == pos) {
                // ms_upsell 1 shows the more-games screen; any other value opens ms_upsellUrl and
                // sets the exit flag.
                if (theApp.ms_upsell == 1) {
                    nextMenu = Menu_GetMoreGames;
                } else {
                    try {
                        theApp.platformRequest(theApp.ms_upsellUrl);
                    } catch (Throwable e) {
                    }
                    theApp.exit = true;

                }
            }
            i++;
        }
        if (i == pos) {
            nextMenu = Menu_Config;
            fromGameMenu = false;
        }
        i++;
        if (i == pos) {
            nextMenu = Menu_Help0;
        }
        i++;
        if (i == pos) {
            nextMenu = Menu_About0;
        }
        i++;
        if (i == pos) {
            nextMenu = Menu_Quit;
        }
        i++;
        if (theApp.cheats) {
            if (i == pos) {
                nextMenu = Menu_Cheats;
            }
            i++;
        }

    }

    /**
     * Returns false when the first entry is chosen, which makes Menu_Update return false before
     * any transition; other entries set nextMenu and return true. The order follows
     * Menu_SetupGameMenu, including its demo and cheat conditions.
     */
    public final boolean Menu_UpdateGameMenu() {
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) == 0) {
            return true;
        }
        int i = minMenuGroup1;
        if (i == menuPositionGroup1) {
            return false;
        }
        i++;
        if (i == menuPositionGroup1) {
            nextMenu = Menu_Config;
            fromGameMenu = true;
        }
        i++;
        if (i == menuPositionGroup1) {
            nextMenu = Menu_Help0InGame;
        }
        i++;
        if (i == menuPositionGroup1) {
            nextMenu = Menu_ConfirmExitToMainMenu;
        }
        i++;
        if (theApp.demoMode) {
            if (i == menuPositionGroup1) {
                fromGameMenu = true;
                nextMenu = Menu_TrialOver0;
            }
            i++;
        }
        if (theApp.cheats) {
            if (i == menuPositionGroup1) {
                nextMenu = Menu_Cheats;
            }
            i++;
        }
        return true;
    }

    /**
     * The second entry does not navigate itself; it raises forceGoBack, which the next Menu_Update
     * follows through prevMenu[Menu_Quit].
     */
    public final void Menu_UpdateQuitMenu() {
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) == 0) {
            return;
        }
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;
        if (i == pos) {
            theApp.exit = true;
        }
        i++;
        if (i == pos) {
            forceGoBack = true;
        }
    }

    public final void Menu_UpdateLanguageMenu() {
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) == 0) {
            return;
        }
        // The cursor slot is used directly as the language index, which holds because the language
        // entries start at slot 0 and all are selectable.
        game.language = menuPositionGroup1;
        game.Game_LoadLanguage();
        game.gameSave(true);
        // In the init state the flow continues to the sound screen; otherwise the next update
        // steps back to the parent through forceGoBack.
        if (game.currentState == GameClass.eGameState_Init) {
            nextMenu = Menu_Sound;
            return;
        }
        forceGoBack = true;
    }

    public final void Menu_UpdateStartGameMenu() {
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) == 0) {
            return;
        }
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;

        // With a stage recorded, a new game first asks for confirmation. With none it starts at
        // once; nextMenu stays on this screen so no transition runs, and both stage values are
        // cleared so play starts from the beginning.
        if (i == pos) {
            if (game.availableStage != -1) {
                nextMenu = Menu_ConfirmNewGame;
            } else {
                game.nextState = GameClass.eGameState_GameControl;
                nextMenu = Menu_StartGame;
                game.availableStage = -1;
                game.startFromStage = -1;
            }
        }
        i++;
        // Mirrors the conditional resume entry from setup; when present it shifts the stage
        // entries by one slot, and startFromStage already holds the resume stage.
        if (game.availableStage != -1 && game.availableStage != 5) {
            if (i == pos) {
                game.nextState = GameClass.eGameState_GameControl;
                nextMenu = Menu_StartGame;
            }
            i++;
        }
        // The three stage entries start play from stages 0, 2 and 4.
        if (i == pos) {
            game.nextState = GameClass.eGameState_GameControl;
            nextMenu = Menu_StartGame;
            game.startFromStage = 0;
        }
        i++;
        if (i == pos) {
            game.nextState = GameClass.eGameState_GameControl;
            nextMenu = Menu_StartGame;
            game.startFromStage = 2;
        }
        i++;
        if (i == pos) {
            game.nextState = GameClass.eGameState_GameControl;
            nextMenu = Menu_StartGame;
            game.startFromStage = 4;
        }
        // Runs on every select press on this screen, whichever entry is chosen.
        game.stop();
    }

    public final void Menu_UpdateSoundMenu() {
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) == 0) {
            return;
        }

        int i = minMenuGroup1;
        int pos = menuPositionGroup1;
        // Any entry but the first turns music on; the first (slot 0, matching the preselection in
        // Menu_SetupSoundMenu) turns it off. The choice is saved and the game moves to the title
        // state.
        game.music = 0x1;
        if (i == pos) {
            game.music = 0;
        }
        game.gameSave(true);
        game.nextState = GameClass.eGameState_Title;
    }

    /**
     * Select or the left soft key moves the game to its intro state; this screen sets no nextMenu.
     */
    public final void Menu_UpdateGOMenu() {
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) == 0) {
            return;
        }
        game.nextState = GameClass.eGameState_Intro;
    }

    /**
     * Both entries change game state, and any select press returns false so Menu_Update returns
     * before a transition. The first entry resets the AI data and completed events and rebuilds
     * the AIs, which needs ai and gamecontrol to have been picked up by Menu_Update.
     */
    public final boolean Menu_UpdateContinueMenu() {
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) == 0) {
            return true;
        }
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;
        if (i == pos) {
            lastActionWasContinue = true;
            game.nextState = GameClass.eGameState_GameControl;
            ai.AI_ResetEsetData();
            theApp.zeroIntArray(gamecontrol.eventsCompleted);
            ai.AI_DestroyAll();
            ai.AI_SetupAndLoadAis();
            ai.playerExitedFirstRoom = false;
        }
        i++;
        if (i == pos) {
            game.nextState = GameClass.eGameState_Frontend;
        }
        return false;
    }

    /**
     * Empties every slot including title and soft keys, so soft keys must be set again afterwards,
     * as Menu_SetupGenericMenu does.
     */
    public final void FE_ResetMenu() {
        int i;
        for (i = 0; i < Menu_Max; i++) {
            Menu_x[i] = 0;
            Menu_y[i] = 0;
            Menu_width[i] = 0;
            Menu_height[i] = 0;
            Menu_flags[i] = 0;
            Menu_Strings[i] = null;
        }
    }

    /**
     * Lays out idc consecutive slots from id in three passes: measure each string, pick a starting
     * y from the vertical flags, then set each slot's x from the horizontal flags and stack the
     * slots downward from y.
     */
    public final void FE_AlignMenu(int id, int idc, int aflags) {
        int y = 0;
        int screenWidth = 65536;
        int i;
        for (i = id; i < id + idc; i++) {
            // Renderer_CalcTextWH packs width in the high 16 bits and height in the low 16,
            // measured against the wrap width; 0x00C80014 unpacks to width 200 and height 20.
            int p = renderer.Renderer_CalcTextWH(Menu_Strings[i], Renderer.convertToBuild(menuRight - menuLeft));
            Menu_height[i] = p & 0xffff;
            Menu_width[i] = (p >> 16) & 0xffff;
            // A gap slot is made 1.5 times as tall so the next slot starts lower; height 20
            // becomes 30, and with integer division 21 becomes 31.
            if ((Menu_flags[i] & IIF_LEAVEAGAP) != 0) {
                Menu_height[i] = Menu_height[i] + Menu_height[i] / 2;
            }
        }
        if ((aflags & IIA_SOFT_BOTTOM) != 0) {
            y = Renderer.virtualScreenHeight - renderer.Renderer_GetFontHeightVirtual();
        }
        if ((aflags & (IIA_BOTTOM)) != 0) {
            y = Renderer.virtualScreenHeight;
            for (i = 0; i < idc; i++) {
                y -= Menu_height[id + i];
            }
        }

        // Centres the block: y = (screen height - total height - one font height) / 2, clamped at
        // 0. Screen 1000, three items of 20 and font 20 give (1000 - 60 - 20) / 2 = 460.
        if ((aflags & IIA_CENTER_VERT) != 0) {
            int screenHeight = Renderer.virtualScreenHeight;
            int menuTextHeight = 0;
            boolean isMainMenu = currentMenu == Menu_TrialRemaind || currentMenu == Menu_TrialOver0 || currentMenu == Menu_TrialOver1;
            boolean isGetMoreGamesMenu = currentMenu == Menu_GetMoreGames;
            // Starting the sum negative by the logo height plus a margin raises the computed y for
            // the trial and more-games screens.
            if (isMainMenu | isGetMoreGamesMenu) {
                // shift the text down to clear the logo
                menuTextHeight = -renderer.Renderer_GetSpriteHeightVirtual(gluLogo) - Renderer.convertToVirtual(10);
            }
            for (i = 0; i < idc; i++) {
                menuTextHeight += Menu_height[id + i];
            }
            y = (screenHeight - menuTextHeight - renderer.Renderer_GetFontHeightVirtual());
            y /= 2;
            if (y < 0) {
                y = 0;
            }
        }
        // When several horizontal flags are set the last test wins, so IIA_CENTER_HORZ overrides
        // IIA_LEFT and IIA_RIGHT; with none set, x keeps its earlier value.
        for (i = 0; i < idc; i++) {
            if ((aflags & IIA_LEFT) != 0) {
                Menu_x[id + i] = Renderer.virtualBorder;
            }
            if ((aflags & IIA_RIGHT) != 0) {
                Menu_x[id + i] = screenWidth - Menu_width[id + i] - Renderer.virtualBorder;
            }
            if ((aflags & IIA_CENTER_HORZ) != 0) {
                // Width 200 centres at x = (65536 - 200) >> 1 = 32668.
                Menu_x[id + i] = (screenWidth - Menu_width[id + i]) >> 1;
            }
            Menu_y[id + i] = y;
            y = y + Menu_height[id + i];
        }
        // Aligning any other slots also re-places an existing title; FE_AlignMenuTitle calls back
        // here with id eMenu_Title, which does not reach this branch, so the recursion stops.
        if (id != eMenu_Title) {
            if (Menu_Strings[eMenu_Title] != null) {
                FE_AlignMenuTitle(aflags);
            }
        }
    }

    public final void FE_AlignMenuTitle(int aflags) {
        int index = eMenu_Title;
        FE_AlignMenu(index, 1, IIA_CENTER_HORZ);
        // The stretched height leaves a margin around the title: 20 becomes 30, so a vertical
        // shift below would be 15.
        Menu_height[index] = Menu_height[index] * 3 / 2;
        // if centered vertically,
        // push the items down by half the title height
        int vertOffset = 0;
        if ((aflags & IIA_CENTER_VERT) != 0) {
            vertOffset = (Menu_height[index] >> 1);
        }
        // make space for title first
        if (vertOffset != 0) {
            // Only slots 0 to 24 are shifted; the title and soft key slots keep their positions.
            for (int i = 0; i < 25; i++) {
                Menu_y[i] += vertOffset;
            }
        }
        // locate title above first menu item
        Menu_y[index] = Menu_y[eMenu_0] - Menu_height[index];
    }

    /**
     * The title slot is always non-selectable, red and outlined; it is placed at once with no
     * vertical shift, and the next FE_AlignMenu over the items places it again.
     */
    public final void Menu_SetupTitle(String text) {
        Menu_Strings[eMenu_Title] = text;
        Menu_flags[eMenu_Title] = IIF_NONSELECTABLE | IIF_FONT_RED | IIF_FONT_OUTLINED;
        FE_AlignMenuTitle(0);
    }

    // left soft key index in the high 16 bits, right soft key index in the low 16 bits
    public final void Menu_SetupSoftKeys(int softKeys) {
        // Both indices are taken modulo the 11 softKeyIds entries, so out-of-range values wrap
        // instead of throwing; (3 << 16) | 8 gives left 3, which is string 17, and right 8, which
        // is string 32.
        int index0 = softKeys >> 16;
        int index1 = softKeys & 0xffff;
        int size = softKeyIds.length;
        index0 %= size;
        index1 %= size;
        Menu_Strings[eMenu_SoftKeyLeft] = Menu_GetResourceString(softKeyIds[index0]);
        // Both labels are flagged as left-aligned text; the right one is still positioned against
        // the right edge by IIA_RIGHT.
        Menu_flags[eMenu_SoftKeyLeft] |= IIF_TEXT_LEFT;
        FE_AlignMenu(eMenu_SoftKeyLeft, 1, IIA_LEFT | IIA_SOFT_BOTTOM);
        Menu_Strings[eMenu_SoftKeyRight] = Menu_GetResourceString(softKeyIds[index1]);
        Menu_flags[eMenu_SoftKeyRight] |= IIF_TEXT_LEFT;
        FE_AlignMenu(eMenu_SoftKeyRight, 1, IIA_RIGHT | IIA_SOFT_BOTTOM);
    }

    /**
     * Paints the background, then every non-empty slot from 0 to 31 at the positions FE_AlignMenu
     * stored. The trial and more-games screens get a different fill colour and the logo near the
     * top.
     */
    public final void Menu_Render() {
        int top;
        boolean about = (currentMenu == Menu_About0 || currentMenu == Menu_About1);
        int virtualSubX0 = 0;
        int virtualSubY0 = 0;
        int virtualSubX1 = 65536;
        int virtualSubY1 = Renderer.V_H;
        boolean isMainMenu = currentMenu == Menu_TrialRemaind || currentMenu == Menu_TrialOver0 || currentMenu == Menu_TrialOver1;
        isMainMenu |= currentMenu == Menu_GetMoreGames;
        if (isMainMenu) {
            renderer.Renderer_FillRectVirtual(virtualSubX0, virtualSubY0,
                    virtualSubX1 - virtualSubX0, virtualSubY1 - virtualSubY0, 0xff);
            // The logo x centres it in the 65536-wide space; its y is one sixteenth of its own
            // height.
            renderer.Renderer_DrawBmpVirtual(gluLogo, (virtualSubX1 >> 1) - (renderer.Renderer_GetSpriteWidthVirtual(gluLogo) >> 1), renderer.Renderer_GetSpriteHeightVirtual(gluLogo) >> 4);
        } else {
            renderer.Renderer_FillRectVirtual(virtualSubX0, virtualSubY0,
                    virtualSubX1 - virtualSubX0, virtualSubY1 - virtualSubY0, 0xffffff);
        }
        // The highlighted slot comes from whichever group is active.
        int selectedItemId = menuPositionGroup1;
        if (currentMenuGroup != 0) {
            selectedItemId = menuPositionGroup2;
        }
        for (int id = 0; id < Menu_Max; id++) {
            if (Menu_Strings[id] == null) {
                continue;
            }
            top = Menu_y[id];
            int x = Menu_x[id];
            boolean left = (Menu_flags[id] & IIF_TEXT_LEFT) != 0;
            boolean right = (Menu_flags[id] & IIF_TEXT_RIGHT) != 0;
            int textAlignment = 1;
            // Alignment 0 is left, 1 centred (the default) and 2 right; right wins if both flags
            // are set.
            if (left)
                textAlignment = 0;
            if (right)
                textAlignment = 2;
            // A slot is outlined when it is the highlighted selectable item or carries
            // IIF_FONT_OUTLINED; outline is reset after each slot so it does not carry over to the
            // next.
            renderer.outline = id == selectedItemId && (Menu_flags[id] & IIF_NONSELECTABLE) == 0;
            renderer.outline = renderer.outline || (Menu_flags[id] & IIF_FONT_OUTLINED) != 0;

            if ((Menu_flags[id] & IIF_MULTIPLE) == 0) {
                // The highlighted single-line item uses font type 0 instead of the font its flags
                // pick.
                renderer.Renderer_DrawTextVirtual(Menu_Strings[id], textAlignment, (id == selectedItemId ? 0 : getFontType(id)),
                        x, top);
            } else {
                // Multi-line text on the trial, more-games and about screens uses subFontHeight 2,
                // restored to 0 after drawing.
                if (isMainMenu) {
                    renderer.subFontHeight = 2;
                }
                if (about) {
                    renderer.subFontHeight = 2;
                }
                renderer.Renderer_DrawTextMultipleVirtual(Menu_Strings[id], textAlignment, getFontType(id),
                        x, top, menuRight - menuLeft);
                renderer.subFontHeight = 0;
            }
            renderer.outline = false;
        }
    }

    /**
     * Picks a font type by colour flag with fixed priority: red 1, white 0, brown 5, grey 4,
     * otherwise 7; a slot flagged both red and grey gets 1.
     */
    private int getFontType(int id) {
        if ((Menu_flags[id] & IIF_FONT_RED) != 0) {
            return 1;
        }
        if ((Menu_flags[id] & IIF_FONT_WHITE) != 0) {
            return 0;
        }
        if ((Menu_flags[id] & IIF_FONT_BROWN) != 0) {
            return 5;
        } else if ((Menu_flags[id] & IIF_FONT_GREY) != 0) {
            return 4;
        } else {
            return 7;
        }
    }

    /**
     * Scans slots 0 to 29, skipping empty and non-selectable ones, and records the lowest and
     * highest slot of each group; the cursor starts on the lowest unless forceMenuPos is set.
     * Example: the stage list with no resume entry and availableStage 0 gives min 0 and max 1,
     * since slots 2 and 3 are greyed.
     */
    public final void Menu_GetGroups() {
        minMenuGroup1 = Integer.MAX_VALUE;
        minMenuGroup2 = Integer.MAX_VALUE;
        maxMenuGroup1 = Integer.MIN_VALUE;
        maxMenuGroup2 = Integer.MIN_VALUE;
        for (int id = 0; id < eMenu_SoftKeyLeft; id++) {
            if ((Menu_flags[id] & IIF_NONSELECTABLE) != 0 || Menu_Strings[id] == null) {
                continue;
            }
            if ((Menu_flags[id] & IIF_GROUP2) == 0) {
                if (id > maxMenuGroup1) {
                    maxMenuGroup1 = id;
                }
                if (id < minMenuGroup1) {
                    minMenuGroup1 = id;
                    menuPositionGroup1 = id;
                    // forceMenuPos is used without a range check, so callers must pass a slot
                    // inside the group.
                    if (forceMenuPos != -1) {
                        menuPositionGroup1 = forceMenuPos;
                    }
                }
            } else {
                if (id > maxMenuGroup2) {
                    maxMenuGroup2 = id;
                }
                if (id < minMenuGroup2) {
                    minMenuGroup2 = id;
                    menuPositionGroup2 = id;
                    if (forceMenuPos != -1) {
                        menuPositionGroup2 = forceMenuPos;
                    }
                }
            }
        }
        forceMenuPos = -1;
        currentMenuGroup = 0;
    }

    /**
     * Moves the cursor in the active group by one with wrap-around and returns the new slot; if up
     * and down arrive together, up wins because its assignment comes last. With min 0 and max 4,
     * down at 4 gives 5, which wraps to 0, and up at 0 gives -1, which wraps to 4.
     */
    public final int Menu_SelectCurrentItem() {
        int newIndex = 0;
        // check if any selectable item exists
        int min = minMenuGroup1;
        int max = maxMenuGroup1;
        int index = menuPositionGroup1;
        if (currentMenuGroup != 0) {
            min = minMenuGroup2;
            max = maxMenuGroup2;
            index = menuPositionGroup2;
        }
        // An empty group has max Integer.MIN_VALUE, so the cursor is left alone on screens with
        // nothing selectable, such as help and about pages.
        if (max < 0) {
            return 0;
        }

        if ((debounceKeyMap & KEY_DOWN) != 0) {
            game.time = 0;
            newIndex = 1;
        }
        if ((debounceKeyMap & KEY_UP) != 0) {
            game.time = 0;
            newIndex = -1;
        }
        newIndex += index;
        if (newIndex > max) {
            newIndex = min;
        }
        if (newIndex < min) {
            newIndex = max;
        }
        if (currentMenuGroup == 0) {
            menuPositionGroup1 = newIndex;
        } else {
            menuPositionGroup2 = newIndex;
        }
        return newIndex;
    }

    //on menu enter
    public final void Menu_SetupConfigMenu() {
        game.isVibrationSupported();
        Menu_SetupTitle(Menu_GetResourceString(2));
        Menu_SetupConfigStrings();
    }

    //on menu click
    public final void Menu_UpdateConfigMenu() {
        // Entries are matched in the order Menu_SetupConfigStrings lists them: music only outside
        // the in-game menu, vibration only when supported, then language. The strings are rebuilt
        // after every press so their labels follow the new values.
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) == 0) {
            return;
        }
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;
        if (!fromGameMenu) {
            if (i == pos) {
                // XOR flips music between 0 and 1; the new value is saved at once, and the theme
                // is stopped and dropped or started to match.
                game.music ^= 1;
                game.gameSave(true);
                if (game.music == 0) {
                    game.stop();
                    game.theme = null;
                } else {
                    game.playTheme();
                }
            }
            i++;
        }
        if (game.isVibrationSupported()) {
            if (i == pos) {
                game.vibrate ^= 1;
                if (game.vibrate != 0) {
                    game.GameControl_Vibrate(450);
                }
            }
            i++;
        }
        if (i == pos) {
            nextMenu = Menu_Language;
        }
        i++;
        Menu_SetupConfigStrings();
    }

    public final void Menu_SetupConfigStrings() {
        int j = 0;
        String str;
        if (!fromGameMenu) {
            // The value label is resource 13 plus the setting, so 0 or 1 picks string 13 or 14,
            // appended after the setting's name with a space.
            str = " " + Menu_GetResourceString(13 + game.music);
            Menu_Strings[j++] = Menu_GetResourceString(58) + str;
        }
        if (game.isVibrationSupported()) {
            str = " " + Menu_GetResourceString(13 + game.vibrate);
            Menu_Strings[j++] = Menu_GetResourceString(28) + str;
        }
        Menu_Strings[j++] = Menu_GetResourceString(37);
        FE_AlignMenu(0, j, IIA_CENTER_HORZ | IIA_CENTER_VERT);
    }

    /**
     * Returns game.gameStrings[id] with three ids built specially: 47 gets the per-language
     * control text appended, 40 gets a contact suffix that is shorter when Renderer.B_H is 128 or
     * less, and 48 has its first '#' replaced by the per-language left soft key name.
     */
    public final String Menu_GetResourceString(int id) {
        if (id == 47) {
            return game.gameStrings[id] + GameClass.HELP_CONTROL[game.language];
        }
        if (id == 40) {
            if (Renderer.B_H <= 128) {
                return game.gameStrings[id] + ":" + "help@publisher.example";
            } else {
                return game.gameStrings[id] + ":" + "Support email% help@publisher.example";
            }
        }
        if (id == 48) {
            // replace the '#' placeholder with the left soft key name
            StringBuffer sb = new StringBuffer(game.gameStrings[id]);
            // The string must contain '#'; otherwise indexOf gives -1 and deleteCharAt throws
            // StringIndexOutOfBoundsException.
            int placeholderIndex = sb.toString().indexOf('#');
            sb.deleteCharAt(placeholderIndex).insert(placeholderIndex, GameClass.LSK[game.language]);
            return sb.toString();
        }
        return game.gameStrings[id];
    }

    /**
     * Used on every transition except to Sound: clears all slots and sets left soft key 3 and
     * right 8, which the specific setup may then replace.
     */
    public final void Menu_SetupGenericMenu() {
        FE_ResetMenu();
        Menu_SetupSoftKeys((3 << 16) | 8);
    }

    public final void Menu_SetupAboutMenu(int page) {
        // Page 0 joins two resource strings around a literal separator; either page is shown as
        // one wrapped, non-selectable slot, and page 0 alone gets a left key (index 2) to move on.
        Menu_Strings[0] = (page == 0) ? Menu_GetResourceString(39)
                + ":1.0.0:" + Menu_GetResourceString(40) : Menu_GetResourceString(41);
        Menu_flags[0] = IIF_MULTIPLE | IIF_NONSELECTABLE;
        prevMenu[nextMenu] = Menu_Main;
        if (page == 0) {
            Menu_SetupSoftKeys((2 << 16) | 8);
        } else {
            Menu_SetupSoftKeys(8);
        }
        FE_AlignMenu(0, 1, IIA_CENTER_HORZ | IIA_CENTER_VERT);
    }

    public final void Menu_SetupHelpMenu(int page, boolean inGame) {
        // Page text is resource 45 plus the page, so page 3 uses 48, the id Menu_GetResourceString
        // fills with the soft key name. Pages 0 to 3 show a left key to move on; page 4 shows only
        // the right key. The parent is forced to the in-game or main menu, so back leaves help
        // entirely instead of stepping one page back.
        Menu_Strings[0] = Menu_GetResourceString(45 + page);
        Menu_flags[0] = IIF_MULTIPLE | IIF_NONSELECTABLE;
        prevMenu[nextMenu] = inGame ? Menu_Game_Menu : Menu_Main;
        if (page == 0 || page == 1 || page == 2 || page == 3) {
            Menu_SetupSoftKeys((2 << 16) | 8);
        } else {
            Menu_SetupSoftKeys(8);
        }
        FE_AlignMenu(0, 1, IIA_CENTER_HORZ | IIA_CENTER_VERT | IIA_SOFT_BOTTOM);
    }

    public final void Menu_SetupGetMoreGamesMenu() {
        // One white wrapped text slot and only a right soft key (index 4), with both labels also
        // flagged white.
        Menu_Strings[0] = Menu_GetResourceString(61);
        Menu_flags[0] = IIF_MULTIPLE | IIF_NONSELECTABLE | IIF_FONT_WHITE;
        prevMenu[nextMenu] = Menu_Main;
        Menu_SetupSoftKeys(4);
        Menu_flags[eMenu_SoftKeyLeft] |= IIF_FONT_WHITE;
        Menu_flags[eMenu_SoftKeyRight] |= IIF_FONT_WHITE;
        FE_AlignMenu(0, 1, IIA_CENTER_HORZ | IIA_CENTER_VERT);
    }

    public final void Menu_SetupTrialRemaindMenu() {
        // Resource 39 followed by resource 70, whose first '#' is replaced by the decimal text 60,
        // since StringBuffer.insert(int, int) inserts the number's digits; the combined text must
        // contain '#' or deleteCharAt throws.
        StringBuffer sb = new StringBuffer(Menu_GetResourceString(39));
        sb.append(Menu_GetResourceString(70));
        // replace the '#' placeholder with the number
        int placeholderIndex = sb.toString().indexOf('#');
        sb.deleteCharAt(placeholderIndex).insert(placeholderIndex, 60);
        Menu_Strings[0] = sb.toString();
        Menu_flags[0] = IIF_MULTIPLE | IIF_NONSELECTABLE | IIF_FONT_WHITE;
        prevMenu[nextMenu] = Menu_Main;
        Menu_SetupSoftKeys((5 << 16) | 6);
        Menu_flags[eMenu_SoftKeyLeft] |= IIF_FONT_WHITE;
        Menu_flags[eMenu_SoftKeyRight] |= IIF_FONT_WHITE;
        FE_AlignMenu(0, 1, IIA_CENTER_HORZ | IIA_CENTER_VERT);
    }

    public final void Menu_UpdateTrialRemaindMenu() {
        // Back sets the exit flag and select goes to the stage list. On back, Menu_Update has
        // already followed the parent link to the main menu in the same call, so both happen.
        if ((debounceKeyMap & (KEY_SOFT2 | KEY_CLR)) != 0) {
            theApp.exit = true;
        }
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) != 0) {
            nextMenu = Menu_StartGame;
        }
    }

    public final void Menu_SetupTrialOverMenu0() {
        if (theApp.ms_demoMode == 2) {
            Menu_Strings[0] = Menu_GetResourceString(39) + Menu_GetResourceString(71);
        } else {
            Menu_Strings[0] = Menu_GetResourceString(68);
        }
        Menu_flags[0] = IIF_MULTIPLE | IIF_NONSELECTABLE | IIF_FONT_WHITE;
        int softKeys;
        // Demo mode 1 gives left key 2 and no right key; other modes link the screen to itself and
        // show right key 6 from the in-game menu or 8 otherwise, and mode 2 adds left key 7, so
        // mode 2 from the in-game menu gives (7 << 16) | 6.
        if (theApp.ms_demoMode == 1) {
            softKeys = 2 << 16;
        } else {
            // With the back link pointing at this screen, a first back press leaves nextMenu
            // unchanged instead of making Menu_Update return false, so the press reaches
            // Menu_UpdateTrialOverMenu0.
            prevMenu[nextMenu] = Menu_TrialOver0;
            softKeys = fromGameMenu ? 6 : 8;
        }
        if (theApp.ms_demoMode == 2) {
            softKeys |= 7 << 16;
        }
        Menu_SetupSoftKeys(softKeys);
        Menu_flags[eMenu_SoftKeyLeft] |= IIF_FONT_WHITE;
        Menu_flags[eMenu_SoftKeyRight] |= IIF_FONT_WHITE;
        FE_AlignMenu(0, 1, IIA_CENTER_HORZ | IIA_CENTER_VERT);
    }

    public final void Menu_UpdateTrialOverMenu0() {
        // In mode 2, select opens ms_demoUrl and exits, and back exits when reached from the
        // in-game menu or sets game state 3 otherwise; in other modes only select is handled,
        // moving to the second page.
        if (theApp.ms_demoMode == 2) {
            if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) != 0) {
                try {
                    theApp.platformRequest(theApp.ms_demoUrl);
                } catch (Throwable e) {
                }
                theApp.exit = true;
            } else if (theApp.ms_demoMode == 2 && (debounceKeyMap & (KEY_SOFT2 | KEY_CLR)) != 0) {
                if (fromGameMenu) {
                    theApp.exit = true;
                } else {
                    game.nextState = 3;
                }
            }
        } else if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) != 0) {
            nextMenu = Menu_TrialOver1;
        }
    }

    public final void Menu_SetupTrialOverMenu1() {
        // Same self back link and white labels as the first page, with left key 4 and right key 6
        // or 8, so the back key reaches Menu_UpdateTrialOverMenu1.
        Menu_Strings[0] = Menu_GetResourceString(69);
        Menu_flags[0] = IIF_MULTIPLE | IIF_NONSELECTABLE | IIF_FONT_WHITE;
        int softKeys = (4 << 16) | (fromGameMenu ? 6 : 8);
        prevMenu[nextMenu] = Menu_TrialOver1;
        Menu_SetupSoftKeys(softKeys);
        Menu_flags[eMenu_SoftKeyLeft] |= IIF_FONT_WHITE;
        Menu_flags[eMenu_SoftKeyRight] |= IIF_FONT_WHITE;
        FE_AlignMenu(0, 1, IIA_CENTER_HORZ | IIA_CENTER_VERT);
    }

    public final void Menu_UpdateTrialOverMenu1() {
        // Select returns to the first page; back exits when reached from the in-game menu and
        // otherwise sets game state 3.
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) != 0) {
            nextMenu = Menu_TrialOver0;
        }
        if ((debounceKeyMap & (KEY_SOFT2 | KEY_CLR)) != 0) {
            if (fromGameMenu) {
                theApp.exit = true;
            } else {
                game.nextState = 3;
            }
        }
    }

    public final void Menu_SetupCheatsMenu() {
        // Strings are set and aligned first; the soft key alignment that follows does not move the
        // items.
        Menu_SetupCheatsMenuStrings();
        Menu_SetupSoftKeys((3 << 16) | 8);
    }

    public final boolean Menu_UpdateCheatsMenu() {
        // Each press toggles the chosen setting and rebuilds the labels, and the method always
        // returns true so the screen stays open. Opening all stages only sets the flag; it takes
        // effect the next time Menu_SetupStartGameMenu runs, which then sets availableStage to 5.
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) == 0) {
            return true;
        }
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;
        if (i == pos) {
            godMode = !godMode;
        }
        i++;
        if (i == pos) {
            showLocation = !showLocation;
        }
        i++;
        if (i == pos) {
            AI.DEBUG_CAMERA = !AI.DEBUG_CAMERA;
            // AI.debugCamera mirrors the boolean as 1 or 0.
            AI.debugCamera = AI.DEBUG_CAMERA ? 1 : 0;
        }
        i++;
        if (i == pos) {
            allStagesOpened = true;
        }
        i++;
        Menu_SetupCheatsMenuStrings();
        return true;
    }

    public final void Menu_SetupCheatsMenuStrings() {
        Menu_Strings[0] = "God mode - " + (godMode ? "On" : "Off");
        Menu_Strings[1] = "Show location - " + (showLocation ? "On" : "Off");
        Menu_Strings[2] = "Fly - " + (AI.DEBUG_CAMERA ? "On" : "Off");
        Menu_Strings[3] = allStagesOpened ? "Stages are opened" : "Open all stages";
        FE_AlignMenu(0, 4, IIA_CENTER_HORZ | IIA_CENTER_VERT);
    }

    public final void Menu_SetupConfirmNewGameMenu() {
        // The title joins two strings and is flagged multi-line so it wraps; slot 0 (resource 5)
        // returns to the stage list and slot 1 (resource 4) starts a new game, as
        // Menu_UpdateConfirmNewGameMenu expects.
        Menu_SetupTitle(Menu_GetResourceString(1) + ":" + Menu_GetResourceString(6));
        Menu_flags[eMenu_Title] |= IIF_MULTIPLE;
        Menu_Strings[0] = Menu_GetResourceString(5);
        Menu_Strings[1] = Menu_GetResourceString(4);
        Menu_SetupSoftKeys((3 << 16) | 8);
        FE_AlignMenu(0, 2, IIA_CENTER_HORZ | IIA_CENTER_VERT);
    }

    public final void Menu_UpdateConfirmNewGameMenu() {
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) == 0) {
            return;
        }
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;
        if (i == pos) {
            nextMenu = Menu_StartGame;
        }
        i++;
        if (i == pos) {
            game.nextState = GameClass.eGameState_GameControl;
            // Clearing both stage values makes the new game start from the beginning and forgets
            // the recorded stage.
            game.startFromStage = -1;
            game.availableStage = -1;
        }
    }

    public final void Menu_SetupConfirmExitToMainMenu() {
        // Same layout as the new-game confirmation: slot 0 returns to the in-game menu and slot 1
        // moves the game to the front-end state.
        Menu_SetupTitle(Menu_GetResourceString(33) + "?");
        Menu_flags[eMenu_Title] |= IIF_MULTIPLE;
        Menu_Strings[0] = Menu_GetResourceString(5);
        Menu_Strings[1] = Menu_GetResourceString(4);
        Menu_SetupSoftKeys((3 << 16) | 8);
        FE_AlignMenu(0, 2, IIA_CENTER_HORZ | IIA_CENTER_VERT);
    }

    public final void Menu_UpdateConfirmExitToMainMenu() {
        if ((debounceKeyMap & (KEY_SELECT | KEY_SOFT1)) == 0) {
            return;
        }
        int i = minMenuGroup1;
        int pos = menuPositionGroup1;
        if (i == pos) {
            nextMenu = Menu_Game_Menu;
        }
        i++;
        if (i == pos) {
            game.nextState = GameClass.eGameState_Frontend;
        }
    }
}
