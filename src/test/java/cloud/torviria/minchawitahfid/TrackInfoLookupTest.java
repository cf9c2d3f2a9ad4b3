package cloud.torviria.minchawitahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    private static final String EPISODE = "http://localhost:8089/episode1.mp3";

    /** What a lookup reported, in the order it came. */
    private final List<Object> reports = new ArrayList<>();

    /** Records both callback shapes: Podcast26193's (stream and tags) and Podcast35209's. */
    private final class Recorder implements StreamInfoCallback, TrackInfoCallback {
        public void onStreamInfoReady(final StreamInfo info) { reports.add(info); }
        public void onStreamInfoFailure() { reports.add("failure"); }
        public void onTrackInfoReady(final String t, final String al, final String ar, final String y) {
            reports.addAll(Arrays.asList(t, al, ar, y));
        }
        public void onTrackInfoFailure(final String message) { reports.add(message); }
    }

    /** Waits for a lookup started as the screens start it, then delivers its report on the main looper. */
    private void finish(final AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamLookupGivesTheHostsFigures() throws Exception {
        String base = PodcastHost.start().baseUrl();
        try (InputStream listener = new URL(base + "live").openStream()) {
            listener.read();
            finish(new StreamInfoTask(new Recorder()).execute(base + "live"));
        }
        StreamInfo info = (StreamInfo) reports.get(0);
        assertEquals(1, info.status);
        assertTrue(info.currentListeners >= 1 && info.uniqueListeners >= 1);
        assertTrue(info.peakListeners >= info.currentListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Live Session", info.getSongTitle());
    }

    @Test
    public void statusPageItCannotReadIsAFailure() throws Exception {
        assertEquals("A, B", StreamInfo.parse("<html><body>0,1,0,32,0,128,A, B</body></html>").getSongTitle());
        assertThrows(RuntimeException.class, () -> StreamInfo.parse("<html><body>Server full</body></html>"));
        assertThrows(RuntimeException.class, () -> StreamInfo.parse("<html><body>1,1,x,32,1,128,Song</body></html>"));
        finish(new StreamInfoTask(new Recorder()).execute("http://localhost:1/live"));
        finish(new StreamInfoTask((RemoteTrackInfoTask.TrackInfoTaskCallback) reports::add).execute("http://localhost:1/live"));
        assertEquals(Arrays.asList("failure", StreamInfo.empty()), reports);
    }

    @Test
    public void remoteEpisodeLookupGivesItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Pilot");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        finish(new RemoteTrackInfoTask(new Recorder()).execute(EPISODE));
        assertEquals(Arrays.asList("Pilot", "Season 1", "Host", "2024"), reports);
    }

    @Test
    public void assetEpisodeLookupGivesItsTitleToPodcast35209() throws Exception {
        File file = File.createTempFile("asset", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), 16, 32),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
        finish(new FileTrackInfoTask((RemoteTrackInfoTask.TrackInfoTaskCallback) reports::add).execute(fd));
        assertEquals("Intro", ((StreamInfo) reports.get(0)).getSongTitle());
    }

    @Test
    public void unreadableFileIsAFailureWithAMessage() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(EPISODE),
                new IllegalArgumentException("no such file"));
        finish(new RemoteTrackInfoTask(new Recorder()).execute(EPISODE));
        assertTrue(((String) reports.get(0)).contains("no such file"));
    }
}
