/*
 * Runs a game activity that passes its lifecycle, screen and phone-call events on to a set of
 * plugins created by reflection from the class names in Const.PLUGIN_NAMES. onCreate first
 * initializes Const and PlatformSystem and sets the orientation. It then registers broadcast
 * receivers, and only after super.onCreate loads the plugins into the map returned by
 * getPlugins(). Pausing and resuming go through pauseLogic and resumeLogic, which are reached from
 * onPause, onResume and the phone-state receiver and share static lock flags, so repeated calls
 * collapse into one transition. Each plugin loop catches exceptions per plugin, so one failing
 * plugin does not stop the rest.
 */
package com.ralbetec.jalnoren.unityframe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.jalnoren.bbmodule.plugin.base.Plugin;
import com.jalnoren.bbmodule.system.jni.CallNative;
import com.jalnoren.bbmodule.system.jni.PlatformSystem;
import com.jalnoren.bbmodule.utils.ReflectUtil;
import com.jalnoren.bbmodule.utils.SharedPreUtil;
import com.jalnoren.bbmodule.utils.common.BBApplication;
import com.jalnoren.bbmodule.utils.constant.BBUtilsConst;
import com.ralbetec.framework.constant.Const;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

public class Main extends UnityPluginsActivity {
    private static final String TAG = Main.class.getSimpleName(); // Unity 主入口TAG
    private static final int PERMISSIONS_REQUEST_SDCARD = 10;// 读写SD卡权限标记
    // 控制Unity执行onPause和onResume
    private static boolean isInPauseState = false;
    /**
     * resumeLock and pauseLock alternate: pauseLogic sets pauseLock and clears resumeLock, and
     * resumeLogic does the reverse. Both start false, so the first resumeLogic runs. A second
     * pause with no resume in between, such as a ringing call followed by onPause, is skipped.
     * isInPauseState is set by pauseLogic and cleared by resumeLogic. Being static, all of these
     * are shared by every instance of this activity.
     */
    private static boolean resumeLock = false;
    private static boolean pauseLock = false;
    private static int mKeyCode = 0;
    /**
     * Holds the action of the last intent seen by receiverPowerBtn.
     */
    private static String receiveAction = "";
    /**
     * True between onResume and onPause; the phone receiver resumes the game at call end only
     * while this is true.
     */
    private boolean isInForeground = false;
    private OrientationEventListener mOrientationEventListener;
    private AudioManager audioManager;
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };
    /**
     * Screen off drops window focus and unlock (user present) restores it. Screen on alone only
     * notifies plugins, so focus stays lost while the lock screen shows.
     */
    private final BroadcastReceiver receiverPowerBtn = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            receiveAction = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(receiveAction)) {
                pluginsDoActionScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(receiveAction)) {
                pluginsDoActionScreenOff();
                onWindowFocusChanged(false);
            } else if (Intent.ACTION_USER_PRESENT.equals(receiveAction)) {
                pluginsDoActionUserPresent();
                onWindowFocusChanged(true);
            }
        }
    };

    private final BroadcastReceiver receiverPhone = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            doReceivePhone(context, intent);
        }

        // 获取来电信息
        public void doReceivePhone(Context context, Intent intent) {
            String action = intent.getAction();
            TelephonyManager tm;
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // RINGING pauses the game and sets isReceivePhone, which stays set until the IDLE
                // state. OFFHOOK only sets isBackFromPhoneDialog, which onResume clears again.
                switch (tm.getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        BBUtilsConst.isReceivePhone = true;
                        pauseLogic();
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        BBUtilsConst.isBackFromPhoneDialog = true;
                        break;
                    // resumeLogic runs while isReceivePhone is still true, and the flag is cleared
                    // only afterwards. Keep that order if resume code ever reads the flag. In the
                    // background the game stays paused until onResume.
                    case TelephonyManager.CALL_STATE_IDLE:
                        BBUtilsConst.isBackFromPhoneDialog = true;
                        if (isInForeground) {
                            resumeLogic();
                        }
                        BBUtilsConst.isReceivePhone = false;
                        break;
                }
            }
        }
    };

    /**
     * Listens for device rotation only when neither portrait mode nor rotation lock is configured.
     * The rotation in degrees picks landscape or reverse landscape, and the choice is also stored
     * in BBUtilsConst.screenOrientation, which setScreenOrientation reads.
     */
    public void startOrientationChangeListener() {
        if (!Const.SCREEN_PROTRAIT && !Const.CLOSE_SCREEN_ROTATE) {
            mOrientationEventListener = new OrientationEventListener(this) {
                @Override
                public void onOrientationChanged(int rotation) {
                    // 人像到横屏是90改变 的是一个范围该为70-135
                    if (rotation > 70 && rotation < 135) {
                        // Bounds are exclusive. For example, 100 gives reverse landscape, while
                        // 180, 250 and 350 give landscape. Values of exactly 135 or 225, values
                        // from 45 to 70, values from 290 to 315, and 0 or -1 match no branch and
                        // leave the current orientation unchanged.
                        BBUtilsConst.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else if (rotation > 135 && rotation < 225) {
                        BBUtilsConst.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (rotation > 225 && rotation < 290) {
                        BBUtilsConst.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if ((rotation > 315 && rotation < 360) || (rotation > 0 && rotation < 45)) {
                        BBUtilsConst.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
            };
            // Stays enabled until onDestroy disables it.
            mOrientationEventListener.enable();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Const and PlatformSystem are initialized before the two orientation calls below, which
        // read Const fields.
        Const.init(this);
        PlatformSystem.init(this);

        setScreenOrientation();
        startOrientationChangeListener();
        // Receivers are registered before super.onCreate and plugins are loaded after it;
        // onDestroy undoes both.
        handleCreateBefore();
        super.onCreate(savedInstanceState);
        handleCreateAfter();

        mHandler.sendMessageDelayed(new Message(), 2000);
    }

    private void handleCreateBefore() {

        // 将当前Activity压入栈中
        BBApplication.getInstance().addActivity(this);

        IntentFilter filterActionScreenOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // Each of the three actions gets its own filter and priority, and the same receiver object
        // is registered three times.
        filterActionScreenOn.setPriority(65520);
        IntentFilter filterActionScreenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filterActionScreenOff.setPriority(65521);
        IntentFilter filterActionUserPresent = new IntentFilter(Intent.ACTION_USER_PRESENT);
        filterActionUserPresent.setPriority(65522);

        registerReceiver(receiverPowerBtn, filterActionScreenOn);
        registerReceiver(receiverPowerBtn, filterActionScreenOff);
        registerReceiver(receiverPowerBtn, filterActionUserPresent);

        IntentFilter filterPhone = new IntentFilter(
                TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(receiverPhone, filterPhone);
    }

    private void handleCreateAfter() {
        loadPlugins();
        configActivityFlags();
        regestManagerStreamVolum();
    }

    private void regestManagerStreamVolum() {
        // Makes the hardware volume keys change media volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Pauses the game once per pause/resume cycle. It stores GAME_IS_ON_PAUSE as true in shared
     * preferences, calls pauseLogic on each plugin, then re-arms resumeLogic by clearing
     * resumeLock.
     */
    protected void pauseLogic() {
        if (!pauseLock) {
            pauseLock = true;

            SharedPreUtil.setValue(this, Const.GAME_IS_ON_PAUSE, true);
            // 电话广播接收
            if (!BBUtilsConst.isReceivePhone) {
            }
            pausePlugins();

            isInPauseState = true;
            resumeLock = false;
        }
    }

    /**
     * Resumes once per cycle. The body runs if the game was paused; when isInPauseState is false,
     * it still runs unless isBackFromExitDialog is set. When Const.LUNCHGLAG is true,
     * CallNative.setGlobalFromOtherApp is called instead of resuming the plugins.
     */
    protected void resumeLogic() {
        if (!resumeLock) {
            resumeLock = true;

            // 暂停过或不是从退出对话框返回时才恢复
            if (isInPauseState || !BBUtilsConst.isBackFromExitDialog) {

                SharedPreUtil.setValue(this, Const.GAME_IS_ON_PAUSE, false);

                if (Const.LUNCHGLAG) {
                    CallNative.setGlobalFromOtherApp();
                } else {
                    // 电话广播接收
                    if (!BBUtilsConst.isReceivePhone) {
                    }
                    resumePlugins();
                }
            }
            // These resets run even when the resume body was skipped, so a skipped resume still
            // clears the exit-dialog flag and re-arms pauseLogic.
            isInPauseState = false;
            BBUtilsConst.isBackFromExitDialog = false;
            BBUtilsConst.isFirstRun = false;
            pauseLock = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, is ignored.
        if (requestCode == PERMISSIONS_REQUEST_SDCARD && grantResults.length > 0) {
            int sdCardPermission = grantResults[0];
        }
    }

    @Override
    protected void onResume() {
        // The flag set by the OFFHOOK and IDLE phone states is cleared on return. isInForeground
        // is set before resumeLogic so that a later call-end broadcast can resume the game.
        BBUtilsConst.isBackFromPhoneDialog = false;
        isInForeground = true;
        // 隐藏导航栏
        BBApplication.hideNavigation(this);
        // resumeLogic and the timeout override run before super.onResume. onPause mirrors this by
        // pausing and restoring the timeout before super.onPause.
        resumeLogic();
        setScreenTimeOut();
        super.onResume();
    }

    @Override
    protected void onPause() {
        isInForeground = false;
        pauseLogic();

        restoreScreenTimeOut();
        super.onPause();
    }

    @Override
    protected void onStop() {
        stopPlugins();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver removes every filter registered for a receiver, so this single call
        // also drops all three power-button filters.
        if (receiverPhone != null) {
            unregisterReceiver(receiverPhone);
        }
        if (receiverPowerBtn != null) {
            unregisterReceiver(receiverPowerBtn);
        }
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
        destoryPlugins();
        // The pause flag is cleared here and in finish, so the stored value reads false once the
        // activity ends either way.
        SharedPreUtil.setValue(this, Const.GAME_IS_ON_PAUSE, false);
        super.onDestroy();
    }

    @Override
    public void finish() {
        SharedPreUtil.setValue(this, Const.GAME_IS_ON_PAUSE, false);
        // Plugins are unloaded before super.finish. Each successful unload removes its entry from
        // the map, so stopPlugins and destoryPlugins no longer reach that plugin later.
        unloadPlugins();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every activity result to all loaded plugins in map order; a plugin that throws is
        // logged and skipped.
        LinkedHashMap<String, Plugin> plugins = getPlugins();
        if (!plugins.isEmpty()) {
            for (String pluginName : plugins.keySet()) {
                try {
                    Plugin plugin = getPlugin(pluginName);
                    plugin.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("[Static]Plugin resume fail! Plugin Name is [" + pluginName + "]!");
                }
            }
        }
    }

    /**
     * Each name in Const.PLUGIN_NAMES is instantiated by reflection. A null result is skipped, and
     * a class that is not a Plugin fails the cast and is caught. Resolutions and the game-view
     * layout go to both the plugin and BBApplication before load(). The plugin enters the map only
     * after load returns, so a plugin whose load throws is never registered. A repeated name
     * replaces the earlier entry under the same key.
     */
    private void loadPlugins() {
        String[] plugnNames = Const.PLUGIN_NAMES;
        if (ArrayUtils.isNotEmpty(plugnNames)) {
            for (String pluginName : plugnNames) {
                try {
                    Object object = ReflectUtil.newInstance(pluginName);
                    if (object == null) {
                        continue;
                    }
                    Plugin plugin = (Plugin) object;
                    plugin.setActivity(this);
                    plugin.setBaseResolution(Const.BASE_WIDTH, Const.BASE_HEIGHT);
                    BBApplication.getInstance().setBaseResolution(Const.BASE_WIDTH, Const.BASE_HEIGHT);
                    plugin.setScreenResolution(Const.SCREEN_WIDTH, Const.SCREEN_HEIGHT);
                    BBApplication.getInstance().setScreenResolution(Const.SCREEN_WIDTH, Const.SCREEN_HEIGHT);
                    plugin.setGameResolution(Const.GAMEVIEW_TOP_MARGIN, Const.GAMEVIEW_LEFT_MARGIN,
                            Const.GAMEVIEW_WIDTH, Const.GAMEVIEW_HEIGHT); // 设置游戏View的布局参数
                    plugin.load();
                    getPlugins().put(pluginName, plugin);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("[Static]Plugin add fail! Plugin Name is [" + pluginName + "]!");
                }
            }
        }
    }

    private void unloadPlugins() {
        Map<String, Plugin> plugins = getPlugins();
        if (!plugins.isEmpty()) {
            // Keys are copied to an array first, because removing from the map while iterating its
            // key set would throw ConcurrentModificationException. If unload throws, the remove is
            // skipped and the plugin stays in the map.
            for (String pluginName : plugins.keySet().toArray(new String[0])) {
                try {
                    Plugin plugin = getPlugin(pluginName);
                    plugin.unload();
                    getPlugins().remove(pluginName);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("[Static]Plugin unload fail! Plugin Name is [" + pluginName + "]!");
                }
            }
        }
    }

    /**
     * Calls load() again on plugins already in the map, without the resolution setup that
     * loadPlugins does before the first load.
     */
    private void configPlugins() {
        Map<String, Plugin> plugins = getPlugins();
        if (!plugins.isEmpty()) {
            for (String pluginName : plugins.keySet()) {
                try {
                    Plugin plugin = getPlugin(pluginName);
                    plugin.load();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("[Static]Plugin unload fail! Plugin Name is [" + pluginName + "]!");
                }
            }
        }
    }

    private void pausePlugins() {
        Map<String, Plugin> plugins = getPlugins();
        if (!plugins.isEmpty()) {
            for (String pluginName : plugins.keySet()) {
                try {
                    Plugin plugin = getPlugin(pluginName);
                    if (plugin != null) {
                        plugin.pauseLogic();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("[Static]Plugin pause fail! Plugin Name is [" + pluginName + "]!");
                }
            }
        }
    }

    /**
     * Walks an array of plugin names taken before the loop, running each plugin's resumeLogic in
     * its own try. pluginName holds the last name read, so the error message names the failing
     * plugin.
     */
    private void resumePlugins() {
        Map<String, Plugin> plugins = getPlugins();
        if (!plugins.isEmpty()) {
            Set<String> pluginSet = plugins.keySet(); //获取到全部插件name
            Object[] pluginArray = pluginSet.toArray();//转换为object数组
            String pluginName = "";
            for (int i = 0; i < pluginSet.size(); i++) {
                try {
                    pluginName = (String) pluginArray[i];
                    Plugin plugin = getPlugin(pluginName);
                    if (plugin != null) {
                        plugin.resumeLogic();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("[Static]Plugin resume fail! Plugin Name is [" + pluginName + "]!");
                }
            }
        }
    }

    /**
     * Reached from onStop. Unlike pause and resume it has no lock, so every onStop reaches each
     * plugin in the map.
     */
    private void stopPlugins() {
        Map<String, Plugin> plugins = getPlugins();
        if (!plugins.isEmpty()) {
            Set<String> pluginSet = plugins.keySet(); //获取到全部插件name
            Object[] pluginArray = pluginSet.toArray();//转换为object数组
            String pluginName = "";
            for (int i = 0; i < pluginSet.size(); i++) {
                try {
                    pluginName = (String) pluginArray[i];
                    Plugin plugin = getPlugin(pluginName);
                    plugin.stopLogic();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("[Static]Plugin resume fail! Plugin Name is [" + pluginName + "]!");
                }
            }
        }
    }

    /**
     * After every plugin's destroy hook, isFirstRun is set true again; resumeLogic clears it on
     * the next resume.
     */
    private void destoryPlugins() {
        Map<String, Plugin> plugins = getPlugins();
        if (!plugins.isEmpty()) {
            Set<String> pluginSet = plugins.keySet(); //获取到全部插件name
            Object[] pluginArray = pluginSet.toArray();//转换为object数组
            String pluginName = "";
            for (int i = 0; i < pluginSet.size(); i++) {
                try {
                    pluginName = (String) pluginArray[i];
                    Plugin plugin = getPlugin(pluginName);
                    plugin.destoryLogic();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("[Static]Plugin resume fail! Plugin Name is [" + pluginName + "]!");
                }
            }
        }
        BBUtilsConst.isFirstRun = true;
    }

    /**
     * Called from receiverPowerBtn on screen on, with the same name-array and per-plugin try loop
     * as resumePlugins.
     */
    private void pluginsDoActionScreenOn() {
        Map<String, Plugin> plugins = getPlugins();
        if (!plugins.isEmpty()) {
            Set<String> pluginSet = plugins.keySet(); //获取到全部插件name
            Object[] pluginArray = pluginSet.toArray();//转换为object数组
            String pluginName = "";
            for (int i = 0; i < pluginSet.size(); i++) {
                try {
                    pluginName = (String) pluginArray[i];
                    Plugin plugin = getPlugin(pluginName);
                    plugin.doActionScreenOn();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("[Static]Plugin resume fail! Plugin Name is [" + pluginName + "]!");
                }
            }
        }
    }

    /**
     * Runs before onWindowFocusChanged(false) in the receiver, so plugins learn of screen off
     * before the focus loss.
     */
    private void pluginsDoActionScreenOff() {
        Map<String, Plugin> plugins = getPlugins();
        if (!plugins.isEmpty()) {
            Set<String> pluginSet = plugins.keySet(); //获取到全部插件name
            Object[] pluginArray = pluginSet.toArray();//转换为object数组
            String pluginName = "";
            for (int i = 0; i < pluginSet.size(); i++) {
                try {
                    pluginName = (String) pluginArray[i];
                    Plugin plugin = getPlugin(pluginName);
                    plugin.doActionScreenOff();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("[Static]Plugin resume fail! Plugin Name is [" + pluginName + "]!");
                }
            }
        }
    }

    /**
     * Runs before onWindowFocusChanged(true) in the receiver, so plugins learn of the unlock
     * before focus returns.
     */
    private void pluginsDoActionUserPresent() {
        Map<String, Plugin> plugins = getPlugins();
        if (!plugins.isEmpty()) {
            Set<String> pluginSet = plugins.keySet(); //获取到全部插件name
            Object[] pluginArray = pluginSet.toArray();//转换为object数组
            String pluginName = "";
            for (int i = 0; i < pluginSet.size(); i++) {
                try {
                    pluginName = (String) pluginArray[i];
                    Plugin plugin = getPlugin(pluginName);
                    plugin.doActionUserPresent();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.err.println("[Static]Plugin resume fail! Plugin Name is [" + pluginName + "]!");
                }
            }
        }
    }

    /**
     * Channels other than "A005" keep the screen on for the whole session; "A005" instead gets the
     * screen-off timeout override in setScreenTimeOut.
     */
    private void configActivityFlags() {
        // 非A005渠道保持屏幕常亮
        if (!"A005".equals(Const.UMENG_CHANNEL)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * In portrait mode this forces portrait. Otherwise it re-applies whatever
     * BBUtilsConst.screenOrientation already holds, a value the rotation listener also updates.
     */
    public void setScreenOrientation() {
        if (Const.SCREEN_PROTRAIT) {
            BBUtilsConst.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        setRequestedOrientation(BBUtilsConst.screenOrientation);
    }

    /**
     * Only for channel "A005", this saves the current system screen-off timeout under
     * "user_timeout" and replaces it with Const.SETTING_TIMEOUT. If the setting is missing, getInt
     * throws before anything is saved or written.
     */
    private void setScreenTimeOut() {
        if ("A005".equals(Const.UMENG_CHANNEL)) {
            try {
                int userTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                SharedPreUtil.setValue(this, "user_timeout", userTimeout);
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Const.SETTING_TIMEOUT);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from onPause, this writes the timeout saved in onResume back to the system setting,
     * so the override lasts only while the activity is resumed.
     */
    private void restoreScreenTimeOut() {
        if ("A005".equals(Const.UMENG_CHANNEL)) {
            int time = SharedPreUtil.getValueInt(this, "user_timeout");
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, time);
        }
    }
}
