package app.rx.completable;

public final class CompletableResumeNext extends cc.b_2 {

	final cc.d_2 source;

	final ic.e_2<? super Throwable, ? extends cc.d_2> resumeFunction;

	public CompletableResumeNext(cc.d_2 source, ic.e_2<? super Throwable, ? extends cc.d_2> resumeFunction) {
		this.source = source;
		this.resumeFunction = resumeFunction;
	}

	@Override
	protected void p(cc.c_2 observer) {
		// The same arbiter receives both the source's d and the fallback's d, and the observer
		// gets it before either source is subscribed.
		jc.e_2 arbiter = new jc.e_2();
		observer.c(arbiter);

		source.a(new ResumeObserver(observer, arbiter));
	}

	final class ResumeObserver implements cc.c_2 {

		final cc.c_2 downstream;

		final jc.e_2 arbiter;

		ResumeObserver(cc.c_2 downstream, jc.e_2 arbiter) {
			this.downstream = downstream;
			this.arbiter = arbiter;
		}

		@Override
		public void a() {
			downstream.a();
		}

		@Override
		public void c(fc.b_2 d) {
			arbiter.b(d);
		}

		@Override
		public void onError(Throwable e) {
			cc.d_2 c;

			try {
				c = resumeFunction.apply(e);
			} catch (Throwable ex) {
				gc.b_2.b(ex);
				// The resume function's exception comes first and the original error second.
				downstream.onError(new gc.a_2(ex, e));
				return;
			}

			// A null fallback is reported as a NullPointerException whose cause is the original
			// error.
			if (c == null) {
				NullPointerException npe = new NullPointerException("The CompletableConsumable returned is null");
				npe.initCause(e);
				downstream.onError(npe);
				return;
			}

			c.a(new ResumeInnerObserver());
		}

		final class ResumeInnerObserver implements cc.c_2 {

			@Override
			public void a() {
				downstream.a();
			}

			@Override
			public void c(fc.b_2 d) {
				arbiter.b(d);
			}

			@Override
			public void onError(Throwable e) {
				// An error from the fallback is passed on as it is, with no second resume.
				downstream.onError(e);
			}

		}

	}

}
