package cz.dornetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import cz.alvozo.computer.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Result codes of DataResponse and DataUtil, and the texts the error views show for them. */
@RunWith(RobolectricTestRunner.class)
public class DataResponseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void httpStatusesBecomeResultCodesWithTheirMessages() {
        assertTrue(DataResponse.create(204, null, "").isSuccessful());
        DataResponse notFound = DataResponse.create(404, null, "missing");
        assertTrue(notFound.failed());
        assertEquals(404, notFound.getResultCode());
        assertEquals(-3, DataResponse.create(-3).getResultCode());

        assertNull(DataResponse.getErrorMessage(0, context));
        assertEquals(context.getString(R.string.error_no_connection), DataManager.getErrorMessage(-3, context));
        assertEquals(context.getString(R.string.error_server, 404), DataManager.getErrorMessage(404, context));
        assertEquals(context.getString(R.string.error_unknown), DataManager.getErrorMessage(-1, context));
    }

    @Test
    public void zipFilesAreGzipAndAFailedReadOrDownloadHasItsCode() throws IOException {
        // written as the app's own GZIPInputStream readers expect a toZipFile file
        File file = new File(context.getCacheDir(), "hp");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write("{\"name\":\"Čísla\"}".getBytes(StandardCharsets.UTF_8));
        }
        DataResponse response = DataUtil.readZipFile(file).asJSONObject();
        assertTrue(response.isSuccessful());
        assertEquals("Čísla", response.getJSONObject().optString("name"));
        assertEquals("{\"name\":\"Čísla\"}", DataManager.getStringFromZipFile(file));

        DataResponse missing = DataUtil.readZipFile(new File(context.getCacheDir(), "none")).asJSONObject();
        assertEquals(-4, missing.getResultCode());
        assertNull(missing.getJSONObject());

        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        DataResponse refused = DataUtil.download("http://localhost:" + port + "/").asJSONObject();
        assertEquals(-3, refused.getResultCode());
        assertFalse(refused.isSuccessful());
    }
}
