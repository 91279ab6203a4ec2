package com.dalderel.j2j.javax.microedition.media.mmapisimple;

import com.dalderel.j2j.Core;
import com.dalderel.j2j.javax.microedition.media.Player;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;

public class Manager implements Player, PlayerListener {
    private static boolean started = false;
    private javax.microedition.media.Player player = null;
    /**
     * Sets whether or not the interrupted audio is started again when the
     * MIDlet goes back from paused to active state.
     */
    private volatile boolean restore = true; // default
    private volatile boolean looping = false;
    /**
     * No audio is played after the MIDlet has been destroyed. Updated from
     * onDestroyApp().
     */
    private static volatile boolean destroyed = false;
    /**
     * Set while the MIDlet is paused; blocks play().
     */
    private static volatile boolean paused = false;
    private final static Vector players = new Vector();
    private volatile static Object[] pausedPlayers = null;

    /**
     * Creates a player for a resource.
     */
    public static Player createPlayer(String locator, String mediaType) {
        return new Manager(locator, mediaType);
    }

    /**
     * Creates a player for audio data held in a byte array.
     */
    public static Player createPlayer(byte[] data, int offset, int length, String mediaType) {
        return new Manager(data, offset, length, mediaType);
    }

    public static void playTone(int note, int duration, int volume) {
        try {
            javax.microedition.media.Manager.playTone(note, duration, volume);
        } catch (MediaException e) {
        }
    }

    public static int getState() {
        return started ? 1 : 0;
    }

    public static void stop() {
        stopAll();
        players.removeAllElements(); // as STOPPED would, which MicroEmulator never posts
    }

    /**
     * Starts the given player unless the MIDlet is paused or destroyed.
     */
    public static void play(Player player, boolean forever) {
        // The player must come from this class, or the cast fails; a MediaException from a player
        // that could not be created is ignored.
        if (!destroyed && !paused) {
            try {
                ((Manager) player).startPlayback(forever);
            } catch (MediaException e) {
            }
        }
    }

    /**
     * Remembers the running players and stops them when the MIDlet is paused.
     */
    public static final void onPauseApp() {
        Object[] pl = null;

        synchronized (players) {
            if (players.size() != 0) {
                pl = new Object[players.size()];
                players.copyInto(pl);
            }
        }

        // The snapshot is taken before stopping, so players that a STOPPED event removes from the
        // registry are still restarted on resume.
        pausedPlayers = pl;
        paused = true;

        stopAll();
    }

    /**
     * Restarts the players remembered by onPauseApp() when the MIDlet is
     * resumed.
     */
    public static final void onStartApp() {
        if (destroyed) {
            return;
        }

        try {
            Object[] pl = pausedPlayers;
            if (pl == null) {
                return;
            }
            // Cleared first, so a second call restarts nothing.
            pausedPlayers = null;

            Object[] locked;

            synchronized (pl) {
                locked = new Object[pl.length];
                System.arraycopy(pl, 0, locked, 0, pl.length);
            }

            for (int i = 0; i < locked.length; i++) {
                Manager manager = (Manager) locked[i];

                try {
                    // Same monitor as startPlayback() and stopAll(), so restarting and stopping
                    // one player do not interleave.
                    synchronized (manager) {
                        if (manager.restore && manager.player != null) {
                            manager.player.start();

                            started = true;
                        }
                    }
                } catch (MediaException e) {
                    // removing faulting player
                    players.removeElement(manager);
                }
            }
        } finally {
            // Runs on the early return too, so play() works again even when nothing was paused.
            // After onDestroyApp() the method returns before this, and paused is left unchanged.
            paused = false;
        }
    }

    /**
     * Optional for non-pausable MIDlets.
     */
    public static final void onDestroyApp() {
        destroyed = true;

        stopAll();
    }

    /**
     * Stops every registered player, synchronizing on each one while stopping
     * it.
     */
    private static final void stopAll() {
        Object[] pl;

        synchronized (players) {
            pl = new Object[players.size()];
            players.copyInto(pl);
        }

        // Players are stopped outside the registry lock, since stopping may post events that lock
        // the registry.
        for (int i = 0; i < pl.length; i++) {
            Manager manager = (Manager) pl[i];

            try {
                synchronized (manager) {
                    if (manager.player != null) {
                        manager.player.stop();

                        started = false;
                    }
                }
            } catch (MediaException e) {
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Set whether or not the audio is started again after the MIDlet goes back
     * from paused to active state.
     *
     * @param restore Default is true.
     */
    public static final void setRestore(Player player, boolean restore) {
        // player must not be null, since synchronizing on null throws NullPointerException.
        synchronized (player) {
            ((Manager) player).restore = restore;
        }
    }

    public Manager() {
    }

    private Manager(String locator, String mediaType) {
        try {
            player = javax.microedition.media.Manager.createPlayer(
                    Core.getResourceAsStream(locator), mediaType);
            // Realized and prefetched up front so start() is quick. If creation fails, player
            // stays null and this instance plays nothing.
            player.realize();
            player.prefetch();

            player.addPlayerListener(this);
        } catch (MediaException e) {
        } catch (IOException e) {
        }
    }

    private Manager(byte[] data, int offset, int length, String mediaType) {
        try {
            player = javax.microedition.media.Manager.createPlayer(
                    new ByteArrayInputStream(data, offset, length), mediaType);
            player.realize();
            player.prefetch();

            player.addPlayerListener(this);
        } catch (MediaException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Keeps the registry of started players up to date.
     */
    public void playerUpdate(javax.microedition.media.Player player, String event, Object eventData) {
        if (event == null) {
            return;
        }

        // started stays true while any other registered player is still STARTED, so stopping one
        // player does not clear it for the others.
        boolean playing = event.equals(PlayerListener.STARTED);
        synchronized (players) { // or another registered player still plays
            for (int i = players.size(); !playing && i-- != 0; ) {
                Manager other = (Manager) players.elementAt(i);
                playing = other != this && other.player != null
                        && other.player.getState() == javax.microedition.media.Player.STARTED;
            }
        }
        started = playing;

        // notify static registry
        if (event.equals(PlayerListener.STARTED)) {
            synchronized (players) {
                if (!players.contains(this)) {
                    players.addElement(this);
                }
            }
        } else if (event.equals(PlayerListener.STOPPED)) {
            players.removeElement(this);
        } else if (event.equals(PlayerListener.ERROR)) {
            synchronized (this) {
                // Later play() calls then fail with "null player", which play() ignores.
                this.player = null;
            }
        }
    }

    /**
     * Synchronized helper for starting the player.
     */
    private synchronized void startPlayback(boolean forever) throws MediaException {
        javax.microedition.media.Player player = this.player;

        if (player == null) {
            throw new MediaException("null player");
        }

        if (forever != looping) // stopping already played sounds and updating loop states
        {
            looping = forever;

            player.stop();

            started = false;

            // MMAPI refuses setLoopCount on a started player, hence the stop first. Since looping
            // starts false, a first play(p, false) keeps the player's default loop count.
            player.setLoopCount(forever ? -1 : 1);
        }

        player.start();
        playerUpdate(player, PlayerListener.STARTED, null); // MicroEmulator posts no STARTED

        started = true;
    }
}
