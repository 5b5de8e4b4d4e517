/*
 * Runs a fixed array of completables one after another, subscribing each only once the previous
 * has completed, and completes downstream after the last. The first error goes straight downstream
 * and ends the chain. A single SequentialDisposable handed downstream holds the current source, so
 * disposing it cancels that source and stops the loop.
 */
package app.rx.completable;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.SequentialDisposable;
import java.util.concurrent.atomic.AtomicInteger;

public final class CompletableConcatArray extends Completable {

	final CompletableSource[] sources;

	public CompletableConcatArray(CompletableSource[] sources) {
		this.sources = sources;
	}

	@Override
	protected void subscribeActual(CompletableObserver s) {
		ConcatArrayObserver ca = new ConcatArrayObserver(s, sources);
		// onSubscribe comes before the first subscription so downstream can dispose before any
		// source starts.
		s.onSubscribe(ca.disposables);
		ca.subscribeNext();
	}

	/**
	 * The AtomicInteger counts pending subscribeNext calls. Re-entrant calls coming through onComplete()
	 * only increment it, so the loop continues instead of recursing.
	 */
	static final class ConcatArrayObserver extends AtomicInteger implements CompletableObserver {

		final CompletableObserver downstream;

		final SequentialDisposable disposables;

		final CompletableSource[] sources;

		int index;

		ConcatArrayObserver(CompletableObserver observer, CompletableSource[] sources) {
			this.downstream = observer;
			this.sources = sources;
			this.disposables = new SequentialDisposable();
		}

		@Override
		public void onComplete() {
			subscribeNext();
		}

		@Override
		public void onSubscribe(Disposable d) {
			// replace swaps in each new source's disposable without disposing the previous,
			// already completed one.
			disposables.replace(d);
		}

		@Override
		public void onError(Throwable e) {
			// No later source is subscribed after an error, since only onComplete moves on to the
			// next source.
			downstream.onError(e);
		}

		void subscribeNext() {
			if (disposables.isDisposed()) {
				return;
			}

			if (getAndIncrement() != 0) {
				return;
			}

			CompletableSource[] a = sources;
			do {
				if (disposables.isDisposed()) {
					return;
				}
				int idx = index;
				index = idx + 1;
				// Running past the last source calls downstream.onComplete(). An empty array does so
				// straight away.
				if (idx == a.length) {
					downstream.onComplete();
					return;
				}

				a[idx].subscribe(this);

			} while (decrementAndGet() != 0);
		}

	}

}
