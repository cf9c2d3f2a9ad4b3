/*
 * Settings screen that hosts the preferences fragment under a toolbar with an up button, plus a
 * static reader for the stored default play mode.
 */
package cloud.torviria.minchawitahfid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns STREAM when nothing is stored; a stored name that matches no PlayMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    public static PlayMode getPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            playMode = PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // The fragment fills the podcast_pref_content container, replacing whatever that container
        // already holds.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();
        // The toolbar becomes the action bar only when the layout has one; the action bar settings
        // below are skipped when there is none.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reports the stop to ActivityTracker after the framework's own handling.
        ActivityTracker.activityStopped(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The up button closes this screen; the event still goes to super, whose result is
        // returned.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
