package observers;

import cc.t_2;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Forwards b and onError unchanged. The disposable from c goes into the shared ref, where its
 * holder can reach it.
 */
public final class ForwardingObserver<T> implements t_2<T> {
    final AtomicReference<fc.b_2> ref;
    final t_2<? super T> downstream;

    public ForwardingObserver(AtomicReference<fc.b_2> ref, t_2<? super T> downstream) {
        this.ref = ref;
        this.downstream = downstream;
    }

    @Override
    public void b(T value) {
        downstream.b(value);
    }

    @Override
    public void c(fc.b_2 d) {
        jc.b_2.c(ref, d);
    }

    @Override
    public void onError(Throwable e) {
        downstream.onError(e);
    }
}
