// Stand-in for the support library's PreferenceManager: inflates preferences XML; hands on to the framework's default SharedPreferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import org.xmlpull.v1.XmlPullParser;

public class PreferenceManager {
    private final Context context;
    /** The preference screen shown. */
    public PreferenceScreen preferenceScreen;

    PreferenceManager(final Context context) {
        this.context = context;
    }

    /** The framework's default preferences, {@code <package>_preferences}. */
    public static SharedPreferences getDefaultSharedPreferences(final Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The XML's screen and the preferences in it, each tag a class of this package; root is unused. */
    public PreferenceScreen inflateFromResource(final int xmlId, final PreferenceScreen root) {
        // The support library merges into a given root; this stub ignores it.
        PreferenceScreen result = null;
        try (XmlResourceParser parser = context.getResources().getXml(xmlId)) {
            for (int event; (event = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
                if (event == XmlPullParser.START_TAG) {
                    final Preference preference = (Preference) Class
                            .forName("android.support.v7.preference." + parser.getName())
                            .getConstructor(Context.class, AttributeSet.class)
                            .newInstance(context, parser);
                    if (result == null) {
                        result = (PreferenceScreen) preference;
                    } else {
                        // Tags at any depth land in the root screen's flat list; the support
                        // library keeps the nesting.
                        result.preferences.add(preference);
                    }
                }
            }
        } catch (final Exception e) {
            throw new IllegalStateException("Can't inflate preferences " + xmlId, e);
        }
        return result;
    }
}
