package app.rx;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Consumer;

/**
 * Calls a consumer with the success value before pushing it to the downstream;
 * if the consumer throws, the error is signalled instead.
 *
 * @param <T>
 *            the value type
 */
public final class DoOnSuccessSingle<T> extends Single<T> {
    final SingleSource<T> source;
    final Consumer<? super T> onSuccessConsumer;

    /**
     *
     * @param source
     *            the source Single instance
     * @param onSuccessConsumer
     *            the notification consumer
     */
    public DoOnSuccessSingle(SingleSource<T> source, Consumer<? super T> onSuccessConsumer) {
        this.source = source;
        this.onSuccessConsumer = onSuccessConsumer;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        source.subscribe(new OnSuccessObserver(observer));
    }

    final class OnSuccessObserver implements SingleObserver<T> {

        private final SingleObserver<? super T> downstream;

        OnSuccessObserver(SingleObserver<? super T> observer) {
            this.downstream = observer;
        }

        @Override
        public void onSuccess(T value) {
            // The consumer sees the value before downstream does.
            try {
                onSuccessConsumer.accept(value);
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                downstream.onError(e);
                // Returning here stops downstream from also getting the value, so only one
                // terminal signal goes out.
                return;
            }

            downstream.onSuccess(value);
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            downstream.onSubscribe(disposable);
        }

        @Override
        public void onError(Throwable e) {
            // Errors bypass the consumer.
            downstream.onError(e);
        }
    }
}
