package com.ralbetec.jalnoren.unityframe;

import static org.robolectric.Shadows.shadowOf;

import com.ralbetec.jalnoren.TestSupport;
import com.ralbetec.jalnoren.plugins.PluginAppUpdate;
import com.ralbetec.jalnoren.plugins.PluginJalnorenView;
import com.ralbetec.jalnoren.plugins.PluginKs3Client;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * The app's start (README): Main launched in Robolectric, Android's host here, and taken through its
 * life with the log printed; while it runs, the game's part (Unity can't run here) makes a few calls.
 * Not a test: run it with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        System.out.println("== Main: create, start, resume");
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        System.out.println("== plug-ins loaded: " + main.getPlugins().keySet());

        System.out.println("== the game's calls");
        HttpServer server = TestSupport.startUpdateServer(2, "apk".getBytes());
        String[] update = new String[1];
        PluginAppUpdate.getUpdateInfo(main.getPackageName(), 1, null, null, 1, url -> update[0] = url);
        File save = new File(main.getFilesDir(), "save.dat");
        Files.write(save.toPath(), "level 3".getBytes());
        PluginKs3Client.init("id", "secret");
        PluginKs3Client.putObject("saves", "player1", save.getPath(), "Cloud");
        PluginJalnorenView.addWebView("http://127.0.0.1/", "Web", "OnBack");
        TestSupport.waitFor(() -> update[0] != null && TestSupport.unityMessages().size() == 4);
        System.out.println("== update: " + update[0]);
        System.out.println("== page opened: " + shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        server.stop(0);

        System.out.println("== Main: pause, stop, destroy");
        controller.pause().stop().destroy();
    }
}
