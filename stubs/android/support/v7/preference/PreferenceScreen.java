// Stand-in for the support library's PreferenceScreen (its members carry obfuscated names): the preferences a screen lists.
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

    /** findPreference: the preference with this key, here or in a nested screen, or null. */
    public Preference c(final String key) {
        for (final Preference preference : preferences) {
            final Preference found = key.equals(preference.key) ? preference
                    : preference instanceof PreferenceScreen ? ((PreferenceScreen) preference).c(key) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void l() {
        super.l();
        for (final Preference preference : preferences) {
            preference.l();
        }
    }
}
