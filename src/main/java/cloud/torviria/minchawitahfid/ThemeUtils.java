/*
 * Static helpers that read values out of a context's theme or give a context a different theme;
 * each works only on the context it is passed.
 */
package cloud.torviria.minchawitahfid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the screens' themes: a theme attribute's resource, a context in a given theme, its text
 * colour.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource the context's theme gives the attribute, or 0 when it gives none. */
    public static int resolveThemeAttribute(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of references is followed to its end; a raw value, such
        // as an inline colour, has no resource id and also yields 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context in the given theme. */
    public static Context wrapTheme(final Context context, final int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(final Context context) {
        // Index 0 of the array is textColorPrimary, the only attribute asked for.
        final TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // Falls back to black when the theme gives no primary text colour.
        final int color = array.getColor(0, Color.BLACK);
        // The colour is read before recycle, since a recycled TypedArray must not be used again.
        array.recycle();
        return color;
    }
}
