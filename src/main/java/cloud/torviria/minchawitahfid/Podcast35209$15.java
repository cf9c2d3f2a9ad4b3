package cloud.torviria.minchawitahfid;

/**
 * {@link OnlineTrackInfoTask.Listener} that passes fetched track
 * information for an {@link AudioItem} on to {@link Podcast35209}.
 */
final class Podcast35209$15 implements OnlineTrackInfoTask.Listener {
    final Podcast35209 outer;
    final AudioItem item;

    Podcast35209$15(Podcast35209 podcast35209, AudioItem audioItem) {
        this.outer = podcast35209;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo info) {
        this.outer.showTrackInfoDialog(this.item, info);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the string in lastBadHtml. Any other error is dropped without
        // notice.
        if (i == -3 || i == -1) {
            this.outer.lastBadHtml = str;
        }
    }
}
