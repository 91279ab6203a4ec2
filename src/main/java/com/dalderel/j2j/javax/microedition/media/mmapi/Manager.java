package com.dalderel.j2j.javax.microedition.media.mmapi;

import com.dalderel.j2j.Core;
import com.dalderel.j2j.javax.microedition.media.Player;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;

/**
 * Its static methods must be called from the MIDlet's lifecycle methods so
 * that audio is stopped and restored when the MIDlet is paused and resumed.
 */
public class Manager implements Player, Runnable {
    /**
     * Wait time of the worker thread between two passes, in milliseconds.
     */
    private static int delay = 5;
    private static boolean playing = false;
    private static byte command = 0;
    private static Manager current = null;
    private static volatile boolean paused = false;
    private static boolean running;
    private static boolean inBackground;
    private static boolean seekToStart;
    private static Thread thread = null;
    private static Object lock = new Object();
    private String locator;
    private byte[] data;
    private int offset;
    private int length;
    /**
     * -1 loops forever, 1 plays once, 0 after a finished run.
     */
    private int loopCount;
    /**
     * Turns still to start: -1 means forever, 0 none.
     */
    private int counter;
    private boolean restore = true;
    private String mediaType;
    private javax.microedition.media.Player player;
    /**
     * Fifo audio queue where the audio that was played last is always the last
     * element of the queue.
     */
    private int capacity = 30; // max number of elements
    private Vector queue = new Vector(capacity);
    private boolean skipping = false;

    static {
        // start the worker thread that drives all players
        thread = new Thread(new Manager());
        // The worker starts when the class is first initialized. All queued players live in this
        // worker instance's queue; a player instance's own queue stays empty.
        thread.start();
    }

    /**
     * Creates a player for a resource located relative to the JAR root.
     */
    public static Player createPlayer(String locator, String mediaType) {
        // The leading slash makes the locator relative to the JAR root.
        return new Manager("/" + locator, mediaType);
    }

    /**
     * Creates a player for a resource located relative to the JAR root.
     */
    public static Player createPlayer(String locator, String mediaType, int flags) {
        return Manager.createPlayer(locator, mediaType);
    }

    /**
     * Creates a player for audio data held in a byte array.
     */
    public static Player createPlayer(byte[] data, int offset, int length, String mediaType) {
        return new Manager(data, offset, length, mediaType);
    }

    /**
     * @return 1 if audio is playing, 0 otherwise.
     */
    public static int getState() {
        int state;

        // Blocks while the worker is in a pass, since it holds this monitor except during its
        // wait.
        synchronized (Manager.thread) {
            state = Manager.playing ? 1 : 0;
        }

        return state;
    }

    public static void playTone(int note, int duration, int volume) {
        try {
            javax.microedition.media.Manager.playTone(note, duration, volume);
        } catch (Throwable e) {
        }
    }

    /**
     * Offers a safe way to stop the current audio from the thread in which the
     * enclosed player is running on.
     */
    public static void stop() {
        synchronized (Manager.thread) {
            Manager.setCommand((byte) 1);
        }
        synchronized (Manager.lock) {
            try {
                // The shift binds after the addition, so this waits at most (5 + 5) << 2 = 40 ms.
                // The worker notifies lock after every pass, which usually ends the wait sooner,
                // and an interrupt is ignored.
                Manager.lock.wait(Manager.delay + 5 << 2);
            } catch (Throwable e) {
            }
        }
    }

    public static void play(Player player, boolean forever) {
        if (Manager.paused) {
            Manager.stop(); // make sure we wait for the Manager to pause
        }

        if (player != null) {
            synchronized (Manager.thread) {
                ((Manager) player).loopCount = forever ? -1 : 1;
                Manager.current = (Manager) player;
                Manager.setCommand((byte) 3);
            }
        } else {
            Manager.stop(); // make sure we wait for a previous stop if any

            synchronized (Manager.thread) {
                Manager.current = null;
                Manager.setCommand((byte) 3);
            }
        }
    }

    public static void setListener(CommandListener listener) {
    }

    public static void setVolume(int volume) {
    }

    /**
     * Stops the audio when the MIDlet is paused.
     */
    public static final void onPauseApp() {
        // inBackground makes the stop keep counters and positions, and marks the next command 3 as
        // a resume.
        Manager.inBackground = true;
        Manager.paused = true;

        // make sure we wait for a stop
        synchronized (Manager.thread) {
            Manager.setCommand((byte) 1);
        }
        synchronized (Manager.lock) {
            try {
                Manager.lock.wait(Manager.delay + 5 << 2);
            } catch (Throwable e) {
            }
        }
        // Cleared after the wait, so a later plain stop rewinds and clears again.
        Manager.inBackground = false;
    }

    /**
     * Resumes the audio when the MIDlet goes back from paused to active state.
     */
    public static final void onStartApp() {
        if (!Manager.paused) {
            return;
        }

        // Makes the worker treat this command 3 as a resume of the paused turns.
        Manager.inBackground = true;
        Manager.paused = false;

        synchronized (Manager.thread) {
            Manager.setCommand((byte) 3);
        }
    }

