package excel.serversync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.apache.cordova.AppHarness;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import excel.k12teacherapp.ErrorLogInformation;
import excel.k12teacherapp.SendApplictionUsageTrackingDetails;

@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest extends WithSchoolServer {

    private boolean awaitRequest(String text, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            AppHarness.idle();
            for (String[] request : server.requests) {
                if (request[1].contains(text)) {
                    return true;
                }
            }
            AppHarness.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private boolean awaitEmpty(String query, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            AppHarness.idle();
            if (db.ExecQuery(query).length() == 0) {
                return true;
            }
            AppHarness.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @Test
    public void scoTrackingIsStoredThenUploadedAndCleared() throws Exception {
        db.ExecQuery("insert into LessonResources (UserId, assetId, packageAssetId, contentStructureAssestId, PlanClassId)"
                + " values ('42','S5','P9','C3','PC1')");
        assertEquals(null, harness.exec("JCommunicatorPlugin", "init", "[]", 200));
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                harness.exec("JCommunicatorPlugin", "initResourceParams", "[\"42\",\"SU1\",\"missing\"]").getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(),
                harness.exec("JCommunicatorPlugin", "initResourceParams", "[\"42\",\"SU1\",\"S5\"]").getStatus());
        harness.exec("JCommunicatorPlugin", "setSco", "[\"cmi.core.lesson_status\",\"completed\"]");
        harness.exec("JCommunicatorPlugin", "setSco", "[\"cmi.core.score.raw\",\"85\"]");
        harness.exec("JCommunicatorPlugin", "setSco", "[\"cmi.core.lesson_location\",\"page4\"]");
        harness.exec("JCommunicatorPlugin", "setSco", "[\"cmi.suspend_data\",\"q1=a\"]");
        harness.exec("JCommunicatorPlugin", "insertSessionData", "[]", 300);
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
                harness.exec("JCommunicatorPlugin", "noSuchAction", "[]").getStatus());
        AppHarness.sleep(500);
        String track = harness.exec("JCommunicatorPlugin", "loadUserTrackData", "[]", 3000).getStrMessage();
        assertTrue(track, track.contains("completed"));
        assertEquals("completed", harness.exec("JCommunicatorPlugin", "getSco", "[\"cmi.core.lesson_status\"]").getStrMessage());
        assertEquals("85", harness.exec("JCommunicatorPlugin", "getSco", "[\"cmi.core.score.raw\"]").getStrMessage());
        assertEquals("page4", harness.exec("JCommunicatorPlugin", "getSco", "[\"cmi.core.lesson_location\"]").getStrMessage());
        assertEquals("q1=a", harness.exec("JCommunicatorPlugin", "getSco", "[\"cmi.suspend_data\"]").getStrMessage());

        harness.exec("JCommunicatorPlugin", "finish", "[]", 300);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(awaitRequest("<UserProgressInfo>", 10000));
        assertTrue(awaitEmpty("select id from scoUploadableData", 10000));
    }

    @Test
    public void usageTrackingIsSentOnReconnectAndCleared() throws Exception {
        db.ExecQuery("insert into ApplicationUsageTracking (UserId, ModuleId, ParentId, StartDateTime, EndDateTime)"
                + " values ('42','M3','0','2026-12-07 10:00:00','2026-12-07 10:05:00')");
        harness.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.idle();
        harness.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.idle();
        Intent started = shadowOf(harness.app).getNextStartedService();
        assertEquals(SendApplictionUsageTrackingDetails.class.getName(), started.getComponent().getClassName());
        IntentService service = Robolectric.buildIntentService(SendApplictionUsageTrackingDetails.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        assertTrue(awaitRequest("moduleId='M3'", 10000));
        assertTrue(awaitEmpty("select ID from ApplicationUsageTracking", 10000));
    }

    @Test
    public void offlineReviewsAreUploadedAndMarked() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) harness.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        db.ExecQuery("insert into AssignmentReportUserDetails (AssignmentId, MarksSecured, Remarks, ScheduleUserID, StudentID, UserID, UploadedStatus)"
                + " values ('SC1','8','Neat work','SU9','77','42','0')");
        harness.exec("StartReviewUploader", "StartReviewUploader", "[\"SC1\",\"\",\"\"]");
        Intent started = shadowOf(harness.app).getNextStartedService();
        assertEquals(excel.k12teacherapp.ReviewUploader.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(excel.k12teacherapp.ReviewUploader.class, started).create().startCommand(0, 1);
        assertTrue(awaitRequest("Neat work", 10000));
        assertTrue(awaitEmpty("select ID from AssignmentReportUserDetails where UploadedStatus='0'", 10000));
        assertEquals("Reviewed", value("select ResultStat from AssignmentReportUserDetails"));
    }

    @Test
    public void errorLogIsReported() throws Exception {
        String info = new JSONArray().put("{\"Error_Message\":\"disk full\",\"Module\":\"Tests\"}").toString();
        assertEquals("errorsReported", harness.exec("Downloader", "getErrorLogInfo", new JSONArray().put(info).toString()).getStrMessage());
        Intent started = shadowOf(harness.app).getNextStartedService();
        assertEquals(ErrorLogInformation.class.getName(), started.getComponent().getClassName());
        IntentService service = Robolectric.buildIntentService(ErrorLogInformation.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        assertTrue(awaitRequest("disk full", 10000));
    }
}
