/*
 * Checks the preferences screen and the play mode it stores. Picking the second entry of the
 * default-play-mode list stores DOWNLOAD and updates the summary, PodcastPreferences.getPlayMode
 * reads it back, and Home closes the screen. The second test sets that preference directly and
 * follows its effect on Podcast26193's episode screen. The first Play only fills the
 * AudioCacheService and creates no player; the next Play plays the cached file through
 * AudioService.
 */
package cloud.torviria.minchawitahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /** The shadows of the players AudioService makes, newest last. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * Idles first so the summary reflects the last change. The play-mode preference is the list's
     * first row, and text2 is its summary line.
     */
    private static String summary(final ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        final TextView text = list.getChildAt(0).findViewById(android.R.id.text2);
        return text.getText().toString();
    }

    @Test
    public void picksDefaultPlayModeAndGoesUp() {
        final PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Settings", activity.toolbar.getTitle().toString());
        final ListView list = activity.findViewById(R.id.podcast_pref_content).findViewById(android.R.id.list);
        // With nothing stored, the summary shows the default, Stream.
        assertEquals("Stream", summary(list));

        list.performItemClick(null, 0, 0);
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The second choice is stored as DOWNLOAD and shown as Download first.
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("DOWNLOAD", android.preference.PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Download first", summary(list));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Home finishes the screen instead of opening another.
        assertTrue(activity.isFinishing());
    }

    /** Download-first, as the preferences screen stores it: Play on Podcast26193's "Episode 1" caches it, Play again plays the file. */
    @Test
    public void downloadFirstPlayCachesTheEpisodeThenPlaysTheCachedFile() throws Exception {
        final AndroidHost host = new AndroidHost();
        final Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // commit() writes at once, so the screens read DOWNLOAD from their first start.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        final String uri = PodcastHost.start().baseUrl() + "episodes/episode1.wav";
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Podcast26193.class.getName());
        final Activity list = Robolectric.buildActivity(Podcast26193.class, launch).setup().get();
        final ViewGroup rows = (ViewGroup) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0);
        // Rows fill in after the list starts, so the test waits for all three.
        assertTrue(host.settle(() -> rows.getChildCount() == 3));
        rows.getChildAt(2).performClick();
        final Podcast26193_Episode screen = Robolectric.buildActivity(Podcast26193_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        host.settle();
        screen.findViewById(R.id.play).performClick();
        host.settle();
        // The screen's bound services are private fields, read here by reflection.
        final AudioCacheService cache = ReflectionHelpers.getField(screen, "audioCacheService");
        // The download runs asynchronously; this waits for DOWNLOADED.
        assertTrue(host.settle(() -> cache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADED));
        final File file = new File(cache.getFilePath(uri));
        assertTrue(file.isFile());
        // The file lands directly in the cache directory.
        assertEquals(cache.getCacheDirectory(), file.getParent());
        // No player was created: in download-first mode the first Play only fetched the file.
        assertTrue(players.isEmpty());

        final DataSource cached = DataSource.toDataSource(file.getPath());
        // The shadow player needs media info for the local path before it can prepare it.
        ShadowMediaPlayer.addMediaInfo(cached, new ShadowMediaPlayer.MediaInfo(1000, 0));
        screen.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals(cached, players.get(players.size() - 1).getDataSource());
        final AudioService audio = ReflectionHelpers.getField(screen, "audioService");
        // The second Play uses the cached copy instead of streaming.
        assertTrue(audio.isPlaying() && audio.isPlayingCached());
    }
}
