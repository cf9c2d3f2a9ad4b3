package cloud.torviria.minchawitahfid;

/**
 * {@link Runnable} that shows the track info dialog with only the
 * title and description of an {@link AudioItem} filled in.
 */
final class Podcast35209$17 implements Runnable {
    final Podcast35209 outer;
    final AudioItem item;

    Podcast35209$17(Podcast35209 activity, AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopRefreshProgress();
        // Here this is called before the fields are set, whereas the TrackInfoCallback version
        // calls it after.
        this.outer.refreshTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
