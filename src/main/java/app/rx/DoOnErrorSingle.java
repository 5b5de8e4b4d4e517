package app.rx;

import cc.s_2;
import cc.t_2;
import cc.u_2;

/**
 * Calls a consumer when the source fails, then forwards the error downstream.
 *
 * @param <T>
 *            the value type
 */
public final class DoOnErrorSingle<T> extends s_2<T> {
    final u_2<T> source;
    final ic.d_2<? super Throwable> onErrorConsumer;

    /**
     *
     * @param source
     *            the source Single instance
     * @param onErrorConsumer
     *            the notification consumer
     */
    public DoOnErrorSingle(u_2<T> source, ic.d_2<? super Throwable> onErrorConsumer) {
        this.source = source;
        this.onErrorConsumer = onErrorConsumer;
    }

    @Override
    protected void k(t_2<? super T> observer) {
        source.c(new OnErrorObserver(observer));
    }

    final class OnErrorObserver implements t_2<T> {

        private final t_2<? super T> downstream;

        OnErrorObserver(t_2<? super T> observer) {
            this.downstream = observer;
        }

        /**
         * Values and c pass through untouched; only the error path is wrapped.
         */
        @Override
        public void b(T value) {
            downstream.b(value);
        }

        @Override
        public void c(fc.b_2 disposable) {
            downstream.c(disposable);
        }

        @Override
        public void onError(Throwable e) {
            // The consumer runs before downstream sees the error.
            try {
                onErrorConsumer.accept(e);
            } catch (Throwable ex) {
                gc.b_2.b(ex);
                // If the consumer throws, downstream gets gc.a_2 built from both throwables, so
                // the original error is kept.
                e = new gc.a_2(e, ex);
            }

            downstream.onError(e);
        }
    }
}
