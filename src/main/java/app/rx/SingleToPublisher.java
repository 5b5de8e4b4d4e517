package app.rx;

import io.reactivex.Flowable;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.subscriptions.DeferredScalarSubscription;
import org.reactivestreams.Subscriber;

/**
 * Wraps a SingleSource and exposes it as a Flowable, relaying signals in a backpressure-aware manner;
 * cancellation disposes the upstream.
 * @param <T> the value type
 */
public final class SingleToPublisher<T> extends Flowable<T> {

    final SingleSource<? extends T> source;

    public SingleToPublisher(SingleSource<? extends T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> s) {
        source.subscribe(new PublisherAdapter<T>(s));
    }

    static final class PublisherAdapter<T> extends DeferredScalarSubscription<T> implements SingleObserver<T> {

        Disposable upstream;

        PublisherAdapter(Subscriber<? super T> actual) {
            super(actual);
        }

        @Override
        public void cancel() {
            // cancel() relies on upstream being set, since before onSubscribe runs it is still null.
            super.cancel();
            upstream.dispose();
        }

        @Override
        public void onSubscribe(Disposable d) {
            if (DisposableHelper.validate(upstream, d)) {
                // upstream is stored before downstream.onSubscribe(this) because cancel() calls upstream.dispose() and may
                // run during that call.
                upstream = d;

                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(T value) {
            complete(value);
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

    }
}
