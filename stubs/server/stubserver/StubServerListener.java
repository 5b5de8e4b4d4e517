/*
 * Starts the stand-in server (StubServer) once per test JVM, outside Robolectric's sandbox: surefire
 * adds it to the JUnit run as the "listener" property in the pom, so every test run and the
 * README's start command have the server before their first test.
 */
package stubserver;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        StubServer.start();
    }

    @Override
    public void testRunFinished(Result result) {
        StubServer.stop();
    }
}
