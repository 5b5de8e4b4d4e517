/*
 * Runs the app's Single and Completable operators and observers against RxJava's own sources,
 * TestObserver and TestSubscriber. It checks values, errors and how callback failures combine.
 * Side effects go into the shared calls list, so each test asserts its exact order. One test
 * installs a global error handler, which is reset after every test.
 */
package app.rx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.rx.completable.CompletableConcatArray;
import app.rx.completable.CompletableDoCallbacks;
import app.rx.completable.CompletableFromCallable;
import app.rx.completable.CompletableFromRunnable;
import app.rx.completable.CompletableOnErrorComplete;
import app.rx.completable.CompletableResumeNext;
import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.functions.Action;
import io.reactivex.internal.functions.Functions;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.subscribers.TestSubscriber;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import observers.AtomicObserverDisposable;
import observers.ValueQueueObserver;
import org.junit.After;
import org.junit.Test;

/** The Single and Completable operators and observers, subscribed with RxJava's own types. */
public class RxOperatorsTest {
    /**
     * JUnit 4 creates a new instance for each test method, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    @After
    public void resetPlugins() {
        // observers() installs a global error handler; without this reset, it would also catch
        // undelivered errors from later tests.
        RxJavaPlugins.reset();
    }

    @Test
    public void singleOperators() {
        new JustSingle<>(1).test().assertResult(1);

        new DoOnSuccessSingle<>(Single.just(2), v -> calls.add("ok " + v)).test().assertResult(2);
        // A success callback that throws turns the value into that error, so the downstream gets
        // IOException and never sees 2.
        new DoOnSuccessSingle<>(Single.just(2), v -> { throw new IOException("c"); })
                .test().assertNoValues().assertError(IOException.class);

        new DoOnErrorSingle<>(Single.<Integer>error(new IOException("e")), e -> calls.add("err " + e.getMessage()))
                .test().assertError(IOException.class);
        TestObserver<Integer> both = new DoOnErrorSingle<>(Single.<Integer>error(new IOException("e")),
                e -> { throw new IllegalStateException("c"); }).test();
        // The source failed and the error callback threw as well, so both arrive together as one
        // CompositeException of size 2.
        assertEquals(2, ((CompositeException) both.errors().get(0)).size());
        // Only the non-throwing success and error callbacks wrote entries; the two throwing
        // lambdas added nothing.
        assertEquals("[ok 2, err e]", calls.toString());

        new ResumeOnErrorSingle<>(Single.<Integer>error(new IOException()), e -> Single.just(3)).test().assertResult(3);
        TestObserver<Integer> failed = new ResumeOnErrorSingle<Integer>(Single.error(new IOException()),
                e -> null).test();
        // A resume function that returns null ends in a CompositeException here.
        // CompletableResumeNext below reports a bare NullPointerException for the same case.
        failed.assertError(CompositeException.class);

        new SingleToPublisher<>(Single.just(4)).test().assertResult(4);
        new SingleToPublisher<>(Single.<Integer>error(new IOException())).test().assertError(IOException.class);
        // never() keeps the subscription open, so only the cancel ends it; isCancelled shows the
        // cancel reached the subscriber.
        TestSubscriber<Integer> cancelled = new SingleToPublisher<>(Single.<Integer>never()).test();
        cancelled.cancel();
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void completableOperators() {
        CompletableSource a = Completable.fromAction(() -> calls.add("a"));
        CompletableSource b = Completable.fromAction(() -> calls.add("b"));
        new CompletableConcatArray(new CompletableSource[] {a, b}).test().assertComplete();
        // The first source fails, which stops the concatenation before a runs, so calls still
        // reads [a, b] below.
        new CompletableConcatArray(new CompletableSource[] {Completable.error(new IOException()), a})
                .test().assertError(IOException.class);
        assertEquals("[a, b]", calls.toString());

        Action record = () -> calls.add("done");
        Action none = Functions.EMPTY_ACTION;
        new CompletableDoCallbacks(Completable.complete(), d -> calls.add("sub"), e -> calls.add("error"),
                record, none, none, none).test().assertComplete();
        new CompletableDoCallbacks(Completable.error(new IOException()), d -> { }, e -> calls.add("error"),
                none, none, none, none).test().assertError(IOException.class);
        // An onSubscribe callback that throws fails the subscription with its own exception, even
        // though the source would complete.
        new CompletableDoCallbacks(Completable.complete(), d -> { throw new IOException(); }, e -> { },
                none, none, none, none).test().assertError(IOException.class);
        // The first run wrote sub and done, the second wrote error, and the third wrote nothing
        // because its callbacks are empty or throw.
        assertEquals("[a, b, sub, done, error]", calls.toString());

        new CompletableFromCallable(() -> 1).test().assertComplete();
        new CompletableFromCallable(() -> { throw new IOException(); }).test().assertError(IOException.class);
        new CompletableFromRunnable(() -> { }).test().assertComplete();
        new CompletableFromRunnable(() -> { throw new IOException(); }).test().assertError(IOException.class);

        Completable failing = Completable.error(new IOException());
        new CompletableOnErrorComplete(failing, e -> e instanceof IOException).test().assertComplete();
        // When the predicate returns false, the original error passes through unchanged.
        new CompletableOnErrorComplete(failing, e -> false).test().assertError(IOException.class);

        new CompletableResumeNext(failing, e -> Completable.complete()).test().assertComplete();
        new CompletableResumeNext(failing, e -> null).test().assertError(NullPointerException.class);
    }

    @Test
    public void observers() {
        List<Throwable> undelivered = new ArrayList<>();
        // Errors that no observer can take are collected here instead of being rethrown by RxJava.
        RxJavaPlugins.setErrorHandler(undelivered::add);
        AtomicObserverDisposable observer = new AtomicObserverDisposable();
        Completable.error(new IOException()).subscribe(observer);
        assertTrue(observer.isDisposed());
        // The collected error has the IOException as its cause, so the observer handed it to
        // RxJavaPlugins after disposing itself.
        assertTrue(undelivered.get(0).getCause() instanceof IOException);

        TestObserver<Integer> down = new TestObserver<>();
        ValueQueueObserver<Integer> queue = new ValueQueueObserver<>(down);
        // Making queue the upstream of down lets down complete or cancel through it.
        down.onSubscribe(queue);
        queue.offerValue(5);
        queue.offerValue(6);
        // Only 5 arrives, and down is already completed, so the second offer, 6, is never
        // delivered.
        down.assertResult(5);
    }
}
