// Stand-in for the Android Data Binding Library's generated OnClickListener: hands clicks to its listener.
package android.databinding.generated.callback;

import android.view.View;

public final class OnClickListener implements View.OnClickListener {
    private final Listener listener;

    public OnClickListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Unlike the library's, passes no source id.
        listener._internalCallbackOnClick(view);
    }

    public interface Listener {
        void _internalCallbackOnClick(View view);
    }
}
