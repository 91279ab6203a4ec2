/*
 * Drives the north stages through the running game: loadGame starts from a save at stage 2 or 4,
 * and each test then reaches into the game's objects by field name to place the player, change
 * counters and read results. loadGame leaves the game in play with the stage's opening text
 * closed, and returns the game-control object that the test then changes. The progress tests close
 * the host and start it again, so the stage they read after the restart must come from the stored
 * save.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Trollesund (stage 02) and Ice sheets (stage 04): a centre exit, the armour, the fight, the end of the game. */
public class NorthTest {
    /**
     * Map x positions below are a column number times BW, and adding BW / 2 puts the player in the
     * middle of that column.
     */
    static final int BW = JordanCollegeTest.BW;

    /** Through the menus with the progress saved up to the given stage, Load game; skips the stage's first text. */
    static Object loadGame(GameHost host, int stage) throws Exception {
        MenuTest.toMainMenu(host);
        GameHost.set(host.game(), "availableStage", stage); // as a saved game that reached the stage
        host.frames(5);
        host.press(GameHost.FIRE);
        host.waitForMenu(18);
        host.press(GameHost.FIRE);
        host.waitFor("the stage's first text", 30, () -> host.gameInt("currentState") == 4
                && GameHost.get(host.game(), "gamecontrol.ai") != null && host.gameInt("gamecontrol.currentGameControlState") == 8);
        assertEquals(stage, host.gameInt("gamecontrol.stageNumber"));
        host.press(GameHost.LEFT_SOFT);
        host.waitFor("play", 10, () -> host.gameInt("gamecontrol.currentGameControlState") == 0);
        host.frames(5); // Lyra still stands on the text's trigger, which goes
        return GameHost.get(host.game(), "gamecontrol");
    }

    /**
     * Closes the text on screen with the left soft key and returns the id of the text shown next;
     * the caller must be on a text, and if no text follows, the wait for state 8 is never met.
     */
    static int cutAfterOk(GameHost host) throws Exception {
        host.press(GameHost.LEFT_SOFT);
        host.waitFor("the next text", 10, () -> host.gameInt("gamecontrol.currentGameControlState") == 8);
        return host.gameInt("gamecontrol.cutSceneTextId");
    }

    @Test
    public void aCentreExitOfTrollesundLeadsToTheAreaTheTableNames() throws Exception {
        GameHost host = new GameHost();
        Object gc = loadGame(host, 2);
        // The exits table is read as rows of six bytes: in row 1, byte 2 gives the exit's column
        // and byte 4 the area it leads to, and byte 2 of row 5 is the column where the player
        // arrives in that area.
        byte[] exits = (byte[]) GameHost.get(GameHost.get(gc, "map"), "trollsund_exits");
        GameHost.set(GameHost.get(gc, "ai"), "playerMapX", exits[6 + 2] * BW + BW / 2); // area 0's up exit at x 49
        host.frames(3);
        host.press(GameHost.UP);
        host.waitFor("the next area", 10, () -> host.gameInt("gamecontrol.areaNumber") != 0);
        host.frames(5);
        assertEquals(exits[6 + 4], host.gameInt("gamecontrol.areaNumber"));
        // Rounding x / BW accepts any arrival from 47.5 to just under 48.5 columns, so the check
        // allows half a column either side of 48 * BW.
        assertEquals(exits[5 * 6 + 2], Math.round(host.gameInt("gamecontrol.ai.playerMapX") / (float) BW)); // area 1's exit 3, x 48
        assertTrue(JordanCollegeTest.standsOnFloor(host));
        host.close();
    }

