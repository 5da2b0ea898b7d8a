package excel.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.AppHarness;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SystemPickerTest {

    /** A document app that shares one file, as the system picker hands it back. */
    public static class Documents extends DeviceProvider {
        static File shared;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{shared.getName(), shared.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(shared, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "application/pdf";
        }
    }

    @Test
    public void pickedDocumentsAreCopiedAndTheirPathAndSizeAnswered() throws Exception {
        AppHarness harness = AppHarness.launch();
        Documents.shared = new File(harness.app.getFilesDir(), "report.pdf");
        FileUtils.writeStringToFile(Documents.shared, "0123456789", StandardCharsets.UTF_8);
        Robolectric.setupContentProvider(Documents.class, "com.example.documents");

        assertEquals(new File(harness.app.getCacheDir(), "report.pdf").getPath() + ",10", pick(harness));
        assertEquals("0123456789", FileUtils.readFileToString(new File(harness.app.getCacheDir(), "report.pdf"), StandardCharsets.UTF_8));

        Documents.shared = new File(harness.app.getFilesDir(), "empty.pdf");
        FileUtils.writeStringToFile(Documents.shared, "", StandardCharsets.UTF_8);
        assertEquals(new File(harness.app.getCacheDir(), "empty.pdf").getPath() + ",0", pick(harness));
    }

    private static String pick(AppHarness harness) {
        harness.exec("Test2", "pick", "[]", 300);
        String callbackId = harness.lastCallbackId();
        Intent chooser = shadowOf(harness.app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(harness.app).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.documents/doc/7")));
        PluginResult picked = harness.await(callbackId, 1, 2000);
        return picked == null ? null : picked.getStrMessage();
    }
}
