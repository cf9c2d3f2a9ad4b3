/*
 * Defers one activity launch until run. With a non-activity context, Android requires the intent
 * to carry FLAG_ACTIVITY_NEW_TASK.
 */
package cloud.torviria.minchawitahfid;

import android.content.Context;
import android.content.Intent;

/**
 * Starts its activity intent when run.
 */
public class IntentRunnable implements Runnable {

    private final Context context;
    private final Intent intent;

    public IntentRunnable(final Context context, final Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
