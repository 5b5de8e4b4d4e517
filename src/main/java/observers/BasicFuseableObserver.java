package observers;

import cc.q_2;

/**
 * Base for observers reading through an upstream queue. offer always throws, so values enter only
 * from upstream.
 */
public abstract class BasicFuseableObserver<T, R> implements q_2<T>, lc.e_2<R> {
    protected final q_2<? super R> downstream;
    protected fc.b_2 upstream;
    protected lc.e_2<T> queue;
    protected boolean done;
    protected int fusionMode;

    public BasicFuseableObserver(q_2<? super R> downstream) {
        this.downstream = downstream;
    }

    protected void afterSubscribe() {
    }

    @Override
    public void a() {
        if (done) {
            return;
        }
        done = true;
        downstream.a();
    }

    @Override
    public final void c(fc.b_2 d) {
        if (jc.b_2.r(this.upstream, d)) {
            this.upstream = d;
            if (d instanceof lc.e_2) {
                this.queue = (lc.e_2<T>) d;
            }
            // isReady lets a subclass hold back downstream.c. afterSubscribe runs only after
            // downstream.c.
            if (isReady()) {
                downstream.c(this);

                afterSubscribe();
            }
        }
    }

    @Override
    public void clear() {
        queue.clear();
    }

    protected final void fail(Throwable cause) {
        gc.b_2.b(cause);
        upstream.h();
        onError(cause);
    }

    protected final int requestFusion(int mode) {
        lc.f_2 qs = queue;
        // Refused when the mode has bit 4 or there is no queue. fusionMode is left unchanged when
        // upstream grants 0.
        if (qs != null && (mode & 4) == 0) {
            int m = qs.o(mode);
            if (m != 0) {
                fusionMode = m;
            }
            return m;
        }
        return 0;
    }

    @Override
    public void h() {
        upstream.h();
    }

    protected boolean isReady() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public boolean l() {
        return upstream.l();
    }

    @Override
    public final boolean offer(R value) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public void onError(Throwable t) {
        // Once done, later errors go to xc.a_2.q instead of downstream.
        if (done) {
            xc.a_2.q(t);
            return;
        }
        done = true;
        downstream.onError(t);
    }
}
