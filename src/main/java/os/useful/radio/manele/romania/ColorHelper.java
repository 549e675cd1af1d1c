package os.useful.radio.manele.romania;

import android.content.res.ColorStateList;
import android.graphics.Color;

public final class ColorHelper {
    private ColorHelper() {
    }

    /** True when the colour's perceived luminance is below half. */
    public static boolean isDark(int color) {
        // Green weighs most: pure red gives 0.299 and counts as dark, pure green gives 0.587 and
        // counts as light.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5;
    }

    /** The colour at 87% opacity, the strength used for icons over a coloured surface. */
    public static int adjustColor(int color) {
        return (color & 0x00FFFFFF) | 0xDE000000;
    }

    /** Normal colour, with secondaryColor while pressed or disabled. */
    public static ColorStateList stateList(int normalColor, int secondaryColor) {
        // The first matching state set wins, so the empty default set must stay last.
        return new ColorStateList(new int[][] {
            { android.R.attr.state_pressed }, { -android.R.attr.state_enabled }, {}
        }, new int[] { secondaryColor, secondaryColor, normalColor });
    }
}
