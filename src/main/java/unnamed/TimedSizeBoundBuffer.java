/*
 * Replay buffer for RxJava that limits its content both by count and by age. Each value is wrapped
 * with the scheduler's current time. get() holds the head node, and each node links to the next
 * through its own get(). evictExpired drops nodes by size and then by age, trimKeepLast drops by
 * age but keeps at least one node, and findHead picks the starting node for a new reader without
 * removing anything.
 */
package unnamed;

import rx.Scheduler;
import rx.internal.operators.NotificationLite;
import rx.schedulers.Timestamped;

public final class TimedSizeBoundBuffer extends BoundedReplayBuffer {

    private static final long serialVersionUID = 3457957419649567404L;
    public final int maxSize;
    public final long maxAgeMillis;
    public final Scheduler scheduler;

    public TimedSizeBoundBuffer(int maxSize, long maxAgeMillis, Scheduler scheduler) {
        this.scheduler = scheduler;
        this.maxSize = maxSize;
        this.maxAgeMillis = maxAgeMillis;
    }

    @Override
    public final Object wrap(Object value) {
        // The timestamp comes from the scheduler, not the system clock, so aging follows the
        // scheduler's notion of now.
        return new Timestamped<Object>(scheduler.now(), value);
    }

    @Override
    public final Object unwrap(Object value) {
        Timestamped<Object> v = (Timestamped<Object>) value;
        return v.getValue();
    }

    @Override
    public final void evictExpired() {
        // Nodes stamped at or before this limit count as expired; for example, maxAge 1000 at time
        // 5000 gives a limit of 4000.
        long limit = scheduler.now() - maxAgeMillis;
        int e = 0;

        BufferNode prev = (BufferNode) get();
        BufferNode h = (BufferNode) prev.get();
        for (; ; ) {

            if (h == null) {
                break;
            }

            int s = size;
            // Size is enforced first, with no regard to time. With maxSize 3 and size 5, the two
            // oldest nodes go, and age checks resume at size 3.
            if (s > maxSize) {
                e++;
                size = s - 1;
                prev = h;
                h = (BufferNode) h.get();
                continue;
            }

            Timestamped<Object> t = (Timestamped<Object>) h.value;
            // The walk stops at the first node newer than the limit, because the nodes are in
            // arrival order.
            if (t.getTimestampMillis() > limit) {
                break;
            }

            e++;
            size = s - 1;
            prev = h;
            h = (BufferNode) h.get();
        }

        // Moving the head only when something was removed avoids a needless write; the last
        // removed node becomes the new head.
        if (e != 0) {
            set(prev);
        }
    }

    @Override
    public final void trimKeepLast() {
        long limit = scheduler.now() - maxAgeMillis;
        int e = 0;

        BufferNode prev = (BufferNode) get();
        BufferNode h = (BufferNode) prev.get();
        for (; ; ) {

            if (h == null) {
                break;
            }

            int s = size;
            // Unlike evictExpired, the walk stops at size 1, so the newest item survives even when
            // it has expired.
            if (s <= 1) {
                break;
            }

            Timestamped<Object> t = (Timestamped<Object>) h.value;
            if (t.getTimestampMillis() > limit) {
                break;
            }

            e++;
            size = s - 1;
            prev = h;
            h = (BufferNode) h.get();
        }

        if (e != 0) {
            set(prev);
        }
    }

    /**
     * Returns the node before the first live item. A new reader starts there without the buffer
     * being trimmed.
     */
    @Override
    public final BufferNode findHead() {
        Timestamped<?> value;
        long limit = scheduler.now() - maxAgeMillis;

        BufferNode prev = (BufferNode) get();
        for (; ; ) {
            BufferNode h = (BufferNode) prev.get();
            if (h == null) {
                break;
            }
            value = (Timestamped<?>) h.value;
            Object o = unwrap(value);
            // A terminal notification is never skipped, even when it has expired, so a late reader
            // still receives completion or the error.
            if (NotificationLite.isCompleted(o) || NotificationLite.isError(o)) {
                break;
            }

            // The walk moves past items stamped at or before the limit and stops at the first
            // newer one.
            if (value.getTimestampMillis() <= limit) {
                prev = h;
            } else {
                break;
            }
        }
        return prev;
    }
}
