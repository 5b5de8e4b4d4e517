/*
 * Adapts a Callable to a Completable, running it on the subscribing thread and ignoring its return
 * value.
 */
package app.rx.completable;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.exceptions.Exceptions;
import java.util.concurrent.Callable;

/**
 * Executes a Callable and signals its exception or completes the observer.
 */
public final class CompletableFromCallable extends Completable {

	final Callable<?> callable;

	public CompletableFromCallable(Callable<?> callable) {
		this.callable = callable;
	}

	@Override
	protected void subscribeActual(CompletableObserver observer) {
		// The empty disposable is only a flag that the observer can set.
		Disposable d = Disposables.empty();
		observer.onSubscribe(d);
		try {
			callable.call();
		} catch (Throwable e) {
			Exceptions.throwIfFatal(e);
			// Disposing during the call does not stop it, but suppresses whichever signal would
			// follow.
			if (!d.isDisposed()) {
				observer.onError(e);
			}
			return;
		}
		if (!d.isDisposed()) {
			observer.onComplete();
		}
	}
}
