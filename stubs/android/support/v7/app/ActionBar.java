// Stand-in for the support library's ActionBar (its members carry obfuscated names): hands on to android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(final android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** hide(). */
    public void a() {
        bar.hide();
    }

    /** show(). */
    public void b() {
        bar.show();
    }

    /** setDisplayHomeAsUpEnabled: the Up arrow. */
    public void a(final boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** setHomeButtonEnabled. */
    public void b(final boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** setDisplayShowHomeEnabled: the app icon. */
    public void c(final boolean enabled) {
        bar.setDisplayShowHomeEnabled(enabled);
    }

    /** setTitle(int). */
    public void a(final int resId) {
        bar.setTitle(resId);
    }
}
