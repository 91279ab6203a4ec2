/*
 * Drives a new game of the packaged MIDlet through GameHost, reading and writing the game's fields
 * by reflection. newGame walks the first-run menus into play and returns the game-control object.
 * goTo writes exit fields into that object so the game itself opens another area. hold keeps a key
 * down until a check holds, and standsOnFloor reads the collision map under Lyra. Each test starts
 * its own host and closes it at the end, so the next test's MIDlet runs alone.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Stage 00 from New game: its areas, an exit, the final cut scene and the Continue menu. */
public class JordanCollegeTest {
    /**
     * Turns metablock counts into virtual positions (19 * BW is metablock column 19), and
     * standsOnFloor turns positions back into metablock and cell indices.
     */
    static final int BW = 5958; // Map.blockWidth, a metablock in virtual units

    /** From the first-run menus to play: English, sound off, Start game, New game; skips the intro text. */
    static Object newGame(GameHost host) throws Exception {
        // toMainMenu waits for the first-run language menu, so the host passed in must be freshly
        // started.
        MenuTest.toMainMenu(host);
        host.frames(5);
        host.press(GameHost.FIRE);
        host.waitForMenu(18);
        host.press(GameHost.FIRE);
        // The ai object is checked for null before the control state is read, so the wait ends
        // only once the stage is set up and its cut scene is running.
        host.waitFor("the first cut scene", 30, () -> host.gameInt("currentState") == 4
                && GameHost.get(host.game(), "gamecontrol.ai") != null && host.gameInt("gamecontrol.currentGameControlState") == 8);
        host.press(GameHost.LEFT_SOFT);
        host.waitFor("play", 10, () -> host.gameInt("gamecontrol.currentGameControlState") == 0);
        return GameHost.get(host.game(), "gamecontrol");
    }

    /** Puts Lyra in an area at a spot, as an exit does: the game opens the area and finds the floor below. */
    static void goTo(GameHost host, Object gc, int area, int x, int y) throws Exception {
        // The area number is written after the spot and the direction, so the other fields already
        // hold their values by the time the game can act on it.
        GameHost.set(GameHost.get(gc, "ai"), "playerExitedFirstRoom", true);
        GameHost.set(gc, "levelDirection", -1);
        GameHost.set(gc, "newLevelPlayerScreenX", x);
        GameHost.set(gc, "newLevelPlayerScreenY", y);
        GameHost.set(gc, "forceNewStage", (byte) 0);
        GameHost.set(gc, "forceNewArea", (byte) area);
        // goTo to area 0 straight after newGame ends this wait at once, because areaNumber is
        // already 0.
        host.waitFor("area " + area, 10, () -> host.gameInt("gamecontrol.areaNumber") == area);
        host.frames(5);
    }

    /**
     * Presses without the frame waits that press uses, until the check holds or 30 s pass; the
     * finally releases the key even when the wait fails.
     */
    static void hold(GameHost host, int key, GameHost.Check until) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        try {
            host.waitFor("the move", 30, until);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
    }

    /**
     * Finds Lyra's collision cell 372 units below her position: layerWidth[1] is the row stride in
     * metablocks, hitMetaBlocks gives the metablock's number, and hitArray keeps 16 bytes per
     * metablock as a 4 by 4 grid. For example, x = 19*BW + 2979 gives metablock column 19 and cell
     * column 2979*4/5958 = 2. The result is true only when playerState is 257, playerDY is 0 and
     * the cell is nonzero.
     */
    static boolean standsOnFloor(GameHost host) throws Exception {
        Object map = GameHost.get(host.game(), "gamecontrol.map");
        int w = ((int[]) GameHost.get(map, "layerWidth"))[1];
        int x = host.gameInt("gamecontrol.ai.playerMapX"), y = host.gameInt("gamecontrol.ai.playerMapY") + 372;
        short block = ((short[]) GameHost.get(map, "hitMetaBlocks"))[y / BW * w + x / BW];
        byte cell = ((byte[]) GameHost.get(map, "hitArray"))[block * 16 + (y % BW) * 4 / BW * 4 + (x % BW) * 4 / BW];
        return host.gameInt("gamecontrol.ai.playerState") == 257 && host.gameInt("gamecontrol.ai.playerDY") == 0 && cell != 0;
    }

