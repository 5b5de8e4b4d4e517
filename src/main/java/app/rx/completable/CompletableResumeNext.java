/*
 * Subscribes to a source and, if it fails, asks a function for a fallback completable and
 * continues with that one instead. One SequentialDisposable given to downstream up front holds
 * first the source's disposable and then the fallback's, so a single dispose call reaches
 * whichever is running.
 */
package app.rx.completable;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.SequentialDisposable;
public final class CompletableResumeNext extends Completable {

	final CompletableSource source;

	final Function<? super Throwable, ? extends CompletableSource> resumeFunction;

	public CompletableResumeNext(CompletableSource source, Function<? super Throwable, ? extends CompletableSource> resumeFunction) {
		this.source = source;
		this.resumeFunction = resumeFunction;
	}

	@Override
	protected void subscribeActual(CompletableObserver observer) {
		SequentialDisposable arbiter = new SequentialDisposable();
		observer.onSubscribe(arbiter);

		source.subscribe(new ResumeObserver(observer, arbiter));
	}

	final class ResumeObserver implements CompletableObserver {

		final CompletableObserver downstream;

		final SequentialDisposable arbiter;

		ResumeObserver(CompletableObserver downstream, SequentialDisposable arbiter) {
			this.downstream = downstream;
			this.arbiter = arbiter;
		}

		@Override
		public void onComplete() {
			downstream.onComplete();
		}

		@Override
		public void onSubscribe(Disposable d) {
			// update disposes any disposable it replaces.
			arbiter.update(d);
		}

		@Override
		public void onError(Throwable e) {
			CompletableSource c;

			try {
				c = resumeFunction.apply(e);
			} catch (Throwable ex) {
				Exceptions.throwIfFatal(ex);
				// Here the function's exception comes first and the original error second, the
				// reverse of the order in CompletableOnErrorComplete.
				downstream.onError(new CompositeException(ex, e));
				return;
			}

			if (c == null) {
				NullPointerException npe = new NullPointerException("The CompletableConsumable returned is null");
				// The original error becomes the cause, so it is kept even when the function
				// returns null.
				npe.initCause(e);
				downstream.onError(npe);
				return;
			}

			c.subscribe(new ResumeInnerObserver());
		}

		final class ResumeInnerObserver implements CompletableObserver {

			@Override
			public void onComplete() {
				downstream.onComplete();
			}

			@Override
			public void onSubscribe(Disposable d) {
				arbiter.update(d);
			}

			@Override
			public void onError(Throwable e) {
				// Errors from the fallback go straight downstream; there is no second resume.
				downstream.onError(e);
			}

		}

	}

}
