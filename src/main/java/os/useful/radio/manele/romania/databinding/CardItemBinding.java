/*
 * Binds one card row to an ItemViewModel. The constructor maps four views, creates a generated
 * click callback and marks the first pass, and executeBindings later pushes the title, icon,
 * placeholder colour and label into those views. Setters and observable callbacks only OR bits
 * into dirtyFlags. executeBindings takes and clears those bits under the lock and refreshes only
 * the views whose bits are set. Bit 0x1 is a new view model, 0x20, 0x40 and 0x80 are changes to
 * its properties 2, 54 and 27, 0x4 is the label, 0x10 is the item and 0x100 is the first pass.
 */
package os.useful.radio.manele.romania.databinding;

import android.content.Context;
import android.content.res.ColorStateList;
import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import os.useful.radio.manele.romania.BindingAdapters;
import os.useful.radio.manele.romania.ColorHelper;
import os.useful.radio.manele.romania.ColorSwatch;
import os.useful.radio.manele.romania.ItemViewModel;
import os.useful.radio.manele.romania.ListItem;
import os.useful.radio.manele.romania.ThemeHelper;

public class CardItemBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    public final ImageView icon;
    public final CardView card;
    public final View divider;
    public final TextView titleText;
    private ListItem item;
    private ItemViewModel viewModel;
    private int tintColor;
    private CardItemBinding parentBinding;
    private String label;
    /**
     * Starts with every bit set, but the constructor's invalidateAll call replaces it with 0x100
     * before any binding pass runs.
     */
    private long dirtyFlags = -1L;


    private final android.view.View.OnClickListener clickListener;
    /**
     * The 2 passed to super is the count of observable slots, which matches cases 0 and 1 of
     * onFieldChange; mapBindings returns four views by index.
     */
    public CardItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 2);
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.icon = (ImageView) bindings[1];
        this.icon.setTag(null);
        this.card = (CardView) bindings[0];
        this.card.setTag(null);
        this.divider = (View) bindings[2];
        this.divider.setTag(null);
        this.titleText = (TextView) bindings[3];
        this.titleText.setTag(null);
        setRootTag(root);
        // listeners
        clickListener = new android.databinding.generated.callback.OnClickListener(this);
        invalidateAll();
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        // The flags are taken and zeroed under the lock, so a change recorded while the views are
        // being updated sets a fresh bit and causes another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        final ItemViewModel viewModel = this.viewModel;
        final String label = this.label;
        ColorSwatch bgColorValue;
        CharSequence title;
        ItemViewModel.Icon.Request iconRequest;

        // 0x1e1 joins the first pass, a new view model and property changes 2, 54 and 27. When
        // none of these is set, every computed value stays null, and the blocks that use them are
        // skipped as well, because their masks are subsets of this one.
        if ((dirtyFlags & 0x1e1L) != 0) {
            // Swatch 1 of the colour scheme feeds the placeholder; it is read only for the first
            // pass, a new view model or property 54.
            if ((dirtyFlags & 0x141L) != 0 && viewModel != null && viewModel.colorScheme != null) {
                bgColorValue = viewModel.colorScheme.getSwatch(1);
            } else {
                bgColorValue = null;
            }

            // The title is recomputed only for the first pass, a new view model or property 27.
            title = (dirtyFlags & 0x181L) != 0 && viewModel != null ? viewModel.getTitle() : null;

            // The icon request is rebuilt only for the first pass, a new view model or property 2.
            if ((dirtyFlags & 0x121L) != 0) {
                ItemViewModel.Icon.Request request;
                int color;
                if (viewModel != null) {
                    if (viewModel.icon != null) {
                        viewModel.icon.get();
                    }
                    request = viewModel.newIconRequest();
                    color = viewModel.color;
                } else {
                    request = null;
                    color = 0;
                }

                if (request != null) {
                    request.mode = 1;
                }

                ColorStateList tintList;
                if (viewModel != null) {
                    final Context context = this.mRoot.getContext();
                    // Picks a contrasting tint, white over a dark item colour and black otherwise,
                    // and passes it through adjustColor; with no view model the colour falls back
                    // to 0 and the tint list to null.
                    final int tint = ColorHelper.adjustColor(ColorHelper.isDark(color) ? Color.WHITE : Color.BLACK);
                    tintList = ColorHelper.stateList(tint, ThemeHelper.secondaryColor(context, tint));
                } else {
                    tintList = null;
                }

                if (request != null) {
                    request.color = color;
                }

                // The request carries mode 1, the item colour and the tint list; a null view model
                // leaves iconRequest null, and loadIcon still receives that null below.
                iconRequest = request != null ? request.withTint(tintList) : null;
            } else {
                iconRequest = null;
            }
        } else {
            bgColorValue = null;
            title = null;
            iconRequest = null;
        }

        if ((dirtyFlags & 0x104L) != 0) {
            BindingAdapters.bindLabel(this.icon, label);
            BindingAdapters.bindLabel(this.divider, label);
        }

        if ((dirtyFlags & 0x121L) != 0) {
            ItemViewModel.loadIcon(this.icon, iconRequest);
        }

        if ((dirtyFlags & 0x141L) != 0) {
            // A swatch colour of 0 counts as no colour, so the placeholder is set to null instead
            // of a transparent ColorDrawable.
            BindingAdapters.bindPlaceholder(this.icon,
                    bgColorValue != null && bgColorValue.color != 0 ? new ColorDrawable(bgColorValue.color) : null);
        }

        // Bit 0x100 is set only by invalidateAll(), so the click listener and padding are applied
        // only on the first pass.
        if ((dirtyFlags & 0x100L) != 0) {
            this.card.setOnClickListener(clickListener);
            final TextView titleView = this.titleText;
            final double titlePadding = this.mRoot.getContext().getResources().getDisplayMetrics().density * 12.0F;
            titleView.setIncludeFontPadding(false);
            final Paint.FontMetricsInt metrics = titleView.getPaint().getFontMetricsInt();
            // Example: a density of 2.0 gives 24.0, which rounds to 24; with a descent of 5 the
            // padding is 19, kept because it is not below a bottom of 6, while a computed 3 would
            // be raised to 6.
            final int padding = (int) (titlePadding + 0.5D) - metrics.descent;
            // Never go below the font's bottom metric.
            final int bottomPadding = padding < metrics.bottom ? metrics.bottom : padding;
            titleView.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop(), titleView.getPaddingRight(), bottomPadding);
        }

        if ((dirtyFlags & 0x181L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, title);
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
            // Overwrites instead of ORing, so any recorded bits collapse into 0x100, and every
            // mask in executeBindings includes that bit, which forces a full refresh.
            dirtyFlags = 0x100L;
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
    public final boolean setVariable(int localFieldId, Object var) {
        boolean variableSet = false;
        int notifiedId = 9;
        if (9 == localFieldId) {
            final ItemViewModel viewModel = (ItemViewModel) var;
            ViewDataBinding.CreateWeakListener weakListener = ViewDataBinding.CREATE_PROPERTY_LISTENER;
            // The observer in slot 0 is replaced only when it targets a different view model; a
            // null view model calls unregisterFrom, and setting the same instance again keeps the
            // existing registration.
            if (viewModel == null) {
                super.unregisterFrom();
            } else {
                final ViewDataBinding.WeakListener reference = mLocalFieldObservers[0];
                if (reference != null) {
                    if (reference.mTarget != viewModel) {
                        super.unregisterFrom();
                        super.registerTo(viewModel, weakListener);
                    }
                } else {
                    super.registerTo(viewModel, weakListener);
                }
            }
            this.viewModel = viewModel;
            synchronized(this) {
                this.dirtyFlags |= 0x1L;
            }
        } else {
            if (35 == localFieldId) {
                parentBinding = (CardItemBinding) var;
                return true;
            }
            notifiedId = 11;
            if (11 == localFieldId) {
                label = (String) var;
                synchronized(this) {
                    this.dirtyFlags |= 0x4L;
                }
            } else {
                if (14 == localFieldId) {
                    tintColor = (Integer) var;
                    return true;
                }
                notifiedId = 49;
                if (49 != localFieldId) {
                    return variableSet;
                }
                item = (ListItem) var;
                synchronized(this) {
                    this.dirtyFlags |= 0x10L;
                }
            }
        }
        notifyPropertyChanged(notifiedId);
        super.requestRebind();
        return true;
    }

    @Override
    public final boolean onFieldChange(int fieldId, int flags) {
        // Slot 0 carries the view model's property changes and slot 1 the title's; changes in any
        // other slot are ignored.
        switch (fieldId) {
            case 0 :
                return onViewModelChanged(flags);
            case 1 :
                return onTitleChanged(flags);
        }
        return false;
    }

    @Override
    public final void _internalCallbackOnClick(final android.view.View view) {
        final ItemViewModel viewModel = this.viewModel;
        final ListItem item = this.item;
        final boolean viewModelNotNull  = viewModel != null;
        // Nothing happens without a view model or a listener; the item passed along is null if it
        // was never set.
        if (viewModelNotNull && viewModel.itemClickListener != null) {
            viewModel.itemClickListener.onItemClick(view, item);
        }
    }

    /**
     * Maps a view model property id to its dirty bit (0 to 0x1, 2 to 0x20, 54 to 0x40, 27 to 0x80)
     * and returns false for any other property.
     */
    private boolean onViewModelChanged(int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                this.dirtyFlags |= 0x1L;
            }
            return true;
        } else if (localFieldId == 2) {
            synchronized(this) {
                this.dirtyFlags |= 0x20L;
            }
            return true;
        } else if (localFieldId == 54) {
            synchronized(this) {
                this.dirtyFlags |= 0x40L;
            }
            return true;
        } else if (localFieldId == 27) {
            synchronized(this) {
                this.dirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    /**
     * Only property 0 of the title is recorded, as bit 0x2.
     */
    private boolean onTitleChanged(int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                this.dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
}
