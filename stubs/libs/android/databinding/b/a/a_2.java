// Stand-in for the Android Data Binding Library's generated OnClickListener: hands clicks to its listener.
package android.databinding.b.a;

import android.view.View;

public final class a_2 implements View.OnClickListener {
    private final a_3 listener;

    public a_2(a_3 listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.a(view);
    }

    public interface a_3 {
        void a(View view);
    }
}
