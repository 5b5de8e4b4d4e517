package app.rx;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposables;

/**
 * Signals a constant value.
 *
 * @param <T>
 *            the value type
 */
public final class JustSingle<T> extends Single<T> {

    final T value;

    public JustSingle(T value) {
        this.value = value;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        // Each subscriber gets onSubscribe first, then the same value, synchronously inside subscribeActual.
        observer.onSubscribe(Disposables.disposed());
        observer.onSuccess(value);
    }
}
