/*
 * Groups incoming items into windows of up to size items, opening a new window every skip items,
 * and hands each window downstream once it fills. Windows still open at completion are flushed,
 * even if short. On error they are dropped.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

/** Windows of size items, one starting every skip items; BackpressureProducer turns window requests into item requests. */
public class RequestAccumulator extends Subscriber<Object> {
    public final Subscriber<? super List<Object>> downstream;
    public final int size;
    public final int skip;
    private final List<List<Object>> open = new ArrayList<>();
    private long index;

    public RequestAccumulator(Subscriber<? super List<Object>> downstream, int size, int skip) {
        this.downstream = downstream;
        this.size = size;
        this.skip = skip;
        // Asks for nothing at start, so no item arrives until requestMore passes on a demand.
        request(0);
    }

    void requestMore(long n) { request(n); }

    @Override
    public void onNext(Object t) {
        // A window opens at indices 0, skip, 2·skip and so on. With size 3 and skip 2, items 0..4
        // give windows [0,1,2] and [2,3,4], which overlap on item 2.
        if (index++ % skip == 0) open.add(new ArrayList<>());
        for (List<Object> w : open) w.add(t);
        // Only the oldest window can fill first, since it opened earliest, so only index 0 is
        // checked.
        if (!open.isEmpty() && open.get(0).size() == size) downstream.onNext(open.remove(0));
    }

    @Override
    public void onError(Throwable e) {
        open.clear();
        downstream.onError(e);
    }

    @Override
    public void onCompleted() {
        for (List<Object> w : open) downstream.onNext(w);
        open.clear();
        downstream.onCompleted();
    }
}
