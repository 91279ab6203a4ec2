/*
 * Starts the game with trial and upsell properties added to the descriptor and follows the menus
 * they change. The first test times a trial from the new-game press to the trial-over screen and
 * checks that this screen cannot be left back into play. The second opens More games, then has a
 * main menu press end the MIDlet and pass the demo link to the host.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Jobs 16 and 17: the trial set by the descriptor, and more games. */
public class TrialTest {
    static final int DOWN = GameHost.DOWN, FIRE = GameHost.FIRE;

    @Test
    public void playEndsAfterSixtySecondsInTheTrialOverScreens() throws Exception {
        GameHost host = MenuTest.toMainMenu("ms-demoMode: 1", "ms-demoUrl: http://localhost/buy");
        assertEquals("Free trial", MenuTest.item(host, Menu.eMenu_Title));
        assertEquals("Start trial", MenuTest.item(host, 0));
        host.press(FIRE);
        host.waitForMenu(26);                               // 60 seconds, it says
        host.press(GameHost.LEFT_SOFT);
        host.waitForMenu(18);
        // Taken before the new-game press, so loading and the first text are counted too, and the
        // check only proves that play did not end early.
        long start = System.currentTimeMillis();
        host.press(FIRE);
        host.waitFor("play", 30, () -> host.gameInt("currentState") == 4
                && host.gameInt("gamecontrol.currentGameControlState") == 8);
        host.press(GameHost.LEFT_SOFT);
        // The 90-second limit leaves room for the 60-second trial plus loading.
        host.waitFor("the end of the trial", 90, () -> host.gameInt("gamecontrol.currentGameControlState") == 1
                && host.gameInt("menu.currentMenu") == 27);
        assertTrue(System.currentTimeMillis() - start > 60000);
        host.press(GameHost.RIGHT_SOFT);                    // no way back into play
        // Read right after the key, both values must still be unchanged.
        assertEquals(1, host.gameInt("gamecontrol.currentGameControlState"));
        assertEquals(27, host.gameInt("menu.currentMenu"));
        host.press(GameHost.LEFT_SOFT);
        host.waitForMenu(28);
        host.press(GameHost.RIGHT_SOFT);
        host.waitFor("the main menu", 10, () -> host.gameInt("currentState") == 3 && host.gameInt("menu.currentMenu") == 1);
        host.close();
    }

    @Test
    public void moreGamesShowsItsTextAndGetTheGameAsksTheHostToOpenTheUrl() throws Exception {
        List<String> shown = new ArrayList<>();
        // Collects every message text the host shows from here on, so the link can be found after
        // the MIDlet has ended.
        Message.addListener((level, title, text, e) -> shown.add(text));
        GameHost host = MenuTest.toMainMenu("ms-demoMode: 2", "ms-demoUrl: http://localhost/buy",
                "ms-upSell: 1", "ms-upSellUrl: http://localhost/more");
        assertEquals("Get the game", MenuTest.item(host, 0));
        assertEquals("More games", MenuTest.item(host, 2));
        host.press(DOWN);
        host.press(DOWN);
        host.press(FIRE);
        host.waitForMenu(16);
        host.press(GameHost.RIGHT_SOFT);
        // Back on menu 1, the key sent straight to the display below is expected to choose Get the
        // game and end the MIDlet.
        host.waitForMenu(1);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(FIRE);
        host.waitFor("the end", 10, () -> GameHost.get(midlet, "destroyed") == Boolean.TRUE);
        host.waitFor("the host's message", 5, () -> shown.toString().contains("http://localhost/buy"));
        // the game has ended itself: nothing is left to close
    }
}
