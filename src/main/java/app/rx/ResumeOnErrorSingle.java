package app.rx;

import cc.s_2;
import cc.t_2;
import cc.u_2;

import java.util.concurrent.atomic.AtomicReference;

import observers.f_2;

/**
 * Instructs a Single to pass control to another Single rather than invoking
 * {@link t_2#onError(Throwable)} if it encounters an error.
 *
 * @param <T>
 *            the value type
 */
public final class ResumeOnErrorSingle<T> extends s_2<T> {

    final u_2<? extends T> source;

    final ic.e_2<? super Throwable, ? extends u_2<? extends T>> resumeFunction;

    /**
     *
     * @param source
     *            the source Single instance
     * @param resumeFunction
     *            the function that returns an alternate Single to signal an error to if the main should fail
     */
    public ResumeOnErrorSingle(u_2<? extends T> source, ic.e_2<? super Throwable, ? extends u_2<? extends T>> resumeFunction) {
        this.source = source;
        this.resumeFunction = resumeFunction;
    }

    @Override
    protected void k(t_2<? super T> observer) {
        source.c(new ResumeOnErrorObserver<T>(observer, resumeFunction));
    }

    /**
     * Holds the current upstream in itself, so h() and l() act on whatever is stored at the time.
     */
    static final class ResumeOnErrorObserver<T> extends AtomicReference<fc.b_2> implements t_2<T>, fc.b_2 {
        final t_2<? super T> downstream;

        final ic.e_2<? super Throwable, ? extends u_2<? extends T>> resumeFunction;

        ResumeOnErrorObserver(t_2<? super T> actual,
                              ic.e_2<? super Throwable, ? extends u_2<? extends T>> resumeFunction) {
            this.downstream = actual;
            this.resumeFunction = resumeFunction;
        }

        @Override
        public void h() {
            jc.b_2.a(this);
        }

        @Override
        public boolean l() {
            return jc.b_2.b(get());
        }

        @Override
        public void c(fc.b_2 d) {
            // downstream.c receives this wrapper only when jc.b_2.q accepts d.
            if (jc.b_2.q(this, d)) {
                downstream.c(this);
            }
        }

        @Override
        public void b(T value) {
            downstream.b(value);
        }

        @Override
        public void onError(Throwable e) {
            u_2<? extends T> source;

            try {
                // A throw from resumeFunction, or from the kc.b_2.d check on its result, lands in
                // the catch.
                source = kc.b_2.d(resumeFunction.apply(e), "The nextFunction returned a null SingleSource.");
            } catch (Throwable ex) {
                gc.b_2.b(ex);
                // Downstream then gets gc.a_2 built from the source error and the new one.
                downstream.onError(new gc.a_2(e, ex));
                return;
            }

            // The fallback reports to the same downstream through f_2, which is also handed this.
            source.c(new f_2<T>(this, downstream));
        }
    }
}
