// Stand-in for the support library's RecyclerView: a ScrollView holding one row view per adapter item.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    final LinearLayout rows;

    private final List<ViewHolder> holders = new ArrayList<>();

    private Adapter adapter;

    int pendingPosition = -1;

    public RecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(final Adapter adapter) {
        this.adapter = adapter;
        holders.clear();
        rows.removeAllViews();
        if (adapter != null) {
            adapter.view = this;
            refresh();
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /** A layout hint; every row is laid out here anyway. */
    public void setHasFixedSize(final boolean fixed) {
    }

    public void setLayoutManager(final LinearLayoutManager layoutManager) {
        layoutManager.view = this;
    }

    /** Binds each item to its row, making rows for new items and dropping those past the end. */
    @SuppressWarnings("unchecked")
    void refresh() {
        final int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            if (i == holders.size()) {
                // viewType is always 0 here; the support library passes the adapter's
                // getItemViewType.
                final ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            adapter.onBindViewHolder(holders.get(i), i);
        }
        while (holders.size() > count) {
            holders.remove(count);
            rows.removeViewAt(count);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingPosition >= 0 && pendingPosition < rows.getChildCount()) {
            scrollTo(0, rows.getChildAt(pendingPosition).getTop());
            pendingPosition = -1;
        }
    }

    /** Makes and fills the rows. */
    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView view;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (view != null) {
                // Rebinds at once, where the support library rebinds at its next layout pass.
                view.refresh();
            }
        }
    }

    /** One row's view. */
    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(final View itemView) {
            this.itemView = itemView;
        }
    }
}
