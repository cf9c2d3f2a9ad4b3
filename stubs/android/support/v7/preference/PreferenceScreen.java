// Stand-in for the support library's PreferenceScreen: the preferences a screen lists.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen extends Preference {
    final List<Preference> preferences = new ArrayList<>();

    public PreferenceScreen(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /** The preference with this key, or null. */
    public Preference findPreference(final String key) {
        for (final Preference preference : preferences) {
            if (key.equals(preference.key)) {
                return preference;
            }
        }
        return null;
    }
}
