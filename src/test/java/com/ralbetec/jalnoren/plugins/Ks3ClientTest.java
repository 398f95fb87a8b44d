/*
 * Tests the object storage plugin through the messages it sends to the game. A put, get and delete
 * succeed, then a get and a delete of the removed object fail, as does a put of a missing file.
 * setUp clears the static client so init takes effect afresh, starts Main, and clears the log.
 */
package com.ralbetec.jalnoren.plugins;

import static com.ralbetec.jalnoren.TestSupport.finishMain;
import static com.ralbetec.jalnoren.TestSupport.startMain;
import static com.ralbetec.jalnoren.TestSupport.unityMessages;
import static com.ralbetec.jalnoren.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralbetec.jalnoren.unityframe.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Ks3ClientTest {
    private Main main;

    @Before
    public void setUp() {
        // Static, so a client from an earlier test would otherwise remain.
        PluginKs3Client.client = null;
        main = startMain();
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        finishMain();
    }

    /** The game's messages once the last one named has come. */
    private static List<String> messagesUntil(String last) throws InterruptedException {
        // Waits for a message naming the last call, then clears the log so the next call's list
        // starts empty.
        waitFor(() -> unityMessages().stream().anyMatch(m -> m.contains(last)));
        List<String> messages = unityMessages();
        ShadowLog.clear();
        return messages;
    }

    @Test
    public void putGetAndDeleteAnObject() throws Exception {
        File save = new File(main.getFilesDir(), "save.dat");
        Files.write(save.toPath(), "level 3".getBytes());
        File copy = new File(main.getFilesDir(), "copy.dat");

        // Called before init; the exact list below shows that it sends no messages.
        PluginKs3Client.putObject("saves", "player1", save.getPath(), "Cloud");
        PluginKs3Client.init("id", "secret");
        PluginKs3Client.putObject("saves", "player1", save.getPath(), "Cloud");
        String p = save.getPath();
        // Upload progress is a percentage, 100.0, while download progress below is a fraction,
        // 1.0.
        assertEquals(List.of("Cloud.onUploadTaskStart(" + p + ")", "Cloud.onUploadTaskProgress(" + p + "&100.0)",
                "Cloud.onUploadTaskSuccess(" + p + ")", "Cloud.onUploadTaskFinish(" + p + ")"),
                messagesUntil("onUploadTaskFinish"));

        PluginKs3Client.getObject("saves", "player1", copy.getPath(), "Cloud");
        String c = copy.getPath();
        assertEquals(List.of("Cloud.onDownloadTaskStart(" + c + ")", "Cloud.onDownloadTaskProgress(" + c + "&1.0)",
                "Cloud.onDownloadTaskSuccess(" + c + ")", "Cloud.onDownloadTaskFinish(" + c + ")"),
                messagesUntil("onDownloadTaskFinish"));
        // The copy holds the uploaded bytes.
        assertArrayEquals("level 3".getBytes(), Files.readAllBytes(copy.toPath()));

        PluginKs3Client.deleteObject("saves", "player1", "Cloud");
        // The message carries the bucket and key joined without a separator.
        assertEquals(List.of("Cloud.onDeleteSuccess(savesplayer1)"), messagesUntil("onDelete"));

        copy.delete();
        PluginKs3Client.getObject("saves", "player1", copy.getPath(), "Cloud");
        // A failed get reports no progress, only start, failure and finish.
        assertEquals(List.of("Cloud.onDownloadTaskStart(" + c + ")", "Cloud.onDownloadTaskFailure(" + c + ")",
                "Cloud.onDownloadTaskFinish(" + c + ")"), messagesUntil("onDownloadTaskFinish"));
        PluginKs3Client.deleteObject("saves", "player1", "Cloud");
        assertEquals(List.of("Cloud.onDeleteFailure(savesplayer1)"), messagesUntil("onDelete"));
        // A local path that does not exist makes the upload fail.
        PluginKs3Client.putObject("saves", "player2", "missing.dat", "Cloud");
        assertTrue(messagesUntil("onUploadTaskFinish").contains("Cloud.onUploadTaskFailure(missing.dat)"));
        // Nothing is stored for the failed upload.
        assertFalse(new File(main.getFilesDir(), "ks3/saves/player2").exists());
    }
}
