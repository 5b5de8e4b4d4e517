package app.rx;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Consumer;

/**
 * Calls a consumer when the source fails, then forwards the error downstream.
 *
 * @param <T>
 *            the value type
 */
public final class DoOnErrorSingle<T> extends Single<T> {
    final SingleSource<T> source;
    final Consumer<? super Throwable> onErrorConsumer;

    /**
     *
     * @param source
     *            the source Single instance
     * @param onErrorConsumer
     *            the notification consumer
     */
    public DoOnErrorSingle(SingleSource<T> source, Consumer<? super Throwable> onErrorConsumer) {
        this.source = source;
        this.onErrorConsumer = onErrorConsumer;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        source.subscribe(new OnErrorObserver(observer));
    }

    final class OnErrorObserver implements SingleObserver<T> {

        private final SingleObserver<? super T> downstream;

        OnErrorObserver(SingleObserver<? super T> observer) {
            this.downstream = observer;
        }

        /**
         * Values and onSubscribe pass through untouched; only the error path is wrapped.
         */
        @Override
        public void onSuccess(T value) {
            downstream.onSuccess(value);
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            downstream.onSubscribe(disposable);
        }

        @Override
        public void onError(Throwable e) {
            // The consumer runs before downstream sees the error.
            try {
                onErrorConsumer.accept(e);
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                // If the consumer throws, downstream gets CompositeException built from both throwables, so
                // the original error is kept.
                e = new CompositeException(e, ex);
            }

            downstream.onError(e);
        }
    }
}
