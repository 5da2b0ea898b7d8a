package excel.serversync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norratec.WebConstants;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.AppHarness;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import excel.download.DownloadConstants;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends WithSchoolServer {

    @Before
    public void loggedInUser() throws Exception {
        harness.exec("StoreToSharedPreferences", "UserLoginDetails", "[\"42\",\"1\"]");
        db.ExecQuery("insert into UserDetails (UserID, UserName, Password, isUserActive, IsERPLogin) values ('42','"
                + WebConstants.encryptSenData("asha") + "','" + WebConstants.encryptSenData("chalkboard7") + "','1','0')");
        db.ExecQuery("insert into OganizationDetails (UserID) values ('42')");
    }

    private void sync(String steps) {
        harness.exec("Downloader", "Sync", "[" + JSONObject.quote(steps) + ",1,0]", 300);
        runStartedSyncService();
    }

    private void runStartedSyncService() {
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            AppHarness.sleep(20);
            started = shadowOf(harness.app).getNextStartedService();
        }
        assertEquals(ServerSyncService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ServerSyncService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void soapCallAnswersTheDecryptedReplyAndReportsServerErrors() throws Exception {
        String envelope = DownloadConstants.constructSoapEnvelop("GetData", server.serviceUrl(), "XmlInputText",
                "<![CDATA[<XmlData><getContactsDetails><getContact/></getContactsDetails><isZipRequired>0</isZipRequired></XmlData>]]>");
        String args = new JSONArray().put(server.serviceUrl()).put("GetData").put("http://tempuri.org/GetData")
                .put(envelope).put("null").toString();
        PluginResult answer = harness.exec("WS1", "WS1", args, 10000);
        JSONObject reply = new JSONObject(answer.getMessage());
        assertTrue(reply.getString("response"), reply.getString("response").contains("OUPIAddress=\"12 Lake Road, Pune\""));
        assertEquals("getContactsDetails", new JSONObject().put("x", server.requests.get(0)[1]).getString("x")
                .replaceAll("(?s).*<(getContactsDetails)>.*", "$1"));

        server.failWithStatus = 500;
        assertEquals(PluginResult.Status.ERROR.ordinal(), harness.exec("WS1", "WS1", args, 10000).getStatus());
    }

    @Test
    public void restCallAndChunkedFileUpload() throws Exception {
        String rest = new JSONArray().put(server.serviceUrl().replace("Service.asmx", "api/time")).put("GET").put("").put("").toString();
        JSONObject time = new JSONObject(harness.exec("WS1", "RestWebService", rest, 10000).getMessage());
        assertEquals("200", time.getString("responseCode"));
        assertTrue(time.getString("ServerDateTime").endsWith("GMT"));

        File essay = new File(harness.app.getFilesDir(), "essay.txt");
        byte[] content = new byte[40000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i % 251);
        }
        FileUtils.writeByteArrayToFile(essay, content);
        String upload = new JSONArray().put(server.serviceUrl().replace("Service.asmx", "")).put(essay.getPath()).put("0").toString();
        harness.exec("WS1", "OUPIFileUpload", upload, 300);
        String callbackId = harness.lastCallbackId();
        PluginResult done = null;
        for (int i = 0; i < 200 && (done == null || done.getStatus() == PluginResult.Status.NO_RESULT.ordinal()); i++) {
            done = harness.await(callbackId, 1, 50);
        }
        assertEquals(PluginResult.Status.OK.ordinal(), done.getStatus());
        assertArrayEquals(content, server.uploads.get("essay.txt").toByteArray());
    }

    @Test
    public void noNetworkAndABadReplyAreReported() throws Exception {
        server.badReply = true;
        sync("[\"CONTANCT_DETAILS\"]");
        assertTrue(harness.awaitJavascript("errorLogPopUp(", 20000));
        assertEquals(0, db.ExecQuery("select ID from ContactsDetails").length());

        android.net.ConnectivityManager manager = (android.net.ConnectivityManager)
                harness.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        String args = new JSONArray().put(server.serviceUrl()).put("GetData").put("http://tempuri.org/GetData")
                .put("<x/>").put("null").toString();
        assertEquals(PluginResult.Status.ERROR.ordinal(), harness.exec("WS1", "WS1", args, 10000).getStatus());
    }

    @Test
    public void runningWorkIsCancelledOrStopped() throws Exception {
        assertEquals("ALREADY_CANCELLED", new JSONObject(harness.exec("WS1", "cancel", "[\"no-task\"]").getMessage()).getString("Status"));
        assertEquals("ALREADY_CANCELLED", new JSONObject(harness.exec("Downloader", "cancelFile",
                "[\"\",\"\",\"\",\"\",\"no-task\"]").getMessage()).getString("Status"));
        assertEquals(PluginResult.Status.OK.ordinal(), harness.exec("Downloader", "stopServerSyncService", "[]").getStatus());
        assertEquals(ServerSyncService.class.getName(), shadowOf(harness.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void syncFillsTheUserAndTheLicenceRefusalReachesThePage() throws Exception {
        sync("[\"SERVER_TIME\",\"USER_DETAILS\"]");
        assertTrue(harness.awaitJavascript("syncCompleted()", 20000));
        JSONObject user = db.ExecQuery("select UserFullName, SchoolName from UserDetails where UserID='42'").getJSONObject(0);
        assertEquals("Asha Rao", user.getString("UserFullName"));
        assertEquals("Green Valley School", user.getString("SchoolName"));
        assertTrue(db.ExecQuery("select LastActivityTime from UserActivity where UserID='42'").length() == 1);

        sync("[\"ALL\"]");
        assertTrue(harness.awaitJavascript("syncLicenseExpired()", 20000));
    }

    @Test
    public void subjectsDisclaimersAndLearningToolsRunByName() throws Exception {
        sync("[\"SUBJECT_DETAILS\",\"DISCLAIMER\",\"LEARNING_TOOL\"]");
        assertTrue(harness.awaitJavascript("syncCompleted()", 20000));
        assertEquals("Science", value("select subjectname from Subject where UserID='42'"));
        assertEquals("CS1", value("select ClassSectionID from Subject where UserID='42'"));
        assertEquals("6", value("select ClassName from ClassSection where ClassSectionID='CS1'"));
        assertEquals("For classroom use only.", value("select Description from ContentDesclaimer"));
        assertEquals("India map", value("select ResourceName from Atlas"));
        assertEquals("Geometry", value("select FolderName from ToolboxChildNodes"));
    }

    @Test
    public void firstDownloadOfAClassFillsItsSubjectContent() throws Exception {
        db.ExecQuery("insert into Subject (ClassId, planclasid, UserID, orderId, subjectname) values ('6','301','42','1','Science')");
        db.ExecQuery("insert into LicenseTracking (ClassId, SubjectID, UserID, isUserTaged, Downloaded) values ('6','301','42','1','0')");
        db.ExecQuery("insert into LessonPlanAsset (LessonPlanId, LessonPlanname, UserId) values ('LP-100','Looking at cells','7')");
        harness.exec("Downloader", "getDownloadedSubjectStatus", "[\"6\"]", 300);
        runStartedSyncService();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (db.ExecQuery("select ID from PrepackgedLessonPlanDownload").length() == 0
                || db.ExecQuery("select ID from PrepackgedTestDownload").length() == 0)) {
            AppHarness.idle();
            AppHarness.sleep(50);
        }
        assertEquals("Cells", value("select TopicTitle from Topic where TopicID='401'"));
        assertEquals("A7", value("select assetId from LessonResources where resid='LR1' or assetId='A7'"));
        assertEquals("Cells quiz", value("select TestName from Tests_metadata"));
        assertEquals("Looking at cells", value("select LessonPlanname from LessonPlanAsset where LessonPlanId='LP-100' and UserId='42'"));
        assertEquals("1", value("select Downloaded from PrepackgedLessonPlanDownload where ClassId='6' and PlanClassId='301'"));
        assertEquals("1", value("select Downloaded from PrepackgedTestDownload where ClassId='6' and PlanClassId='301'"));
    }

    @Test
    public void stepsBehindTheLicenceRunByName() throws Exception {
        sync("[\"CONTANCT_DETAILS\",\"NOTIFICATION_COUNT\"]");
        assertTrue(harness.awaitJavascript("syncCompleted()", 20000));
        assertEquals("help@greenvalley.example",
                value("select Email from ContactsDetails"));
        assertEquals("1", value("select NotificationUnReadCount from NotificationCount where UserId='42'"));
    }
}
