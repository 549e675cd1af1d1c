/*
 * Binds a loading row whose single mapped view is the root LinearLayout, and no view is updated
 * from the stored variables. setVariable accepts nine variable ids and keeps each value without
 * setting dirty bits or requesting a rebind. Observable changes arrive through onFieldChange,
 * which sends slots 0 to 4 to handlers that record a bit only for property 0. executeBindings just
 * clears every bit under the lock, and hasPendingBindings reads those same bits.
 */
package os.useful.radio.manele.romania.databinding;

import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import os.useful.radio.manele.romania.ItemViewModel;
import os.useful.radio.manele.romania.ListItem;

/**
 * Dirty bits 0x1 to 0x10 track the five observed fields in the order of onFieldChange(int, int); 0x200 is the
 * first pass.
 */
public final class LoadingBinding extends ViewDataBinding {

    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = null;
    }
    // views
    public final LinearLayout rootLayout;
    // variables
    private ObservableBoolean visible;
    private ObservableInt progress;
    private ItemViewModel viewModel;
    private ViewDataBinding includedBinding;
    private ObservableInt max;
    private String label;
    private int colorRes;
    private int iconRes;
    private ListItem item;
    /**
     * Starts with every bit set; the constructor's invalidateAll narrows it to 0x200.
     */
    private long dirtyFlags = -1L;

    public LoadingBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Five observable fields can be watched, matching cases 0 to 4 in onFieldChange(int, int).
        super(bindingComponent, root, 5);
        // Only one view is mapped, the root layout at index 0.
        final Object[] bindings = mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public final void executeBindings() {
        synchronized(this) {
            // Clears pending bits without touching the layout, so after any pass
            // hasPendingBindings reports false until a new change records a bit.
            dirtyFlags = 0;
        }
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
    public final void invalidateAll() {
        synchronized(this) {
            // Replaces any recorded bits with the first-pass bit 0x200 and asks for a rebind.
            dirtyFlags = 0x200L;
        }
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int fieldId, int flag) {
        // Slots 0 to 4 set bits 0x1, 0x2, 0x4, 0x8 and 0x10 in that order; any other slot returns
        // false.
        switch (fieldId) {
            case 0 :
                return onViewModelChanged(flag);
            case 1 :
                return onVisibleChanged(flag);
            case 2 :
                return onIncludedChanged(flag);
            case 3 :
                return onProgressChanged(flag);
            case 4 :
                return onMaxChanged(flag);
        }
        return false;
    }

    @Override
    public final boolean setVariable(final int localFieldId, final Object object) {
        // Unknown ids return false. A known id given a value of another type throws
        // ClassCastException at the cast, and a null for id 52 or 14 throws NullPointerException
        // on unboxing.
        if (9 == localFieldId) {
            viewModel = (ItemViewModel) object;
        } else if (32 == localFieldId) {
            visible = (ObservableBoolean) object;
        } else if (35 == localFieldId) {
            includedBinding = (ViewDataBinding) object;
        } else if (38 == localFieldId) {
            progress = (ObservableInt) object;
        } else if (4 == localFieldId) {
            max = (ObservableInt) object;
        } else if (11 == localFieldId) {
            label = (String) object;
        } else if (52 == localFieldId) {
            colorRes = (Integer) object;
        } else if (14 == localFieldId) {
            iconRes = (Integer) object;
        } else {
            if (49 != localFieldId) {
                return false;
            }
            item = (ListItem) object;
        }
        return true;
    }

    /**
     * Records bit 0x1 only for property 0 and reports whether it did; the four handlers below have
     * the same shape, with bits 0x2, 0x4, 0x8 and 0x10.
     */
    private boolean onViewModelChanged(final int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                dirtyFlags |= 0x1L;
                return true;
            }
        }
        return false;
    }

    private boolean onVisibleChanged(final int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                dirtyFlags |= 0x2L;
                return true;
            }
        }
        return false;
    }

    private boolean onIncludedChanged(final int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                dirtyFlags |= 0x4L;
                return true;
            }
        }
        return false;
    }

    private boolean onProgressChanged(final int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                dirtyFlags |= 0x8L;
                return true;
            }
        }
        return false;
    }

    private boolean onMaxChanged(final int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                dirtyFlags |= 0x10L;
                return true;
            }
        }
        return false;
    }
}
