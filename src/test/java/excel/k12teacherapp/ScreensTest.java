package excel.k12teacherapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.cordova.AppHarness;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import excel.filebrowser.FilePicker;
import excel.myClass.R;
import imf.mob.purger.RecentActivityPurger1;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final AppHarness harness = AppHarness.launch();

    private <T extends android.app.Activity> T open(Class<T> type) {
        Intent next = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** An image button's art: its own image for the normal and for the pressed state. */
    private static void assertArt(android.view.View button, int normal, int pressed) {
        android.graphics.drawable.Drawable art = ((android.widget.ImageButton) button).getBackground();
        art.setState(new int[]{android.R.attr.state_pressed});
        assertEquals(pressed, shadowOf(art.getCurrent()).getCreatedFromResId());
        art.setState(new int[0]);
        assertEquals(normal, shadowOf(art.getCurrent()).getCreatedFromResId());
    }

    @Test
    public void contentViewerShowsAnImageAndReportsTheTimeSpent() throws Exception {
        File image = new File(harness.app.getFilesDir(), "leaf.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        harness.exec("openHtmlIFile", "openHtmlIFile",
                new JSONArray().put(image.getPath()).put("png").put("42").put("9").put("A7").put("Leaf").toString(), 300);
        String callbackId = harness.lastCallbackId();
        LauncherActivity viewer = open(LauncherActivity.class);
        ImageView shown = viewer.findViewById(R.id.imageView);
        assertNotNull(((BitmapDrawable) shown.getDrawable()).getBitmap());

        viewer.findViewById(R.id.closeBtn).performClick();
        PluginResult tracked = harness.await(callbackId, 1, 3000);
        JSONObject history = new JSONObject(tracked.getStrMessage());
        assertEquals("A7", history.getString("assetID"));
    }

    @Test
    public void contentViewerPlaysVideoHtmlAudioAndPdf() throws Exception {
        File page = new File(harness.app.getFilesDir(), "lesson/index.html");
        page.getParentFile().mkdirs();
        new FileOutputStream(page).close();
        String[][] kinds = {{page.getPath(), ".html"}, {"/content/clip.mp4", ".mp4"}, {"/content/talk.mp3", "mp3"},
                {"file://" + harness.app.getFilesDir() + "/missing.pdf", "pdf"}};
        for (String[] kind : kinds) {
            harness.exec("openHtmlIFile", "openHtmlIFile",
                    new JSONArray().put(kind[0]).put(kind[1]).put("42").put("9").put("A7").put("R").toString(), 300);
            LauncherActivity viewer = open(LauncherActivity.class);
            switch (kind[1]) {
                case ".html":
                    org.robolectric.shadows.ShadowWebView web = shadowOf((android.webkit.WebView) viewer.findViewById(R.id.webView));
                    assertEquals("file:///android_asset/www/content_loader/interactivityLoader.html", web.getLastLoadedUrl());
                    harness.app.getAssets().open("www/content_loader/interactivityLoader.html").close();
                    assertEquals(page.getPath(), ((LauncherActivity.InteractivityWrapper) web.getJavascriptInterface("MobileInterface")).getUrl());
                    android.webkit.WebSettings settings = ((android.webkit.WebView) viewer.findViewById(R.id.webView)).getSettings();
                    assertTrue(!settings.getAllowFileAccessFromFileURLs() && !settings.getAllowUniversalAccessFromFileURLs());
                    assertArt(viewer.findViewById(R.id.closeBtn), R.drawable.close_normal, R.drawable.close_pressed);
                    break;
                case ".mp4":
                    Intent video = shadowOf(viewer).getNextStartedActivity();
                    assertEquals("/content/clip.mp4", video.getStringExtra("resourceName"));
                    Robolectric.buildActivity(com.velvator.audiovideo.FullScreenVideoActivity.class, video).setup();
                    break;
                case "mp3":
                    assertEquals(android.view.View.VISIBLE, viewer.findViewById(R.id.audioContainer).getVisibility());
                    break;
                default:
                    assertEquals(android.view.View.VISIBLE, viewer.findViewById(R.id.pdfLayout).getVisibility());
            }
        }
    }

    @Test
    public void printScreenPostsTheFormAndPrints() throws Exception {
        harness.exec("Downloader", "launchAndPrintAssessmentsQuestionPaper",
                "[[\"http://127.0.0.1:1/print\",\"a=1\",\"cfg\",\"Paper.pdf\"]]", 300);
        LaunchAndPrintActivity print = open(LaunchAndPrintActivity.class);
        String page = shadowOf((android.webkit.WebView) print.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("action='http://127.0.0.1:1/print'") && page.contains("value= 'a=1'"));
        assertArt(print.findViewById(R.id.printBtn), R.drawable.print_normal, R.drawable.print_pressed);
        assertArt(print.findViewById(R.id.closeBtn), R.drawable.close_normal, R.drawable.close_pressed);
        print.findViewById(R.id.printBtn).performClick();
        print.findViewById(R.id.closeBtn).performClick();
        assertTrue(print.isFinishing());
    }

    @Test
    public void lockdownBrowserTakesOverHomeAndLoadsTheTestPage() {
        assertEquals("Success", harness.exec("DisableKeyguard", "SET", "[]").getStrMessage());
        open(UADP.class);
        PackageManager packageManager = harness.app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(
                new ComponentName(harness.app, SecureBrowser.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(
                new ComponentName(harness.app, PhoneCall.class)));

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = 5;
        shadowOf((ActivityManager) harness.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        packageManager.setComponentEnabledSetting(new ComponentName(harness.app, RecentActivityPurger1.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        SecureBrowser browser = Robolectric.buildActivity(SecureBrowser.class).setup().get();
        assertEquals(Constants.TESTPAGE_URL, AppHarness.lastLoadedUrl(browser));

        android.content.pm.ResolveInfo otherHome = new android.content.pm.ResolveInfo();
        otherHome.activityInfo = new android.content.pm.ActivityInfo();
        otherHome.activityInfo.packageName = "com.example.home";
        otherHome.activityInfo.name = "com.example.home.HomeScreen";
        shadowOf(packageManager).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), otherHome);
        Robolectric.buildActivity(UADP.class).setup();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(
                new ComponentName(harness.app, ClearGuide.class)));
    }

    @Test
    public void lockdownExitReturnsThroughTheExitScreens() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        shadowOf((ActivityManager) harness.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        PackageManager packageManager = harness.app.getPackageManager();
        for (Class<?> component : new Class<?>[]{SecureBrowser.class, RecentActivityPurger1.class}) {
            packageManager.setComponentEnabledSetting(new ComponentName(harness.app, component),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        Constants.FLAG = 0;
        SecureBrowser browser = Robolectric.buildActivity(SecureBrowser.class).setup().get();
        AppHarness.exec(browser, "finishSecuredBrowser", "exit", "[]");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packageManager.getComponentEnabledSetting(
                new ComponentName(harness.app, SecureBrowser.class)));
        Intent next = shadowOf(browser).getNextStartedActivity();
        assertEquals(NewSecureBrowser.class.getName(), next.getComponent().getClassName());
        assertTrue(AppHarness.lastLoadedUrl(Robolectric.buildActivity(NewSecureBrowser.class, next).setup().get())
                .endsWith("CourseBrowsing.html"));
        assertTrue(AppHarness.lastLoadedUrl(Robolectric.buildActivity(excel.k12teacherapp.Test.class).setup().get()).endsWith("TestReport.html"));
        ExitFromSecureBrowser exit = Robolectric.buildActivity(ExitFromSecureBrowser.class).setup().get();
        assertTrue(AppHarness.lastLoadedUrl(exit).endsWith("CourseBrowsing.html"));
        assertNotNull(shadowOf(AppHarness.webView(exit)).getJavascriptInterface("ExitAppPlugin"));
    }

    @Test
    public void legacyBrowsersOpen() {
        FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class).setup().get();
        assertNotNull(explorer.getListView().getAdapter());
        excel.filebrowser.MainActivity demo = Robolectric.buildActivity(excel.filebrowser.MainActivity.class).setup().get();
        demo.findViewById(R.id.browse).performClick();
        assertEquals(FilePicker.class.getName(), shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void filePickerAnswersTheCheckedFile() throws Exception {
        File folder = new File(harness.app.getFilesDir(), "uploads");
        folder.mkdirs();
        new File(folder, "homework.pdf").createNewFile();
        harness.exec("ReferToSdCardPath", "ReferToSdCardPath", "[]", 300);
        String callbackId = harness.lastCallbackId();
        Intent next = shadowOf(harness.app).getNextStartedActivity();
        next.putExtra(FilePicker.EXTRA_FILE_PATH, folder.getPath());
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, next).setup().get();
        ListView list = picker.getListView();
        shadowOf(list).populateItems();
        CheckBox box = list.getChildAt(0).findViewById(R.id.check_box);
        assertEquals("homework.pdf", ((TextView) list.getChildAt(0).findViewById(R.id.file_picker_text)).getText().toString());
        box.setChecked(true);
        ((Button) picker.findViewById(R.id.ok_button)).performClick();
        assertEquals(new File(folder, "homework.pdf").getAbsolutePath(), harness.await(callbackId, 1, 2000).getStrMessage());
    }
}
