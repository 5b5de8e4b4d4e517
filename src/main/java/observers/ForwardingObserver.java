package observers;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Forwards onSuccess and onError unchanged. The disposable from onSubscribe goes into the shared ref, where its
 * holder can reach it.
 */
public final class ForwardingObserver<T> implements SingleObserver<T> {
    final AtomicReference<Disposable> ref;
    final SingleObserver<? super T> downstream;

    public ForwardingObserver(AtomicReference<Disposable> ref, SingleObserver<? super T> downstream) {
        this.ref = ref;
        this.downstream = downstream;
    }

    @Override
    public void onSuccess(T value) {
        downstream.onSuccess(value);
    }

    @Override
    public void onSubscribe(Disposable d) {
        DisposableHelper.replace(ref, d);
    }

    @Override
    public void onError(Throwable e) {
        downstream.onError(e);
    }
}
