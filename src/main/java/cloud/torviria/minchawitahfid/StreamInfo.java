/*
 * Holds a live stream's listener counts, bitrate and song title. parse builds one from a status
 * page body, the constructor builds one from a bare title, and a single shared empty instance
 * stands for no data.
 */
package cloud.torviria.minchawitahfid;

/** A live stream's figures from its server's SHOUTCAST-style status page, for the track-info dialog. */
public final class StreamInfo {

    /**
     * A real page with an empty title is a different object, so the reference test tells the two
     * apart.
     */
    private static final StreamInfo EMPTY = new StreamInfo("");

    /** 1 while the stream is online. */
    int status;
    int currentListeners;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private final String songTitle;

    StreamInfo(final String songTitle) {
        // Null becomes "", which keeps getSongTitle from ever returning null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The no-data marker; callers compare it by reference. */
    static StreamInfo empty() {
        return EMPTY;
    }

    /** The title now playing, never null. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page whose body is CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE (the song
     * title may hold commas). Throws a RuntimeException for any other page.
     */
    static StreamInfo parse(final String html) {
        // Strips the tags, then splits into at most seven fields, so "<body>12,1,40,100,9,128,Band
        // - Song, Live</body>" gives 12 current listeners, status 1 and the title "Band - Song,
        // Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields throws ArrayIndexOutOfBoundsException, and a non-number below
        // throws NumberFormatException; the title itself is not trimmed.
        StreamInfo info = new StreamInfo(fields[6]);
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        return info;
    }
}
