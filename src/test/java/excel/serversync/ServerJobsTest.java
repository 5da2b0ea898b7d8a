package excel.serversync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norratec.WebConstants;

import org.apache.cordova.AppHarness;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
    public void syncFillsTheUserAndTheLicenceRefusalReachesThePage() throws Exception {
        sync("[\"SERVER_TIME\",\"USER_DETAILS\"]");
        assertTrue(harness.awaitJavascript("syncCompleted()", 20000));
        JSONObject user = db.ExecQuery("select UserFullName, SchoolName from UserDetails where UserID='42'").getJSONObject(0);
        assertEquals("Asha Rao", user.getString("UserFullName"));
        assertEquals("Green Valley School", user.getString("SchoolName"));
        assertTrue(db.ExecQuery("select LastActivityTime from UserActivity where UserID='42'").length() == 1);

        sync("[\"LICENSE\"]");
        assertTrue(harness.awaitJavascript("syncLicenseExpired()", 20000));
    }

    @Test
    public void subjectsDisclaimersAndLearningToolsRunByName() throws Exception {
        sync("[\"SUBJECT_DETAILS\",\"DISCLAIMER\",\"LEARNING_TOOL\"]");
        assertTrue(harness.awaitJavascript("syncCompleted()", 20000));
        JSONObject subject = db.ExecQuery("select subjectname AS name, ClassSectionID AS section from Subject where UserID='42'").getJSONObject(0);
        assertEquals("Science", subject.getString("name"));
        assertEquals("CS1", subject.getString("section"));
        assertEquals("6", db.ExecQuery("select ClassName AS name from ClassSection where ClassSectionID='CS1'").getJSONObject(0).getString("name"));
        assertEquals("For classroom use only.", db.ExecQuery("select Description AS text from ContentDesclaimer").getJSONObject(0).getString("text"));
        assertEquals("India map", db.ExecQuery("select ResourceName AS name from Atlas").getJSONObject(0).getString("name"));
        assertEquals("Geometry", db.ExecQuery("select FolderName AS name from ToolboxChildNodes").getJSONObject(0).getString("name"));
    }

    @Test
    public void stepsBehindTheLicenceRunByName() throws Exception {
        sync("[\"CONTANCT_DETAILS\",\"NOTIFICATION_COUNT\"]");
        assertTrue(harness.awaitJavascript("syncCompleted()", 20000));
        assertEquals("help@greenvalley.example",
                db.ExecQuery("select Email from ContactsDetails").getJSONObject(0).getString("Email"));
        assertEquals("1", db.ExecQuery("select NotificationUnReadCount from NotificationCount where UserId='42'")
                .getJSONObject(0).getString("NotificationUnReadCount"));
    }
}
