/*
 * Gives the screens one place to call for ad loading, launches and session notices: the ad methods
 * hide the given container, launch runs its Runnable before returning, and the session notices do
 * nothing.
 */
package cloud.torviria.minchawitahfid;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The screens' ad and session calls. A stand-in with no ad network: ad containers stay hidden, a
 * launch that would first show an ad runs at once, and the restart and stop notices have nothing
 * to count.
 */
public final class ActivityTracker {

    private ActivityTracker() {
    }

    /** A list screen's banner ad: none, so the container stays hidden. */
    public static void loadBannerAd(final Activity activity, final LinearLayout adLayout) {
        // GONE rather than INVISIBLE, so the empty container takes no room in the screen's layout.
        adLayout.setVisibility(View.GONE);
    }

    /** An episode screen's content ad: none, so the container stays hidden. */
    public static void loadContentAd(final Activity activity, final LinearLayout adLayout) {
        adLayout.setVisibility(View.GONE);
    }

    /** Launches a screen after the ad that would come first: at once, as there is no ad. */
    public static void launch(final Activity activity, final Runnable launcher) {
        // The launcher runs synchronously on the caller's thread, so anything the caller does
        // after launch() happens after the new screen was started.
        launcher.run();
    }

    /** A screen came back from being stopped. */
    public static void onActivityRestart() {
    }

    /** A screen stopped. */
    public static void activityStopped(final Activity activity) {
    }
}
