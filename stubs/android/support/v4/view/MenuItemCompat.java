// Stand-in for the support library's MenuItemCompat (its members carry obfuscated names): hands on to MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    /** collapseActionView(): hides the item's action view (the refresh spinner). */
    public static void a(final MenuItem item) {
        item.collapseActionView();
    }

    /** expandActionView(): shows the item's action view (the refresh spinner). */
    public static void b(final MenuItem item) {
        item.expandActionView();
    }
}
