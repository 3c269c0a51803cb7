/*
 * Splits the upstream items into consecutive windows of windowSize items and emits each window
 * downstream as a UnicastSubject. openWindows starts at 1 for the outer subscription and rises by
 * one for each window opened. call runs when the cancellation subscription is unsubscribed and
 * when a window's subject terminates. Upstream is unsubscribed only when that count reaches zero,
 * so an open window keeps receiving items after the downstream cancels.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Observer;
import rx.Producer;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.internal.operators.BackpressureUtils;
import rx.subjects.UnicastSubject;
import rx.subscriptions.Subscriptions;

public final class CountWindowSubscriber extends Subscriber<Object> implements Action0 {
    public final Subscriber<? super Observable<Object>> downstream;
    public final AtomicInteger openWindows;
    public final Subscription cancellation;
    public final int windowSize;

    public int itemsInWindow;
    public UnicastSubject<Object> currentWindow;

    public CountWindowSubscriber(Subscriber<? super Observable<Object>> subscriber, int windowSize) {
        this.downstream = subscriber;
        this.windowSize = windowSize;
        openWindows = new AtomicInteger(1);
        cancellation = Subscriptions.create(this);
        add(cancellation);
        // Requesting 0 before any producer is set keeps upstream from defaulting to unbounded
        // demand; real demand arrives through createProducer.
        request(0);
    }

    /** Set on downstream: its request for n windows asks upstream for n * windowSize items. */
    public Producer createProducer() {
        // Example: windowSize 3 and a request for 2 windows ask upstream for 6 items.
        return n -> request(BackpressureUtils.multiplyCap(windowSize, n));
    }

    @Override
    public final void onNext(Object t) {
        int itemsInWindow = this.itemsInWindow;
        UnicastSubject<Object> currentWindow = this.currentWindow;
        int windowSize = this.windowSize;
        // A zero count means no window is open, so the first item of each window creates and emits
        // a new subject before that item is forwarded to it.
        if (itemsInWindow == 0) {
            openWindows.getAndIncrement();
            currentWindow = UnicastSubject.create(windowSize, this);
            this.currentWindow = currentWindow;
            downstream.onNext(currentWindow);
        }

        itemsInWindow++;

        currentWindow.onNext(t);

        // With windowSize 3, the third item completes the window and resets the count, so the next
        // item opens a fresh window.
        if (itemsInWindow == windowSize) {
            this.itemsInWindow = 0;
            this.currentWindow = null;
            currentWindow.onCompleted();
        } else {
            this.itemsInWindow = itemsInWindow;
        }
    }

    @Override
    public final void onError(Throwable e) {
        Observer<Object> currentWindow = this.currentWindow;
        if (currentWindow != null) {
            this.currentWindow = null;
            currentWindow.onError(e);
        }
        downstream.onError(e);
    }

    @Override
    public final void onCompleted() {
        Observer<Object> currentWindow = this.currentWindow;
        if (currentWindow != null) {
            this.currentWindow = null;
            currentWindow.onCompleted();
        }
        downstream.onCompleted();
    }

    @Override
    public final void call() {
        // Only the last release, whether from a window or from the outer subscription, cuts the
        // upstream subscription.
        if (openWindows.decrementAndGet() == 0) {
            unsubscribe();
        }
    }
}
