// Stand-in for the support library's ContextCompat: hands on to Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class ContextCompat {

    private ContextCompat() {
    }

    public static int checkSelfPermission(final Context context, final String permission) {
        // Needs API 23 here; the support library's version also works below it.
        return context.checkSelfPermission(permission);
    }

    /** startForegroundService from API 26 on, startService before. */
    public static void startForegroundService(final Context context, final Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
