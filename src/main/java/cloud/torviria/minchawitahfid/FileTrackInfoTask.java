/*
 * Supplies an asset to the inherited tag-reading task. The source must be an AssetFileDescriptor,
 * whose offset and length confine the retriever to that asset's bytes within the larger file.
 */
package cloud.torviria.minchawitahfid;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads an asset's tags from its AssetFileDescriptor. */
public class FileTrackInfoTask extends RemoteTrackInfoTask {

    public FileTrackInfoTask(final TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(final MediaMetadataRetriever retriever, final Object source) {
        AssetFileDescriptor fd = (AssetFileDescriptor) source;
        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }
}
