import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the packaged MIDlet in MicroEmulator without a window, under its own MIDlet class
 * loader, as a user runs it; gives the tests keys in, and the game's objects out by reflection.
 */
final class GameHost {
    /**
     * Negative codes, as the device keypad sends for keys with no character; a character key is
     * sent as its char, as MenuTest's press('0') does.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private final Common emulator;

    /** Starts the game with the descriptor of target/compass.jad and the given extra lines. */
    GameHost(String... descriptorLines) throws Exception {
        // Made absolute so that getParentFile is never null, even for a bare file name, when the
        // jar beside it is named.
        File jad = new File(System.getProperty("game.jad", "target/compass.jad")).getAbsoluteFile();
        List<String> lines = new ArrayList<>(Files.readAllLines(jad.toPath()));
        // The descriptor is copied to the temp directory, so a relative jar URL would no longer
        // resolve; the jar is named by an absolute URI beside the original descriptor instead.
        lines.removeIf(l -> l.startsWith("MIDlet-Jar-URL"));
        lines.add("MIDlet-Jar-URL: " + new File(jad.getParentFile(), "compass.jar").toURI());
        // Extra lines such as "CHEATS: true" go after the original ones.
        for (String l : descriptorLines) lines.add(l);
        File tmp = File.createTempFile("compass", ".jad");
        tmp.deleteOnExit();
        try (FileWriter w = new FileWriter(tmp)) {
            for (String l : lines) w.write(l + "\n");
        }
        Headless headless = new Headless();
        // Headless keeps its Common in a private field, so it is read by reflection.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        emulator = (Common) f.get(headless);
        List<String> args = new ArrayList<>();
        args.add("--quiet");
        // Record stores live in memory: each new host begins at a first run, while start() on the
        // same host keeps them.
        args.add("--rms");
        args.add("memory");
        args.add(tmp.getPath());
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        start();
    }

    /** Starts the MIDlet again, with the same record store. */
    void start() {
        emulator.initMIDlet(true);
    }

    /** Ends the game as its own exit does, so that the next host starts alone. */
    void close() throws Exception {
        set(app(), "exit", true);
        // A fixed wait for the game's loop to see the exit flag; nothing confirms that it did.
        Thread.sleep(300);
    }

    /** The game's CompassMIDlet. */
    Object app() throws Exception {
        return get(MIDletBridge.getCurrentMIDlet(), "gameMIDlet");
    }

    Object game() throws Exception {
        return get(app(), "game");
    }

    /**
     * Each dotted step is a field found up the superclass chain; static fields are read with no
     * object. A null value midway ends in a NullPointerException.
     */
    static Object get(Object o, String path) throws Exception {
        for (String name : path.split("\\.")) {
            Field f = field(o.getClass(), name);
            o = f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : o);
        }
        return o;
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * The first public method with that name and argument count wins; overloads of the same count
     * are not told apart.
     */
    static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    int gameInt(String path) throws Exception {
        // Byte, short and int fields alike are widened to int.
        return ((Number) get(game(), path)).intValue();
    }

    /** A key press and release, as the device's keypad gives it, then some frames. */
    void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // The key stays down for three frames, so the loop sees it held before the release.
        frames(3);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        frames(3);
    }

    /** Waits for the game loop to run n frames. */
    void frames(int n) throws Exception {
        int end = gameInt("frameCounter") + n;
        // For 3 frames this allows 10.6 s. The check is "<", so a counter that skips past the end
        // still ends the wait.
        long deadline = System.currentTimeMillis() + 10000 + n * 200L;
        while (gameInt("frameCounter") < end) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the game loop stopped");
            Thread.sleep(10);
        }
    }

    /** Waits until the condition holds, at most the given seconds. */
    void waitFor(String what, double seconds, Check check) throws Exception {
        long deadline = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!check.ok()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits for the main menu screen to be the one shown. */
    void waitForMenu(int menu) throws Exception {
        waitFor("menu " + menu, 20, () -> gameInt("menu.currentMenu") == menu);
    }
}
