package os.useful.radio.manele.romania;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeAttrs {
    /** Colours of a theme; -1 where the theme sets none. */
    static final class Colors {
        int primary;
        int foreground;
        int accent;
    }

    // obtainStyledAttributes needs the attributes in ascending id order.
    private static final int[] COLOR_ATTRS = {
        android.R.attr.textColorPrimary, android.R.attr.colorPrimary, android.R.attr.colorAccent
    };

    private ThemeAttrs() {
    }

    /** The resource a theme attribute of the context's theme points to, 0 when it is not set. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references until it reaches the final value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Colors getThemeColors(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, COLOR_ATTRS);
        Colors colors = new Colors();
        // Indices follow COLOR_ATTRS: 0 textColorPrimary, 1 colorPrimary, 2 colorAccent.
        colors.foreground = a.getColor(0, -1);
        colors.primary = a.getColor(1, -1);
        colors.accent = a.getColor(2, -1);
        a.recycle();
        return colors;
    }

    /**
     * No fallback here: -1 comes back when the theme sets none.
     */
    static int getForegroundColor(Colors colors) {
        return colors.foreground;
    }

    static int getAccentColor(Colors colors, int fallback) {
        // -1 is also opaque white, so a white accent gives the fallback.
        return colors.accent != -1 ? colors.accent : fallback;
    }
}
