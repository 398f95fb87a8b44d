/*
 * Thin static wrappers over the Umeng update agent. getUpdateInfo sets up a full-package check
 * with no popup and sends the result to the caller's UmengUpdateListener. startDownload downloads
 * from a given path and relays progress and outcome to a DownloadListener. Both register their
 * listeners through the agent's static setters, so they affect the whole agent rather than a
 * single call.
 */
package com.ralbetec.jalnoren.plugins;

import android.app.Activity;
import android.util.Log;

import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.unity3d.player.UnityPlayer;

/// <summary>
/// 用于获取友盟更新的网址的插件
/// </summary>
public class PluginUmengUpdate {
	private static final String TAG = "PluginUmengUpdate";
	
	public static int versionCode = 0;
	
	/**
	 * 获取更新信息
	 * @param umengUpdateListener
	 * @param UmengkKey 友盟key
	 * @param UmengChannel 友盟渠道
	 * @param act
	 */
	public static void getUpdateInfo(final UmengUpdateListener umengUpdateListener,
			final String UmengkKey,final String UmengChannel,final Activity act) {
		// Reset to 0 at the start of every update request.
		versionCode = 0;
		
		UmengUpdateAgent.setAppkey(UmengkKey);
		UmengUpdateAgent.setChannel(UmengChannel);

		UmengUpdateAgent.setUpdateListener(umengUpdateListener);

		UmengUpdateAgent.setDeltaUpdate(false);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateOnlyWifi(false); 
		UmengUpdateAgent.forceUpdate(act);
	}
	
	/**
	 * 开始下载
	 * @param path 路径
	 * @param downloadListener
	 */
	public static void startDownload(String path,final DownloadListener downloadListener) {
		// With a null listener, no download listener is registered by this call.
		if(downloadListener != null){
			UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {
				@Override
				public void OnDownloadUpdate(int progress) {
					Log.d(TAG, "下载进度 " + progress);
					// Progress is divided by 100 to give a fraction, e.g. 45 becomes 0.45f.
					downloadListener.onDownloadTaskProgress(progress/100.0f);
				}
				
				@Override
				public void OnDownloadStart() {
					Log.d(TAG, "下载开始");
					downloadListener.onDownloadTaskStart();
				}
				
				@Override
				public void OnDownloadEnd(int result, String file) {
					Log.d(TAG, "下载结束 " + file);
					// Result 0 maps to failure and 1 to success, while 3 is only logged. Any other
					// result reaches only the log line above.
					switch (result) {
	            	case 0: // the result of download finished.
	                    downloadListener.onDownloadTaskFailure(file);
	            		Log.d(TAG, "DOWNLOAD_COMPLETE_FAIL");
	                    break; 
	                    
	    			case 1: // the result of download finished.
	                    downloadListener.onDownloadTaskSuccess(file);
	    	    		Log.d(TAG, "DOWNLOAD_COMPLETE_SUCCESS");
	    	    		
	    	    		break; 

	    			case 3: // the result of restart download,
	    	       
	                    Log.d(TAG, "DOWNLOAD_NEED_RESTART");
	                    break;
	            	}					
				}
			});
		}
		
		// A bare response carrying only the caller's path is enough for the agent to download from
		// that path, using the current Unity activity.
		UpdateResponse updateInfo = new UpdateResponse(null);
		updateInfo.path = path;
		UmengUpdateAgent.startDownload(UnityPlayer.currentActivity, updateInfo);
	}
}
