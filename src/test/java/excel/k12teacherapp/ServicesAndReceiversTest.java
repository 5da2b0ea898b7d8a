package excel.k12teacherapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.google.firebase.messaging.RemoteMessage;

import org.apache.cordova.AppHarness;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import excel.plugins.MyFirebaseInstanceIDService;
import excel.plugins.MyFirebaseMessagingService;
import excel.serversync.Constants;

@RunWith(RobolectricTestRunner.class)
public class ServicesAndReceiversTest {

    private final AppHarness harness = AppHarness.launch();

    @Test
    public void shutdownAndBootKeepTheServerClockAndStartTheTimers() {
        harness.exec("GetRealElapsedTime", "SetServerTime", "[\"Mon, 07 Dec 2026 10:00:00 GMT\"]");
        assertEquals(MyClassService.class.getName(),
                shadowOf(harness.app.getApplication()).getNextStartedService().getComponent().getClassName());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        SystemShutdownStartupReciever receiver = new SystemShutdownStartupReciever();
        receiver.onReceive(harness.app, new Intent("android.intent.action.ACTION_SHUTDOWN"));
        SharedPreferences timer = harness.app.getSharedPreferences("Timer", 0);
        assertEquals(30000L, timer.getLong("PreviousElapsedTime", 0));
        assertTrue(timer.getLong("LastShutDownTime", 0) > 0);

        receiver.onReceive(harness.app, new Intent("android.intent.action.BOOT_COMPLETED"));
        assertEquals(0L, timer.getLong("LastShutDownTime", -1));
        assertEquals(MyClassService.class.getName(),
                shadowOf(harness.app.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(harness.app.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(harness.app.getPackageName()), 0).size() > 0);
    }

    @Test
    public void syncBroadcastsAndConnectivityReachThePage() {
        Intent status = new Intent(Constants.SERVER_SYNC_BROADCAST)
                .putExtra("status", Constants.ServerSyncBroadcastAction.LICENSE_EXPIRED);
        harness.app.sendBroadcast(status);
        assertTrue(harness.awaitJavascript("syncLicenseExpired()", 2000));

        harness.app.sendBroadcast(new Intent(Constants.SERVER_SYNC_BROADCAST)
                .putExtra("status", Constants.ServerSyncBroadcastAction.SYNC_SUCCESS));
        assertTrue(harness.awaitJavascript("syncCompleted()", 2000));

        harness.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.idle();
        assertEquals("Connected to network", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushNotificationOnlyForTheLoggedInUserAndTokenReachesThePage() throws Exception {
        harness.exec("StoreToSharedPreferences", "UserLoginDetails", "[\"42\",\"1\"]");
        MyFirebaseMessagingService messaging = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager notifications = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);

        messaging.onMessageReceived(new RemoteMessage.Builder().setNotification("Quiz", "Due today")
                .addData("message", "{\"userId\":\"7\"}").build());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        messaging.onMessageReceived(new RemoteMessage.Builder().setNotification("Quiz", "Due today")
                .addData("message", "{\"userId\":\"42\"}").build());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(SarasMobileApp.class.getName(), tap.getComponent().getClassName());

        AppHarness opened = AppHarness.start(tap);
        assertNotNull(opened.lastLoadedUrl());

        harness.exec("FCMPlugin", "onTokenRefresh", "[]");
        String callbackId = harness.lastCallbackId();
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onNewToken("token-123");
        PluginResult token = harness.await(callbackId, 2, 2000);
        assertEquals("token-123", token.getStrMessage());
    }
}
