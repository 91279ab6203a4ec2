/*
 * Walks the options menu by key presses and checks music, vibration and language as they change,
 * then quits through the menu and starts the host again. The restart must open on menu 13 rather
 * than the language menu, with the chosen language, vibration and music read back from the record
 * store.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 3, 6, 8 and 15: options, Quit's Yes, and the settings kept in the record store over a restart. */
public class SettingsTest {
    static final int DOWN = GameHost.DOWN, UP = GameHost.UP, FIRE = GameHost.FIRE;

    @Test
    public void aLanguageChosenInOptionsShowsItsTextsAndIsStillChosenAfterARestart() throws Exception {
        GameHost host = MenuTest.toMainMenu();
        host.press(DOWN);
        host.press(FIRE);
        host.waitForMenu(14);
        host.press(FIRE);                                   // music on starts the theme
        assertEquals(1, host.gameInt("music"));
        assertEquals(Player.STARTED, ((Player) GameHost.get(host.game(), "theme.player")).getState());
        host.press(FIRE);                                   // and off stops it
        assertNull(GameHost.get(host.game(), "theme"));
        host.press(DOWN);
        host.press(FIRE);
        assertEquals(0, host.gameInt("vibrate"));
        host.press(DOWN);
        host.press(FIRE);
        host.waitForMenu(17);
        host.press(DOWN);
        host.press(FIRE);                                   // Français
        host.waitForMenu(14);
        // Item 0 now shows music off in French, so the music choice survived the change of
        // language.
        assertEquals("Musique désactivée", MenuTest.item(host, 0));
        assertEquals("Langue", MenuTest.item(host, 2));
        host.press(GameHost.RIGHT_SOFT);
        host.waitForMenu(1);
        assertEquals("Jouer", MenuTest.item(host, 0));
        host.press(UP);
        host.press(FIRE);
        host.waitForMenu(4);
        // Kept so the ended MIDlet can be told apart from the one that the restart creates.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);   // Quit: Oui ends the MIDlet
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(FIRE);
        host.waitFor("the end", 10, () -> GameHost.get(midlet, "destroyed") == Boolean.TRUE
                && MIDletBridge.getCurrentMIDlet() != midlet);

        host.start();                                       // the same record store
        // The wait needs a new MIDlet object as well as state 6 and menu 13, so the old instance's
        // fields cannot meet it.
        host.waitFor("the set-up", 40, () -> MIDletBridge.getCurrentMIDlet().getClass().getName().equals("g")
                && MIDletBridge.getCurrentMIDlet() != midlet && host.app() != null
                && host.game() != null && host.gameInt("currentState") == 6 && host.gameInt("menu.currentMenu") == 13);
        // Language 1 is the French chosen before quitting.
        assertEquals(1, host.gameInt("language"));
        assertEquals("Activer le son\u00a0?", MenuTest.item(host, 28));
        assertEquals(0, host.gameInt("vibrate"));
        assertEquals(0, host.gameInt("music"));
        host.close();
    }
}
