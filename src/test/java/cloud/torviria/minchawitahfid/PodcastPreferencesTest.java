package cloud.torviria.minchawitahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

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
        assertEquals("Stream", summary(list));

        list.performItemClick(null, 0, 0);
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("DOWNLOAD", android.preference.PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Download first", summary(list));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
