/*
 * Binds the drawer variant of the player screen: a DrawerLayout root holding a CoordinatorLayout,
 * plus background, banner and content views and two view stubs. Resource ids map to indices 2 to 9
 * through the static table, and indices 0 and 1 come from tags, which are then cleared. No
 * variables or observables exist, so a binding pass clears the single dirty bit and runs the
 * bindings of any stub that has already been inflated.
 */
package os.useful.radio.manele.romania.databinding;

import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import os.useful.radio.manele.romania.R;

public final class PlayerDrawerBinding extends ViewDataBinding {

    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        // These indices must stay in step with the casts in the constructor; R.id.music_controls
        // at index 4, for example, becomes musicControlsStub.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }
    // views
    public final ViewStubProxy appBarStub;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    public final DrawerLayout drawerLayout;
    public final CoordinatorLayout coordinatorLayout;
    public final ViewStubProxy musicControlsStub;
    private long dirtyFlags = -1L;

    public PlayerDrawerBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // No observable slots; mapBindings fills ten entries, one for each index from 0 to 9.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.appBarStub = new ViewStubProxy((ViewStub) bindings[3]);
        // The proxy is linked to this binding, and the music controls stub is linked the same way
        // further down.
        this.appBarStub.mContainingBinding = this;
        this.backgroundImage = (ImageView) bindings[2];
        this.bannerAdContainer = (FrameLayout) bindings[8];
        this.bannerDivider = (View) bindings[7];
        this.bannerScrim = (View) bindings[6];
        this.bannerScrimStart = (Space) bindings[5];
        this.contentAdLayout = (LinearLayout) bindings[9];
        this.drawerLayout = (DrawerLayout) bindings[0];
        this.drawerLayout.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) bindings[1];
        this.coordinatorLayout.setTag(null);
        this.musicControlsStub = new ViewStubProxy((ViewStub) bindings[4]);
        this.musicControlsStub.mContainingBinding = this;
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public final void executeBindings() {
        synchronized(this) {
            dirtyFlags = 0;
        }
        // Until a stub is inflated its binding is null, so it is skipped on every pass before
        // that.
        if (appBarStub.mViewDataBinding != null) {
            executeBindingsOn(appBarStub.mViewDataBinding);
        }
        if (musicControlsStub.mViewDataBinding != null) {
            executeBindingsOn(musicControlsStub.mViewDataBinding);
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
            // Bit 0x1 is the only flag; it stays set until executeBindings clears it.
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public final boolean onFieldChange(int fieldId, int flags) {
        // With no observable slots, no change is ever recorded here.
        return false;
    }

    @Override
    public final boolean setVariable(int fieldId, Object var) {
        // Every id is accepted with true, and the value is not kept.
        return true;
    }
}
