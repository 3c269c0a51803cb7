/*
 * Subscribe action that parks subscribers in a pending list while subjectRef is still empty and
 * subscribes them straight to the subject once it is set. The null check and the add or subscribe
 * both run under one lock. Code that sets subjectRef and drains pending while holding the same
 * lock therefore sees every queued subscriber.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.Subject;

public final class DeferredSubscribe implements Observable.OnSubscribe<Object> {
    public final Object lock;
    public final AtomicReference<Subject<Object, Object>> subjectRef;
    public final List<Subscriber<? super Object>> pending;

    public DeferredSubscribe(Object l, AtomicReference<Subject<Object, Object>> subjectRef, ArrayList<Subscriber<? super Object>> pending) {
        this.lock = l;
        this.subjectRef = subjectRef;
        this.pending = pending;
    }

    @Override
    public final void call(Subscriber<? super Object> t) {
        synchronized (lock) {
            // Queue subscribers until the subject is available.
            if (subjectRef.get() == null) {
                pending.add(t);
            } else {
                // unsafeSubscribe attaches the subscriber without the SafeSubscriber wrapper that
                // subscribe would add.
                subjectRef.get().unsafeSubscribe(t);
            }
        }
    }
}
