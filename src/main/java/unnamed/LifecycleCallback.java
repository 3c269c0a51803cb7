/*
 * Declares a deferred lifecycle step, exposing its state and an inflate call to run once replayed.
 */
package unnamed;

/** A lifecycle step kept until the delegate exists, then replayed. */
public interface LifecycleCallback {
    int getState();

    void performInflate();
}
