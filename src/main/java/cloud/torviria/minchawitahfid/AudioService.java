package cloud.torviria.minchawitahfid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Minimal stand-in for the player service until playback lands: the playback states a playlist
 * carries and the hooks the playlist managers call.
 */
public class AudioService extends Service {
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /** Called by a playlist manager with a playlist it has just loaded. */
    public static void onPlaylistLoaded(final Playlist playlist) {
    }

    /** Called by a playlist manager with the playlist it has just expanded. */
    public static void onPlaylistExpanded(final Playlist playlist) {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