    @Test
    public void theFifthArmourPieceEndsTrollesundAndOpensIceSheets() throws Exception {
        GameHost host = new GameHost();
        Object gc = loadGame(host, 2);
        GameHost.set(GameHost.get(gc, "ai"), "playerHasYorekArmor", (byte) 30); // foot, hand, head and brain from the other areas
        GameHost.set(GameHost.get(gc, "ai"), "playerMapX", 39 * BW + BW / 2); // at the belly piece (78,18) of area 0
        // No key is pressed: standing on the piece is enough to take it and to bring up the
        // stage's last text.
        host.waitFor("the last text", 10, () -> host.gameInt("gamecontrol.currentGameControlState") == 8);
        // 30 holds the bits of the other four pieces, and taking the belly piece adds the lowest
        // bit: 30 | 1 = 31.
        assertEquals(31, ((Number) GameHost.get(GameHost.get(gc, "ai"), "playerHasYorekArmor")).intValue());
        assertTrue((Boolean) GameHost.get(gc, "cutSceneFinalFlag"));
        host.press(GameHost.LEFT_SOFT);
        host.waitForMenu(18);
        assertEquals(4, host.gameInt("availableStage"));
        host.close();
        host.start();
        host.waitFor("the saved progress", 30, () -> host.app() != null && host.game() != null && host.gameInt("currentState") == 6);
        host.frames(5);
        assertEquals(4, host.gameInt("availableStage"));
        host.close();
    }

    /**
     * May return null before the fight starts, which is why the fight wait also checks it.
     */
    static Object fight(GameHost host) throws Exception {
        return GameHost.get(host.game(), "gamecontrol.fight");
    }

    /**
     * Reads a numeric fight field by name through Number, so byte, short and int fields all come
     * back as an int; the fight must already exist.
     */
    static int f(GameHost host, String name) throws Exception {
        return ((Number) GameHost.get(fight(host), name)).intValue();
    }

    /** Starts a bout and presses fire inside the sweet spot, or at once, well before it. */
    static void bout(GameHost host, boolean inside) throws Exception {
        host.waitFor("a new bout", 20, () -> f(host, "fightState") == 0);
        host.press(GameHost.LEFT_SOFT);
        host.waitFor("the meter", 10, () -> f(host, "fightState") == 1);
        if (inside) {
            // Waits until the sweet spot is less than 3000 ahead of the arrow; when inside is
            // false, fire is pressed at once while the arrow is still far from it.
            host.waitFor("the sweet spot", 10, () -> f(host, "sweetSpotPosition") - f(host, "fightArrowX") < 3000);
        }
        // The wait below reads this array on every check, so it must be the array that the fight
        // lowers; the sum is used because either side may lose power.
        int[] power = (int[]) GameHost.get(fight(host), "fightPower");
        int before = power[0] + power[1];
        host.press(GameHost.FIRE); // a short attack shows its result for 4 frames, fewer than the press takes
        host.waitFor("the result", 10, () -> power[0] + power[1] < before);
        assertEquals(inside ? 0 : 1, f(host, "fightWinner"));
    }

