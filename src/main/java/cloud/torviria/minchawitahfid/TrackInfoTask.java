package cloud.torviria.minchawitahfid;

import android.os.AsyncTask;

/**
 * Common base of the track-info lookups, which the screens hold while the progress dialog shows
 * and cancel with cancel(true). A lookup works off the main thread and reports on it; a cancelled
 * one reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
