package app.rx;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.functions.ObjectHelper;

import java.util.concurrent.atomic.AtomicReference;

import observers.ForwardingObserver;

/**
 * Instructs a Single to pass control to another Single rather than invoking
 * {@link SingleObserver#onError(Throwable)} if it encounters an error.
 *
 * @param <T>
 *            the value type
 */
public final class ResumeOnErrorSingle<T> extends Single<T> {

    final SingleSource<? extends T> source;

    final Function<? super Throwable, ? extends SingleSource<? extends T>> resumeFunction;

    /**
     *
     * @param source
     *            the source Single instance
     * @param resumeFunction
     *            the function that returns an alternate Single to signal an error to if the main should fail
     */
    public ResumeOnErrorSingle(SingleSource<? extends T> source, Function<? super Throwable, ? extends SingleSource<? extends T>> resumeFunction) {
        this.source = source;
        this.resumeFunction = resumeFunction;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        source.subscribe(new ResumeOnErrorObserver<T>(observer, resumeFunction));
    }

    /**
     * Holds the current upstream in itself, so dispose() and isDisposed() act on whatever is stored at the time.
     */
    static final class ResumeOnErrorObserver<T> extends AtomicReference<Disposable> implements SingleObserver<T>, Disposable {
        final SingleObserver<? super T> downstream;

        final Function<? super Throwable, ? extends SingleSource<? extends T>> resumeFunction;

        ResumeOnErrorObserver(SingleObserver<? super T> actual,
                              Function<? super Throwable, ? extends SingleSource<? extends T>> resumeFunction) {
            this.downstream = actual;
            this.resumeFunction = resumeFunction;
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void onSubscribe(Disposable d) {
            // downstream.onSubscribe receives this wrapper only when DisposableHelper.setOnce accepts d.
            if (DisposableHelper.setOnce(this, d)) {
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(T value) {
            downstream.onSuccess(value);
        }

        @Override
        public void onError(Throwable e) {
            SingleSource<? extends T> source;

            try {
                // A throw from resumeFunction, or from the ObjectHelper.requireNonNull check on its result, lands in
                // the catch.
                source = ObjectHelper.requireNonNull(resumeFunction.apply(e), "The nextFunction returned a null SingleSource.");
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                // Downstream then gets CompositeException built from the source error and the new one.
                downstream.onError(new CompositeException(e, ex));
                return;
            }

            // The fallback reports to the same downstream through ForwardingObserver, which is also handed this.
            source.subscribe(new ForwardingObserver<T>(this, downstream));
        }
    }
}
