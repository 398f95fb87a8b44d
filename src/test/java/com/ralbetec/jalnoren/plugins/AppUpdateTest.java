/*
 * Tests the update plugins against a loopback HTTP server that serves a version code at /update
 * and a package at /app.apk. It covers getUpdateInfo for newer, equal and unreachable servers,
 * selfUpdate's progress dialog, prompt and download, the Umeng URL request, and startDownload's
 * listener calls. Each test starts Main first, and tearDown stops the server and Main.
 */
package com.ralbetec.jalnoren.plugins;

import static com.ralbetec.jalnoren.TestSupport.finishMain;
import static com.ralbetec.jalnoren.TestSupport.startMain;
import static com.ralbetec.jalnoren.TestSupport.startUpdateServer;
import static com.ralbetec.jalnoren.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.ralbetec.jalnoren.unityframe.Main;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * 20000 zero bytes; only the downloaded length is compared.
     */
    private static final byte[] APK = new byte[20000];
    /**
     * Collects each callback value in order; check clears it first.
     */
    private final List<String> results = new ArrayList<>();
    private HttpServer server;
    private Main main;

    @Before
    public void setUp() {
        main = startMain();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        finishMain();
    }

    private void check(int platform) throws Exception {
        results.clear();
        // The installed version passed is 1, so a server at version 2 answers with the package URL
        // and one at version 1 answers with "".
        PluginAppUpdate.getUpdateInfo("com.ralbetec.jalnoren.cube", 1, "key", "channel", platform, results::add);
        // The answer is posted back to the main looper, which waitFor idles every 10 ms for up to
        // 500 rounds.
        waitFor(() -> !results.isEmpty());
    }

    @Test
    public void getUpdateInfoGivesTheUrlOfANewerVersionOrNothing() throws Exception {
        server = startUpdateServer(2, APK);
        String url = System.getProperty("update.server") + "/app.apk";
        check(1);
        assertEquals(List.of(url), results);
        check(2);
        assertEquals(List.of(url), results);
        server.stop(0);

        server = startUpdateServer(1, APK);
        check(1);
        assertEquals(List.of(""), results);
        check(2);
        assertEquals(List.of(""), results);
        server.stop(0);

        // The port is bound and then freed, so nothing listens there and the request fails; a
        // failure also yields "".
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("update.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        check(1);
        assertEquals(List.of(""), results);
        check(2);
        assertEquals(List.of(""), results);
    }

    /** Shows the progress dialog, then the SDK's prompt once the check returns. */
    private AlertDialog selfUpdate(int platform) throws Exception {
        PluginAppUpdate.selfUpdate(platform, true);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The dialog must belong to the current Main, not an earlier one.
        assertTrue(progress.isShowing() && progress.getOwnerActivity() == main);
        waitFor(() -> !progress.isShowing());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt != progress && prompt.isShowing());
        return prompt;
    }

    @Test
    public void selfUpdatePromptsAndItsButtonDownloads() throws Exception {
        server = startUpdateServer(2, APK);
        File apk = new File(main.getFilesDir(), "download/app.apk");
        // The prompt's positive button starts the download into files/download/app.apk.
        selfUpdate(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("com.ralbetec.jalnoren.cube", PluginAppUpdate.getPackageName());
        // Waits until all 20000 bytes are written.
        waitFor(() -> apk.length() == APK.length);
        assertEquals(APK.length, apk.length());

        apk.delete();
        finishMain(); // the progress dialog belongs to the activity now current
        main = startMain();
        // Repeated for platform 2 with a fresh Main, after deleting the old file so the length
        // check proves a new download.
        selfUpdate(2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> apk.length() == APK.length);
        assertEquals(APK.length, apk.length());
    }

    @Test
    public void umengUrlIsHandedOnAndThatUpdateIgnored() throws Exception {
        server = startUpdateServer(3, APK);
        BBUmengUpdateManager.getInstance().requestUrl(main, "key", "channel", results::add);
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of(System.getProperty("update.server") + "/app.apk"), results);
        // The served version 3 is recorded as ignored in the "umeng_update" preferences.
        assertEquals(3, main.getSharedPreferences("umeng_update", 0).getInt("ignored_version_code", 0));
    }

    private DownloadListener recorder() {
        return new DownloadListener() {
            public void onDownloadTaskStart() {
                results.add("start");
            }

            public void onDownloadTaskProgress(float progress) {
                // Only the final value 1 is recorded, so the list does not depend on how many
                // chunks arrive.
                if (progress == 1f) results.add("100%");
            }

            public void onDownloadTaskSuccess(String file) {
                results.add("success " + new File(file).getName());
            }

            public void onDownloadTaskFailure(String file) {
                results.add("failure");
            }
        };
    }

    @Test
    public void startDownloadFetchesTheFileOrFails() throws Exception {
        // The package is the three bytes "apk".
        server = startUpdateServer(2, "apk".getBytes());
        String base = System.getProperty("update.server");
        PluginUmengUpdate.startDownload(base + "/app.apk", recorder());
        // Start, 100% and success make three entries.
        waitFor(() -> results.size() == 3);
        assertEquals(List.of("start", "100%", "success app.apk"), results);
        assertArrayEquals("apk".getBytes(), Files.readAllBytes(new File(main.getFilesDir(), "download/app.apk").toPath()));

        results.clear();
        // The server answers 404 for this path, so only start and failure arrive, with no
        // progress.
        PluginUmengUpdate.startDownload(base + "/missing.apk", recorder());
        waitFor(() -> results.size() == 2);
        assertEquals(List.of("start", "failure"), results);
    }
}
