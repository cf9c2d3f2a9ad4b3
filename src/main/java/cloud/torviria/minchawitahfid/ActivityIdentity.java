/*
 * Turns a screen's class into the string resource named after its simple class name plus
 * "_activity_title". That resource's id is the screen's id, and its text is the screen's display
 * name.
 */
package cloud.torviria.minchawitahfid;

import android.app.Activity;
import android.content.Context;

/**
 * A screen's id and display name: the id is the screen's title string, named after its class
 * (R.string.&lt;class&gt;_activity_title).
 */
public final class ActivityIdentity {

    private ActivityIdentity() {
    }

    /** The id of the given screen. */
    public static int getId(final Activity activity) {
        return getId(activity, activity.getClass().getName());
    }

    /** The id of the screen with the given class name. */
    public static int getId(final Context context, final String className) {
        // Example: "cloud.torviria.minchawitahfid.AndromoActivity" looks up
        // "AndromoActivity_activity_title"; a name with no dot is used whole, and getIdentifier
        // returns 0 when the package has no such string.
        return context.getResources().getIdentifier(
                className.substring(className.lastIndexOf('.') + 1) + "_activity_title",
                "string", context.getPackageName());
    }

    /** The display name of the screen with the given id. */
    public static String getName(final Context context, final int id) {
        return context.getString(id);
    }
}
