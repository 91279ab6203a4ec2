import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 14 and 20: the host pausing and resuming the MIDlet during play, and the pause menu. */
public class PauseTest {
    static final int DOWN = GameHost.DOWN, FIRE = GameHost.FIRE;

    @Test
    public void theHostPausingPlayOpensThePauseMenuWhichResumesOrExits() throws Exception {
        GameHost host = MenuTest.toMainMenu();
        host.press(FIRE);
        host.waitForMenu(18);
        host.press(FIRE);                                   // New game: the stage's first cut scene
        host.waitFor("the cut scene", 30, () -> host.gameInt("currentState") == 4
                && host.gameInt("gamecontrol.currentGameControlState") == 8);
        host.press(GameHost.LEFT_SOFT);
        host.waitFor("play", 10, () -> host.gameInt("gamecontrol.currentGameControlState") == 0);

        // Calls the MIDlet's pause the way the host does. inPause is checked at once, with no
        // frames in between.
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        access.pauseApp();
        assertEquals(true, GameHost.get(host.game(), "gamecontrol.inPause"));
        host.waitForMenu(15);
        // Resuming the MIDlet keeps the game on the pause menu; only the player's Resume continues
        // play.
        access.startApp();
        host.frames(5);
        assertEquals(15, host.gameInt("menu.currentMenu"));     // still paused until the player resumes
        host.press(FIRE);                                   // Resume
        // Resume clears inPause at once.
        assertEquals(false, GameHost.get(host.game(), "gamecontrol.inPause"));

        host.press(GameHost.RIGHT_SOFT);                    // the player's own pause
        host.waitForMenu(15);
        // The fourth item.
        for (int i = 0; i < 3; i++) host.press(DOWN);
        host.press(FIRE);                                   // Main menu, asked first
        host.waitForMenu(31);
        // The second answer confirms the exit. The game control is then dropped, so it reads as
        // null.
        host.press(DOWN);
        host.press(FIRE);
        host.waitFor("the main menu", 10, () -> host.gameInt("currentState") == 3 && host.gameInt("menu.currentMenu") == 1);
        assertNull(GameHost.get(host.game(), "gamecontrol"));
        host.close();
    }
}
