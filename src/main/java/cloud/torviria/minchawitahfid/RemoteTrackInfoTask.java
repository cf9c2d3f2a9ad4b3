/*
 * Reads a file's tags on a background thread with MediaMetadataRetriever and hands them to a
 * TrackInfoCallback on the main thread. If the read fails, doInBackground stores the failure's
 * text in error and returns null, and onPostExecute turns that null into onTrackInfoFailure. The
 * nested interface folds this task's result and a stream lookup's result into one gotStreamInfo
 * call.
 */
package cloud.torviria.minchawitahfid;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote or local file's tags (title, album, artist, year) from its uri. */
public class RemoteTrackInfoTask extends TrackInfoTask<Object, TrackInfo> {

    /**
     * The one result shape Podcast35209 takes from every lookup: a stream's figures, the tag title
     * as song title, or {@link StreamInfo#empty()} on failure.
     */
    public interface TrackInfoTaskCallback extends StreamInfoCallback, TrackInfoCallback {

        /**
         * Every default method below forwards here, so implementers write only this one.
         */
        void gotStreamInfo(StreamInfo info);

        default void onStreamInfoReady(final StreamInfo info) {
            gotStreamInfo(info);
        }

        default void onStreamInfoFailure() {
            gotStreamInfo(StreamInfo.empty());
        }

        default void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
            // Only the title survives; album, artist and year are dropped, so the listener figures
            // stay 0.
            gotStreamInfo(new StreamInfo(title));
        }

        default void onTrackInfoFailure(final String message) {
            gotStreamInfo(StreamInfo.empty());
        }
    }

    private final TrackInfoCallback callback;
    /**
     * doInBackground sets this on failure and onPostExecute reads it; it stays null on success.
     */
    private String error;

    public RemoteTrackInfoTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Points the retriever at the source, here a uri. */
    void setDataSource(final MediaMetadataRetriever retriever, final Object source) {
        // A source that is not a String fails the cast with ClassCastException, and doInBackground
        // reports that as a failure.
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }

    @Override
    protected TrackInfo doInBackground(final Object... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // Only the first source is read; an empty call throws
                // ArrayIndexOutOfBoundsException, which is also caught below.
                setDataSource(retriever, sources[0]);
                TrackInfo info = new TrackInfo();
                info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                return info;
            } finally {
                // Runs before the outer catch, so the retriever is released on success and on
                // failure alike.
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        // A null result means the read failed; a present result may still carry null tags.
        if (info != null) {
            callback.onTrackInfoReady(info.title, info.album, info.artist, info.year);
        } else {
            callback.onTrackInfoFailure(error);
        }
    }
}
