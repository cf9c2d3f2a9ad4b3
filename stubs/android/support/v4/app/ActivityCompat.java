// Stand-in for the support library's ActivityCompat: hands on to Activity.
package android.support.v4.app;

import android.app.Activity;

public final class ActivityCompat {

    private ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(final Activity activity, final String permission) {
        // No API 23 check, unlike the support library.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
