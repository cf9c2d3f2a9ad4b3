// Stand-in for the support library's LinearLayoutManager: scrolls the RecyclerView stand-in it is set on.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {

    RecyclerView view;

    public LinearLayoutManager(final Context context) {
    }

    /** Brings the row to the top at the next layout. */
    public void scrollToPosition(final int position) {
        if (view != null) {
            // Aligns the row to the top; the support library scrolls just enough to show it.
            view.pendingPosition = position;
            view.requestLayout();
        }
    }

    /** The first row shown whole, or -1. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (view != null) {
            final int top = view.getScrollY();
            for (int i = 0; i < view.rows.getChildCount(); i++) {
                final View row = view.rows.getChildAt(i);
                if (row.getTop() >= top && row.getBottom() <= top + view.getHeight()) {
                    return i;
                }
            }
        }
        return -1;
    }
}
