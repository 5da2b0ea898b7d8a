package excel.serversync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.AppHarness;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest extends WithSchoolServer {

    private String download(String zip, String details) {
        return new JSONArray().put(server.repositoryUrl() + "content/" + zip).put("dl").put(zip).put("true")
                .put(details).put(0).put(0).put("").put("").put("").toString();
    }

    @Test
    public void packageIsUnpackedAndItsResourceRowUpdated() throws Exception {
        db.ExecQuery("insert into LessonResources (assetId, resname, Downloaded) values ('A7','Cells','0')");
        harness.exec("Downloader", "downloadFile", download("A7.zip", "[\"A7\",\"1\",0,\"teacher\",\".xml\",\"\",\"\",\"\"]"), 300);
        assertTrue(harness.awaitJavascript("onDBRefresh", 10000));
        JSONObject row = db.ExecQuery("select respath, Downloaded from LessonResources where assetId='A7'").getJSONObject(0);
        assertEquals("1", row.getString("Downloaded"));
        assertEquals("<h1>The cell</h1>", FileUtils.readFileToString(new File(row.getString("respath")), StandardCharsets.UTF_8));
    }

    @Test
    public void testPackageStoresItsSectionsQuestionsAndChoices() throws Exception {
        PluginResult done = harness.exec("Downloader", "downloadFile", download("T5.zip", "[\"T5\",\"1\",0,\"teacher\",\".xml\",\"\",\"\",\"\"]"), 15000);
        assertEquals("true", done.getStrMessage());
        assertEquals("Part A", value("select SectionName from TestSection where AssetId='T5'"));
        JSONObject question = db.ExecQuery("select QId, QuestionText, Hints, SectionId, CreatedBy from Questions where AssetID='T5'").getJSONObject(0);
        assertEquals("Q1|What is the unit of life?|Think small|S1|teacher", question.getString("QId") + "|" + question.getString("QuestionText")
                + "|" + question.getString("Hints") + "|" + question.getString("SectionId") + "|" + question.getString("CreatedBy"));
        JSONObject choice = db.ExecQuery("select ChoiceText, answerOrder, correctChoiceIdent, assestId, CreatedBy, Feedback"
                + " from QuestionChoices where QuestionID='Q1'").getJSONObject(0);
        assertEquals("The cell|2|A|T5|teacher|Well done", choice.getString("ChoiceText") + "|" + choice.getString("answerOrder") + "|"
                + choice.getString("correctChoiceIdent") + "|" + choice.getString("assestId") + "|" + choice.getString("CreatedBy")
                + "|" + choice.getString("Feedback"));
    }

    @Test
    public void lessonPlanPackageWithMetadataKeepsTheStoredMetadata() throws Exception {
        db.ExecQuery("insert into UserDefineMetadata (packageId, text, UserID) values ('PK1','Cell notes','0')");
        PluginResult done = harness.exec("Downloader", "downloadFile", download("P6.zip", "[\"P6\",\"1\",0,\"teacher\",\".xml\",\"\",\"\",\"\"]"), 15000);
        assertEquals("true", done.getStrMessage());
        assertEquals("Cell notes", value("select text from UserDefineMetadata where packageId='PK1'"));
    }

    @Test
    public void plainPackageAnswersItsManifestAndAMissingOneFails() throws Exception {
        PluginResult plain = harness.exec("Downloader", "downloadFile", download("N1.zip", "[\"N1\",\"\"]"), 10000);
        assertTrue(plain.getStrMessage(), plain.getStrMessage().startsWith("<FromDownloader><Notes title=\"Term plan\"/>"));
        assertTrue(plain.getStrMessage().contains("<ExtractedDirectoryPath>"));

        PluginResult missing = harness.exec("Downloader", "downloadFile", download("Z9.zip", "[\"Z9\",\"\"]"), 10000);
        assertTrue(missing.getStrMessage().startsWith("false"));
    }

    @Test
    public void lessonResourcesForAPeriodOverWifi() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        db.ExecQuery("insert into TimeTableSchedules (ScheduleDetailId, LessonPlanAssetId, ResourceDownloaded) values ('SD1','LP-100','0')");
        PluginResult done = harness.exec("NativeResourceDownload", "download", "[\"SD1\",\"x\",\"LP-100\"]", 15000);
        assertEquals(PluginResult.Status.OK.ordinal(), done.getStatus());
        assertEquals("1", value("select ResourceDownloaded from TimeTableSchedules where ScheduleDetailId='SD1'"));
        JSONArray resources = db.ExecQuery("select resname from LessonResources where LessonPlanAssetId='LP-100' order by resid");
        assertEquals(2, resources.length());
        assertEquals("Photosynthesis video", resources.getJSONObject(0).getString("resname"));

        PluginResult unknown = harness.exec("NativeResourceDownload", "download", "[\"SD2\",\"x\",\"LP-404\"]", 15000);
        assertEquals("Error fetching data", unknown.getStrMessage());
    }
}
