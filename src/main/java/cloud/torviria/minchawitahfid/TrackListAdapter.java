/*
 * Binds a Playlist's tracks to recycled row views. Each row's status text and time come from an
 * optional AudioCacheController, and the playback state replaces the status on the current track.
 * The playlist and the controller can both be swapped later, and each swap rebinds every row. Each
 * holder keeps its bound position, so the click and context-menu listeners, made once per view,
 * report the track the row shows now.
 */
package cloud.torviria.minchawitahfid;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast list: a track's title (bold for the current track), its cache or playback
 * status and its saved position. A tap selects the track; a long press builds its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /** Told when a row is tapped. */
    public interface TrackSelectionListener {
        /**
         * track is the tapped row's adapter position, which is also its playlist index.
         */
        void onTrackSelected(int track);
    }

    /** Fills a row's context menu. */
    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int track);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {

        final TextView title;

        final TextView status;

        final TextView time;

        /**
         * Updated on every bind; the listeners read it when the event happens instead of keeping a
         * position of their own.
         */
        int position;

        TrackViewHolder(final View itemView) {
            super(itemView);
            // These ids must exist in the layout given as rowLayout, or findViewById returns null
            // and binding throws.
            title = (TextView) itemView.findViewById(R.id.title_text);
            status = (TextView) itemView.findViewById(R.id.status_text);
            time = (TextView) itemView.findViewById(R.id.time_current);
        }
    }

    private final Context context;

    private final TrackSelectionListener selectionListener;

    private final TrackMenuListener menuListener;

    /**
     * Inflated for every row, so the same adapter can serve different row designs.
     */
    private final int rowLayout;

    /**
     * May be null, in which case the list is empty and getItem returns null.
     */
    private Playlist playlist;

    /**
     * May be null, in which case rows show no cache status and no time.
     */
    private AudioCacheController cacheController;

    public TrackListAdapter(final Context context, final TrackSelectionListener selectionListener,
            final TrackMenuListener menuListener, final Playlist playlist,
            final AudioCacheController cacheController, final int rowLayout) {
        this.context = context;
        this.selectionListener = selectionListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row, since the whole list may have changed.
        notifyDataSetChanged();
    }

    public void setCacheController(final AudioCacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    public Object getItem(final int position) {
        // An out-of-range position and a missing playlist both give null instead of throwing.
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Returning 0 without a playlist means RecyclerView never calls onBindViewHolder, which
        // reads playlist without a null check.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The parent supplies layout params only; false leaves attaching the view to RecyclerView.
        final TrackViewHolder holder = new TrackViewHolder(
                LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reads holder.position at click time, so a recycled row reports its current
                // track.
                selectionListener.onTrackSelected(holder.position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v,
                    final ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        holder.position = position;
        final AudioItem item = playlist.getItem(position);
        // The current track is drawn bold, and it is the only row whose status the playback state
        // can replace.
        final boolean current = playlist.isCurrent(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String status = "";
        int progress = 0;
        // The cache label and progress are read only when a controller is set; without one the
        // status stays empty and progress stays 0.
        if (cacheController != null) {
            status = cacheController.getStatus(item.uri).getLabel(context);
            progress = cacheController.getProgress(item.uri);
        }
        // On the current track, any state but Stopped replaces the cache label with the state's
        // enum name.
        if (current && playlist.state != AudioService.PlaybackState.Stopped) {
            status = playlist.state.name();
        }
        holder.status.setText(status);
        // progress is formatted as milliseconds, so 125000 shows "2:05", and 0 leaves the time
        // blank.
        holder.time.setText(progress > 0 ? TimeFormatter.formatMillis(progress) : "");
    }
}
