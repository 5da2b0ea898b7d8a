package excel.k12teacherapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.apache.cordova.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartLoadsSplashAndRegistersPlugins() {
        AppHarness harness = AppHarness.launch();
        System.out.println("SarasMobileApp loaded " + harness.lastLoadedUrl());
        assertEquals("file:///android_asset/www/layout/corporate/splash.html", harness.lastLoadedUrl());
        assertNotNull(harness.plugin("Downloader"));
        assertNotNull(harness.plugin("SQLitePlugin"));
        assertNotNull(harness.plugin("JCommunicatorPlugin"));
    }

    @Test
    public void pagesThatTheJavaCodeLoadsAreInTheAssets() throws Exception {
        AppHarness harness = AppHarness.launch();
        for (String page : new String[]{"notification", "DashboardNew", "Profile", "NetworkError", "TestReport",
                "testreviewpage", "CourseBrowsing"}) {
            harness.app.getAssets().open("www/layout/corporate/" + page + ".html").close();
        }
    }
}
