/*
 * Drives the level-bundle actions against a real HTTP server on the loopback address, which serves
 * files from a temporary folder by request path. Each test sends loadLevelBundle with that
 * server's URL, lets Page.download do DownloadManager's work, and then checks the answers the page
 * gets. The full-download test also checks the extracted files and what the WebViewClient serves.
 */
package ee.Belderex.SpotlightRoomEscape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class LevelDownloadTest {

    private static final List<String> LOADED = Collections.singletonList("{\"action\":\"levelBundleLoaded\"}");
    private static final List<String> ERROR = Collections.singletonList("{\"action\":\"levelBundleError\"}");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Page page = new Page();
    private HttpServer server;

    /** The level server, on this machine. */
    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port; loadLevelBundle reads the real one back from
        // the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under the temporary folder, so a request for /7.zip
            // serves the file 7.zip.
            byte[] body = Files.readAllBytes(new File(folder.getRoot(), exchange.getRequestURI().getPath()).toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void serveZip(String levelId) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), levelId + ".zip")))) {
            // A folder entry, then a file entry inside it, so extraction meets both kinds. The
            // file holds the 4 bytes of door.
            zip.putNextEntry(new ZipEntry("img/"));
            zip.putNextEntry(new ZipEntry("img/door.txt"));
            zip.write("door".getBytes("UTF-8"));
        }
    }

    private void loadLevelBundle(String levelId) {
        // The URL ends in a slash. For these tests to pass, the app's request must reach
        // <levelId>.zip below this base URL.
        page.send("{\"action\":\"loadLevelBundle\",\"levelId\":\"" + levelId + "\",\"url\":\""
                + "http://127.0.0.1:" + server.getAddress().getPort() + "/\"}");
    }

    @Test
    public void permissionsAreAnsweredAsTheyStand() {
        // The first query runs before any grant, so it must report false.
        page.send("{\"action\":\"levelBundleHasPermissions\"}");
        page.grant();
        page.send("{\"action\":\"levelBundleHasPermissions\"}");
        assertEquals(Arrays.asList("{\"action\":\"levelBundlePermissions\",\"hasPermissions\":false}",
                "{\"action\":\"levelBundlePermissions\",\"hasPermissions\":true}"), page.take());
    }

    @Test
    public void aLevelIsDownloadedUnzippedAndServedToThePage() throws IOException {
        page.grant();
        serveZip("7");
        loadLevelBundle("7");
        page.download();
        assertEquals(LOADED, page.take());

        // Extraction goes to resources/levels/<id> under the files folder, and the downloaded zip
        // must be gone from the external downloads folder afterwards.
        File door = new File(page.activity.getFilesDir(), "resources/levels/7/img/door.txt");
        assertArrayEquals("door".getBytes("UTF-8"), Files.readAllBytes(door.toPath()));
        File downloads = page.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertFalse(new File(downloads, "7.zip").exists());
        byte[] served = new byte[4];
        // A level file asked for by its asset URL is served from the files folder, even with a
        // query string. index.html gets null, which leaves it to the bundled assets.
        page.request("file:///android_asset/resources/levels/7/img/door.txt?v=2").getData().read(served);
        assertArrayEquals("door".getBytes("UTF-8"), served);
        assertNull(page.request("file:///android_asset/index.html"));
    }

    @Test
    public void aDownloadThatIsNoZipIsAnError() throws IOException {
        page.grant();
        // The server answers 200 with this text, so the download succeeds but the file is not a
        // zip.
        Files.write(new File(folder.getRoot(), "8.zip").toPath(), "404 Not Found".getBytes("UTF-8"));
        loadLevelBundle("8");
        page.download();
        assertEquals(ERROR, page.take());
    }

    @Test
    public void aLevelIdThatClimbsOutIsAnError() {
        page.grant();
        // A level id containing .. is refused before anything is enqueued, as the request count of
        // 0 shows.
        loadLevelBundle("../x");
        assertEquals(ERROR, page.take());
        assertEquals(0, page.downloadManager().getRequestCount());
    }

    @Test
    public void withoutThePermissionTheAppAsksForIt() throws IOException {
        serveZip("9");
        ShadowActivity activity = shadowOf(page.activity);
        loadLevelBundle("9");
        // Without the grant, the app asks for the permission with request code 1.
        assertEquals(1, activity.getLastRequestedPermission().requestCode);
        // A denial is answered with levelBundleErrorPermissions, and the second attempt asks again
        // for write access to external storage.
        page.answerPermission(false);
        assertEquals(Collections.singletonList("{\"action\":\"levelBundleErrorPermissions\"}"), page.take());

        loadLevelBundle("9");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, activity.getLastRequestedPermission().requestedPermissions[0]);
        page.answerPermission(true);
        page.download();
        assertEquals(LOADED, page.take());
    }

    @Test
    public void progressIsTheShareOfTheRunningDownload() throws IOException {
        // Asked before any download, the progress is 0.
        page.send("{\"action\":\"getLevelBundleProgress\"}");
        page.grant();
        serveZip("10");
        loadLevelBundle("10");
        ShadowDownloadManager.ShadowRequest request = shadowOf(page.downloadManager().getRequest(0));
        // 512 of 2048 bytes is reported as 25, a whole-number percentage.
        request.setTotalSize(2048);
        request.setBytesSoFar(512);
        page.send("{\"action\":\"getLevelBundleProgress\"}");
        assertEquals(Arrays.asList("{\"action\":\"levelBundleProgress\",\"value\":0}",
                "{\"action\":\"levelBundleProgress\",\"value\":25}"), page.take());
    }
}
