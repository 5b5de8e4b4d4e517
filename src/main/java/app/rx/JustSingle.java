package app.rx;

import cc.s_2;
import cc.t_2;

/**
 * Signals a constant value.
 *
 * @param <T>
 *            the value type
 */
public final class JustSingle<T> extends s_2<T> {

    final T value;

    public JustSingle(T value) {
        this.value = value;
    }

    @Override
    protected void k(t_2<? super T> observer) {
        // Each subscriber gets c first, then the same value, synchronously inside k.
        observer.c(fc.c_2.a());
        observer.b(value);
    }
}
