/*
 * LinearLayout that fades out before it disappears. setVisibility catches a request to hide a
 * visible panel, starts the fade animation and sets isAnimating, and the animation listener
 * applies GONE when the fade ends. Any other visibility call clears isAnimating and takes effect
 * at once, which also drops the pending hide.
 */
package os.useful.radio.manele.romania;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Stores the visibility as one int after the base view state; the constructor reads the fields
     * in the same order that writeToParcel writes them.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    private int duration = 300;
    /**
     * True from the start of a fade until the next setVisibility call, including the listener's
     * own.
     */
    private boolean isAnimating = false;
    private Animation fadeAnimation = null;

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // When the fade finishes, the panel is removed from layout as well as hidden, unless
            // it was shown again meanwhile.
            if (isAnimating) {
                setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The duration is read from the SlidingPanel duration attribute, with 300 ms when it is
        // not set.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

        // The fade animation is loaded once and reused for every hide.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /**
     * Hiding a shown panel runs the fade first; its listener then sets GONE.
     */
    @Override
    public void setVisibility(int visibility) {
        // Trace: a visible panel gets GONE, so isAnimating becomes true and the fade starts while
        // the panel stays visible. When the fade ends, the listener calls setVisibility(GONE),
        // which now takes the else branch, clears the flag and hides the panel. A VISIBLE call
        // during the fade clears the flag, so the listener then does nothing.
        if (visibility == View.GONE && getVisibility() == View.VISIBLE && !isAnimating) {
            isAnimating = true;
            startAnimation(fadeAnimation);
        } else {
            isAnimating = false;
            super.setVisibility(visibility);
        }
    }
}