    @Test
    public void theIceBearsLastHitStartsTheFightWhoseRulesLeadToAreaOne() throws Exception {
        GameHost host = new GameHost();
        Object gc = loadGame(host, 4);
        Object ai = GameHost.get(gc, "ai");
        GameHost.set(ai, "playerMapX", 22 * BW);
        GameHost.set(ai, "playerDirection", 1);
        int[] vars = (int[]) GameHost.get(ai, "AI_Vars");
        host.waitFor("the ice bear", 10, () -> bear(vars) >= 0);
        int bear = bear(vars);
        // Keeps the low 16 bits of field 30 and puts 25 in the upper 16 bits, where the hitpoints
        // are kept.
        vars[bear + 30] = (vars[bear + 30] & 0xffff) | (25 << 16); // one stone from the end of its hitpoints
        host.waitFor("the combat text", 20, () -> {
            if (host.gameInt("gamecontrol.currentGameControlState") == 0) {
                host.press(GameHost.FIRE);
                host.frames(10); // the stone lands before the next throw, whose press would close the text
            }
            return host.gameInt("gamecontrol.currentGameControlState") == 8;
        });
        assertEquals(14, host.gameInt("gamecontrol.cutSceneTextId"));
        host.press(GameHost.LEFT_SOFT);
        host.waitFor("the fight", 20, () -> host.gameInt("gamecontrol.currentGameControlState") == 9 && fight(host) != null);
        bout(host, true);
        // The won bout leaves side 1 at 65535 - 10000 = 55535.
        assertEquals(65535 - 10000, ((int[]) GameHost.get(fight(host), "fightPower"))[1]);
        ((int[]) GameHost.get(fight(host), "fightPower"))[0] = 5000; // Iorek's last bout
        // With side 0 at 5000, one lost bout is expected to finish the fight, which the next wait
        // sees as fightState 4.
        bout(host, false);
        host.waitFor("the lost fight", 10, () -> f(host, "fightState") == 4);
        host.frames(3);
        assertFalse((Boolean) GameHost.get(gc, "wonFightingGame"));
        host.press(GameHost.LEFT_SOFT); // fight again
        assertEquals(65535, ((int[]) GameHost.get(fight(host), "fightPower"))[0]);
        ((int[]) GameHost.get(fight(host), "fightPower"))[1] = 5000;
        bout(host, true);
        host.waitFor("the won fight", 10, () -> f(host, "fightState") == 4);
        host.frames(3);
        assertTrue((Boolean) GameHost.get(gc, "wonFightingGame"));
        host.press(GameHost.LEFT_SOFT);
        host.waitFor("the text of the win", 10, () -> host.gameInt("gamecontrol.currentGameControlState") == 8);
        assertEquals(15, host.gameInt("gamecontrol.cutSceneTextId"));
        host.press(GameHost.LEFT_SOFT);
        host.waitFor("area 1", 20, () -> host.gameInt("gamecontrol.areaNumber") == 1);
        host.close();
    }

    /**
     * Scans AI_Vars in records of 41 ints and returns the start of the first record whose first
     * int has 5 in its low byte, or -1 if there is none; callers add field offsets such as 30 to
     * it.
     */
    static int bear(int[] vars) {
        for (int i = 0; i < vars.length; i += 41) {
            if ((vars[i] & 0xff) == 5) return i;
        }
        return -1;
    }

    @Test
    public void asrielsThirdTextEndsTheGameAndSavesIt() throws Exception {
        GameHost host = new GameHost();
        Object gc = loadGame(host, 4);
        // These fields force a jump to area 2 of stage 4, with the player already placed at the
        // speaker's feet, so the texts start without walking there.
        GameHost.set(GameHost.get(gc, "ai"), "playerExitedFirstRoom", true);
        GameHost.set(gc, "levelDirection", -1);
        GameHost.set(gc, "newLevelPlayerScreenX", 29 * BW + BW / 2); // area 2, at Asriel's feet
        GameHost.set(gc, "newLevelPlayerScreenY", 6 * BW);
        GameHost.set(gc, "forceNewStage", (byte) 4);
        GameHost.set(gc, "forceNewArea", (byte) 2);
        host.waitFor("area 2", 20, () -> host.gameInt("gamecontrol.areaNumber") == 2);
        host.waitFor("Asriel's first text", 20, () -> host.gameInt("gamecontrol.currentGameControlState") == 8);
        assertEquals(18, host.gameInt("gamecontrol.cutSceneTextId"));
        assertEquals(19, cutAfterOk(host));
        assertEquals(20, cutAfterOk(host));
        assertTrue((Boolean) GameHost.get(gc, "cutSceneFinalFlag"));
        host.press(GameHost.LEFT_SOFT);
        host.waitFor("the main menu", 20, () -> host.gameInt("currentState") == 3 && host.gameInt("menu.currentMenu") == 1);
        // After the final text the game is back at main menu 1 and the stage value has gone past
        // 4, to 5.
        assertEquals(5, host.gameInt("availableStage"));
        host.close();
        host.start();
        host.waitFor("the saved progress", 30, () -> host.app() != null && host.game() != null && host.gameInt("currentState") == 6);
        host.frames(5);
        assertEquals(5, host.gameInt("availableStage"));
        host.close();
    }
}
