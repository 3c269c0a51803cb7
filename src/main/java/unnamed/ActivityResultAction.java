/*
 * Deferred action that, when zaa runs, asks the lifecycle fragment to start the held intent for a
 * result with request code 2; a null intent makes it do nothing.
 */
package unnamed;

import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleFragment;
import com.google.android.gms.common.internal.zag;

public final class ActivityResultAction extends zag {
    public final Intent intent;
    public final LifecycleFragment fragment;

    public ActivityResultAction(LifecycleFragment fragment, Intent intent) {
        super();
        this.intent = intent;
        this.fragment = fragment;
    }

    @Override
    public final void zaa() {
        if (intent != null) {
            fragment.startActivityForResult(intent, 2);
        }
    }
}
