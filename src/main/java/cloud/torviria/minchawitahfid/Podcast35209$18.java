package cloud.torviria.minchawitahfid;

import android.widget.Toast;

/**
 * {@link Runnable} that closes dialog 3 and shows the
 * {@link R.string#unable_to_get_track_info} message.
 */
 final class Podcast35209$18 implements Runnable {
    final Podcast35209 outer;

    Podcast35209$18(Podcast35209 podcast35209) {
        this.outer = podcast35209;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
