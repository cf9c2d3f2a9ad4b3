// Stand-in for the support library's Preference: one row with title and summary.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;

public class Preference {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    final Context context;
    final String key;
    final CharSequence title;
    CharSequence summary;
    /** The list showing this preference's row, while it is shown. */
    BaseAdapter shownIn;

    public Preference(final Context context, final AttributeSet attrs) {
        this.context = context;
        key = attrs.getAttributeValue(ANDROID, "key");
        title = text(attrs, "title");
    }

    /** An android: attribute as text, resolving a resource reference. */
    final CharSequence text(final AttributeSet attrs, final String name) {
        final int id = attrs.getAttributeResourceValue(ANDROID, name, 0);
        return id != 0 ? context.getText(id) : attrs.getAttributeValue(ANDROID, name);
    }

    /** Shows the text below the title. */
    public void setSummary(final CharSequence summary) {
        this.summary = summary;
        if (shownIn != null) {
            // Notifies even when the text is unchanged; the support library skips an equal
            // summary.
            shownIn.notifyDataSetChanged();
        }
    }

    /** The preference is no longer shown. */
    public void onDetached() {
        shownIn = null;
    }

    /** The row was clicked. */
    void onClick() {
    }
}
