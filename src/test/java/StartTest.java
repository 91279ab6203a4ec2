/*
 * Starts a fresh host and polls the emulator and the game's fields to check that the game object
 * exists, its renderer is the displayable on screen, its frame counter advances, and a first run
 * goes from the intro to the language menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void theHostStartsTheGameAndItsLoopRuns() throws Exception {
        GameHost host = new GameHost();
        host.waitFor("the game", 20, () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("g") && host.app() != null
                && GameHost.get(host.app(), "game") != null);
        Object renderer = GameHost.get(host.app(), "renderer");
        host.waitFor("the renderer shown", 20, () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent()
                == GameHost.call(renderer, "getNativeDisplayable"));
        int first = host.gameInt("frameCounter");
        host.frames(20);
        // Uses at least rather than equals, so extra counts during the waits do not fail the test.
        assertTrue(host.gameInt("frameCounter") >= first + 20);
        host.close();
    }

    @Test
    public void theIntroLeadsToTheLanguageMenuOnAFirstRun() throws Exception {
        GameHost host = new GameHost();
        host.waitFor("the game", 20, () -> host.app() != null && host.game() != null);
        host.waitFor("the intro", 10, () -> host.gameInt("currentState") == 1);
        host.waitFor("the language menu", 15, () -> host.gameInt("currentState") == 6
                && host.gameInt("menu.currentMenu") == 17);
        // Index 21 of the loaded strings must already be English by the time that menu opens.
        assertEquals("English", ((String[]) GameHost.get(host.game(), "gameStrings"))[21]);
        host.close();
    }
}
