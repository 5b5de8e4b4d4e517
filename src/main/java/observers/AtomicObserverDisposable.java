package observers;

import java.util.concurrent.atomic.AtomicReference;

/**
 * a(), onError and h() each leave DISPOSED behind, which l() reports.
 */
public final class AtomicObserverDisposable extends AtomicReference<fc.b_2> implements cc.c_2, fc.b_2 {
    @Override
    public void a() {
        lazySet(jc.b_2.DISPOSED);
    }

    @Override
    public void c(fc.b_2 whenever) {
        jc.b_2.q(this, whenever);
    }

    @Override
    public void h() {
        jc.b_2.a(this);
    }

    @Override
    public boolean l() {
        return get() == jc.b_2.DISPOSED;
    }

    @Override
    public void onError(Throwable e) {
        lazySet(jc.b_2.DISPOSED);
        // The error is wrapped in gc.d_2 and passed to xc.a_2.q, never rethrown.
        xc.a_2.q(new gc.d_2(e));
    }
}
