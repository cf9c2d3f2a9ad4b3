// Stand-in for the support library's ListPreference: a choice dialog storing the picked entry value under the key.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import java.util.Arrays;

public class ListPreference extends Preference {
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    public ListPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        entries = array(attrs, "entries");
        entryValues = array(attrs, "entryValues");
        defaultValue = attrs.getAttributeValue(ANDROID, "defaultValue");
    }

    private CharSequence[] array(final AttributeSet attrs, final String name) {
        return context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID, name, 0));
    }

    private int index() {
        final String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        return Arrays.asList(entryValues).indexOf(value);
    }

    /** The entry of the stored value, or null. */
    public CharSequence getEntry() {
        final int index = index();
        return index < 0 ? null : entries[index];
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, index(), (dialog, which) -> {
                    // Stores the choice without calling a change listener or refreshing the row,
                    // unlike the support library, which calls the listener and notifies the list.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(key, entryValues[which].toString()).apply();
                    dialog.dismiss();
                })
                .show();
    }
}
