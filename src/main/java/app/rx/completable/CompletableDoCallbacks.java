package app.rx.completable;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.plugins.RxJavaPlugins;
/**
 * Calls appropriate callback when the upstream's CompletableObserver interactions trigger
 * or run a provided Runnable.
 */
public final class CompletableDoCallbacks extends Completable {

	final CompletableSource source;

	final Consumer<? super Disposable> onSubscribe;

	final Consumer<? super Throwable> onError;

	final Action onComplete;
	final Action onTerminate;
	final Action onAfterTerminate;

	final Action onDispose;

	public CompletableDoCallbacks(CompletableSource source, Consumer<? super Disposable> onSubscribe,
								  Consumer<? super Throwable> onError,
								  Action onComplete,
								  Action onTerminate,
								  Action onAfterTerminate,
								  Action onDispose) {
		this.source = source;
		this.onSubscribe = onSubscribe;
		this.onError = onError;
		this.onComplete = onComplete;
		this.onTerminate = onTerminate;
		this.onAfterTerminate = onAfterTerminate;
		this.onDispose = onDispose;
	}

	@Override
	protected void subscribeActual(CompletableObserver observer) {
		source.subscribe(new CallbackObserver(observer));
	}

	final class CallbackObserver implements CompletableObserver, Disposable {

		final CompletableObserver downstream;

		Disposable upstream;

		CallbackObserver(CompletableObserver observer) {
			this.downstream = observer;
		}

		/**
		 * If onSubscribe throws, d.dispose() is called and upstream is marked DISPOSED. onComplete() and onError
		 * then check for this and ignore later signals.
		 */
		@Override
		public void onSubscribe(Disposable d) {
			try {
				onSubscribe.accept(d);
			} catch (Throwable e) {
				Exceptions.throwIfFatal(e);
				d.dispose();
				this.upstream = DisposableHelper.DISPOSED;
				EmptyDisposable.error(e, downstream);
				return;
			}

			if (DisposableHelper.validate(this.upstream, d)) {
				this.upstream = d;

				// This wrapper, not d, goes downstream so that dispose() also runs onDispose.
				downstream.onSubscribe(this);
			}
		}

		@Override
		public void dispose() {
			try {
				// A failing onDispose is handed to RxJavaPlugins.onError and still lets upstream.dispose() run.
				onDispose.run();
			} catch (Throwable e) {
				Exceptions.throwIfFatal(e);
				RxJavaPlugins.onError(e);
			}
			upstream.dispose();
		}

		@Override
		public boolean isDisposed() {
			return upstream.isDisposed();
		}

		@Override
		public void onComplete() {
			if (upstream == DisposableHelper.DISPOSED) {
				return;
			}
			// If these callbacks throw, downstream gets onError instead of onComplete(), and
			// runAfterTerminate is skipped.
			try {
				onComplete.run();
				onTerminate.run();
			} catch (Throwable e) {
				Exceptions.throwIfFatal(e);
				downstream.onError(e);
				return;
			}

			downstream.onComplete();

			runAfterTerminate();
		}

		@Override
		public void onError(Throwable e) {
			if (upstream == DisposableHelper.DISPOSED) {
				RxJavaPlugins.onError(e);
				return;
			}
			try {
				onError.accept(e);
				onTerminate.run();
			} catch (Throwable ex) {
				Exceptions.throwIfFatal(ex);
				e = new CompositeException(e, ex);
			}

			downstream.onError(e);

			runAfterTerminate();
		}

		/**
		 * Runs after downstream has been signalled, so failures go to RxJavaPlugins.onError rather than
		 * downstream.
		 */
		void runAfterTerminate() {
			try {
				onAfterTerminate.run();
			} catch (Throwable e) {
				Exceptions.throwIfFatal(e);
				RxJavaPlugins.onError(e);
			}
		}

	}

}