    @Test
    public void newGameOpensAreaZeroFromItsDataWithLyraOnItsFloor() throws Exception {
        GameHost host = new GameHost();
        newGame(host);
        host.frames(10);
        assertEquals(0, host.gameInt("gamecontrol.stageNumber"));
        assertEquals(0, host.gameInt("gamecontrol.areaNumber"));
        assertEquals(21, ((int[]) GameHost.get(host.game(), "gamecontrol.map.layerWidth"))[1]);
        assertTrue(standsOnFloor(host));
        host.close();
    }

    @Test
    public void theRightExitOfAreaZeroLeadsToTheAreaTheTableNames() throws Exception {
        GameHost host = new GameHost();
        Object gc = newGame(host);
        // The test expects entry 4 of the map's exits table to be the area that the right exit
        // opens.
        byte[] exits = (byte[]) GameHost.get(GameHost.get(gc, "map"), "jordan_exits");
        // Metablock column 19 of a layer 21 metablocks wide, which is near the right edge.
        goTo(host, gc, 0, 19 * BW, 2 * BW);
        hold(host, GameHost.RIGHT, () -> host.gameInt("gamecontrol.areaNumber") != 0);
        host.frames(10);
        assertEquals(exits[4], host.gameInt("gamecontrol.areaNumber"));
        assertTrue(standsOnFloor(host));
        host.close();
    }

    @Test
    public void theAlethiometerEndsTheStageAndOpensTrollesundAlsoAfterARestart() throws Exception {
        GameHost host = new GameHost();
        Object gc = newGame(host);
        goTo(host, gc, 1, 19 * BW, 4 * BW);
        hold(host, GameHost.LEFT, () -> host.gameInt("gamecontrol.currentGameControlState") == 8);
        assertTrue((Boolean) GameHost.get(gc, "cutSceneFinalFlag"));
        host.press(GameHost.LEFT_SOFT);
        host.waitForMenu(18);
        // Ending the stage raised availableStage to 2.
        assertEquals(2, host.gameInt("availableStage"));
        host.close();
        // start runs the MIDlet again in the same emulator with the same memory record store, so
        // the stage read after the restart has to come from saved progress.
        host.start();
        // The null checks come first, so gameInt is not read before the new MIDlet has made its
        // game.
        host.waitFor("the saved progress", 30, () -> host.app() != null && host.game() != null
                && host.gameInt("currentState") == 6);
        host.frames(5);
        assertEquals(2, host.gameInt("availableStage"));
        host.close();
    }

    @Test
    public void losingAllHealthOpensContinueAndYesPlaysOn() throws Exception {
        GameHost host = new GameHost();
        Object gc = newGame(host);
        goTo(host, gc, 3, 10 * BW, 8 * BW);
        // Only health is lowered here; nothing else in the test touches playerhp, and the game is
        // given 60 s to reach the Continue menu.
        GameHost.set(GameHost.get(gc, "ai"), "playerhp", 5);
        host.waitFor("the Continue menu", 60, () -> host.gameInt("gamecontrol.currentGameControlState") == 4
                && host.gameInt("menu.currentMenu") == 20);
        host.press(GameHost.FIRE);
        host.waitFor("play again", 30, () -> host.gameInt("currentState") == 4
                && host.gameInt("gamecontrol.currentGameControlState") == 8);
        assertEquals(0, host.gameInt("gamecontrol.areaNumber"));
        assertEquals(99, host.gameInt("gamecontrol.ai.playerhp"));
        host.close();
    }
}
