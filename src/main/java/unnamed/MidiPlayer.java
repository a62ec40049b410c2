/*
 * Wraps one MIDI player created from a resource, and tracks through static state which player is
 * current, whether sound is muted and whether an endless loop restarts on unmute. Only one player
 * plays at a time: play() stops and frees the current player before starting its own, and then
 * becomes current. setMuted() frees the current player on mute and may replay it on unmute.
 * Failures from the media API are ignored throughout.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {

    public volatile Player player;
    public int loopCount;
    public static MidiPlayer current;
    public static boolean muted;
    public static int lockCount;
    public static boolean autoReplay = false;

    /**
     * A failure while creating or realizing the player is ignored, leaving an instance whose
     * player may be null and that plays nothing.
     */
    public static MidiPlayer create(String name) throws IOException {
        MidiPlayer instance = new MidiPlayer();

        try {
            instance.player = Manager.createPlayer(SaveStore.openResource(name), "audio/midi");
            instance.player.realize();
            instance.player.addPlayerListener(instance);
        } catch (Throwable e) {
        }

        return instance;
    }

    /**
     * A count of 0 loops without end (loop count -1); any other count is passed on unchanged. The
     * instance becomes current and records the count even when muted or failing, so that
     * setMuted() can restart it later.
     */
    public final void play(int count) {
        try {
            if (!muted) {
                if (current != null && current.player != null) {
                    if (current.player.getState() == Player.STARTED) {
                        current.player.stop();
                    }

                    current.player.deallocate();
                }

                if (player != null) {
                	if (player.getState() < Player.PREFETCHED) {
                		player.prefetch();
                	}
                    player.setLoopCount(count == 0 ? -1 : count);
                    player.start();
                }
            }
        } catch (Throwable e) {
        }

        current = this;
        loopCount = count;
    }

    public final void playerUpdate(Player source, String event, Object eventData) {
    }

    public static void stopCurrent() {
        if (current != null) {
            try {
                if (current.player != null) {
                    if (current.player.getState() == Player.STARTED) {
                        current.player.stop();
                    }

                    current.player.deallocate();
                }
            } catch (Throwable e) {
                // If stopping fails, the player reference is dropped so that later calls skip it.
                current.player = null;
            }

            current = null;
        }
    }
    
    public static void setAutoReplay(boolean value) {
    	autoReplay = value;
    }

    /**
     * Acts only on a real change, and only while lockCount is 0. Unmuting replays the current
     * player only if it loops without end and autoReplay is on.
     */
    public static void setMuted(boolean value) {
        if (muted != value) {
            muted = value;
            if (lockCount == 0 && current != null) {
                if (muted) {
					try {
						if (current.player != null) {
							current.player.deallocate();
						}
					} catch (Throwable e) {
					    GameMain.showMessage(e.toString());
					}
				} else if (current.loopCount == 0 && autoReplay) {
                    current.play(current.loopCount);
                }
            }
        }
    }

    private MidiPlayer() {
    }
}
