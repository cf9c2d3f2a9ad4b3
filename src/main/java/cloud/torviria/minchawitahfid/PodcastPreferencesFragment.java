/*
 * Preference screen built from the podcast_preferences XML that shows each list preference's
 * chosen entry as its summary. The summary is set when the screen resumes and refreshed by a
 * shared preferences listener that is registered in onResume and removed in onPause, so change
 * updates only arrive while the screen is in front.
 */
package cloud.torviria.minchawitahfid;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences() {
        if (preferenceManager == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        final PreferenceScreen newRoot = preferenceManager.inflateFromResource(R.xml.podcast_preferences,
                getPreferenceScreen());
        // Swaps in the inflated preference screen; when it changed, the handler is notified
        {
            final boolean result;
            if (newRoot != preferenceManager.preferenceScreen) {
                if (preferenceManager.preferenceScreen != null) {
                    preferenceManager.preferenceScreen.onDetached();
                }
                preferenceManager.preferenceScreen = newRoot;
                result = true;
            } else {
                result = false;
            }
            // A message is posted only when the screen changed, setup is done and none is already
            // waiting, so repeated calls queue at most one.
            if (result && newRoot != null) {
                havePrefs = true;
                if (initDone && !handler.hasMessages(1)) {
                    handler.obtainMessage(1).sendToTarget();
                }
            }
        }
        // The cast holds only if the XML declares DEFAULT_PLAY_MODE as a ListPreference; onResume
        // relies on this field being set.
        playModePreference = (ListPreference) getPreferenceScreen()
                .findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the current choice when the screen reappears, since changes made while paused do
        // not reach the listener.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            // Other preference types keep their summaries unchanged.
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }
}
