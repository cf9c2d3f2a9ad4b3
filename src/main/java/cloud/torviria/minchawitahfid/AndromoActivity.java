/*
 * Fixes the start-up order of every screen: onCreate sets the layout through the subclass, then
 * installs the toolbar, and onPostCreate hands the subclass its colours. ParentChecker decides Up
 * reachability from the manifest parent and the subclass's list of top-level class names.
 * onOptionsItemSelected then brings that parent forward with CLEAR_TOP and finishes this screen.
 */
package cloud.torviria.minchawitahfid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the screen's layout, makes the layout's toolbar the action bar
 * and goes Up to the parent screen when there is one. The analytics hooks' returns are the only
 * analytics; nothing sends them anywhere.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go Up: a detail screen can, to the parent screen its manifest entry
     * names, when that parent is one of the app's top-level screens (getParentClassNamesArray).
     */
    public static class ParentChecker {

        /** navigationStyle is the app's navigation style; every screen uses "material". */
        public boolean isReachable(final AndromoActivity activity, final String navigationStyle) {
            // getParentActivityIntent is null when the manifest names no parent, so non-detail
            // screens and screens without a declared parent are never reachable.
            final Intent parent = activity.isDetailActivity() ? activity.getParentActivityIntent() : null;
            // The parent component's class name must appear in exactly the same form in
            // getParentClassNamesArray, since the list match is by string equality.
            return parent != null && Arrays.asList(activity.getParentClassNamesArray())
                    .contains(parent.getComponent().getClassName());
        }
    }

    /** The app's top-level screens, by class name. */
    public abstract String[] getParentClassNamesArray();

    /** True for a screen that shows one item of a list screen. */
    protected abstract boolean isDetailActivity();

    /** True when the screen has a parent screen to go Up to. */
    protected abstract boolean isParentReachable();

    /** True when the layout's toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; onCreate calls it first. */
    protected abstract void setContentView();

    /**
     * Colours for the screen's header and controls; -1 for either means none, and the screen keeps
     * its colours and takes the toolbar theme's text colour.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /** The screen's title for analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind for analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the layout and its toolbar as the action bar, with Up when the parent is reachable. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, because findViewById(R.id.toolbar) only finds the
        // toolbar once the layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            // A subclass that enables the toolbar must put a support Toolbar with id toolbar in
            // its layout, since the next line uses the action bar this creates.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The Up arrow shows only when a parent is reachable; onOptionsItemSelected checks the
            // same condition, so the arrow and its handling agree.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** There is no image to take a swatch from, so the screens get none. */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and state restore, so subclasses get (-1, -1) once per creation with
        // their views already in place.
        onToolbarSwatchReady(-1, -1);
    }

    /** Shows the title in the action bar. */
    protected void setToolbarTitle(final int titleId) {
        setTitle(titleId);
        // The action bar can be null when the toolbar is not enabled and the theme has none; the
        // title then goes only to the activity.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /** Ends a screen's onCreateOptionsMenu once it has inflated its menu; show says whether it shows. */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean show) {
        // Example: when the superclass returns true, the result is just show, so passing false
        // keeps the inflated menu from being displayed.
        return super.onCreateOptionsMenu(menu) && show;
    }

    /** Up: back to the parent screen, reusing it when it is in the task. */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // android.R.id.home is the Up arrow's item; when no parent is reachable, the item falls
        // through to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP reuses a parent already in the task and drops the screens above it;
            // finish() also ends this screen when the parent was started fresh.
            startActivity(getParentActivityIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when an ad that waited may load; the ad stand-in never waits, so nothing calls it here. */
    public void onDelayedAdLoad() {
    }
}
