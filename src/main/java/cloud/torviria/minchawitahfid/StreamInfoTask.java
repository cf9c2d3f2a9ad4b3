/*
 * Fetches and parses a stream's status page on a background thread, then reports the result to a
 * StreamInfoCallback on the main thread. A null from doInBackground is the only failure signal.
 */
package cloud.torviria.minchawitahfid;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;

/**
 * Looks up a live stream: fetches the status page /7.html on its uri's host and port and parses
 * it. A page it can't fetch or read is a failure.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    private final StreamInfoCallback callback;

    public StreamInfoTask(final StreamInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(final String... uris) {
        try (Scanner page = new Scanner(new URL(new URL(uris[0]), "/7.html").openStream(), "UTF-8")) {
            // The \A delimiter makes the whole body a single token; an empty body throws
            // NoSuchElementException, which is caught below.
            return StreamInfo.parse(page.useDelimiter("\\A").next());
        } catch (IOException | RuntimeException e) {
            // Malformed uris, network errors and unreadable pages all end here.
            return null;
        }
    }

    @Override
    protected void onPostExecute(final StreamInfo info) {
        if (info != null) {
            callback.onStreamInfoReady(info);
        } else {
            callback.onStreamInfoFailure();
        }
    }
}
