package excel.serversync;

import org.apache.cordova.AppHarness;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import excel.k12teacherapp.sqliteHelper;
import stubs.server.SchoolServer;

/** Starts the school server stand-in and the app, pointed at it through the app's own settings. */
public abstract class WithSchoolServer {

    protected SchoolServer server;
    protected AppHarness harness;
    protected sqliteHelper db;

    @Before
    public void startServerAndApp() throws Exception {
        server = new SchoolServer("stubs/data/school.json");
        harness = AppHarness.launch();
        db = new sqliteHelper(harness.app);
        harness.exec("StoreToSharedPreferences", "StoreServiceAndUserDetails", new JSONArray()
                .put("GetData").put(server.serviceUrl()).put("XmlInputText").put("42").put("7").toString());
        harness.exec("StoreServerConfigDetailsForService", "StoreServerConfigDetailsForService", new JSONArray()
                .put(server.serviceUrl()).put(server.repositoryUrl()).put("dl").put("vd").put("pvd").toString());
    }

    /** The single value that the query selects from its first row. */
    protected String value(String query) throws Exception {
        JSONObject row = db.ExecQuery(query).getJSONObject(0);
        return row.getString(row.keys().next());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }
}
