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
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.google.firebase.messaging.RemoteMessage;

import org.apache.cordova.AppHarness;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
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

    private boolean awaitRows(sqliteHelper db, String query, int rows) {
        for (int i = 0; i < 200; i++) {
            AppHarness.idle();
            if (db.ExecQuery(query).length() == rows) {
                return true;
            }
            AppHarness.sleep(20);
        }
        return false;
    }

    @Test
    public void periodTimersFireBeforeAtAndAfterAPeriod() throws Exception {
        harness.exec("GetRealElapsedTime", "SetServerTime", "[\"Mon, 07 Dec 2026 10:00:00 GMT\"]");
        Intent start = shadowOf(harness.app.getApplication()).getNextStartedService();
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.US);
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US);
        day.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        time.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        long begins = 1796637600000L + 120000, ends = begins + 40 * 60000;
        sqliteHelper db = new sqliteHelper(harness.app);
        db.ExecQuery("insert into TimeTableSchedules (ScheduleDetailId, LessonPlanAssetId, ClassSecName, StartDate, StartTime,"
                + " EndTime, ResourceDownloaded) values ('SD7','LP-100','6 B','" + day.format(begins) + "','"
                + time.format(begins) + "','" + time.format(ends) + "','0')");
        java.io.File resources = new java.io.File(harness.app.getFilesDir(), "period/SD7");
        org.apache.commons.io.FileUtils.writeStringToFile(new java.io.File(resources, "leaf.pdf"), "%PDF", "UTF-8");
        db.ExecQuery("insert into LessonResources (LessonPlanAssetId, ScheduleDetailId, ExtractedDirPath, resname) values"
                + " ('LP-100','SD7','" + resources.getPath() + "','Leaf worksheet')");
        SarasMobileApp.active = false;

        Robolectric.buildService(MyClassService.class, start).create().startCommand(0, 1);
        String cycles = "select lastTriggeredCycle from LastScheduleCycles where ScheduleDetailId='SD7'";
        AppHarness.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(95));
        assertTrue(awaitRows(db, cycles + " and lastTriggeredCycle='CDST'", 1));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(awaitRows(db, cycles + " and lastTriggeredCycle='PST'", 1));
        assertEquals("6 B", harness.app.getSharedPreferences("TeacherConnectPreference", 0)
                .getString("TeacherConnect_BusinessIdentifier", ""));
        Intent dashboard = shadowOf(harness.app.getApplication()).getNextStartedActivity();
        assertEquals("Dashboard.html", dashboard.getStringExtra("PST"));

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(41));
        assertTrue(awaitRows(db, cycles, 0));
        assertEquals(0, db.ExecQuery("select ID from LessonResources where ScheduleDetailId='SD7'").length());
        assertTrue(!resources.exists());
    }

    @Test
    public void testReminderOpensTheDialogAndItsAlertIsStored() throws Exception {
        // The service checks every 20 s (wall clock) for a test exactly five minutes ahead; one of
        // these two reminders is five minutes after the minute of its first or second check.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd/MM/yyyy hh:mm a", java.util.Locale.US);
        for (int check = 1; check <= 2; check++) {
            String when = format.format(new java.util.Date(System.currentTimeMillis() + check * 20000L + 5 * 60000L));
            assertEquals("Success", harness.exec("SyncEventsUsingServicePlugin", "syncEventsUsingService",
                    new org.json.JSONArray().put("Algebra quiz#" + when + "#" + when).put("SU4").put("AS9").put("Test").put("SC2").toString())
                    .getStrMessage());
        }
        Intent service = shadowOf(harness.app.getApplication()).getNextStartedService();
        assertEquals(NotifyService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(NotifyService.class, service).create().startCommand(0, 1);

        Intent dialog = null;
        for (int i = 0; i < 500 && dialog == null; i++) {
            AppHarness.sleep(100);
            AppHarness.idle();
            dialog = shadowOf(harness.app.getApplication()).getNextStartedActivity();
        }
        assertEquals(AssignmentDialog.class.getName(), dialog.getComponent().getClassName());
        AssignmentDialog ignored = Robolectric.buildActivity(AssignmentDialog.class, dialog).setup().get();
        ignored.findViewById(excel.myClass.R.id.btnIgnore).performClick();
        assertTrue(ignored.isFinishing());
        AssignmentDialog prompt = Robolectric.buildActivity(AssignmentDialog.class, dialog).setup().get();
        assertEquals("Take Algebra quiz", ((android.widget.TextView) prompt.findViewById(excel.myClass.R.id.TestName)).getText().toString());
        android.widget.Button go = prompt.findViewById(excel.myClass.R.id.btnGoToAssignments);
        assertEquals("Go To Test", go.getText().toString());
        go.performClick();
        assertEquals(SarasMobileApp.class.getName(), shadowOf(prompt).getNextStartedActivity().getComponent().getClassName());
        String alerts = harness.exec("NotificationLStorage", "read", "[]").getMessage();
        assertTrue(alerts, alerts.contains("AS9"));

        DatabaseHandler reminders = new DatabaseHandler(harness.app);
        reminders.onUpgrade(reminders.getWritableDatabase(), 1, 2);
        assertEquals("[]", reminders.selectFromAlertNotificationTable().toString());
    }

    @Test
    public void liveClassMessagesGoToAndComeFromTheClassSocket() throws Exception {
        stubs.socket.ClassSocketServer socketServer = new stubs.socket.ClassSocketServer(1989);
        try {
            harness.exec("dynamicSocketConnection", "dynamicSocketConnection", "[\"127.0.0.1\"]");
            assertTrue(harness.awaitJavascript("onConnectionStatusReceived(\"Connected\")", 15000));
            assertEquals("Connected", harness.exec("GetSocketServerConnectionStatus", "GetSocketServerConnectionStatus", "[]").getStrMessage());
            assertEquals(PluginResult.Status.OK.ordinal(), harness.exec("BindUniqIdToSocket", "BindUniqIdToSocket",
                    "[\"6 B\",\"42\",\"LP-100\",\"SD7\"]").getStatus());
            harness.exec("SendSocketMessage", "SendMessage", "[\"{\\\"action\\\":\\\"quiz\\\",\\\"id\\\":3}\"]");
            assertTrue(harness.awaitJavascript("onDataSent({\"action\":\"ack\"})", 5000));
            for (int i = 0; i < 200 && !String.join(" ", socketServer.received).contains("\"action\":\"quiz\""); i++) {
                AppHarness.sleep(20);
            }
            assertTrue(String.join(" ", socketServer.received).contains("\"businessIdentifier\":\"6 B\""));
            assertTrue(String.join(" ", socketServer.received).contains("\"action\":\"quiz\""));

            socketServer.broadcast("{\"action\":\"handRaised\"}");
            assertTrue(harness.awaitJavascript("onDataReceived({\"action\":\"handRaised\"})", 5000));
        } finally {
            socketServer.stop();
        }
    }

    @Test
    public void countdownReceiversReArmThemselves() {
        android.app.AlarmManager alarms = (android.app.AlarmManager) harness.app.getSystemService(Context.ALARM_SERVICE);
        new CDTreceiver().onReceive(harness.app, new Intent("packagename.ACTION"));
        assertEquals(CDTreceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
        new CDETreceiver().onReceive(harness.app, new Intent("packagename.ACTION"));
        assertEquals(CDETreceiver.class.getName(), shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
        new CDSTreceiver().onReceive(harness.app, new Intent());
        new PhoneCall().onReceive(harness.app, new Intent("android.intent.action.PHONE_STATE")
                .putExtra(android.telephony.TelephonyManager.EXTRA_STATE, android.telephony.TelephonyManager.EXTRA_STATE_RINGING));
    }

    @Test
    public void syncBroadcastsAndConnectivityReachThePage() throws Exception {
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

        harness.exec("GetRealElapsedTime", "SetServerTime", "[\"Mon, 07 Dec 2026 10:00:00 GMT\"]");
        org.robolectric.android.controller.ServiceController<MyClassService> service = Robolectric.buildService(
                MyClassService.class, shadowOf(harness.app.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        sqliteHelper db = new sqliteHelper(harness.app);
        db.ExecQuery("insert into Test (TestId, TestName, SubmittedNoStuds) values ('T1','Cells quiz','2')");
        db.ExecQuery("insert into TestReportUserDetails (TestId, UploadedStatus) values ('T1','" + ReviewUploader.NOT_UPLOADED + "')");
        assertTrue(reviewPromptOnReconnect());
        db.ExecQuery("delete from TestReportUserDetails");
        db.ExecQuery("insert into Assignment (AssignmentId, AssignmentName, SubmittedNoStuds) values ('SC1','Leaves','3')");
        db.ExecQuery("insert into AssignmentReportUserDetails (AssignmentId, UploadedStatus) values ('SC1','" + ReviewUploader.NOT_UPLOADED + "')");
        assertTrue(reviewPromptOnReconnect());

        ConnectivityManager manager = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).clearAllNetworks();
        shadowOf(manager).setActiveNetworkInfo(null);
        ShadowToast.reset();
        harness.javascript.clear();
        harness.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED)));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(harness.javascript.isEmpty());

        harness.controller.pause().stop().destroy();
        service.destroy();
        assertTrue(shadowOf(harness.app.getApplication()).getReceiversForIntent(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    private boolean reviewPromptOnReconnect() {
        harness.javascript.clear();
        harness.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 50; i++) {
            AppHarness.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (harness.awaitJavascript("ReviewUploadPopup();", 1)) {
                return true;
            }
        }
        return false;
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
