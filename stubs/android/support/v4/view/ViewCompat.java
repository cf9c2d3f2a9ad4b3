// Stand-in for the support library's ViewCompat: hands on to View.
package android.support.v4.view;

import android.view.View;

public final class ViewCompat {

    private ViewCompat() {
    }

    /** Redraws the view on the next animation frame, as after its insets changed. */
    public static void postInvalidateOnAnimation(final View view) {
        view.postInvalidateOnAnimation();
    }
}
