// Stand-in for the support library's AppCompatActivity: hands on to android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    /** Makes the toolbar this activity's action bar. */
    public void setSupportActionBar(final Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The action bar, or null when the window has none. */
    public ActionBar getSupportActionBar() {
        final android.app.ActionBar bar = getActionBar();
        // Wraps anew on each call, where the support library keeps one ActionBar per activity.
        return bar == null ? null : new ActionBar(bar);
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /** What to keep across a configuration change; getLastNonConfigurationInstance reads it back. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
