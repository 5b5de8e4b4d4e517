/*
 * Passes a completable through unchanged except for errors, which a predicate may turn into normal
 * completion. The upstream disposable goes to downstream as is, with no wrapper, so disposing acts
 * on the source directly.
 */
package app.rx.completable;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Predicate;
public final class CompletableOnErrorComplete extends Completable {

	final CompletableSource source;

	final Predicate<? super Throwable> predicate;

	public CompletableOnErrorComplete(CompletableSource source, Predicate<? super Throwable> predicate) {
		this.source = source;
		this.predicate = predicate;
	}

	@Override
	protected void subscribeActual(CompletableObserver observer) {
		source.subscribe(new OnErrorCompleteObserver(observer));
	}

	final class OnErrorCompleteObserver implements CompletableObserver {

		private final CompletableObserver downstream;

		OnErrorCompleteObserver(CompletableObserver downstream) {
			this.downstream = downstream;
		}

		@Override
		public void onComplete() {
			// Completion needs no check and is passed straight on.
			downstream.onComplete();
		}

		@Override
		public void onSubscribe(Disposable d) {
			downstream.onSubscribe(d);
		}

		@Override
		public void onError(Throwable e) {
			// If the predicate is true, the error becomes onComplete(), and if false, it is passed on. If
			// the predicate throws, both exceptions are combined, with the original first.
			boolean b;
			try {
				// The predicate runs on whatever thread upstream signals the error from.
				b = predicate.test(e);
			} catch (Throwable ex) {
				Exceptions.throwIfFatal(ex);
				// A failing predicate never leads to completion; downstream always sees an error
				// here.
				downstream.onError(new CompositeException(e, ex));
				return;
			}
			if (b) {
				downstream.onComplete();
			} else {
				downstream.onError(e);
			}
		}
	}

}
