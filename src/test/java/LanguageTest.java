/*
 * Checks that picking German on the first-run language menu changes the strings the game loads,
 * read straight from menu.Menu_Strings. It checks the sound question first, then the main menu
 * entries and a soft-key label after the title.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void aLanguageChosenOnTheFirstRunShowsItsTexts() throws Exception {
        GameHost host = new GameHost();
        host.waitFor("the language menu", 40, () -> host.app() != null && host.game() != null && host.gameInt("currentState") == 6
                && host.gameInt("menu.currentMenu") == 17);
        // Three presses move the cursor from the first entry to the fourth.
        for (int i = 0; i < 3; i++) host.press(GameHost.DOWN);
        host.press(GameHost.FIRE);                           // Deutsch
        host.waitForMenu(13);
        // The sound question is shown in German right after the choice, before any restart.
        assertEquals("Ton einschalten?", ((String[]) GameHost.get(host.game(), "menu.Menu_Strings"))[28]);
        host.press(GameHost.FIRE);                           // Nein
        host.waitFor("the title", 10, () -> host.gameInt("currentState") == 2);
        host.press(GameHost.FIRE);
        host.waitForMenu(1);
        String[] menu = (String[]) GameHost.get(host.game(), "menu.Menu_Strings");
        assertEquals(Arrays.asList("Spiel starten", "Optionen", "Hilfe", "Über das Spiel", "Beenden"),
                Arrays.asList(menu).subList(0, 5));
        assertEquals("Auswählen", menu[30]);
        host.close();
    }
}
