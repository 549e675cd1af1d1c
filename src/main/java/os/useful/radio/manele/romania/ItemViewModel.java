/*
 * Holds what a section card displays: its title, icon resource, colour, a palette of swatches and
 * a click listener. Icon drawing goes through a Request: newIconRequest starts one from the icon's
 * resource, withTint makes a tinted copy, and loadIcon applies a request to an ImageView.
 */
package os.useful.radio.manele.romania;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

/** View model of a section card (databinding/CardItemBinding). */
public class ItemViewModel {
    public interface OnItemClickListener {
        void onItemClick(View view, ListItem item);
    }

    public static class ColorScheme {
        private final ColorSwatch[] swatches;

        public ColorScheme(ColorSwatch... swatches) {
            this.swatches = swatches;
        }

        public ColorSwatch getSwatch(int index) {
            // There is no bounds check; index must be below the number of swatches passed to the
            // constructor, or the array access throws.
            return swatches[index];
        }
    }

    /** A drawable resource shown as the card's icon. */
    public static class Icon {
        private final int resId;

        public Icon(int resId) {
            this.resId = resId;
        }

        public int get() {
            return resId;
        }

        /** How to draw an icon: mode 1 tints it with the tint list, other modes draw it in color. */
        public static class Request {
            final int resId;
            public int mode;
            public int color;
            ColorStateList tint;

            Request(int resId) {
                this.resId = resId;
            }

            /** A copy of this request with the tint list. */
            public Request withTint(ColorStateList tint) {
                // Builds a new request instead of changing this one, so the receiver keeps its own
                // tint and can be reused.
                Request request = new Request(resId);
                request.mode = mode;
                request.color = color;
                request.tint = tint;
                return request;
            }
        }
    }

    private final CharSequence title;
    public final Icon icon;
    public final int color;
    public final ColorScheme colorScheme;
    public final OnItemClickListener itemClickListener;

    public ItemViewModel(CharSequence title, Icon icon, int color, ColorScheme colorScheme,
                         OnItemClickListener itemClickListener) {
        this.title = title;
        this.icon = icon;
        this.color = color;
        this.colorScheme = colorScheme;
        this.itemClickListener = itemClickListener;
    }

    public CharSequence getTitle() {
        return title;
    }

    /**
     * Starts with mode 0 and colour 0, and colour 0 is fully transparent, so callers set mode and
     * colour before loading.
     */
    public Icon.Request newIconRequest() {
        return new Icon.Request(icon.get());
    }

    public static void loadIcon(ImageView view, Icon.Request request) {
        // A null request only clears the drawable; the view keeps whatever tint list it already
        // had.
        if (request == null) {
            view.setImageDrawable(null);
            return;
        }
        view.setImageResource(request.resId);
        // For example, mode 1 with a null tint removes tinting, while mode 0 with colour
        // 0xFF000000 tints the icon with that single colour in every state.
        view.setImageTintList(request.mode == 1 ? request.tint : ColorStateList.valueOf(request.color));
    }
}
