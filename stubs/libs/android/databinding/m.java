// Stand-in for the Android Data Binding Library's ViewStubProxy: watches a ViewStub of a binding.
package android.databinding;

import android.view.ViewStub;

public class m {
    /** Binding of the inflated layout, or null. */
    public ViewDataBinding b;
    /** Binding that holds the stub. */
    public ViewDataBinding e;

    /** Once the stub inflates, takes the binding attached to the inflated view and rebinds the owner. */
    public m(ViewStub viewStub) {
        viewStub.setOnInflateListener((stub, inflated) -> {
            b = ViewDataBinding.bindingOf(inflated);
            e.e();
        });
    }
}
