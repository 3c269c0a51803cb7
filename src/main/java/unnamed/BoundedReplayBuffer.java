/*
 * Stores notifications as a singly linked list: each next, complete or error appends a node at the
 * tail and then lets a subclass trim the front. The AtomicReference value points at the node just
 * before the first kept value, so replay starts one node past it. wrap, unwrap, evictExpired,
 * trimKeepLast and findHead are the hooks a bounded subclass overrides.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

import rx.Observer;
import rx.internal.operators.NotificationLite;

/** A linked replay buffer (the reference is the head's predecessor) that subclasses bound by evicting old nodes. */
public class BoundedReplayBuffer extends AtomicReference<Object> {
    private static final long serialVersionUID = 1L;
    public BufferNode tail;
    public int size;

    public BoundedReplayBuffer() {
        // The first node is an empty marker with a null value; replay never sends it because it
        // begins with the node after the head.
        tail = new BufferNode(null);
        set(tail);
    }

    private void addLast(BufferNode n) {
        // The new node is linked to the old tail before tail moves, so a replay walking the list
        // reaches it through get(); size only grows here and is left to subclasses to lower when
        // they evict.
        tail.set(n);
        tail = n;
        size++;
    }

    public final void next(Object value) {
        addLast(new BufferNode(wrap(NotificationLite.next(value))));
        // After a value, only expired entries are dropped; after complete or error, trimKeepLast
        // runs instead, so the terminal event is kept.
        evictExpired();
    }

    public final void complete() {
        addLast(new BufferNode(wrap(NotificationLite.completed())));
        trimKeepLast();
    }

    public final void error(Throwable e) {
        addLast(new BufferNode(wrap(NotificationLite.error(e))));
        trimKeepLast();
    }

    /** Sends the kept values, and the terminal event if any, to the observer. */
    @SuppressWarnings("unchecked")
    public final void replay(Observer<Object> observer) {
        // Walks from the node after findHead() until get() returns null, passing each unwrapped
        // value to NotificationLite.accept, which sends it to the observer as a value, completion
        // or error.
        for (BufferNode n = findHead().get(); n != null; n = n.get())
            NotificationLite.accept(observer, unwrap(n.value));
    }

    public Object wrap(Object value) { return value; }

    public Object unwrap(Object value) { return value; }

    public void evictExpired() { }

    public void trimKeepLast() { }

    public BufferNode findHead() { return (BufferNode) get(); }
}
