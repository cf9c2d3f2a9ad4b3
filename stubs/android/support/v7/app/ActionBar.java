// Stand-in for the support library's ActionBar: hands on to android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(final android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void hide() {
        bar.hide();
    }

    public void show() {
        bar.show();
    }

    /** The Up arrow. */
    public void setDisplayHomeAsUpEnabled(final boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void setHomeButtonEnabled(final boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** The app icon. */
    public void setDisplayShowHomeEnabled(final boolean enabled) {
        bar.setDisplayShowHomeEnabled(enabled);
    }

    public void setTitle(final int resId) {
        bar.setTitle(resId);
    }
}
