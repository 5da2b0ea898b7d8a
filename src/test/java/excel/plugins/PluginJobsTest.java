package excel.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.AppHarness;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import excel.k12teacherapp.Constants;
import excel.myClass.R;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {

    private final AppHarness harness = AppHarness.launch();

    private void addViewer(Uri file, String mimeType) {
        addViewer(new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT).setDataAndType(file, mimeType));
    }

    private void addViewer(Intent view) {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "com.example.viewer.View";
        shadowOf(harness.app.getPackageManager()).addResolveInfoForIntent(view, viewer);
    }

    @Test
    public void storageChecksAndGuardedCleanUp() throws Exception {
        File present = new File(harness.app.getFilesDir(), "present.txt");
        FileUtils.writeStringToFile(present, "x", StandardCharsets.UTF_8);
        String both = new JSONArray().put(new JSONArray().put(present.getPath()).toString()).toString();
        assertEquals("Exist", harness.exec("Downloader", "CheckFileOrFolderExistance", both).getStrMessage());
        String withMissing = new JSONArray().put(new JSONArray().put(present.getPath())
                .put(present.getPath() + ".gone").toString()).toString();
        assertEquals("NotExist", harness.exec("Downloader", "CheckFileOrFolderExistance", withMissing).getStrMessage());

        JSONObject dirs = new JSONObject(harness.exec("Downloader",
                "GetInternalAndExternalStorageExtractedDirectory", "[]").getMessage());
        assertEquals(Constants.getInternalExtractedFolderPath(harness.app), dirs.getString("SCOPED_EXTRACTED_FOLDER_PATH"));

        String preloaded = Constants.getInternalPreLoadedContentFolderPath(harness.app);
        File inside = new File(preloaded, "class5/book.txt");
        FileUtils.writeStringToFile(inside, "x", StandardCharsets.UTF_8);
        File outside = new File(harness.app.getFilesDir(), "keep.txt");
        FileUtils.writeStringToFile(outside, "x", StandardCharsets.UTF_8);
        assertEquals(PluginResult.Status.ERROR.ordinal(), harness.exec("checkForUpdatedVersion",
                "deleteContentsAtPath", "[\"../../keep.txt\"]").getStatus());
        assertTrue(outside.exists());
        assertEquals("class5", harness.exec("checkForUpdatedVersion", "deleteContentsAtPath", "[\"class5\"]").getStrMessage());
        assertFalse(inside.exists());

        File moved = new File(Constants.EXTRACTED_FOLDER_PATH, "pkgA/index.html");
        FileUtils.writeStringToFile(moved, "x", StandardCharsets.UTF_8);
        assertEquals(Constants.getInternalExtractedFolderPath(harness.app),
                harness.exec("Downloader", "copyStorageToAppDirectory", "[]").getStrMessage());
        assertTrue(new File(Constants.getInternalExtractedFolderPath(harness.app), "pkgA/index.html").exists());
        assertFalse(moved.exists());
        File sameNameAsAFolder = new File(Constants.EXTRACTED_FOLDER_PATH, "pkgA");
        FileUtils.writeStringToFile(sameNameAsAFolder, "x", StandardCharsets.UTF_8);
        assertEquals(PluginResult.Status.ERROR.ordinal(), harness.exec("Downloader", "copyStorageToAppDirectory", "[]").getStatus());
        assertTrue(sameNameAsAFolder.exists());

        String repository = harness.exec("Downloader", "CheckAndCreatePreloadedContentRepository", "[\"\"]").getStrMessage();
        assertTrue(new File(repository, ".nomedia").exists());

        assertEquals(73, Integer.parseInt(harness.exec("checkForUpdatedVersion", "getAppVersionCode", "[]").getMessage()));
        PluginResult update = harness.exec("checkForUpdatedVersion", "checkForUpdatedVersion", "[74]");
        assertTrue(new JSONObject(update.getMessage()).getBoolean("isUpdateAvailable"));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
                harness.exec("checkForUpdatedVersion", "noSuchAction", "[]").getStatus());
    }

    @Test
    public void documentsAndMediaOpenInAViewer() throws Exception {
        File pdf = new File(harness.app.getFilesDir(), "notes.pdf");
        addViewer(Uri.parse("file://" + pdf.getPath()), "application/pdf");
        FileUtils.writeStringToFile(pdf, "%PDF-1.4", StandardCharsets.UTF_8);
        assertEquals("Success", harness.exec("OpenDoc", "openDoc",
                new JSONArray().put(pdf.getPath()).put("application/pdf").toString()).getStrMessage());
        Intent view = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("file://" + pdf.getPath(), view.getDataString());
        assertEquals("File not found", harness.exec("OpenDoc", "openDoc",
                "[\"/nowhere/x.pdf\",\"application/pdf\"]").getStrMessage());

        addViewer(Uri.parse("file://" + harness.app.getFilesDir() + "/splash.html"), "text/html");
        assertEquals("Success", harness.exec("OpenDoc", "openDoc",
                "[\"file:///android_asset/www/layout/corporate/splash.html\",\"text/html\"]").getStrMessage());
        assertTrue(new File(harness.app.getFilesDir(), "splash.html").exists());

        new File(android.os.Environment.getExternalStorageDirectory(), ".SarasRepository").mkdirs();
        new File(android.os.Environment.getDataDirectory(), ".SarasRepository").mkdirs();
        String help = harness.exec("OpenHelpSWF", "openDoc",
                "[\"file:///android_asset/www/layout/corporate/splash.html\",\"text/html\"]").getStrMessage();
        assertTrue(help, help.endsWith("/.SarasRepository/splash.html") && new File(help).exists());

        File song = new File(harness.app.getFilesDir(), "song.mp3");
        addViewer(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(song.getPath()), "audio/*"));
        FileUtils.writeStringToFile(song, "ID3", StandardCharsets.UTF_8);
        assertEquals("Success", harness.exec("MediaPlayer", "playAudio",
                new JSONArray().put(song.getPath()).toString()).getStrMessage());
        addViewer(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + harness.app.getFilesDir() + "/testpage.html"), "video/*"));
        assertEquals("Success", harness.exec("MediaPlayer", "playVideo",
                "[\"file:///android_asset/www/layout/corporate/testpage.html\"]").getStrMessage());
        addViewer(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://school.example/cell.mp3"), "audio/*"));
        assertEquals("Success", harness.exec("MediaPlayer", "playAudio", "[\"https://school.example/cell.mp3\"]").getStrMessage());
        addViewer(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:cell42")));
        assertEquals("Success", harness.exec("MediaPlayer", "playVideo",
                "[\"https://www.youtube.com/watch?v=cell42\"]").getStrMessage());
    }

    @Test
    public void serverTimeFollowsElapsedTime() throws Exception {
        harness.exec("GetRealElapsedTime", "SetServerTime", "[\"Mon, 07 Dec 2026 10:00:00 GMT\"]");
        JSONObject first = new JSONObject(harness.exec("GetRealElapsedTime", "GetCurrentServerTime", "[\"GMT\",0]").getMessage());
        SystemClock.setCurrentTimeMillis(SystemClock.currentThreadTimeMillis());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        JSONObject later = new JSONObject(harness.exec("GetRealElapsedTime", "GetCurrentServerTime", "[\"GMT\",0]").getMessage());
        assertEquals(1796637600000L, first.getLong("currentServerTime"));
        assertEquals(60000L, later.getLong("currentServerTime") - first.getLong("currentServerTime"));
    }

    @Test
    public void otherAppsAreLaunchedOrReportedAbsent() throws Exception {
        assertEquals("Application does not exists",
                harness.exec("StartSmartSchool", "StartSmartSchool", "[\"7\",\"srv\"]").getStrMessage());
        PackageInfo smartSchool = new PackageInfo();
        smartSchool.packageName = "com.excelreprotab7";
        shadowOf(harness.app.getPackageManager()).installPackage(smartSchool);
        assertEquals("success", harness.exec("StartSmartSchool", "StartSmartSchool", "[\"7\",\"srv\"]").getStrMessage());
        Intent started = shadowOf(harness.app).getNextStartedActivity();
        assertEquals("com.excelreprotab7.SarasMobileApp", started.getComponent().getClassName());

        harness.exec("Downloader", "launchOnlineVirtualClassroom", "[[\"9\",\"https://meet.example/abc\"]]");
        assertEquals("https://meet.example/abc", shadowOf(harness.app).getNextStartedActivity().getDataString());
        PluginResult zoom = harness.exec("Downloader", "launchOnlineVirtualClassroom", "[[\"2\",\"https://zoom.example/j/1\"]]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), zoom.getStatus());

        assertEquals("Success", harness.exec("BringAppToForeground", "BringAppToForeground", "[]").getStrMessage());
        assertEquals(harness.app.getComponentName(), shadowOf(harness.app.getApplication()).getNextStartedActivity().getComponent());
    }

    @Test
    public void openPageAndArAppsAreLaunchedOrFoundInTheStore() throws Exception {
        assertEquals("Success", harness.exec("RedirectToOpenPage", "open", "[]").getStrMessage());
        Intent openPage = shadowOf(harness.app.getApplication()).getNextStartedActivity();
        assertEquals("air.com.imfinity.openpage.AppEntry", openPage.getComponent().getClassName());

        harness.exec("openHtmlIFile", "OpenARFile", "[{\"lesson\":\"L1\"}]", 300);
        AppHarness.idle();
        assertTrue(shadowOf(harness.app).getNextStartedActivity().getDataString().contains("id=com.wizar.preprimaryoup"));
    }

    @Test
    public void smallServicesForThePage() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), harness.exec("ToastPlugin", "show", "[\"Saved\",0]").getStatus());
        assertEquals("Saved", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView1)).getText().toString());
        assertEquals("true", harness.exec("NetworkStatusPlugin", "check", "[]").getStrMessage());
        assertEquals("Success", harness.exec("StartCCCycles", "StartCCCycles", "[]").getStrMessage());
        harness.exec("Downloader", "CustomLog", "[\"page opened\",\"quiz saved\"]", 300);
        File log = new File(android.os.Environment.getExternalStorageDirectory(), "myClass/LogTraces/log.txt");
        for (int i = 0; i < 100 && !FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains("quiz saved"); i++) {
            AppHarness.sleep(20);
            AppHarness.idle();
        }
        assertTrue(FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains("page opened"));
        File db = harness.app.getDatabasePath("K12MyClass.db");
        new excel.k12teacherapp.sqliteHelper(harness.app).getDB("K12MyClass");
        assertEquals("Success", harness.exec("DBLogger", "DBLogger", new JSONArray().put(db.getPath()).put("dbcopy").toString()).getStrMessage());
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "dbcopy/001.db").exists());
        assertEquals(PluginResult.Status.OK.ordinal(), harness.exec("WifiIdentity", "ssid", "[]").getStatus());
        assertEquals("Success", harness.exec("StartMyClassService", "StartMyClassService", "[]").getStrMessage());
        assertEquals(excel.k12teacherapp.MyClassService.class.getName(),
                shadowOf(harness.app.getApplication()).getNextStartedService().getComponent().getClassName());
        java.util.List<String> declared = java.util.Arrays.asList(harness.app.getPackageManager().getPackageInfo(
                harness.app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        assertTrue(declared.containsAll(java.util.Arrays.asList(Downloader.storge_permissions_33)));
        shadowOf(harness.app.getApplication()).grantPermissions(Downloader.permissions());
        assertEquals(PluginResult.Status.OK.ordinal(), harness.exec("Downloader", "verifyStoragePermissions", "[]").getStatus());
        assertEquals(PluginResult.Status.ERROR.ordinal(), harness.exec("Downloader", "getTokenID", "[]").getStatus());

        Intent sso = new Intent(Intent.ACTION_MAIN).putExtra("TokenID", "tok9").putExtra("OrgCode", "44");
        AppHarness erp = AppHarness.start(sso);
        assertEquals("tok9~44", erp.exec("Downloader", "getTokenID", "[]").getStrMessage());

        Intent qr = new Intent(Intent.ACTION_VIEW, Uri.parse("k12teacherapp://open?action=passData&data=YXNzZXRJRD0xMjM0"));
        AppHarness scanned = AppHarness.start(qr);
        assertEquals("1234", scanned.exec("Downloader", "getAssetId", "[]").getStrMessage());
    }
}
