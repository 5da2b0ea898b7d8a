package excel.download;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import excel.k12teacherapp.Constants;

@RunWith(RobolectricTestRunner.class)
public class ZipExtractionGuardTest {

    @Test
    public void entryLeavingTheExtractionFolderIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File downloads = new File(Constants.getInternalDownloadedFolderPath(context));
        downloads.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(downloads, "pkg.zip")))) {
            zip.putNextEntry(new ZipEntry("ok.txt"));
            zip.write("fine".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("../../escape.txt"));
            zip.write("bad".getBytes(StandardCharsets.UTF_8));
        }
        File extracted = new File(Constants.getInternalExtractedFolderPath(context));

        assertFalse(new ZipFileExtraction().Extract("pkg.zip", "", 0, 1, context));
        assertTrue(new File(extracted, "pkg/ok.txt").exists());
        assertFalse(new File(extracted.getParentFile(), "escape.txt").exists());
    }
}
