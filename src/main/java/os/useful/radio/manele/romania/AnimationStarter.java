package os.useful.radio.manele.romania;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Simple runnable that starts an animation on a view. The view is held by
 * weak reference, so it won't cause memory leaks. If the view has already
 * gone away, the animation won't be started, of course.
 */
final class AnimationStarter implements Runnable {
    /** Weak reference to our view. */
    private final WeakReference<View> viewRef;

    /** Animation to be started only if the view is still around. */
    private final Animation animation;

    /**
     * Creates a starter with the given view and animation.
     *
     * @param v View to attach the animation to
     * @param a Animation to start
     */
    public AnimationStarter(View v, Animation a) {
        // Create a weak reference to the view.
        viewRef = new WeakReference<>(v);

        // Keep a strong reference to the animation.
        animation = a;
    }

    /**
     * Runs on whatever thread posts it; the view is read through the weak reference each time, so
     * a collected view makes the call a no-op rather than a crash.
     */
    @Override
    public final void run() {
        // Get view and animation, setting aside whether we should start the
        // animation or not.
        final View view = viewRef.get();
        final Animation animation = this.animation;
        boolean startIt = true;

        // Bail if either reference is now null, or if the view is gone.
        if (view == null || animation == null) {
            startIt = false;
        } else if (view.getVisibility() == View.GONE) {
            startIt = false;
        }
        if (startIt) {
            // Only if both are non-null and the view isn't gone, start the animation. Otherwise, no-op.
            view.startAnimation(animation);
        }
    }
}
