package app.rx.completable;

/**
 * Runs a {@link ic.a_2} and emits its exception or simply completes
 * the associated CompletableObserver.
 */
public final class CompletableFromRunnable extends cc.b_2 {

	final ic.a_2 runnable;

	public CompletableFromRunnable(ic.a_2 run) {
		this.runnable = run;
	}

	@Override
	protected void p(cc.c_2 observer) {
		// Only one of onError or a() is ever sent, and neither is sent if d.l() is true after the
		// run.
		fc.b_2 d = fc.c_2.b();
		observer.c(d);
		try {
			runnable.run();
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
