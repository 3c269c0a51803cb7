/*
 * Tells the platform that shared elements are ready, by calling the given listener right away.
 */
package unnamed;

import android.app.SharedElementCallback;

public class SharedElementDispatcher {
    public static void onSharedElementsReady(SharedElementCallback.OnSharedElementsReadyListener listener) {
        listener.onSharedElementsReady();
    }
}
