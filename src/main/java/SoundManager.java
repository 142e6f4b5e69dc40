/*
 * Plays numbered sounds through MMAPI players, one at a time: play stops whatever is current, then
 * builds the index's player on first use from the first file kind in kinds that opens, caches it
 * and restarts it from the beginning. Any failure marks the index missing so it is never tried
 * again, and the static enabled switch silences every instance. release stops and closes the
 * cached players.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager {
    static boolean enabled = false;
    private String[] paths;
    private Player[] players;
    private boolean[] missing;
    private String[] kinds = { "wav" };
    Player current;

    SoundManager(String[] paths) {
        this.paths = paths;
        players = new Player[paths.length];
        missing = new boolean[paths.length];
    }

    // the file kinds to look for, best first, separated by ';' (setting SOUND_PRIORITY)
    void setPriority(String priority) {
        kinds = Config.split(priority, ';');
    }

    // loops -1 plays until stopped
    void play(int index, int loops) {
        if (!enabled || missing[index]) {
            return;
        }
        stop();
        try {
            if (players[index] == null) {
                players[index] = createPlayer(paths[index]);
            }
            current = players[index];
            current.setMediaTime(0L);
            current.setLoopCount(loops);
            current.start();
        } catch (Throwable t) {
            // no such file or no sound device: this sound stays silent
            missing[index] = true;
            current = null;
        }
    }

    private Player createPlayer(String path) throws Exception {
        for (int i = 0; i < kinds.length; i++) {
            // Trimmed, so a setting such as "mid; wav" still matches.
            String kind = kinds[i].trim();
            InputStream in = Main.openResource(path + "." + kind);
            if (in != null) {
                Player player = null;
                try {
                    // Maps "mid" to audio/midi and "wav" to audio/x-wav; any other kind becomes
                    // audio/ plus the kind, e.g. audio/amr.
                    player = Manager.createPlayer(in, kind.equals("mid") ? "audio/midi" : kind.equals("wav") ? "audio/x-wav" : "audio/" + kind);
                    player.realize();
                    player.prefetch();
                    return player;
                } catch (Exception e) {
                    // a sound that can't be made ready lets go of its stream and player
                    in.close();
                    if (player != null) {
                        player.close();
                    }
                    throw e;
                }
            }
        }
        // No kind opened a resource; play catches this and marks the sound missing.
        throw new Exception(path);
    }

    void stop() {
        if (current != null) {
            try {
                current.stop();
            } catch (Throwable t) {
            }
        }
    }

    void release() {
        stop();
        // Cleared so a later stop does not reach a closed player; the missing flags are kept.
        current = null;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
