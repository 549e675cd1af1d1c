package os.useful.radio.manele.romania;

import android.content.Context;
import android.content.res.TypedArray;

public final class ThemeHelper {
    private ThemeHelper() {
    }

    /** The colour at the theme's disabled alpha (android:disabledAlpha), for secondary states. */
    public static int secondaryColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // 0.5 is used when the theme sets no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Keeps the RGB and replaces the alpha, e.g. 0.5 gives round(127.5) = 128, alpha 0x80.
        return (color & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
    }
}
