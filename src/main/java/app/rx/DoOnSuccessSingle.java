package app.rx;

import cc.s_2;
import cc.t_2;
import cc.u_2;

/**
 * Calls a consumer with the success value before pushing it to the downstream;
 * if the consumer throws, the error is signalled instead.
 *
 * @param <T>
 *            the value type
 */
public final class DoOnSuccessSingle<T> extends s_2<T> {
    final u_2<T> source;
    final ic.d_2<? super T> onSuccessConsumer;

    /**
     *
     * @param source
     *            the source Single instance
     * @param onSuccessConsumer
     *            the notification consumer
     */
    public DoOnSuccessSingle(u_2<T> source, ic.d_2<? super T> onSuccessConsumer) {
        this.source = source;
        this.onSuccessConsumer = onSuccessConsumer;
    }

    @Override
    protected void k(t_2<? super T> observer) {
        source.c(new OnSuccessObserver(observer));
    }

    final class OnSuccessObserver implements t_2<T> {

        private final t_2<? super T> downstream;

        OnSuccessObserver(t_2<? super T> observer) {
            this.downstream = observer;
        }

        @Override
        public void b(T value) {
            // The consumer sees the value before downstream does.
            try {
                onSuccessConsumer.accept(value);
            } catch (Throwable e) {
                gc.b_2.b(e);
                downstream.onError(e);
                // Returning here stops downstream from also getting the value, so only one
                // terminal signal goes out.
                return;
            }

            downstream.b(value);
        }

        @Override
        public void c(fc.b_2 disposable) {
            downstream.c(disposable);
        }

        @Override
        public void onError(Throwable e) {
            // Errors bypass the consumer.
            downstream.onError(e);
        }
    }
}
