package cloud.torviria.minchawitahfid;

/** What a {@link StreamInfoTask} reports to the screen that started it. */
public interface StreamInfoCallback {

    /** The stream's status page was read. */
    void onStreamInfoReady(StreamInfo info);

    /** The stream's status page could not be fetched or read. */
    void onStreamInfoFailure();
}
