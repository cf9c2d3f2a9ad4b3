/*
 * Receives a tag lookup's outcome: the four tags on success, or an error text on failure, which
 * RemoteTrackInfoTask fills with the exception's toString.
 */
package cloud.torviria.minchawitahfid;

/** What a {@link RemoteTrackInfoTask} or {@link FileTrackInfoTask} reports; any tag may be null. */
public interface TrackInfoCallback {

    void onTrackInfoReady(String title, String album, String artist, String year);

    /** The tags could not be read; message says why. */
    void onTrackInfoFailure(String message);
}
