/*
 * Checks the shared FileUtil helpers through FilesProvider: copying a file into Downloads by way
 * of MediaStore, and reading a content Uri's display name and size.
 */
package norrario.firmware_update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import norrario.procutterrd.procuttercommon.util.FileUtil;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Recorder.tearDown(app);
    }

    @Test
    public void moveFileLocationCopiesIntoDownloadsThroughMediaStore() throws IOException {
        // Registering the provider under MediaStore's "media" authority routes the insert and the
        // write into the temp folder. insert builds the Uri from the relative path and display
        // name, and openFile creates it along with its parent folders.
        Robolectric.setupContentProvider(FilesProvider.class, "media").root = tmp.getRoot();
        byte[] bytes = new byte[2500];
        new Random(1).nextBytes(bytes);
        File original = tmp.newFile("log.csv");
        Files.write(original.toPath(), bytes);

        FileUtil.Companion.moveFileLocation(app, original.getPath(), "report.csv");

        // The copy must land at its relative path with exactly the 2500 source bytes.
        assertArrayEquals(bytes, Files.readAllBytes(new File(tmp.getRoot(), "Download/Norrario/report.csv").toPath()));
    }

    @Test
    public void findsDisplayNameAndSizeOfContentUri() throws IOException {
        Robolectric.setupContentProvider(FilesProvider.class, "files").root = tmp.getRoot();
        Files.write(tmp.newFile("PC3.bin").toPath(), new byte[25000]);
        Uri uri = Uri.parse("content://files/PC3.bin");
        assertEquals("PC3.bin", FileUtil.Companion.findFileName(app, uri));
        // The size comes from the provider's query row, which is the file length plus staleBytes,
        // 0 here.
        assertEquals(25000, FileUtil.Companion.findFileSize(app, uri));
    }
}
