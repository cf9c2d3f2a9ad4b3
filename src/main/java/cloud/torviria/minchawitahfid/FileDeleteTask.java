/*
 * Runs one File.delete() off the main thread and hands its boolean result to the callback from
 * onPostExecute, which AsyncTask runs on the main thread.
 */
package cloud.torviria.minchawitahfid;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback, on the main thread, whether it did.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told the outcome of a deletion. */
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used. A missing file and a failed delete both report false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        callback.onDeleted(result);
    }
}
