/*
 * Binds the player screen, whose root DrawerLayout holds a CoordinatorLayout, and exposes its
 * views and two lazily inflated view stubs. A static table maps resource ids to binding indices 2
 * to 9, while indices 0 and 1 are found by tag and have their tags cleared. The layout has no
 * variables or observables, so executeBindings only clears the dirty bit and then runs the binding
 * of each stub that has already been inflated.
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

public final class PlayerBinding extends ViewDataBinding {

    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Each index must match the cast in the constructor; for example,
        // R.id.bannerAdStaticContainer at index 8 becomes bannerAdContainer, and R.id.app_bar at 3
        // becomes appBarStub.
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

    public PlayerBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Zero observable slots, since nothing here is watched; mapBindings is asked for ten
        // views, indices 0 to 9.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.appBarStub = new ViewStubProxy((ViewStub) bindings[3]);
        // Setting mContainingBinding ties the proxy to this binding; the music controls stub gets
        // the same link below.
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
        // A stub's binding stays null until it is inflated, so passes before that skip it.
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
            // Only bit 0x1 exists here; it marks a pending pass until executeBindings clears it.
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
        // No observable slots exist, so there is never a change to record.
        return false;
    }

    @Override
    public final boolean setVariable(int fieldId, Object var) {
        // Returns true for any id while storing nothing.
        return true;
    }
}
