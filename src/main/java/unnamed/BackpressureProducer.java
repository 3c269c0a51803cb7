/*
 * Converts a downstream request for n windows into an item count for the RequestAccumulator, using
 * its size and skip values. The AtomicBoolean records whether the first request has been handled,
 * because the first request uses a different formula. BackpressureUtils caps both products and the
 * sum at Long.MAX_VALUE instead of letting them overflow.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.Producer;
import rx.internal.operators.BackpressureUtils;

public final class BackpressureProducer extends AtomicBoolean implements Producer {

    private static final long serialVersionUID = 3428177408082367154L;

    public final RequestAccumulator subscriber;

    public BackpressureProducer(RequestAccumulator subscriber) {
        this.subscriber = subscriber;
    }

    @Override
    public final void request(long n) {
        if (n < 0) {
            throw new IllegalArgumentException("n >= 0 required but it was " + n);
        }
        if (n == 0) {
            return;
        }
        long r;
        // The first request covers one full window plus the skipped gaps after it.
        if (!get() && compareAndSet(false, true)) {
            r = BackpressureUtils.multiplyCap(n, subscriber.size);
            // Example with size 3, skip 5, n 2: 2*3 + (5-3)*1 = 8 items, which is one window, a
            // gap of 2, then a second window.
            long u = BackpressureUtils.multiplyCap(subscriber.skip - subscriber.size, n - 1);
            r = BackpressureUtils.addCap(r, u);
        } else {
            // Each window after the first costs a full skip span, so with skip 5 and n 2 this asks
            // for 10 items.
            r = BackpressureUtils.multiplyCap(n, subscriber.skip);
        }
        subscriber.requestMore(r);
    }
}
