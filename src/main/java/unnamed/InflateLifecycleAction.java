/*
 * Lifecycle callback that forwards an inflate event to the delegate of a DeferredLifecycleHelper.
 * It passes along the activity, the attribute bundle and the saved state captured when it was
 * built.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.LifecycleDelegate;

public final class InflateLifecycleAction implements LifecycleCallback {
    public final DeferredLifecycleHelper lifecycleHelper;
    public final Activity activity;
    public final Bundle attrs;
    public final Bundle savedInstanceState;

    public InflateLifecycleAction(DeferredLifecycleHelper lifecycleHelper, Activity activity, Bundle bundle, Bundle bundle2) {
        this.lifecycleHelper = lifecycleHelper;
        this.activity = activity;
        this.attrs = bundle;
        this.savedInstanceState = bundle2;
    }

    @Override
    public final int getState() {
        // Returns the fixed state 0, which the helper can compare with its own state.
        return 0;
    }

    @Override
    public final void performInflate() {
        // The delegate is looked up when performInflate runs, not at construction, so the call
        // goes to whatever delegate the helper holds at that moment.
        LifecycleDelegate delegate = this.lifecycleHelper.getDelegate();
        delegate.onInflate(this.activity, this.attrs, this.savedInstanceState);
    }
}
