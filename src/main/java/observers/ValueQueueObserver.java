/*
 * Delivers at most one value followed by completion, or an error, to a downstream Observer, and
 * supports ASYNC fusion by holding the value for poll. All lifecycle state is one int kept in the
 * inherited atomic: 2 after a terminal event, 4 after dispose, 8 when ASYNC fusion was granted, 16
 * while a value waits and 32 after it was taken or cleared. The mask 54 covers 2, 4, 16 and 32, so
 * once any of these is set, later calls to complete, offerValue or fail do not reach downstream.
 */
package observers;

import io.reactivex.Observer;
import io.reactivex.internal.observers.BasicIntQueueDisposable;
import io.reactivex.plugins.RxJavaPlugins;

public class ValueQueueObserver<T> extends BasicIntQueueDisposable<T> {
    protected final Observer<? super T> downstream;
    protected T value;

    public ValueQueueObserver(Observer<? super T> downstream) {
        this.downstream = downstream;
    }

    @Override
    public final void clear() {
        // Moving to 32 makes isEmpty true and, through the 54 mask, stops later emissions.
        lazySet(32);
        value = null;
    }

    public final void complete() {
        // Example: after offerValue the state is 2 or 16, both inside 54, so a following
        // complete() does nothing.
        if ((get() & 54) != 0) {
            return;
        }
        lazySet(2);
        downstream.onComplete();
    }

    public final void offerValue(T value) {
        int state = get();
        // Ignored once terminated, disposed or already holding a fused value.
        if ((state & 54) != 0) {
            return;
        }
        Observer<? super T> observer = this.downstream;
        // State 8 is set by requestFusion() when ASYNC is requested. The value waits for poll, downstream gets
        // null, and state 16 makes isEmpty false.
        if (state == 8) {
            this.value = value;
            lazySet(16);
            observer.onNext(null);
        } else {
            lazySet(2);
            observer.onNext(value);
        }
        // Completion is skipped if dispose() set state 4 during downstream.onNext.
        if (get() != 4) {
            observer.onComplete();
        }
    }

    public final void fail(Throwable t) {
        // Errors after a terminal event, dispose or hand-off go to RxJavaPlugins.onError instead
        // of downstream.
        if ((get() & 54) != 0) {
            RxJavaPlugins.onError(t);
        } else {
            lazySet(2);
            downstream.onError(t);
        }
    }

    @Override
    public void dispose() {
        set(4);
        value = null;
    }

    @Override
    public final boolean isEmpty() {
        // Only state 16 counts as non-empty, so 8 before any value and 32 after poll both read as
        // empty.
        return get() != 16;
    }

    @Override
    public final boolean isDisposed() {
        return get() == 4;
    }

    @Override
    public final int requestFusion(int mode) {
        // Only ASYNC is granted; a SYNC-only request gets NONE and the value goes straight through
        // onNext.
        if ((mode & ASYNC) != 0) {
            lazySet(8);
            return ASYNC;
        }
        return NONE;
    }

    @Override
    public final T poll() {
        // Example: requestFusion(ASYNC) sets 8, offerValue(v) stores v and sets 16, the first poll
        // returns v and sets 32, and a second poll returns null.
        if (get() == 16) {
            T v = value;
            this.value = null;
            lazySet(32);
            return v;
        }
        return null;
    }
}
