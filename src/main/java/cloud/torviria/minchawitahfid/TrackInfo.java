/*
 * Carries the four tag strings from RemoteTrackInfoTask's background read to its onPostExecute.
 */
package cloud.torviria.minchawitahfid;

/** A file's tags as MediaMetadataRetriever reports them; any may be null. */
final class TrackInfo {
    String title;
    String album;
    String artist;
    String year;
}
