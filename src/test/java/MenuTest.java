/*
 * Walks the game's menus with key presses on fresh hosts and checks menu numbers, entry strings
 * and entry flags read by reflection. toMainMenu, also used by JordanCollegeTest, takes a first
 * run through the language and sound menus and the title to the main menu. The second test adds
 * CHEATS: true to the descriptor so the cheats entry is there.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 4, 5, 7, 8 and 9: the title, the main menu, help, about, quit and the start game menu. */
public class MenuTest {
    static final int DOWN = GameHost.DOWN, UP = GameHost.UP, FIRE = GameHost.FIRE;

    /** A first run to the main menu: English, sound off, then any key on the title. */
    static GameHost toMainMenu(String... descriptorLines) throws Exception {
        return toMainMenu(new GameHost(descriptorLines));
    }

    static GameHost toMainMenu(GameHost host) throws Exception {
        host.waitFor("the language menu", 40, () -> host.app() != null && host.game() != null
                && host.gameInt("currentState") == 6 && host.gameInt("menu.currentMenu") == 17);
        host.press(FIRE);
        host.waitForMenu(13);
        host.press(FIRE);
        host.waitFor("the title", 10, () -> host.gameInt("currentState") == 2);
        // Any key leaves the title; '0' is a plain number key, unlike the negative codes of the
        // soft and arrow keys.
        host.press('0');
        host.waitForMenu(1);
        return host;
    }

    static String item(GameHost host, int i) throws Exception {
        return ((String[]) GameHost.get(host.game(), "menu.Menu_Strings"))[i];
    }

    static int flags(GameHost host, int i) throws Exception {
        return ((int[]) GameHost.get(host.game(), "menu.Menu_flags"))[i];
    }

    @Test
    public void theMainMenuLeadsToHelpAboutStartGameAndQuit() throws Exception {
        GameHost host = toMainMenu();
        assertEquals("Start game", item(host, 0));
        assertEquals("Quit", item(host, 4));
        host.press(DOWN);
        host.press(DOWN);
        host.press(FIRE);                                   // Help: five pages
        // Pages 6 to 9 each move on with the left soft key, and page 10, the last, is left with
        // the right soft key.
        for (int page = 6; page < 10; page++) {
            host.waitForMenu(page);
            host.press(GameHost.LEFT_SOFT);
        }
        host.waitForMenu(10);
        String[] lines = new String[20];                    // the pages' wrap cuts a word wider than the line, losing nothing
        // createSplitStrings fills lines and returns how many entries it used, so only the first n
        // are joined.
        int n = (Integer) GameHost.call(GameHost.get(host.game(), "renderer"), "createSplitStrings", "Lyra reads the alethiometer", lines, 40);
        assertEquals("Lyrareadsthealethiometer", String.join("", java.util.Arrays.copyOf(lines, n)).replace(" ", ""));
        host.press(GameHost.RIGHT_SOFT);
        host.waitForMenu(1);
        for (int i = 0; i < 3; i++) host.press(DOWN);
        host.press(FIRE);                                   // About: two pages
        host.waitForMenu(11);
        host.press(GameHost.LEFT_SOFT);
        host.waitForMenu(12);
        host.press(GameHost.RIGHT_SOFT);
        host.waitForMenu(1);
        host.press(FIRE);                                   // Start game: no stage reached yet
        host.waitForMenu(18);
        assertEquals("New game", item(host, 0));
        assertEquals("Jordan College", item(host, 1));
        // Entries 1 to 3 cannot be selected before any stage is reached, so the DOWN below leaves
        // the cursor at 0.
        for (int i = 1; i <= 3; i++) assertTrue((flags(host, i) & Menu.IIF_NONSELECTABLE) != 0);
        host.press(DOWN);
        assertEquals(0, host.gameInt("menu.menuPositionGroup1"));
        host.press(GameHost.RIGHT_SOFT);
        host.waitForMenu(1);
        // UP from the first entry wraps to Quit, the last.
        host.press(UP);
        host.press(FIRE);                                   // Quit, then No
        host.waitForMenu(4);
        // DOWN moves from Yes to No, and firing it goes back to the main menu.
        host.press(DOWN);
        host.press(FIRE);
        host.waitForMenu(1);
        host.close();
    }

    @Test
    public void cheatsOpenEveryStageAndANewGameOverProgressAsksFirst() throws Exception {
        GameHost host = toMainMenu("CHEATS: true");
        host.press(UP);                                     // the last entry: cheats
        host.press(FIRE);
        host.waitForMenu(29);
        // Fire on each of the first four entries, moving down between them; three flags and the
        // changed Fly text are checked afterwards.
        for (int i = 0; i < 4; i++) {
            if (i > 0) host.press(DOWN);
            host.press(FIRE);
        }
        Object menu = GameHost.get(host.game(), "menu");
        assertEquals(true, GameHost.get(menu, "godMode"));
        assertEquals(true, GameHost.get(menu, "showLocation"));
        assertEquals(true, GameHost.get(menu, "allStagesOpened"));
        assertEquals("Fly - On", item(host, 2));
        host.press(GameHost.RIGHT_SOFT);
        host.waitForMenu(1);
        host.press(FIRE);
        host.waitForMenu(18);
        // With allStagesOpened set, every stage entry is selectable.
        for (int i = 1; i <= 3; i++) assertEquals(0, flags(host, i) & Menu.IIF_NONSELECTABLE);
        host.press(FIRE);                                   // New game over progress: No goes back
        host.waitForMenu(30);
        host.press(FIRE);
        host.waitForMenu(18);
        host.press(FIRE);
        host.waitForMenu(30);
        host.press(DOWN);
        host.press(FIRE);                                   // Yes: a new game from the start
        host.waitFor("play", 20, () -> host.gameInt("currentState") == 4);
        // Starting over clears the progress, so availableStage goes back to -1.
        assertEquals(-1, host.gameInt("availableStage"));
        host.close();
    }
}
