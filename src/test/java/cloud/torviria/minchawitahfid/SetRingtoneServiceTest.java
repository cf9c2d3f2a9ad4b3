/*
 * Runs SetRingtoneService on one request the way the list screens start it: an asset AudioItem,
 * the asset folder and the ringtone type, passed as extras under the service's prefix. A local
 * receiver records every RINGTONE_SET or ERROR answer. The test expects exactly one RINGTONE_SET,
 * and checks that the default ringtone URI now opens to a byte-for-byte copy of the asset.
 */
package cloud.torviria.minchawitahfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService started as the list screens start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "cloud.torviria.minchawitahfid.SetRingtoneService.";

    @Test
    public void makesTheTrackTheDefaultRingtone() throws IOException {
        final Application app = RuntimeEnvironment.getApplication();
        final List<String> answers = new ArrayList<>();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                answers.add(intent.getAction());
            }
        };
        final IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // The filter lists the default category, so answers sent with it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        final Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(AudioItem.Type.ASSET, "episode1.wav", "Episode 1", null));
        intent.putExtra(P + "AUDIO_FOLDER", "audio");
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the whole job synchronously on the test thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Local broadcasts are delivered through the main looper, so it must run before the
        // receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);

        // Exactly one answer, and it is success; an ERROR or a second answer fails here.
        assertEquals(List.of(P + "RINGTONE_SET"), answers);
        try (InputStream copy = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
                InputStream asset = app.getAssets().open("audio/episode1.wav")) {
            // The expected bytes come from the asset path formed by the folder and file name given
            // above.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }
}
