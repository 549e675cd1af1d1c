/*
 * Static helpers that copy a label and a placeholder drawable onto views.
 */
package os.useful.radio.manele.romania;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public final class BindingAdapters {
    private BindingAdapters() {
    }

    public static void bindLabel(View view, String label) {
        // Screen readers announce this description; nothing visible on the view changes.
        view.setContentDescription(label);
    }

    /** Shows the placeholder behind the image (null clears it). */
    public static void bindPlaceholder(ImageView view, Drawable placeholder) {
        view.setBackground(placeholder);
    }
}
