// Stand-in for the Android Data Binding Library's TextViewBindingAdapter.
package android.databinding.a;

import android.widget.TextView;

public class a_2 {
    /** Sets the text. */
    public static void a(TextView view, CharSequence text) {
        view.setText(text);
    }
}
