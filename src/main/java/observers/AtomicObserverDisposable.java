package observers;

import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.plugins.RxJavaPlugins;
import java.util.concurrent.atomic.AtomicReference;

/**
 * onComplete(), onError and dispose() each leave DISPOSED behind, which isDisposed() reports.
 */
public final class AtomicObserverDisposable extends AtomicReference<Disposable> implements CompletableObserver, Disposable {
    @Override
    public void onComplete() {
        lazySet(DisposableHelper.DISPOSED);
    }

    @Override
    public void onSubscribe(Disposable d) {
        DisposableHelper.setOnce(this, d);
    }

    @Override
    public void dispose() {
        DisposableHelper.dispose(this);
    }

    @Override
    public boolean isDisposed() {
        return get() == DisposableHelper.DISPOSED;
    }

    @Override
    public void onError(Throwable e) {
        lazySet(DisposableHelper.DISPOSED);
        // The error is wrapped in OnErrorNotImplementedException and passed to RxJavaPlugins.onError, never rethrown.
        RxJavaPlugins.onError(new OnErrorNotImplementedException(e));
    }
}
