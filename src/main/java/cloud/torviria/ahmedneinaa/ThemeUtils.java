package cloud.torviria.ahmedneinaa;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import java.util.Locale;

/**
 * Theme and colour lookups for the activities.
 */
public class ThemeUtils {

    /**
     * The theme's accent colour, or -1 when the theme has none.
     */
    public static int accentColor(Context context) {
        // resolveAttribute with resolveRefs true follows theme references, so data holds the final
        // colour value and not a reference to it.
        TypedValue value = new TypedValue();

        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)) {
            return value.data;
        }
        return -1;
    }

    /**
     * The colour as "#RRGGBB" text.
     */
    public static String colorName(Context context, int color) {
        // The mask drops the alpha byte and %06X zero-pads, so 0xFF3366CC gives "#3366CC" and
        // 0x800000FF gives "#0000FF".
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }

    /**
     * The resource id a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveAttributeResource(Context context, int attr) {
        TypedValue value = new TypedValue();

        // With resolveRefs true, resourceId is the resource the value finally came from.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the context's theme.
     */
    public static int getTextColor(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // An unset attribute reads as 0, which is fully transparent.
        int color = array.getColor(0, 0);

        // Recycled only after the colour has been read out of the array.
        array.recycle();
        return color;
    }
}
