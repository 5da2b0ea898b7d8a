package excel.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.AppHarness;
import org.apache.cordova.PluginResult;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FtpUploadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filesAreUploadedToTheFtpServer() throws Exception {
        File home = folder.newFolder("ftp");
        new File(home, "uploads").mkdir();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21); // FTPClient.connect(InetAddress) uses the default FTP port
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("teacher");
        user.setPassword("pw");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        try {
            AppHarness harness = AppHarness.launch();
            File first = new File(harness.app.getFilesDir(), "essay.txt");
            File second = new File(harness.app.getFilesDir(), "photo.jpg");
            FileUtils.writeStringToFile(first, "my essay", StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(second, "jpeg bytes", StandardCharsets.UTF_8);

            harness.exec("UploadFTPPlugin", "ConfigFTP", "[\"127.0.0.1\",\"teacher\",\"pw\",\"uploads\"]");
            String paths = first.getPath() + "|" + second.getPath();
            String answer = harness.exec("UploadFTPPlugin", "UploadFTPPlugin",
                    "[\"" + paths + "\",\"127.0.0.1\",\"teacher\",\"pw\",\"uploads\"]", 20000).getStrMessage();

            String[] remote = answer.split("\\|");
            assertEquals(2, remote.length);
            assertTrue(remote[0], remote[0].startsWith("Saras/ContentPackaging/UploadRepository/") && remote[0].endsWith("/essay.txt"));
            String subFolder = remote[0].split("/")[3];
            assertEquals("my essay", FileUtils.readFileToString(
                    new File(home, "uploads/" + subFolder + "/essay.txt"), StandardCharsets.UTF_8));

            String single = harness.exec("UploadFTPPlugin", "UploadFTPPlugin",
                    "[\"" + second.getPath() + "\",\"127.0.0.1\",\"teacher\",\"pw\",\"uploads\"]", 20000).getStrMessage();
            assertTrue(single, single.endsWith("/photo.jpg|"));
            assertEquals(3, new File(home, "uploads").list().length);

            PluginResult refused = harness.exec("UploadFTPPlugin", "UploadFTPPlugin",
                    "[\"" + paths + "\",\"127.0.0.1\",\"teacher\",\"wrong\",\"uploads\"]", 20000);
            assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
            assertEquals(3, new File(home, "uploads").list().length);
        } finally {
            server.stop();
        }
    }
}
