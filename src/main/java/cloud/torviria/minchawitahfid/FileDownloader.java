/*
 * Fetches one remote file per queued intent into a .part file beside the target, and renames it
 * into place only after the whole body is read, so the target never holds a partial download.
 * onStartCommand runs on the main thread and records cancels by uri in a concurrent map. The
 * worker thread checks that map before it connects and before every read. PROGRESS goes out at
 * most every quarter second, plus a final report.
 */
package cloud.torviria.minchawitahfid;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, announcing DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * and ERROR (with ERROR_MESSAGE), each with the request's extras. The action CANCEL stops the
 * download of FROM_URI requested before the cancel's TIMESTAMP.
 */
public class FileDownloader extends CacheIntentService {

    private static final String CANCEL = "cloud.torviria.minchawitahfid.FileDownloader.action.CANCEL";

    private static final String EXTRA = "cloud.torviria.minchawitahfid.extra.";

    private static final long PROGRESS_INTERVAL = 250;

    /** Cancel time by uri. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Noted here: the download it stops is still being handled on the worker thread.
        if (CANCEL.equals(intent.getAction())) {
            // Without a TIMESTAMP the cancel time is Long.MAX_VALUE. That stops every request for
            // the uri, later ones too, until another cancel replaces the entry.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(final Intent request, final String from) {
        Long time = cancels.get(from);
        // A request without a TIMESTAMP counts as 0. For example, a cancel stamped 1000 stops
        // requests stamped 900 or 1000, but not one stamped 1100.
        return time != null && time >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        String from = request.getStringExtra(EXTRA + "FROM_URI");
        String to = request.getStringExtra(EXTRA + "TO_PATH");
        // The cancel already took effect in onStartCommand, so its queued copy has nothing left to
        // do.
        if (CANCEL.equals(request.getAction())) {
            return;
        }
        File target = new File(to);
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            if (isCancelled(request, from)) {
                send(request, "CANCELLED");
                return;
            }
            if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                error(request, getString(R.string.download_error_exists, to));
                return;
            }
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 200 to 299 pass, and anything else
            // reports ERROR.
            if (code / 100 != 2) {
                error(request, getString(R.string.download_error_status, code,
                        connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            // Drops parameters and folds case, so 'Audio/MPEG; charset=x' is checked as
            // 'audio/mpeg'.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES").contains(type)) {
                error(request, getString(R.string.download_error_mime, type));
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long shown = 0;
            long reported = -1;
            boolean cancelled = false;
            send(request, "DOWNLOADING");
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // The cancel check comes before each read, so a cancel stops the copy within one 8
                // KiB buffer.
                for (int n; !(cancelled = isCancelled(request, from)) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - shown >= PROGRESS_INTERVAL) {
                        progress(request, done, total);
                        shown = System.currentTimeMillis();
                        reported = done;
                    }
                }
            }
            if (cancelled) {
                part.delete();
                send(request, "CANCELLED");
                return;
            }
            // Reports the final count when the throttle skipped it, so listeners see the full byte
            // count before DOWNLOADED.
            if (reported != done) {
                progress(request, done, total);
            }
            if (!part.renameTo(target)) {
                throw new IOException(to);
            }
            send(request, "DOWNLOADED");
        } catch (IOException e) {
            // Also covers a failed rename. The partial file is removed before ERROR carries the
            // exception text.
            part.delete();
            error(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(final Intent request, final long done, final long total) {
        send(answer(request, "PROGRESS")
                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                .putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    private void error(final Intent request, final String message) {
        send(answer(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }
}