    /**
     * Optional for non-pausable MIDlets.
     */
    public static final void onDestroyApp() {
        Manager.paused = true;

        synchronized (Manager.thread) {
            Manager.setCommand((byte) 4);
        }
        try {
            if (Manager.thread.isAlive()) {
                // join has no timeout; it returns once the worker has handled command 4.
                Manager.thread.join();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Set whether or not the audio will resume from the interrupted moment
     * after the MIDlet goes back from paused to active state.
     *
     * @param restore Default is true.
     */
    public static final void setRestore(Player player, boolean restore) {
        if (player != null) {
            ((Manager) player).restore = restore;
        }
    }

    public Manager() {
    }

    private Manager(String locator, String mediaType) {
        this.locator = locator;
        this.mediaType = mediaType;
    }

    private Manager(byte[] data, int offset, int length, String mediaType) {
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.mediaType = mediaType;
    }

    /**
     * Never set the attribute directly.
     */
    private static void setCommand(byte command) {
        // Callers must hold the monitor of Manager.thread, or notifyAll throws
        // IllegalMonitorStateException. A command set before the worker reads it overwrites the
        // previous one, so only the latest is processed.
        Manager.command = command;
        Manager.thread.notifyAll();
    }

    /**
     * Worker loop that processes the pending command and drives the queued
     * players.
     */
    public void run() {
        Manager.running = true;

        synchronized (Manager.thread) {

            do {
                switch (Manager.command) {
                    case 4:
                        for (int i = 0; i < queue.size(); i++) {
                            if (queue.elementAt(i) != null) {
                                try {
                                    // The return below leaves run(), so the worker ends and no
                                    // later command is processed.
                                    Manager.running = false;

                                    javax.microedition.media.Player player =
                                            ((Manager) queue.elementAt(i)).player;
                                    player.stop();
                                    player.close();

                                    Manager.playing = false;
                                } catch (Throwable e) {
                                }
                            }
                        }
                        return;

                    case 1:
                        if (queue.size() > 0) {
                            // A pause keeps counters and media times so the interrupted turn can
                            // resume. Current is cleared so the resume does not load or replay it,
                            // and skipping blocks the start pass until then.
                            if (inBackground) {
                                Manager.current = null;
                                applyToQueue(queue, true, false, false);
                                skipping = true;
                            } else {
                                // A plain stop rewinds every player and drops all remaining turns.
                                applyToQueue(queue, true, true, true);
                            }
                        }
                        break;

                    case 2:
                        // Command 2 loads nothing when the queue is full; otherwise it continues
                        // like command 3.
                        if (queue.size() == capacity) {
                            break;
                        }
                        // fall through when the queue has room left
                    case 3:

                        // The first command 3 after a background pause only resumes: it lifts
                        // skipping and lets the next pass restart the interrupted turns.
                        if (skipping && inBackground) {
                            seekToStart = true;
                            skipping = false;
                        } else {

                            // play(null) arrives here.
                            if (Manager.current == null) // stop all
                            {
                                applyToQueue(queue, true, true, false);
                            } else {

                                if (queue.contains(Manager.current)) {
                                    queue.removeElement(Manager.current);
                                    applyToQueue(queue, true, true, true);

                                    // A queued player is removed before the others are stopped and
                                    // reset, so it keeps its state; it then gets one more turn, or
                                    // loops forever again, and moves to the tail.
                                    if (Manager.current.loopCount == -1) {
                                        Manager.current.counter = -1;
                                    } else {
                                        Manager.current.counter++;
                                    }

                                    queue.addElement(Manager.current); // append to the tail so that current is always the last one

                                } else if (!queue.contains(Manager.current) || Manager.current.counter != -1) {
                                    // stop all others and load the new player
                                    applyToQueue(queue, true, true, true);
                                    // Played entries move to the tail, so the head is the least
                                    // recently played. With capacity 30, a 31st player first
                                    // closes and drops the head.
                                    if (queue.size() == capacity) // queue is full: drop the oldest entry
                                    {
                                        try {
                                            ((Manager) queue.firstElement()).player.close(); // close the oldest player
                                            ((Manager) queue.firstElement()).player = null; // and wait garbage collector
                                            queue.removeElement(queue.firstElement()); // then remove it

                                        } catch (Throwable e) {
                                        }
                                    }
                                    // play(p, true) gives -1 and play(p, false) gives 1; a load by
                                    // command 2 gives 0, leaving the player prefetched but not
                                    // started.
                                    Manager.current.counter = (command == 2 ? 0 : Manager.current.loopCount);

                                    try {
                                        // Byte-array data takes precedence over a locator.
                                        if (Manager.current.data != null) {
                                            Manager.current.player = javax.microedition.media.Manager.createPlayer(
                                                    new ByteArrayInputStream(Manager.current.data,
                                                    Manager.current.offset, Manager.current.length),
                                                    Manager.current.mediaType);
                                        } else {
                                            Manager.current.player = javax.microedition.media.Manager.createPlayer(
                                                    Core.getResourceAsStream(Manager.current.locator),
                                                    Manager.current.mediaType);
                                        }

                                        if (Manager.command == 2) {
                                            // prefetch if player isn't started

                                            try {
                                                if (Manager.current.player != null) {
                                                    Manager.current.player.prefetch();
                                                }
                                            } catch (Throwable e) {
                                            }
                                        }

                                        // Reached only if createPlayer succeeded; a failed player
                                        // never enters the queue.
                                        queue.addElement(Manager.current); // append to the tail so that current is always the last one
                                    } catch (Throwable e) {
                                    }
                                }
                            }
                        }
                        inBackground = false; // a resume with nothing skipped must not turn the next stop into a pause
                }
                // Cleared after handling, so each command runs once; the start pass below runs on
                // every tick.
                Manager.command = 0;

                boolean anyPlaying = false;

                // No player is started while a pause is in effect.
                if (!skipping) {
                    for (int i = 0; i < queue.size(); i++) {
                        if (queue.elementAt(i) != null) {
                            Manager manager = (Manager) queue.elementAt(i);
                            javax.microedition.media.Player player = manager.player;

                            if (player.getState() == javax.microedition.media.Player.STARTED)
                            {
                                anyPlaying = true;
                            }
                            // On that resume, a player with restore off is rewound and loses its
                            // remaining turns instead of restarting.
                            if (seekToStart && !(manager.restore) && (manager.counter != 0 || manager.counter == -1)) {
                                manager.counter = 0; // rewind without playing the remaining turns

                                try {
                                    if (player.getState() == javax.microedition.media.Player.PREFETCHED)
                                    {
                                        player.setMediaTime(0L);
                                    }

                                } catch (Throwable e) {
                                }
                            } else if (manager.counter != 0 || manager.counter == -1) // not all turns consumed
                            {
                                try {
                                    if (player.getState() != javax.microedition.media.Player.STARTED)
                                    {
                                        if (manager.counter != -1) // not looping forever
                                        {
                                            // Example: counter 1 becomes 0, so a once-only player
                                            // is started just this time.
                                            manager.counter--;
                                        }

                                        if (!Manager.paused) {
                                            player.start();

                                            anyPlaying = true;
                                        }
                                        // At most one player is started per pass: the first in
                                        // queue order that still has turns. The others wait for
                                        // later passes.
                                        break;
                                    }
                                } catch (Throwable e) {
                                }
                            }
                        }
                    }
                }

                Manager.playing = anyPlaying;
                seekToStart = false;

                try {
                    synchronized (Manager.lock) {
                        // Wakes stop() and onPauseApp(), which wait here for a pass to finish
                        // after setting their command.
                        Manager.lock.notifyAll();
                    }
                    // This releases the thread monitor for up to delay ms, the only window in
                    // which callers can set a command; setCommand's notifyAll ends the wait early.
                    Manager.thread.wait(Manager.delay);
                } catch (Throwable e) {
                }
                // avoid infinite loops for those ones that finished already playing
                for (int i = 0; i < queue.size(); i++) {
                    Manager manager = (Manager) queue.elementAt(i);
                    // The current player is skipped while a command is pending, since play() has
                    // just set its loopCount for that command.
                    if (manager.player.getState() != javax.microedition.media.Player.STARTED && (Manager.command == 0 || manager != Manager.current)) {
                        if (manager.counter == 0) {
                            // A finished player keeps loopCount 0 until play() sets it again.
                            manager.loopCount = 0;
                        }
                    }
                }
            } while (Manager.running);
        }
    }

    /**
     * Apply some changes to all the elements in a specific audio queue.
     */
    private void applyToQueue(Vector queue, boolean stop, boolean setToStart, boolean clearLoops) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.elementAt(i) != null) {
                javax.microedition.media.Player player =
                        ((Manager) queue.elementAt(i)).player;

                boolean stopped = false;

                try {
                    // Stopping is needed for setToStart too, since the rewind below applies only
                    // in PREFETCHED, the state a stopped player returns to.
                    if (stop || setToStart) {

                        if (player.getState() == javax.microedition.media.Player.STARTED)
                        {
                            player.stop();

                            Manager.playing = false;

                            stopped = true;
                        }
                    }
                } catch (Throwable e) {
                }
                try {
                    if (setToStart) {
                        if (player.getState() == javax.microedition.media.Player.PREFETCHED)
                        {
                            player.setMediaTime(0L);
                        }
                    }
                } catch (Throwable e) {
                }
                if (clearLoops) {
                    ((Manager) queue.elementAt(i)).counter = 0;
                } else {
                    if (stopped) {
                        // The turn cut short is given back. A once-only player stopped while
                        // playing goes from counter 0 to 1 and plays again on the next start pass;
                        // a forever player returns to -1.
                        if (((Manager) queue.elementAt(i)).loopCount == -1) // player loops forever
                        {
                            ((Manager) queue.elementAt(i)).counter = -1;
                        } else {
                            ((Manager) queue.elementAt(i)).counter++;
                        }
                    }
                }
            }
        }
    }
}
