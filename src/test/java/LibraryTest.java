/*
 * Exercises the j2j library inside a running MIDlet. GameHost starts the packaged game, lib loads
 * library classes through the MIDlet's class loader, and call finds and runs their public methods
 * by the types of the arguments. Tests that need the device (audio, fonts, resources, pause and
 * resume) use classes from that loader, while the plain helpers are called straight through the
 * test's own Core import. One test rebuilds the game jar with an extra pack and points game.jad at
 * the copy only while its host starts.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.dalderel.j2j.Core;

/** The j2j library's jobs 20-24, called as a caller calls them; in the MIDlet's own class loader where they need the device. */
public class LibraryTest {

    /** A library class as the running MIDlet's class loader has it. */
    static Class<?> lib(String name) throws Exception {
        // Classes from this loader carry the running game's static state, which the same-named
        // class on the test's class path does not share.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("com.dalderel.j2j." + name);
    }

    /** Calls a public method (static when t is a Class) whose parameters take the arguments. */
    static Object call(Object t, String name, Object... args) throws Throwable {
        // A Class target means a static call; any other object is the receiver, and its runtime
        // class is searched.
        Class<?> c = t instanceof Class ? (Class<?>) t : t.getClass();
        for (Method m : c.getMethods()) {
            Class<?>[] p = m.getParameterTypes();
            boolean ok = m.getName().equals(name) && p.length == args.length;
            for (int i = 0; ok && i < p.length; i++) {
                // A primitive parameter is matched against its boxed type:
                // methodType(int.class).wrap() returns Integer, whose class tests the argument. A
                // null argument fits any reference parameter but no primitive one. The first
                // public method in getMethods order that fits is called.
                ok = p[i].isPrimitive() ? MethodType.methodType(p[i]).wrap().returnType().isInstance(args[i]) : args[i] == null || p[i].isInstance(args[i]);
            }
            if (ok) {
                MethodHandle h = MethodHandles.publicLookup().unreflect(m); // not Method.invoke: its generated accessors fail under the MIDlet loader
                // Static handles take all the arguments, while instance handles get the receiver
                // bound first; invokeWithArguments unboxes as needed and passes on what the target
                // throws.
                return (t instanceof Class ? h : h.bindTo(t)).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Waits only until the MIDlet and game objects exist, not for any menu, so tests start as soon
     * as the library can be called.
     */
    static GameHost started(String... lines) throws Exception {
        GameHost host = new GameHost(lines);
        host.waitFor("the game", 20, () -> host.app() != null && host.game() != null);
        return host;
    }

    static int state(Object manager) throws Exception {
        // Both managers keep the MMAPI Player in a field named player, and its state is compared
        // with Player's constants.
        return ((Player) GameHost.get(manager, "player")).getState();
    }

    @Test
    public void gPausesResumesAndDestroysThroughCoreToTheGameAndTheAudioManager() throws Throwable {
        GameHost host = started("CHEATS: true");
        Class<?> core = lib("Core"), audio = lib("javax.microedition.media.Manager");
        assertEquals(Core.STATE_RUNNING, call(core, "getState"));
        assertEquals(true, GameHost.get(host.app(), "cheats")); // an app property read through Core and g
        // The wrapped audio Manager takes a resource name and a MIME type and hands back its own
        // player object.
        Object theme = call(audio, "createPlayer", "t.mid", "audio/midi");
        call(audio, "play", theme, false);
        assertEquals(Player.STARTED, state(theme));
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // Goes through MIDletAccess, as the emulator itself pauses, resumes and ends a MIDlet, so
        // Core's lifecycle path is the one under test.
        access.pauseApp();
        assertEquals(true, call(core, "isPaused"));
        assertEquals(Player.PREFETCHED, state(theme)); // CompassMIDlet.pauseApp stopped the music
        access.startApp();
        assertEquals(Core.STATE_RUNNING, call(core, "getState"));
        // A few frames after resuming show the game loop is running again before playing is tried.
        host.frames(5);
        call(audio, "play", theme, false);
        assertEquals(Player.STARTED, state(theme));
        access.destroyApp(true); // as the host ends a MIDlet: it closes the players after
        assertEquals(true, call(core, "isDestroyed"));
        assertEquals(true, GameHost.get(theme, "destroyed")); // Core told the audio manager,
        call(audio, "play", theme, false);
        assertEquals(Player.CLOSED, state(theme)); // which starts nothing more
        // The host has ended the MIDlet, and with it the game's loop: nothing is left to close.
    }

    @Test
    public void resourcesComeByNameOrFromANumberedPackAtAnOffset() throws Throwable {
        // The game's jar, with a test-only pack file `1` that the index `0` lists two entries in.
        byte[] table = {0, 0, 0, 3, 0, 5, 'a', 'l', 'p', 'h', 'a', 0, 0, 0, 4, 'b', 'e', 't', 'a'};
        // The pack holds a 4-byte header, the table at offset 4, then eight digits at offset 4 +
        // table.length; the index entries below give exactly those offsets and lengths.
        ByteArrayOutputStream pack = new ByteArrayOutputStream(), index = new ByteArrayOutputStream();
        pack.write("PACK".getBytes());
        pack.write(table);
        pack.write("01234567".getBytes());
        // The rebuilt jar goes in a temporary folder, and the original next to game.jad is only
        // read.
        Path dir = Files.createTempDirectory("lib"), jar = Paths.get(System.getProperty("game.jad")).resolveSibling("compass.jar");
        java.util.Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            // Every entry is read whole into memory in jar order, so the jar can be written again
            // with two entries replaced.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(), Core.readInputStream(in));
        }
        DataOutputStream d = new DataOutputStream(index);
        byte[] old = entries.get("0");
        // The index's first int counts its entries: it is raised by the two being added, and the
        // old entries are copied after it unchanged.
        d.writeInt(Core.readBEIntFromBuffer(old, 0) + 2);
        d.write(old, 4, old.length - 4);
        // Each added entry is a UTF name, a short pack number, an int offset into that pack and an
        // int length; p.utf8 covers the table and p.bin the eight digits.
        d.writeUTF("p.utf8"); d.writeShort(1); d.writeInt(4); d.writeInt(table.length);
        d.writeUTF("p.bin"); d.writeShort(1); d.writeInt(4 + table.length); d.writeInt(8);
        entries.put("0", index.toByteArray());
        entries.put("1", pack.toByteArray());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dir.resolve("compass.jar")))) {
            for (java.util.Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
        // The descriptor is copied beside the new jar, because GameHost points MIDlet-Jar-URL at
        // the compass.jar next to the descriptor.
        Files.copy(jar.resolveSibling("compass.jad"), dir.resolve("compass.jad"));
        // setProperty returns the old value, which the finally puts back even if the start fails,
        // so later tests use the real jar.
        String jad = System.setProperty("game.jad", dir.resolve("compass.jad").toString());
        GameHost host;
        try {
            host = started();
        } finally {
            System.setProperty("game.jad", jad);
        }
        Class<?> core = lib("Core");
        // e.utf8 is an entry of the game's own jar, compared with its bytes as read from the zip.
        byte[] text = entries.get("e.utf8");
        assertEquals(text.length, call(core, "getResourceSize", "e.utf8"));
        assertArrayEquals(text, Core.readInputStream((InputStream) call(core, "getResourceAsStream", "/e.utf8")));
        // This form fills the given array from offset 3, five bytes, so it must equal text[3..8).
        assertArrayEquals(Arrays.copyOfRange(text, 3, 8), (byte[]) call(core, "getResourceAsByteArray", "e.utf8", 3, new byte[5]));
        assertEquals(8, call(core, "getResourceSize", "p.bin"));
        // Offset 2 is counted inside p.bin's own data, after its pack offset, so four bytes give
        // the digits 2 to 5.
        assertEquals("2345", new String((byte[]) call(core, "getResourceAsByteArray", "p.bin", 2, new byte[4])));
        assertEquals("01234567", new String((byte[]) call(core, "getResourceAsByteArray", "p.bin")));
        assertNull(call(core, "getResourceAsStream", "none"));
        assertNull(call(core, "getResourceAsStream", "1")); // in the jar, but not in the index
        assertEquals(0, call(core, "getResourceSize", "none"));
        // The false form keeps an empty string, and the true form returns it as null.
        assertArrayEquals(new String[] {"alpha", "", "beta"}, (String[]) call(core, "readUTF8Array", "p.utf8", false));
        assertArrayEquals(new String[] {"alpha", null, "beta"}, (String[]) call(core, "readUTF8Array", "p.utf8", true));
        assertNull(call(core, "readUTF8Array", "none", true));
        host.close();
    }

    @Test
    public void theRasterFontDrawsInTwoColoursAtItsAnchors() throws Throwable {
        GameHost host = started();
        Class<?> graphics = lib("javax.microedition.lcdui.Graphics");
        Object font = call(lib("javax.microedition.lcdui.Font"), "getDefaultFont");
        String s = "Wig!";
        int w = (int) call(font, "stringWidth", s), h = (int) call(font, "getHeight"), base = (int) call(font, "getBaselinePosition");
        int sum = 0;
        // stringWidth must equal the sum of the glyph widths, and substringWidth(s, 1, 3), which
        // measures "ig!", the width without W.
        for (char c : s.toCharArray()) sum += (int) call(font, "charWidth", c);
        assertEquals(sum, w);
        assertEquals(w - (int) call(font, "charWidth", 'W'), call(font, "substringWidth", s, 1, 3));
        Image img = Image.createImage(120, 60);
        // The library Graphics wraps a native Graphics and comes from the MIDlet's loader, so it
        // is built by reflection.
        Object g = graphics.getConstructor(javax.microedition.lcdui.Graphics.class).newInstance(img.getGraphics());
        call(g, "setColor", 0xFF0000);
        call(g, "drawString", s, 10, 5, 16 | 4); // TOP | LEFT
        call(g, "setColor", 0x0000FF);
        call(g, "drawString", s, 110, 50, 64 | 8); // BASELINE | RIGHT
        int[] px = new int[120 * 60];
        img.getRGB(px, 0, 120, 0, 0, 120, 60);
        Set<Integer> red = new HashSet<>(), blue = new HashSet<>();
        for (int i = 0; i < px.length; i++) {
            // dx and dy move a red pixel to the same pixel of the blue string, which ends at x 110
            // with its baseline at y 50. For example, with w 30 and base 10, dx is 110 - 30 - 10 =
            // 70 and dy is 50 - 10 - 5 = 35.
            int x = i % 120, y = i / 120, dx = 110 - w - 10, dy = 50 - base - 5;
            if ((px[i] & 0xFFFFFF) == 0xFF0000) {
                // Every red pixel must lie inside the box the top-left anchor gives.
                assertTrue(x >= 10 && x < 10 + w && y >= 5 && y < 5 + h);
                red.add(x + dx + (y + dy) * 120);
            } else if ((px[i] & 0xFFFFFF) == 0x0000FF) {
                blue.add(i);
            }
        }
        // More than 20 pixels, so that an empty or nearly empty drawing cannot pass the set
        // comparison.
        assertTrue(red.size() > 20);
        assertEquals(red, blue); // the same glyphs, moved by the anchors' offsets
        // The recoloured palette entry is blue now, and its chunk's CRC still holds.
        byte[] png = (byte[]) GameHost.get(font, "imageBytes");
        // PNG chunks begin after the 8-byte signature, and each holds length, type, data and CRC,
        // so the next chunk starts 12 + length further on. The loop stops at the chunk whose type
        // matches the constant.
        int p = 8;
        while (Core.readBEIntFromBuffer(png, p + 4) != 0x504C5445) p += 12 + Core.readBEIntFromBuffer(png, p);
        // Palette entries take 3 bytes each, counted from the start of the chunk data at p + 8.
        int len = Core.readBEIntFromBuffer(png, p), entry = p + 8 + 3 * (int) GameHost.get(font, "paletteIndex");
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data, 4 + len bytes from p + 4, and is stored right
        // after the data.
        crc.update(png, p + 4, 4 + len);
        assertEquals((int) crc.getValue(), Core.readBEIntFromBuffer(png, p + 8 + len));
        assertArrayEquals(new byte[] {0, 0, (byte) 255}, Arrays.copyOfRange(png, entry, entry + 3));
        host.close();
    }

    @Test
    public void textWrapsAndTheHelpersGiveWhatJavaGives() throws Throwable {
        GameHost host = started();
        Object font = call(lib("javax.microedition.lcdui.Font"), "getDefaultFont");
        String longWord = "supercalifragilisticexpialidocious";
        String text = "Lyra  ran on\nnorth-by-north-west-over-the-ice-sheets-and-further, " + longWord;
        // One pixel narrower than the long word, so that word has to be cut.
        int width = (int) call(font, "stringWidth", longWord) - 1;
        List<String> lines = Arrays.asList((String[]) call(lib("Core"), "splitStrings", width, text, font));
        // The double space folds to one, and the newline ends the first line.
        assertEquals("Lyra ran on", lines.get(0));
        // The word that is one pixel too wide is cut before its last letter.
        assertEquals(Arrays.asList(longWord.substring(0, longWord.length() - 1), "s"), lines.subList(lines.size() - 2, lines.size()));
        assertTrue(lines.get(1).endsWith("-"));
        for (String l : lines) assertTrue(l, (int) call(font, "stringWidth", l) <= width);
        // Stripping spaces on both sides checks that no character was lost or added.
        assertEquals(text.replaceAll("\\s", ""), String.join("", lines).replace(" ", ""));
        // The host is closed here; everything below calls Core's static helpers directly, through
        // the test's own class.
        host.close();

        // Rects are x, y, width, height: 0,0,10,10 cut by 5,5,10,10 gives 5,5,5,5. Its union with
        // -5,0,2,2 spans x -5 to 10 and y 0 to 10, which is 15 by 10.
        int[] r = {0, 0, 10, 10};
        Core.intersectRect(r, 5, 5, 10, 10);
        assertArrayEquals(new int[] {5, 5, 5, 5}, r);
        Core.unionRect(r, new int[] {-5, 0, 2, 2});
        assertArrayEquals(new int[] {-5, 0, 15, 10}, r);
        // Each side moves in, x by 1 and y by 2, so the width drops by 2 and the height by 4.
        Core.deflateRect(r, 1, 2);
        assertArrayEquals(new int[] {-4, 2, 13, 6}, r);
        assertTrue(Core.isNormalRect(r));
        Core.intersectRect(r, new int[] {20, 0, 5, 5});
        // The rect reaches only x 9, so it shares no area with one starting at x 20, and the
        // result is not normal.
        assertFalse(Core.isNormalRect(r));

        byte[] data = new byte[6000];
        // A fixed seed makes the data, and so any failure, repeat; the checksums are compared over
        // a span that starts at 3, not 0.
        new Random(7).nextBytes(data);
        CRC32 crc = new CRC32();
        Adler32 adler = new Adler32();
        crc.update(data, 3, 5990);
        adler.update(data, 3, 5990);
        assertEquals((int) crc.getValue(), Core.crc32(data, 3, 5990));
        assertEquals((int) adler.getValue(), Core.adler32(data, 3, 5990));

        // 3 is found at 0 and at 2, and the later index, 2, is returned.
        assertEquals(2, Core.indexOf(new int[] {3, 1, 3}, 3));
        assertEquals(-1, Core.indexOf(new byte[] {3, 1}, (byte) 2));
        int[] map = {1, 10, 2, 20};
        // pairMap reads the array as key, value pairs: key 2 gives 20, while 10 is only a value,
        // so the default -1 comes back. pairMapReverse looks up by value: 20 gives key 2, and 2,
        // which is a key, gives the default.
        assertEquals(20, Core.pairMap(map, 2, -1));
        assertEquals(-1, Core.pairMap(map, 10, -1));
        assertEquals(2, Core.pairMapReverse(map, 20, -1));
        assertEquals(-1, Core.pairMapReverse(map, 2, -1));

        // 96 ticks at 500000 us a quarter, then 192 at 250000: 1000 ms; the note off runs on the last status.
        byte[] track = {0, -1, 0x51, 3, 0x07, -95, 0x20, 0, -112, 60, 100, 0x60, 60, 0,
                0, -1, 0x51, 3, 0x03, -48, -112, 0, -112, 64, 100, -127, 0x40, 64, 0, 0, -1, 0x2F, 0};
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(midi);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeInt(1); // format 0, one track
        // 96 ticks to a quarter note, the unit the track's delta times are counted in.
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(track.length);
        d.write(track);
        // Java Sound's length, in microseconds, is the reference that Core's millisecond result is
        // held to.
        long java = javax.sound.midi.MidiSystem.getSequence(new ByteArrayInputStream(midi.toByteArray())).getMicrosecondLength();
        assertEquals(1000, java / 1000);
        assertEquals(1000, Core.getMIDILength(new ByteArrayInputStream(midi.toByteArray())));
    }

    @Test
    public void theSimpleManagerPlaysLoopsStopsPausesResumesAndEnds() throws Throwable {
        GameHost host = started();
        Class<?> m = lib("javax.microedition.media.mmapisimple.Manager");
        byte[] midi = (byte[]) call(lib("Core"), "getResourceAsByteArray", "t.mid");
        // a comes from a resource name, b from bytes with an offset and length; both are
        // prefetched once created.
        Object a = call(m, "createPlayer", "t.mid", "audio/midi"), b = call(m, "createPlayer", midi, 0, midi.length, "audio/midi");
        assertEquals(Player.PREFETCHED, state(a));
        call(m, "play", a, false);
        assertEquals(Player.STARTED, state(a));
        // The manager's state is 1 while something plays and 0 after stop.
        assertEquals(1, call(m, "getState"));
        call(m, "play", a, true);
        // Looping sets the native player's loop count to -1, the MMAPI value for endless play.
        assertEquals(-1, GameHost.get(GameHost.get(a, "player"), "iLoopCount"));
        // b starts playing as well, and the single stop below stops both players.
        call(m, "play", b, false);
        call(m, "stop");
        assertEquals(Player.PREFETCHED, state(a));
        assertEquals(Player.PREFETCHED, state(b));
        assertEquals(0, call(m, "getState"));
        call(m, "play", a, true);
        call(m, "onPauseApp");
        assertEquals(Player.PREFETCHED, state(a));
        call(m, "play", b, false); // not while paused
        call(m, "onStartApp");
        assertEquals(Player.STARTED, state(a)); // the one that was playing, only
        assertEquals(Player.PREFETCHED, state(b));
        // Once onDestroyApp has run, play starts nothing, and a stays prefetched.
        call(m, "onDestroyApp");
        assertEquals(Player.PREFETCHED, state(a));
        call(m, "play", a, false);
        assertEquals(Player.PREFETCHED, state(a));
        host.close();
    }

    @Test
    public void theQueuedManagerPlaysOneAtATimeAndPausesResumesAndEnds() throws Throwable {
        GameHost host = started();
        Class<?> m = lib("javax.microedition.media.mmapi.Manager");
        Object a = call(m, "createPlayer", "t.mid", "audio/midi"), b = call(m, "createPlayer", "t.mid", "audio/midi");
        call(m, "onPauseApp"); // paused and resumed with nothing queued: the stop below still stops, and b then plays
        call(m, "onStartApp");
        call(m, "play", a, false);
        // Players start on their own thread here, so each state is waited for; the player field is
        // checked first because it can still be null before that thread creates it.
        host.waitFor("a playing", 5, () -> GameHost.get(a, "player") != null && state(a) == Player.STARTED);
        Object first = GameHost.get(a, "player");
        call(m, "play", b, true);
        host.waitFor("b playing, a stopped", 5, () -> GameHost.get(b, "player") != null && state(b) == Player.STARTED && state(a) == Player.PREFETCHED);
        // Playing b with looping on leaves -1 in its counter.
        assertEquals(-1, GameHost.get(b, "counter"));
        call(m, "play", a, false); // a is in the queue: its player comes back to the tail
        host.waitFor("a again", 5, () -> state(a) == Player.STARTED && state(b) == Player.PREFETCHED);
        // a plays again on the native player it had before, not on a new one.
        assertSame(first, GameHost.get(a, "player"));
        call(m, "stop");
        host.waitFor("all stopped", 5, () -> state(a) == Player.PREFETCHED && state(b) == Player.PREFETCHED);
        assertEquals(0, call(m, "getState"));
        call(m, "play", b, true);
        host.waitFor("b playing", 5, () -> state(b) == Player.STARTED);
        call(m, "onPauseApp");
        host.waitFor("paused", 5, () -> state(b) == Player.PREFETCHED);
        call(m, "onStartApp");
        host.waitFor("b resumed", 5, () -> state(b) == Player.STARTED);
        assertEquals(Player.PREFETCHED, state(a));
        // Ending closes both players and stops a's thread.
        call(m, "onDestroyApp");
        assertEquals(Player.CLOSED, state(a));
        assertEquals(Player.CLOSED, state(b));
        assertFalse(((Thread) GameHost.get(a, "thread")).isAlive());
        host.close();
    }
}
