/*
 * Static update helper for a Unity-hosted Android app that works with the Umeng or Baidu update
 * SDK in two modes. selfUpdate lets the SDK run its own update UI, optionally behind an
 * indeterminate progress dialog. getUpdateInfo only reports a download URL, or an empty string, to
 * an AppUpdateListener. Both modes take the current activity from UnityPlayer and dispatch on a
 * Platform given either as the enum or as its ordinal. The package and version fields are shared
 * static state: selfUpdate reads them from the package manager, and getUpdateInfo overwrites name
 * and code with the caller's values.
 */
package com.ralbetec.jalnoren.plugins;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.AppUpdateInfoForInstall;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.CPCheckUpdateCallback;
import com.baidu.autoupdatesdk.UICheckUpdateCallback;
import com.ralbetec.jalnoren.listeners.AppUpdateListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.unity3d.player.UnityPlayer;

/// <summary>
/// 包含了友盟和百度更新，用于自我更新和检测更新插件
/// </summary>
public class PluginAppUpdate {
	private static final String TAG = "PluginAppUpdate";
	
	/**
	 * These defaults are returned until selfUpdate or getUpdateInfo assigns real values.
	 */
	private static String packageName = "";
	private static String versionName = "1.0";
	private static int versionCode = 1;

	public static String getPackageName(){
		return packageName;
	}

	public static String getVersionName() {
		return versionName;
	}
	
	public static int getVersionCode() {
		return versionCode;
	}

	/**
	 * 自我更新
	 * @param platform 平台
	 * @param needProgressDialog 是否需要菊花
	 */
	public static void selfUpdate(int platform,boolean needProgressDialog) {
		// The int is a Platform ordinal: 0 Unknow, 1 Umeng, 2 Baidu. Any other value throws
		// ArrayIndexOutOfBoundsException.
		selfUpdate(Platform.values()[platform],needProgressDialog);
	}
	
	/**
	 * 自我更新
	 * @param platform 平台
	 * @param needProgressDialog 是否需要菊花
	 */
	public static void selfUpdate(final Platform platform,final boolean needProgressDialog) {
		Activity activity = UnityPlayer.currentActivity;
		
		try {
			packageName = activity.getPackageName();
			// If the lookup fails, the trace is printed and versionName and versionCode keep their
			// earlier values, but packageName has already been updated.
			PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// One dialog is created on first use and reused by later calls from the same activity. A
		// new current activity gets a new dialog.
		if(progressDialog == null || progressDialog.getOwnerActivity() != activity){
			progressDialog = new ProgressDialog(activity);
			progressDialog.setOwnerActivity(activity);
			progressDialog.setIndeterminate(true);
		}
		
		// Unknow matches neither branch, so only the version fields and the dialog are refreshed.
		if(platform == Platform.Umeng) {
			if(needProgressDialog) {
				progressDialog.show();	
			}
			// 这里http://www.umeng.com 获取key ,即用友盟“升级检查”功能来检查应用更新时
			// 填写的key
			UmengUpdateAgent.setAppkey(null);
			// 在这里设置渠道号,通过友盟在归类渠道时用到
			UmengUpdateAgent.setChannel(null);
			// 是否启用增量更新功能
			UmengUpdateAgent.setDeltaUpdate(true);
			// 设置自动弹出更新
			UmengUpdateAgent.setUpdateAutoPopup(true);
			// 是否要求wifi
			UmengUpdateAgent.setUpdateOnlyWifi(false);

			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
					if(needProgressDialog) {
						progressDialog.dismiss();
					}
				}
			});

			// 检查更新（自动提示）
			UmengUpdateAgent.forceUpdate(activity);
		}else if(platform == Platform.Baidu){
			if(needProgressDialog) {
				progressDialog.show();	
			}
			// 提供用户交互界面(默认一般是这个)
			BDAutoUpdateSDK.uiUpdateAction(activity, new UICheckUpdateCallback() {
				@Override
				public void onCheckComplete() {
					if(needProgressDialog) {
						progressDialog.dismiss();
					}
				}
			});
		}
	}	
	
	/**
	 * Holds the shared progress dialog used by selfUpdate and its SDK callbacks. Its owner
	 * activity decides whether the dialog is reused.
	 */
	private static ProgressDialog progressDialog;
	
	/**
	 * 获取更新信息
	 * @param packageName 包名
	 * @param versionCode 版本号
	 * @param UmengkKey 友盟key
	 * @param UmengChannel 友盟渠道
	 * @param platform 平台
	 * @param appUpdateListener
	 */
	public static void getUpdateInfo(final String packageName,final int versionCode, final String UmengkKey,final String UmengChannel,int platform, final AppUpdateListener appUpdateListener){
		// The platform ordinal follows the same mapping as in selfUpdate.
		getUpdateInfo(packageName, versionCode, UmengkKey, UmengChannel, Platform.values()[platform], appUpdateListener);
	}
	
	/**
	 * 获取更新信息
	 * @param packageName 包名
	 * @param versionCode 版本号
	 * @param UmengkKey 友盟key
	 * @param UmengChannel 友盟渠道
	 * @param platform 平台
	 * @param appUpdateListener
	 */
	public static void getUpdateInfo(final String packageName,final int versionCode, final String UmengkKey,final String UmengChannel, final Platform platform, final AppUpdateListener appUpdateListener){
		// Caller values replace those read by selfUpdate. versionName is left untouched.
		PluginAppUpdate.packageName = packageName;
		PluginAppUpdate.versionCode = versionCode;

		Activity activity = UnityPlayer.currentActivity;

		if(platform == Platform.Umeng) {
			UmengUpdateAgent.setAppkey(UmengkKey);
			UmengUpdateAgent.setChannel(UmengChannel);
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
					// Status 0 sends the response path; statuses 1 to 3 send an empty string. Any
					// other status calls the listener not at all.
					switch (updateStatus) {
					case 0: // has update
						appUpdateListener.onCheckComplete(updateInfo.path);
						break;
					case 1: // has no update
					case 2: // none wifi
					case 3: // time out
						appUpdateListener.onCheckComplete("");
						break;
					}
				}
			});
			// Auto popup is off, so the agent only reports through the listener above and shows no
			// update dialog of its own.
			UmengUpdateAgent.setDeltaUpdate(false);
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateOnlyWifi(false); 
			UmengUpdateAgent.forceUpdate(activity);
			
		}else if(platform == Platform.Baidu) {
			BDAutoUpdateSDK.cpUpdateCheck(activity, new CPCheckUpdateCallback() {
				@Override
				public void onCheckUpdateCallback(AppUpdateInfo info, AppUpdateInfoForInstall infoForInstall) {
					// A null info is reported as an empty string, the same as the no-update cases
					// on the Umeng side.
					if(info != null) {
						appUpdateListener.onCheckComplete(info.getAppUrl());
					}else {
						appUpdateListener.onCheckComplete("");
					}
				}
			});
		}
	}

	/**
	 * Declaration order matters because the int overloads index values(); reordering changes which
	 * SDK an int selects.
	 */
	private enum Platform {Unknow,Umeng,Baidu,}
}
