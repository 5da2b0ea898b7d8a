package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import excel.k12teacherapp.SarasMobileApp;

/**
 * Starts SarasMobileApp as the launcher does and runs plugin actions through Cordova's
 * PluginManager.exec, the call that the page's bridge makes; the results that the bridge would
 * hand to the page are recorded per callback id.
 */
public final class AppHarness {

    public final ActivityController<SarasMobileApp> controller;
    public final SarasMobileApp app;
    private final Map<String, List<PluginResult>> results = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();
    public final List<String> javascript = new CopyOnWriteArrayList<>();

    private AppHarness(Intent intent) {
        resetProcessState();
        controller = Robolectric.buildActivity(SarasMobileApp.class, intent).setup();
        app = controller.get();
        try {
            Field queueField = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
            queueField.setAccessible(true);
            queueField.set(app.appView, new NativeToJsMessageQueue() {
                @Override
                public void addPluginResult(PluginResult result, String callbackId) {
                    results.computeIfAbsent(callbackId, k -> new CopyOnWriteArrayList<>()).add(result);
                }

                @Override
                public void addJavaScript(String statement) {
                    javascript.add(statement);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each test starts the app as a fresh process would: no cached databases or singletons. */
    private static void resetProcessState() {
        excel.plugins.SQLitePlugin.dbmap.clear();
        excel.k12teacherapp.MyClassService.isMyClassServiceRunning = false;
        try {
            Field instance = excel.native_course_player.networkoperation.ScoDataSyncManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            for (String name : new String[]{"logFile", "timeLogFile"}) {
                Field file = excel.k12teacherapp.LogFile.class.getDeclaredField(name);
                file.setAccessible(true);
                file.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static AppHarness launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static AppHarness start(Intent intent) {
        return new AppHarness(intent);
    }

    /** Runs the action and waits up to timeoutMs for its first result (null if none came). */
    public PluginResult exec(String service, String action, String argsJson, long timeoutMs) {
        String callbackId = service + nextId.incrementAndGet();
        lastCallbackId = callbackId;
        app.appView.getPluginManager().exec(service, action, callbackId, argsJson);
        return await(callbackId, 1, timeoutMs);
    }

    public PluginResult exec(String service, String action, String argsJson) {
        return exec(service, action, argsJson, 5000);
    }

    private volatile String lastCallbackId;

    public String lastCallbackId() {
        return lastCallbackId;
    }

    /** Waits until the callback has at least count results and returns the last one. */
    public PluginResult await(String callbackId, int count, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            idle();
            List<PluginResult> list = results.get(callbackId);
            if (list != null && list.size() >= count) {
                return list.get(list.size() - 1);
            }
            sleep(20);
        } while (System.currentTimeMillis() < end);
        List<PluginResult> list = results.get(callbackId);
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public List<PluginResult> resultsFor(String callbackId) {
        return results.getOrDefault(callbackId, new CopyOnWriteArrayList<>());
    }

    public CordovaPlugin plugin(String service) {
        return app.appView.getPluginManager().getPlugin(service);
    }

    public String lastLoadedUrl() {
        return lastLoadedUrl(app);
    }

    /** Runs a plugin action in another Cordova screen (its results are not recorded). */
    public static void exec(CordovaActivity activity, String service, String action, String argsJson) {
        activity.appView.getPluginManager().exec(service, action, service + "-other", argsJson);
        idle();
    }

    public static String lastLoadedUrl(CordovaActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    public static WebView webView(CordovaActivity activity) {
        return (WebView) activity.appView.getEngine().getView();
    }

    /** Waits until the page was told to load a url containing the text. */
    public boolean awaitLoadedUrl(String text, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            idle();
            String url = lastLoadedUrl();
            if (url != null && url.contains(text)) {
                return true;
            }
            sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Waits until the page was sent a script (sendJavascript or a javascript: url) containing the text. */
    public boolean awaitJavascript(String text, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            idle();
            for (String statement : javascript) {
                if (statement.contains(text)) {
                    return true;
                }
            }
            String url = lastLoadedUrl();
            if (url != null && url.startsWith("javascript:") && url.contains(text)) {
                return true;
            }
            sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
