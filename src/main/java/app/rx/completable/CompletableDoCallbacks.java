package app.rx.completable;

/**
 * Calls appropriate callback when the upstream's CompletableObserver interactions trigger
 * or run a provided Runnable.
 */
public final class CompletableDoCallbacks extends cc.b_2 {

	final cc.d_2 source;

	final ic.d_2<? super fc.b_2> onSubscribe;

	final ic.d_2<? super Throwable> onError;

	final ic.a_2 onComplete;
	final ic.a_2 onAfterComplete;
	final ic.a_2 onAfterTerminate;

	final ic.a_2 onDispose;

	public CompletableDoCallbacks(cc.d_2 source, ic.d_2<? super fc.b_2> onSubscribe,
								  ic.d_2<? super Throwable> onError,
								  ic.a_2 onComplete,
								  ic.a_2 onAfterTerminate,
								  ic.a_2 onTerminate,
								  ic.a_2 onDispose) {
		this.source = source;
		this.onSubscribe = onSubscribe;
		this.onError = onError;
		this.onComplete = onComplete;
		this.onAfterComplete = onAfterTerminate;
		this.onAfterTerminate = onTerminate;
		this.onDispose = onDispose;
	}

	@Override
	protected void p(cc.c_2 observer) {
		source.a(new CallbackObserver(observer));
	}

	final class CallbackObserver implements cc.c_2, fc.b_2 {

		final cc.c_2 downstream;

		fc.b_2 upstream;

		CallbackObserver(cc.c_2 observer) {
			this.downstream = observer;
		}

		/**
		 * If onSubscribe throws, d.h() is called and upstream is marked DISPOSED. a() and onError
		 * then check for this and ignore later signals.
		 */
		@Override
		public void c(fc.b_2 d) {
			try {
				onSubscribe.accept(d);
			} catch (Throwable e) {
				gc.b_2.b(e);
				d.h();
				this.upstream = jc.b_2.DISPOSED;
				jc.c_2.d(e, downstream);
				return;
			}

			if (jc.b_2.r(this.upstream, d)) {
				this.upstream = d;

				// This wrapper, not d, goes downstream so that h() also runs onDispose.
				downstream.c(this);
			}
		}

		@Override
		public void h() {
			try {
				// A failing onDispose is handed to xc.a_2.q and still lets upstream.h() run.
				onDispose.run();
			} catch (Throwable e) {
				gc.b_2.b(e);
				xc.a_2.q(e);
			}
			upstream.h();
		}

		@Override
		public boolean l() {
			return upstream.l();
		}

		@Override
		public void a() {
			if (upstream == jc.b_2.DISPOSED) {
				return;
			}
			// If these callbacks throw, downstream gets onError instead of a(), and
			// runAfterTerminate is skipped.
			try {
				onComplete.run();
				onAfterComplete.run();
			} catch (Throwable e) {
				gc.b_2.b(e);
				downstream.onError(e);
				return;
			}

			downstream.a();

			runAfterTerminate();
		}

		@Override
		public void onError(Throwable e) {
			if (upstream == jc.b_2.DISPOSED) {
				xc.a_2.q(e);
				return;
			}
			try {
				onError.accept(e);
				onAfterComplete.run();
			} catch (Throwable ex) {
				gc.b_2.b(ex);
				e = new gc.a_2(e, ex);
			}

			downstream.onError(e);

			runAfterTerminate();
		}

		/**
		 * Runs after downstream has been signalled, so failures go to xc.a_2.q rather than
		 * downstream.
		 */
		void runAfterTerminate() {
			try {
				onAfterTerminate.run();
			} catch (Throwable e) {
				gc.b_2.b(e);
				xc.a_2.q(e);
			}
		}

	}

}
