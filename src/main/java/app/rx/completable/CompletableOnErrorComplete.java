package app.rx.completable;

public final class CompletableOnErrorComplete extends cc.b_2 {

	final cc.d_2 source;

	final ic.g_2<? super Throwable> predicate;

	public CompletableOnErrorComplete(cc.d_2 source, ic.g_2<? super Throwable> predicate) {
		this.source = source;
		this.predicate = predicate;
	}

	@Override
	protected void p(cc.c_2 observer) {
		source.a(new OnErrorCompleteObserver(observer));
	}

	final class OnErrorCompleteObserver implements cc.c_2 {

		private final cc.c_2 downstream;

		OnErrorCompleteObserver(cc.c_2 downstream) {
			this.downstream = downstream;
		}

		@Override
		public void a() {
			downstream.a();
		}

		@Override
		public void c(fc.b_2 d) {
			downstream.c(d);
		}

		@Override
		public void onError(Throwable e) {
			// If the predicate is true, the error becomes a(), and if false, it is passed on. If
			// the predicate throws, both exceptions are combined, with the original first.
			boolean b;
			try {
				b = predicate.test(e);
			} catch (Throwable ex) {
				gc.b_2.b(ex);
				downstream.onError(new gc.a_2(e, ex));
				return;
			}
			if (b) {
				downstream.a();
			} else {
				downstream.onError(e);
			}
		}
	}

}
