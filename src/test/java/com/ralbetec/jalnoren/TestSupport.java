package com.ralbetec.jalnoren;

import com.ralbetec.jalnoren.unityframe.Main;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared by the tests and the start: the game's activity, Unity's messages and a loopback update server. */
public class TestSupport {

    private static ActivityController<Main> main;

    /** Main as Android starts it: created, started and resumed; it becomes UnityPlayer.currentActivity. */
    public static Main startMain() {
        main = Robolectric.buildActivity(Main.class).setup();
        return main.get();
    }

    /** Main paused, stopped and destroyed, as the game leaves it (its pause locks are static). */
    public static void finishMain() {
        main.pause().stop().destroy();
    }

    /** Runs the main looper until the condition holds (work done on other threads posts back to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /** What the plug-ins sent to the game, as "object.method(message)". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * An update server on loopback: /update answers versionCode, /app.apk is the package; any other
     * path is 404. System property update.server points the update stand-ins at it.
     */
    public static HttpServer startUpdateServer(int versionCode, byte[] apk) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/update")
                    ? ("{\"version_code\":" + versionCode + ",\"version\":\"" + versionCode + ".0\",\"path\":\""
                    + base + "/app.apk\"}").getBytes("UTF-8")
                    : apk;
            exchange.sendResponseHeaders(path.equals("/update") || path.equals("/app.apk") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("update.server", base);
        return server;
    }
}
