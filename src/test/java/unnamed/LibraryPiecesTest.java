/*
 * Tests RxJava 1 building blocks directly, with hand-made subscribers and a TestScheduler in place
 * of real time. The code under test splits items into counted windows, works out upstream requests
 * for windows with a skip, replays a buffer bounded by size and age, and walks an index-based list
 * iterator.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import rx.Observable;
import rx.Subscriber;
import rx.observers.TestSubscriber;
import rx.schedulers.TestScheduler;

public class LibraryPiecesTest {
    @Test
    public void countWindowSubscriberSplitsIntoWindowsOfThree() {
        List<List<Object>> windows = new ArrayList<>();
        Subscriber<Observable<Object>> down = new Subscriber<Observable<Object>>() {
            // Each window gets its own list, filled by subscribing to it at once, so windows ends
            // up holding each window's values in order.
            public void onNext(Observable<Object> w) { List<Object> l = new ArrayList<>(); windows.add(l); w.subscribe(l::add); }
            public void onError(Throwable e) { }
            public void onCompleted() { }
        };
        CountWindowSubscriber s = new CountWindowSubscriber(down, 3);
        for (int i = 1; i <= 7; i++) s.onNext(i);
        s.onCompleted();
        // Seven items in windows of 3 give 3, 3 and 1; the last, short window is emitted only
        // because onCompleted closes it.
        assertEquals(Arrays.asList(Arrays.asList(1, 2, 3), Arrays.asList(4, 5, 6), Arrays.asList(7)), windows);

        // A downstream that asks for one window gets it from an upstream that waits for demand.
        TestSubscriber<Observable<Object>> one = new TestSubscriber<>(1);
        // The lift wires the operator the usual RxJava way: the parent stops when the child
        // unsubscribes, and the child's requests reach upstream through parent.createProducer().
        // Because range honours backpressure, only what that producer asks for is emitted.
        Observable.<Object>range(1, 7).lift((Observable.Operator<Observable<Object>, Object>) child -> {
            CountWindowSubscriber parent = new CountWindowSubscriber(child, 3);
            child.add(parent);
            child.setProducer(parent.createProducer());
            return parent;
        }).subscribe(one);
        one.assertValueCount(1);
        TestSubscriber<Object> first = new TestSubscriber<>();
        one.getOnNextEvents().get(0).subscribe(first);
        first.assertValues(1, 2, 3);
    }

    @Test
    public void backpressureProducerAsksUpstreamForWindowsWithSkip() {
        List<Long> asked = new ArrayList<>();
        // requestMore is overridden to record each upstream request instead of making it.
        RequestAccumulator acc = new RequestAccumulator(new TestSubscriber<>(), 3, 5) {
            @Override
            void requestMore(long n) { asked.add(n); }
        };
        BackpressureProducer p = new BackpressureProducer(acc);
        p.request(2);
        p.request(2);
        // Two windows of 3 spaced 5 apart first need 3 + 5 × (2 - 1) = 8 items, from the first
        // window's start to the second's end; each later pair needs 5 × 2 = 10 more.
        assertEquals(Arrays.asList(8L, 10L), asked);
    }

    @Test
    public void timedSizeBoundBufferReplaysOnlyYoungValuesAndKeepsTheEnd() {
        TestScheduler clock = new TestScheduler();
        TimedSizeBoundBuffer buffer = new TimedSizeBoundBuffer(2, 1000, clock);
        buffer.next("old");
        clock.advanceTimeBy(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        buffer.next("a");
        buffer.next("b");
        buffer.next("c");
        buffer.complete();
        TestSubscriber<Object> sub = new TestSubscriber<>();
        buffer.replay(sub);
        // old is older than 1000 ms after the 2000 ms step, and a is pushed out by the limit of 2,
        // leaving b and c, with the completion still replayed.
        sub.assertValues("b", "c");
        sub.assertCompleted();
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void indexedListRejectsABadStartIndex() {
        // Size 2 with start index 3 is out of range, so the constructor itself must throw.
        new IndexedListBase(2, 3) {
            public Object getItem(int index) { return index; }
        };
    }

    @Test
    public void indexedListIteratesFromItsStart() {
        IndexedListBase it = new IndexedListBase(3, 1) {
            public Object getItem(int index) { return "i" + index; }
        };
        // With size 3 and start 1, the iterator yields indices 1 and 2, then reports no next item
        // but a previous one.
        assertEquals("i1", it.next());
        assertEquals("i2", it.next());
        assertTrue(!it.hasNext() && it.hasPrevious());
    }
}
