// Stand-in for the support library's MenuItemCompat: hands on to MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    /** Hides the item's action view (the refresh spinner). */
    public static void collapseActionView(final MenuItem item) {
        // Void here, where the support library returns the MenuItem's boolean result.
        item.collapseActionView();
    }

    /** Shows the item's action view (the refresh spinner). */
    public static void expandActionView(final MenuItem item) {
        item.expandActionView();
    }
}
