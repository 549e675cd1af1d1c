// Stand-in for the Android Data Binding Library's TextViewBindingAdapter.
package android.databinding.adapters;

import android.widget.TextView;

public class TextViewBindingAdapter {
    /** Sets the text. */
    public static void setText(TextView view, CharSequence text) {
        // Unlike the library, sets unchanged text too.
        view.setText(text);
    }
}
