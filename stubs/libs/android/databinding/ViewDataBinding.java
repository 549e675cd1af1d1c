// Stand-in for the Android Data Binding Library's ViewDataBinding, with the members the generated bindings call.
package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class ViewDataBinding {
    /** Root view to binding, set by setRootTag(View). */
    private static final Map<View, ViewDataBinding> ATTACHED = new WeakHashMap<>();

    /** Creates the holder of an observed object. */
    protected static final CreateWeakListener CREATE_PROPERTY_LISTENER = WeakListener::new;

    /** Root view. */
    protected final View mRoot;
    /** Holders of the observed objects, one per local field. */
    protected final WeakListener[] mLocalFieldObservers;

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        mRoot = root;
        mLocalFieldObservers = new WeakListener[localFieldCount];
    }

    /** Executes the bindings. */
    protected abstract void executeBindings();

    /** Marks everything dirty and requests a rebind. */
    public abstract void invalidateAll();

    /** Whether bindings are pending. */
    public abstract boolean hasPendingBindings();

    /** Sets a variable; false if the layout has no variable with that id. */
    public abstract boolean setVariable(int variableId, Object value);

    /** An observed field changed; true if that needs a rebind. */
    protected abstract boolean onFieldChange(int localFieldId, int fieldId);

    /**
     * Finds the views of a layout: slot 0 for the root tagged "layout/..._0", slot N for a view tagged
     * "binding_N", and the slot viewsWithIds gives a view's id otherwise.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        // includes and the component are ignored here; the library also maps the bindings of
        // included layouts.
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        int index = -1;
        if (view.getTag() instanceof String) {
            String tag = (String) view.getTag();
            if (isRoot && tag.startsWith("layout")) {
                index = Integer.parseInt(tag.substring(tag.lastIndexOf('_') + 1));
            } else if (tag.startsWith("binding_")) {
                index = Integer.parseInt(tag.substring("binding_".length()));
            }
        }
        if (index < 0 && viewsWithIds != null) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }

    /** Attaches this binding to its root view. */
    protected void setRootTag(View root) {
        ATTACHED.put(root, this);
    }

    /** The binding attached to a root view, or null. */
    static ViewDataBinding bindingOf(View root) {
        return ATTACHED.get(root);
    }

    /** Requests a rebind: executeBindings() runs at once on the main thread, and is posted to it from any other. */
    public void requestRebind() {
        // Runs at once on the main thread and merges nothing. The library defers a rebind to the
        // next frame and merges repeated requests.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            executeBindings();
        } else {
            new Handler(Looper.getMainLooper()).post(this::executeBindings);
        }
    }

    /** Executes the bindings of another binding, such as one inflated from a ViewStub. */
    protected static void executeBindingsOn(ViewDataBinding binding) {
        binding.executeBindings();
    }

    /** Notifies that a property of this binding changed. Nothing here can subscribe to a binding, so no one is told. */
    protected void notifyPropertyChanged(int fieldId) {
    }

    /** Observes an object in local field 0. */
    protected void registerTo(Object observable, CreateWeakListener listenerCreator) {
        if (mLocalFieldObservers[0] == null) {
            mLocalFieldObservers[0] = listenerCreator.create();
        }
        mLocalFieldObservers[0].mTarget = observable;
    }

    /** Stops observing the object in local field 0. */
    protected void unregisterFrom() {
        if (mLocalFieldObservers[0] != null) {
            mLocalFieldObservers[0].mTarget = null;
        }
    }

    /** Creates holders of observed objects. */
    public interface CreateWeakListener {
        WeakListener create();
    }

    /** Holds an observed object. */
    public static class WeakListener {
        /** The observed object, or null. */
        public Object mTarget;
    }

    /** Included layouts of a binding (none in this app). */
    public static class IncludedLayouts {
    }
}
