// Stand-in for the Android Data Binding Library's ViewStubProxy: watches a ViewStub of a binding.
package android.databinding;

import android.view.ViewStub;

public class ViewStubProxy {
    /** Binding of the inflated layout, or null. */
    public ViewDataBinding mViewDataBinding;
    /** Binding that holds the stub. */
    public ViewDataBinding mContainingBinding;

    /** Once the stub inflates, takes the binding attached to the inflated view and rebinds the owner. */
    public ViewStubProxy(ViewStub viewStub) {
        viewStub.setOnInflateListener((stub, inflated) -> {
            mViewDataBinding = ViewDataBinding.bindingOf(inflated);
            mContainingBinding.invalidateAll();
        });
    }
}
