/*
 * Tests Main, the activity that hosts the game and its plug-ins. Main creates the plug-ins from
 * the class names in Const.PLUGIN_NAMES, hands them the layout it computed and forwards lifecycle
 * steps, results and broadcasts to them. It also keeps a pause flag in shared preferences, picks
 * the screen orientation and handles launches from other apps. RecordingPlugin appends each call
 * to the static calls list, and ThrowingPlugin throws from everything except load. Tests change
 * static fields of Const, BBUtilsConst and CallNative, which tearDown puts back so that they do
 * not leak into later tests.
 */
package com.ralbetec.jalnoren.unityframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.OrientationEventListener;
import android.view.WindowManager;


import com.jalnoren.bbmodule.plugin.base.Plugin;
import com.jalnoren.bbmodule.system.jni.CallNative;
import com.jalnoren.bbmodule.utils.SharedPreUtil;
import com.jalnoren.bbmodule.utils.constant.BBUtilsConst;
import com.ralbetec.framework.constant.Const;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * This list is static so that plug-ins which Main builds from class names write where the test
     * can read them; setUp clears it.
     */
    static final List<String> calls = new ArrayList<>();

    /** Records what Main hands it. */
    public static class RecordingPlugin extends Plugin {
        /**
         * Each overridden callback goes through this method, and its package-private access lets
         * ThrowingPlugin replace it.
         */
        void record(String call) {
            calls.add(call);
        }

        @Override
        public void load() {
            // This records base size, screen size, margins and game size, for example "load
            // 960x540 1000x500 55,0 889x500".
            record("load " + baseWidth + "x" + baseHeight + " " + screenWidth + "x" + screenHeight + " "
                    + gameLeftMargin + "," + gameTopMargin + " " + gameWidth + "x" + gameHeight);
        }

        @Override
        public void unload() {
            record("unload");
        }

        @Override
        public void pauseLogic() {
            record("pause");
        }

        @Override
        public void resumeLogic() {
            record("resume");
        }

        @Override
        public void stopLogic() {
            record("stop");
        }

        @Override
        public void destoryLogic() {
            record("destroy");
        }

        @Override
        public void doActionScreenOn() {
            record("screenOn");
        }

        @Override
        public void doActionScreenOff() {
            record("screenOff");
        }

        @Override
        public void doActionUserPresent() {
            record("userPresent");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            record("result " + requestCode);
        }
    }

    /** Loads, then throws from every call. */
    public static class ThrowingPlugin extends RecordingPlugin {
        @Override
        void record(String call) {
            // Load is allowed to pass so the plug-in stays in Main's map; every later call then
            // throws, which shows that Main carries on to the next plug-in.
            if (!call.startsWith("load")) {
                throw new IllegalStateException(call);
            }
        }
    }

    /**
     * JUnit builds a new instance for each test before setUp runs, so this captures the real list
     * before setUp replaces it.
     */
    private final String[] pluginNames = Const.PLUGIN_NAMES;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        calls.clear();
        // The list holds one plug-in that throws, one name that is not a class and one plug-in
        // that records.
        Const.PLUGIN_NAMES = new String[]{ThrowingPlugin.class.getName(), "no.such.Plugin",
                RecordingPlugin.class.getName()};
        // The phone-call test reads call state, which needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        Const.PLUGIN_NAMES = pluginNames;
        Const.SCREEN_PROTRAIT = false;
        BBUtilsConst.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        CallNative.globalFromOtherApp = false;
    }

    private boolean paused() {
        // This reads the flag Main writes on pause and resume; it is false if nothing was written
        // yet.
        return app.getSharedPreferences(SharedPreUtil.NAME, Context.MODE_PRIVATE)
                .getBoolean(Const.GAME_IS_ON_PAUSE, false);
    }

    @Test
    @Config(qualifiers = "w1000dp-h500dp-land-mdpi")
    public void startLoadsThePluginsInOrderWithTheGameView() {
        // This test puts the real plug-in list back.
        Const.PLUGIN_NAMES = pluginNames;
        ShadowLog.clear();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();

        // The key order equals the name order, so the map keeps the order in which plug-ins were
        // loaded.
        assertEquals(Arrays.asList(pluginNames), new ArrayList<>(main.getPlugins().keySet()));
        assertTrue(main.getPlugin(pluginNames[0]) != null);
        assertEquals(main, UnityPlayer.currentActivity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(AudioManager.STREAM_MUSIC, main.getVolumeControlStream());
        // 960x540 fitted to 1000x500 and centred
        assertEquals(1000, Const.SCREEN_WIDTH);
        // The scale is min(1000/960, 500/540) = 0.926, which gives 960 × 0.926 ≈ 889 and 500. The
        // left margin is (1000 − 889) / 2 = 55.5, kept as 55, and the top margin is 0; mdpi makes
        // dp equal to px.
        assertEquals(889, Const.GAMEVIEW_WIDTH);
        assertEquals(500, Const.GAMEVIEW_HEIGHT);
        assertEquals(55, Const.GAMEVIEW_LEFT_MARGIN);
        assertEquals(0, Const.GAMEVIEW_TOP_MARGIN);
        // This comes from the app's UMENG_CHANNEL meta-data, which the A005 test changes.
        assertEquals("A001", Const.UMENG_CHANNEL);
        // Without the launchFlag extra this stays false; compare the test where another app opens
        // Main.
        assertFalse(Const.LUNCHGLAG);
        // Google Analytics: a tracker for TRACKING_ID, and a screen view on resume
        assertEquals("tracker " + Const.TRACKING_ID, ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg);
        assertEquals("hit " + Const.TRACKING_ID + " screen=gameView type=screenview",
                ShadowLog.getLogsForTag("GoogleAnalytics").get(1).msg);
        controller.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "w1000dp-h500dp-land-mdpi")
    public void aPluginThatThrowsOrCannotBeCreatedDoesNotStopTheOthers() {
        // ThrowingPlugin comes before RecordingPlugin, so every recorded call below was reached
        // after an exception from the earlier plug-in.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // ThrowingPlugin stays because its load succeeded, while no.such.Plugin, which could not
        // be created, is left out.
        assertEquals(Arrays.asList(ThrowingPlugin.class.getName(), RecordingPlugin.class.getName()),
                new ArrayList<>(main.getPlugins().keySet()));
        assertFalse(paused());

        controller.pause();
        assertTrue(paused());
        controller.resume();
        assertFalse(paused());
        main.onActivityResult(7, 0, null);
        controller.pause().stop();
        // With the activity finishing, the destroy step ends in unload, and no destroy call is
        // recorded.
        main.finish();
        controller.destroy();

        // an unloaded plugin leaves the map and gets no later calls
        assertEquals(Arrays.asList("load 960x540 1000x500 55,0 889x500", "resume", "pause", "resume", "result 7",
                "pause", "stop", "unload"), calls);
        assertTrue(BBUtilsConst.isFirstRun);
    }

    @Test
    public void broadcastsReachThePluginsAndACallPausesOnce() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        // This drops the load and resume that setup recorded.
        calls.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The receivers run on the main looper, so the broadcasts reach the plug-ins only after it
        // is idled.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("screenOn", "screenOff", "userPresent"), calls);

        calls.clear();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // A ringing phone pauses the plug-ins as a pause step would, so the pause below is the
        // second one.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        controller.pause(); // a second pause before a resume does nothing
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("pause"), calls); // the call ended in the background
        // The flag is cleared once the call state returns to idle.
        assertFalse(BBUtilsConst.isReceivePhone);
        // The real resume is the one that brings the resume call here.
        controller.resume();
        assertEquals(Arrays.asList("pause", "resume"), calls);

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        // When the call ends with the activity in the foreground, the plug-ins are resumed at
        // once.
        assertEquals(Arrays.asList("pause", "resume", "pause", "resume"), calls); // a call rejected in the game
        controller.pause().stop().destroy();
    }

    @Test
    public void openedByAnotherAppTheResumeGoesToTheGame() {
        // This extra is the one openApp sets when another app starts this one.
        Intent intent = new Intent(app, Main.class).putExtra("launchFlag", true);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
        assertTrue(Const.LUNCHGLAG);
        assertTrue(CallNative.globalFromOtherApp);
        // A normal start records load and then resume, but here the plug-ins get only load.
        assertEquals(Arrays.asList("load 960x540 " + Const.SCREEN_WIDTH + "x" + Const.SCREEN_HEIGHT + " "
                + Const.GAMEVIEW_LEFT_MARGIN + "," + Const.GAMEVIEW_TOP_MARGIN + " " + Const.GAMEVIEW_WIDTH + "x"
                + Const.GAMEVIEW_HEIGHT), calls);
        controller.pause().stop().destroy();
    }

    private static OrientationEventListener listener(Main main) throws Exception {
        // The field is private, so it is read by reflection; it is null when Main created no
        // listener.
        Field field = Main.class.getDeclaredField("mOrientationEventListener");
        field.setAccessible(true);
        return (OrientationEventListener) field.get(main);
    }

    @Test
    public void rotationPicksLandscapeOrReverseUnlessPortrait() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // An accelerometer is added so that Main has a sensor for its orientation listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // An angle of 100 gives reverse landscape and 180 gives landscape.
        listener(main).onOrientationChanged(100);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, main.getRequestedOrientation());
        listener(main).onOrientationChanged(180);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // The choice is also stored in the shared BBUtilsConst field.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, BBUtilsConst.screenOrientation);
        // One sensor listener is registered while Main runs, and it is removed by the time the
        // activity is destroyed.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // In portrait the orientation is fixed and no listener is created.
        Const.SCREEN_PROTRAIT = true;
        controller = Robolectric.buildActivity(Main.class).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
        assertNull(listener(controller.get()));
        controller.pause().stop().destroy();
    }

    @Test
    public void channelA005SetsTheScreenTimeoutAndPutsItBack() throws Exception {
        // The channel is changed in the package's meta-data before Main is built, because Main
        // reads it at start.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("UMENG_CHANNEL", "A005");
        // The device timeout is 30000 ms before Main starts.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        assertEquals(Const.SETTING_TIMEOUT,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        // This channel sets a timeout instead of keeping the screen on.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller.pause();
        // Pausing puts the device's own timeout back.
        assertEquals(30000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        controller.stop().destroy();
    }
}
