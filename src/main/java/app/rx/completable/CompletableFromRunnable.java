package app.rx.completable;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Action;
/**
 * Runs a {@link Action} and emits its exception or simply completes
 * the associated CompletableObserver.
 */
public final class CompletableFromRunnable extends Completable {

	final Action runnable;

	public CompletableFromRunnable(Action run) {
		this.runnable = run;
	}

	@Override
	protected void subscribeActual(CompletableObserver observer) {
		// Only one of onError or onComplete() is ever sent, and neither is sent if d.isDisposed() is true after the
		// run.
		Disposable d = Disposables.empty();
		observer.onSubscribe(d);
		try {
			runnable.run();
		} catch (Throwable e) {
			Exceptions.throwIfFatal(e);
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
