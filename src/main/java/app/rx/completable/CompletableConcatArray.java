package app.rx.completable;

import java.util.concurrent.atomic.AtomicInteger;

public final class CompletableConcatArray extends cc.b_2 {

	final cc.d_2[] sources;

	public CompletableConcatArray(cc.d_2[] sources) {
		this.sources = sources;
	}

	@Override
	public void p(cc.c_2 s) {
		ConcatArrayObserver ca = new ConcatArrayObserver(s, sources);
		// The downstream receives the disposables container before any source is subscribed.
		s.c(ca.disposables);
		ca.subscribeNext();
	}

	/**
	 * The AtomicInteger counts pending subscribeNext calls. Re-entrant calls coming through a()
	 * only increment it, so the loop continues instead of recursing.
	 */
	static final class ConcatArrayObserver extends AtomicInteger implements cc.c_2 {

		final cc.c_2 downstream;

		final jc.e_2 disposables;

		final cc.d_2[] sources;

		int index;

		ConcatArrayObserver(cc.c_2 observer, cc.d_2[] sources) {
			this.downstream = observer;
			this.sources = sources;
			this.disposables = new jc.e_2();
		}

		@Override
		public void a() {
			subscribeNext();
		}

		@Override
		public void c(fc.b_2 d) {
			disposables.a(d);
		}

		@Override
		public void onError(Throwable e) {
			// The error is passed on at once, and the remaining sources are never subscribed.
			downstream.onError(e);
		}

		void subscribeNext() {
			if (disposables.l()) {
				return;
			}

			if (getAndIncrement() != 0) {
				return;
			}

			cc.d_2[] a = sources;
			do {
				if (disposables.l()) {
					return;
				}
				int idx = index;
				index = idx + 1;
				// Running past the last source calls downstream.a(). An empty array does so
				// straight away.
				if (idx == a.length) {
					downstream.a();
					return;
				}

				a[idx].a(this);

			} while (decrementAndGet() != 0);
		}

	}

}
