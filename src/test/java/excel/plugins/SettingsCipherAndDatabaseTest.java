package excel.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.AppHarness;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;

import excel.k12teacherapp.EncryptionUtil;
import excel.k12teacherapp.sqliteHelper;
import excel.serversync.Constants;

@RunWith(RobolectricTestRunner.class)
public class SettingsCipherAndDatabaseTest {

    private AppHarness harness;

    @Before
    public void start() {
        harness = AppHarness.launch();
    }

    @Test
    public void settingsAreStoredEncryptedAndReadBack() throws Exception {
        PluginResult stored = harness.exec("StoreToSharedPreferences", "StoreServiceAndUserDetails",
                "[\"GetData\",\"http://127.0.0.1:1/Service.asmx\",\"XmlInputText\",\"42\",\"7\"]");
        assertEquals("Success", stored.getStrMessage());
        String raw = harness.app.getSharedPreferences("StoreServiceAndUserDetails", Context.MODE_PRIVATE)
                .getString("StoreServiceAndUserDetails", "");
        assertTrue(!raw.isEmpty() && !raw.contains("Service.asmx"));
        JSONObject read = Constants.getServiceAndUserDetailsDecrypt(harness.app);
        assertEquals("http://127.0.0.1:1/Service.asmx", read.getString("url"));
        assertEquals("42", read.getString("UserId"));

        harness.exec("StoreServerConfigDetailsForService", "StoreServerConfigDetailsForService",
                "[\"http://s/\",\"http://r/\",\"dl\",\"vd\",\"pvd\"]");
        SharedPreferences config = harness.app.getSharedPreferences("com.excel.k12teacherapp", Context.MODE_PRIVATE);
        assertEquals("http://r/", config.getString("com.excel.k12teacherapp.REPOSITORY_PATH", ""));

        harness.exec("GetSharedPrefValues", "Set_Teacher_Business_Id", "[\"B1\",\"LP9\",\"SD3\"]");
        PluginResult business = harness.exec("GetSharedPrefValues", "Get_Teacher_Business_Id", "[]");
        JSONObject ids = new JSONObject(business.getMessage());
        assertEquals("B1", ids.getString("TeacherConnect_BusinessIdentifier"));
        assertEquals("SD3", ids.getString("TeacherConnect_ScheduleDetailId"));

        harness.app.getSharedPreferences("TeacherConnectPreference", Context.MODE_PRIVATE).edit()
                .putString("SOCKET_SERVER_CONNECTION_STATUS", "connected").commit();
        assertEquals("connected", harness.exec("GetSocketServerConnectionStatus",
                "GetSocketServerConnectionStatus", "[]").getStrMessage());
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                harness.exec("StoreToSharedPreferences", "NoSuchAction", "[]").getStatus());
    }

    @Test
    public void encryptedValuesRoundTrip() throws Exception {
        PluginResult local = harness.exec("Downloader", "GetEncryptedLocalValues", "[[\"alpha\",\"béta 2\"]]");
        JSONArray cipherTexts = new JSONArray(local.getMessage());
        assertTrue(!cipherTexts.getString(0).contains("alpha"));
        PluginResult plain = harness.exec("Downloader", "GetDecryptedLocalValues", "[" + cipherTexts + "]");
        assertEquals(new JSONArray("[\"alpha\",\"béta 2\"]").toString(), plain.getMessage());

        PluginResult content = harness.exec("Downloader", "GetEncryptedValues", "[[\"page-7\"]]");
        String contentCipher = new JSONArray(content.getMessage()).getString(0);
        assertEquals("page-7", EncryptionUtil.getInstance().decryptAESDotNetCompatible(contentCipher));
    }

    @Test
    public void protectedContentIsDecryptedIntoTheCache() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory() + "/Android/data/"
                + harness.app.getPackageName(), 1000, 1000, 1000);
        File pkg = new File(harness.app.getFilesDir(), "content/pkg");
        File lesson = new File(pkg, "lesson1");
        lesson.mkdirs();
        byte[] secret = EncryptionUtil.getInstance().encryptFileAESDotNetCompatible(
                "<p>chapter one</p>".getBytes(StandardCharsets.UTF_8));
        FileUtils.writeByteArrayToFile(new File(lesson, "page.txt"), secret);
        File cache = new File("/data/data/" + harness.app.getPackageName() + "/cache/");
        try {
            String args = new JSONArray().put(new File(lesson, "page.txt").getPath())
                    .put(new File(pkg, "shell").getPath()).put(pkg.getPath()).put("Resource").toString();
            PluginResult result = harness.exec("Decryption", "Decryption", args, 10000);
            assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
            String path = result.getStrMessage();
            assertTrue(path, path.startsWith("file://" + cache.getPath()));
            File decrypted = new File(cache, "lesson1/page.txt");
            assertEquals("<p>chapter one</p>", FileUtils.readFileToString(decrypted, StandardCharsets.UTF_8));

            PluginResult missing = harness.exec("Decryption", "Decryption",
                    args.replace("page.txt", "absent.txt"), 10000);
            assertEquals("Failed to play content, file doesn't exists", missing.getStrMessage());
        } finally {
            FileUtils.deleteQuietly(cache);
        }
    }

    @Test
    public void pageAndNativeCodeShareTheDatabase() throws Exception {
        harness.exec("SQLitePlugin", "open", "[{\"name\":\"K12MyClass.db\"}]");
        String batch = "[{\"dbargs\":{\"dbname\":\"K12MyClass.db\"},\"executes\":[{\"qid\":\"1\","
                + "\"sql\":\"INSERT INTO UserDetails (UserID, UserName) VALUES (?, ?)\",\"params\":[\"5\",\"o'neil\"]}]}]";
        PluginResult inserted = harness.exec("SQLitePlugin", "executeSqlBatch", batch);
        assertEquals("success", new JSONArray(inserted.getMessage()).getJSONObject(0).getString("type"));

        JSONArray rows = new sqliteHelper(harness.app).ExecQuery("select UserName from UserDetails where UserID='5'");
        assertEquals("o'neil", rows.getJSONObject(0).getString("UserName"));

        new sqliteHelper(harness.app).ExecQuery("insert into LessonResources (resid, resname) values ('r1','Atoms')");
        String select = "[{\"dbargs\":{\"dbname\":\"K12MyClass\"},\"executes\":[{\"qid\":\"2\","
                + "\"sql\":\"SELECT resname FROM LessonResources WHERE resid = ?\",\"params\":[\"r1\"]},"
                + "{\"qid\":\"3\",\"sql\":\"SELECT nothere FROM LessonResources\",\"params\":[]}]}]";
        JSONArray answers = new JSONArray(harness.exec("SQLitePlugin", "executeSqlBatch", select).getMessage());
        assertEquals("Atoms", answers.getJSONObject(0).getJSONObject("result").getJSONArray("rows")
                .getJSONObject(0).getString("resname"));
        assertEquals("error", answers.getJSONObject(1).getString("type"));
    }
}
