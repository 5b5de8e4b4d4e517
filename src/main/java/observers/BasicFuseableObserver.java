/*
 * Base class for an observer that sits between an upstream source and a downstream observer and
 * can fuse with an upstream queue. onSubscribe stores the upstream Disposable, also keeps it as a
 * queue when it is a QueueDisposable, and hands this object downstream, so downstream dispose and
 * queue calls are passed on to upstream. The done flag lets each terminal event reach downstream
 * only once. Subclasses supply the value handling and use fail and transitiveBoundaryFusion as
 * helpers.
 */
package observers;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.fuseable.QueueDisposable;
import io.reactivex.internal.fuseable.QueueFuseable;
import io.reactivex.plugins.RxJavaPlugins;

public abstract class BasicFuseableObserver<T, R> implements Observer<T>, QueueDisposable<R> {
    protected final Observer<? super R> downstream;
    protected Disposable upstream;
    protected QueueDisposable<T> queue;
    protected boolean done;
    /**
     * Mode granted by upstream in transitiveBoundaryFusion; stays 0 unless fusion succeeded.
     */
    protected int fusionMode;

    public BasicFuseableObserver(Observer<? super R> downstream) {
        this.downstream = downstream;
    }

    protected void afterSubscribe() {
    }

    @Override
    public void onComplete() {
        if (done) {
            return;
        }
        done = true;
        downstream.onComplete();
    }

    @Override
    public final void onSubscribe(Disposable d) {
        // A second onSubscribe is refused by validate, so upstream is set only once.
        if (DisposableHelper.validate(this.upstream, d)) {
            this.upstream = d;
            if (d instanceof QueueDisposable) {
                this.queue = (QueueDisposable<T>) d;
            }
            // isReady lets a subclass hold back downstream.onSubscribe. afterSubscribe runs only after
            // downstream.onSubscribe.
            if (isReady()) {
                downstream.onSubscribe(this);

                afterSubscribe();
            }
        }
    }

    @Override
    public void clear() {
        // queue is non-null only when upstream was a QueueDisposable, so queue calls are meant for
        // use after fusion was granted.
        queue.clear();
    }

    protected final void fail(Throwable cause) {
        // Fatal errors are rethrown here before anything is disposed; others dispose upstream
        // first so no more events arrive, then go through onError.
        Exceptions.throwIfFatal(cause);
        upstream.dispose();
        onError(cause);
    }

    protected final int transitiveBoundaryFusion(int mode) {
        QueueFuseable qs = queue;
        // Refused when the mode has the BOUNDARY bit or there is no queue. fusionMode is left
        // unchanged when upstream grants NONE.
        if (qs != null && (mode & BOUNDARY) == 0) {
            int m = qs.requestFusion(mode);
            if (m != NONE) {
                fusionMode = m;
            }
            return m;
        }
        return NONE;
    }

    @Override
    public void dispose() {
        upstream.dispose();
    }

    protected boolean isReady() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public boolean isDisposed() {
        return upstream.isDisposed();
    }

    @Override
    public final boolean offer(R value) {
        // Values only come from upstream through onNext or poll, never through offer.
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public void onError(Throwable t) {
        // Once done, later errors go to RxJavaPlugins.onError instead of downstream.
        if (done) {
            RxJavaPlugins.onError(t);
            return;
        }
        done = true;
        downstream.onError(t);
    }
}
