// Stand-in for the support library's PreferenceManager (its members carry obfuscated names): inflates preferences XML; hands on to the framework's default SharedPreferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import java.util.ArrayDeque;
import java.util.Deque;
import org.xmlpull.v1.XmlPullParser;

public class PreferenceManager {
    private final Context context;
    /** The preference screen shown. */
    public PreferenceScreen c;

    PreferenceManager(final Context context) {
        this.context = context;
    }

    /** The framework's default preferences, {@code <package>_preferences}. */
    public static SharedPreferences getDefaultSharedPreferences(final Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * inflateFromResource: builds the preferences of an XML resource, each tag naming a class of
     * this package (or a full class name); the XML's root screen, or root with the XML's
     * preferences added when root is given.
     */
    public PreferenceScreen a(final int xmlId, final PreferenceScreen root) {
        final Deque<Preference> open = new ArrayDeque<>();
        PreferenceScreen result = null;
        try (XmlResourceParser parser = context.getResources().getXml(xmlId)) {
            for (int event; (event = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
                if (event == XmlPullParser.END_TAG) {
                    open.pop();
                } else if (event == XmlPullParser.START_TAG) {
                    final String name = parser.getName();
                    final Preference preference = open.isEmpty() && root != null ? root : (Preference) Class
                            .forName(name.indexOf('.') < 0 ? "android.support.v7.preference." + name : name)
                            .getConstructor(Context.class, AttributeSet.class)
                            .newInstance(context, parser);
                    if (open.isEmpty()) {
                        result = (PreferenceScreen) preference;
                    } else if (open.peek() instanceof PreferenceScreen) {
                        ((PreferenceScreen) open.peek()).preferences.add(preference);
                    }
                    open.push(preference);
                }
            }
        } catch (final Exception e) {
            throw new IllegalStateException("Can't inflate preferences " + xmlId, e);
        }
        return result;
    }
}
