package cloud.torviria.minchawitahfid;

/**
 * {@link TrackInfoCallback} implementation that fills in the track info
 * fields of {@link Podcast35209} from the fetched {@link TrackInfo}
 * and shows the track info dialog.
 */
final class Podcast35209$16 implements TrackInfoCallback {
    final Podcast35209 outer;
    final AudioItem item;

    Podcast35209$16(Podcast35209 podcast35209, AudioItem audioItem) {
        this.outer = podcast35209;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.stopRefreshProgress();
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo clears artist, album and year, so values from an earlier item are never
        // shown.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Every field is assigned before the views update and dialog 2 opens.
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfo();
        this.outer.showDialog(2);
    }
}
