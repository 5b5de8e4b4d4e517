/*
 * Checks Log's file output end to end: init turns file logging on, two messages are written, and
 * the file Log reports is read back from disk. The @After hook turns file logging off again so
 * that later tests do not keep writing into the file.
 */
package cz.dornetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Once initialised with file logging, Log starts a dated file and appends what it is given. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stopFileLogging() {
        Log.setLogToFileEnabled(false, false, context);
    }

    @Test
    public void writesToItsFileOnceInitialised() throws IOException {
        Log.init("TEST", false, true, false, context);
        Log.d("loaded 3 articles");
        Log.print("save failed: ", new IOException("disk full"));

        File file = Log.getLogFile();
        // The log file must lie in a logs folder directly under the app's files directory.
        assertEquals(new File(context.getFilesDir(), "logs"), file.getParentFile());
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // a new file starts with its date line, then the note that it was created
        assertTrue(text, text.split("\n")[1].startsWith("Created log file: "));
        assertTrue(text, text.contains("loaded 3 articles\n"));
        // print appends the exception's toString, which is its class name, a colon and its
        // message, right after the given prefix.
        assertTrue(text, text.contains("save failed: java.io.IOException: disk full"));
    }
}
