package cloud.torviria.minchawitahfid;

/**
 * How Play handles a remote episode that isn't cached. The names are the entry values stored
 * under DEFAULT_PLAY_MODE.
 */
public enum PlayMode {
    /** Play it over the network. */
    STREAM,
    /** Download it into the cache first; Play then plays the cached file. */
    DOWNLOAD
}
