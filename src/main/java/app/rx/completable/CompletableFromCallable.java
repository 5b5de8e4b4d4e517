package app.rx.completable;

import java.util.concurrent.Callable;

/**
 * Executes a Callable and signals its exception or completes the observer.
 */
public final class CompletableFromCallable extends cc.b_2 {

	final Callable<?> callable;

	public CompletableFromCallable(Callable<?> callable) {
		this.callable = callable;
	}

	@Override
	protected void p(cc.c_2 observer) {
		// The callable's return value is discarded. Only whether it throws matters.
		fc.b_2 d = fc.c_2.b();
		observer.c(d);
		try {
			callable.call();
		} catch (Throwable e) {
			gc.b_2.b(e);
			if (!d.l()) {
				observer.onError(e);
			}
			return;
		}
		if (!d.l()) {
			observer.a();
		}
	}
}
