package os.useful.radio.manele.romania;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that lets go of its adapter when detached, so a list held after its screen closes
 * does not keep item views alive.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView( Context context ) { super( context ); }
    public DetachingRecyclerView( Context context, AttributeSet attrs ) { super( context, attrs ); }
    public DetachingRecyclerView( Context context, AttributeSet attrs, int defStyle ) { super( context, attrs, defStyle ); }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drop the adapter so its views are released once the list leaves the window
        swapAdapter( null, true );
    }
}
