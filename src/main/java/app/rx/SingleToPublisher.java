package app.rx;

import cc.f_2;
import cc.t_2;
import cc.u_2;

/**
 * Wraps a SingleSource and exposes it as a Flowable, relaying signals in a backpressure-aware manner;
 * cancellation disposes the upstream.
 * @param <T> the value type
 */
public final class SingleToPublisher<T> extends f_2<T> {

    final u_2<? extends T> source;

    public SingleToPublisher(u_2<? extends T> source) {
        this.source = source;
    }

    @Override
    public void I(re.b_2<? super T> s) {
        source.c(new PublisherAdapter<T>(s));
    }

    static final class PublisherAdapter<T> extends vc.c_2<T> implements t_2<T> {

        fc.b_2 upstream;

        PublisherAdapter(re.b_2<? super T> actual) {
            super(actual);
        }

        @Override
        public void cancel() {
            // cancel() relies on upstream being set, since before c runs it is still null.
            super.cancel();
            upstream.h();
        }

        @Override
        public void c(fc.b_2 d) {
            if (jc.b_2.r(upstream, d)) {
                // upstream is stored before a.e(this) because cancel() calls upstream.h() and may
                // run during that call.
                upstream = d;

                a.e(this);
            }
        }

        @Override
        public void b(T value) {
            h(value);
        }

        @Override
        public void onError(Throwable e) {
            a.onError(e);
        }

    }
}
