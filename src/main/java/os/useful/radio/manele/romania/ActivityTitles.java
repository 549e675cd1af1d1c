package os.useful.radio.manele.romania;

import android.content.Context;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /** Title of the section at index in activity_000_classes; the app name for -1. */
    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Any index outside the titles array, -1 included, falls back to the app name.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
