/*
 * Wraps one shared KS3 storage client so Unity can upload, download and delete objects, reporting
 * each step to a named game object. init must run first: it builds the client once from the access
 * key pair and Unity's current activity. The transfer methods do nothing while the client is null.
 * Each operation is posted to the UI thread of Unity's current activity, and the library's handler
 * callbacks become UnitySendMessage calls: the method name gives the event, and the payload is the
 * local file name or the bucket and key.
 */
package com.ralbetec.jalnoren.plugins;

import android.util.Log;

import com.ksyun.ks3.exception.Ks3Error;
import com.ksyun.ks3.model.result.GetObjectResult;
import com.ksyun.ks3.services.Ks3Client;
import com.ksyun.ks3.services.Ks3ClientConfiguration;
import com.ksyun.ks3.services.handler.DeleteObjectRequestHandler;
import com.ksyun.ks3.services.handler.GetObjectResponseHandler;
import com.ksyun.ks3.services.handler.PutObjectResponseHandler;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;

/**
 * KS3上传下载类
 */
public class PluginKs3Client {
	
	private static final String tag="PluginKs3Client";
	
	/**
	 * Shared by all calls; stays null until init runs, and the transfer methods check it and skip
	 * their work rather than fail.
	 */
	static Ks3Client client=null;
	
	public static void init(String accesskeyid,String accesskeysecret){
		
		// Only the first call builds the client; later calls with other keys are ignored.
		if(client==null){
			
		     client = new Ks3Client(accesskeyid, accesskeysecret,UnityPlayer.currentActivity);
			
		     //使用默认的client设置
			Ks3ClientConfiguration configuration = Ks3ClientConfiguration.getDefaultConfiguration();
			client.setConfiguration(configuration);
			
		}
	}
	
	/**
	 * Uploads the local file at filename to objectkey in the bucket; progress and outcome go to
	 * gameobject.
	 */
	public static void putObject(final String bucketname,final String objectkey,final String filename,final String gameobject){
		
		if(client!=null){
			
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
				
				@Override
				public void run() {
					  //进行上传

						client.putObject(bucketname, objectkey, new File(filename), new PutObjectResponseHandler() {
						    @Override
						    public void onTaskStart() {//上传任务开始
						    	Log.d(tag, "onUploadTaskStart "+filename);
						    	UnityPlayer.UnitySendMessage(gameobject, "onUploadTaskStart", filename);

						    }
						    @Override
						    public void onTaskProgress(double progress) {//上传进度更新
						    	// Progress is sent as filename&value with the value as received,
						    	// e.g. a reported 40.0 arrives as name&40.0.
						    	UnityPlayer.UnitySendMessage(gameobject, "onUploadTaskProgress", filename+"&"+progress);
						    }
						    @Override
						    public void onTaskCancel() {//上传取消
					    	    	Log.d(tag, "onUploadTaskCancel "+filename);
					    	        UnityPlayer.UnitySendMessage(gameobject, "onUploadTaskCancel", filename);
						    }
						    @Override
						    public void onTaskSuccess(int statesCode, Header[] responceHeaders) {//上传成功
						    	Log.d(tag, "onUploadTaskSuccess "+filename);
						        UnityPlayer.UnitySendMessage(gameobject, "onUploadTaskSuccess", filename);
						    }
						    @Override
						    public void onTaskFailure(int statesCode, Ks3Error error, Header[] responceHeaders, String response,
								    Throwable throwable) {//上传失败
						    	Log.d(tag, "onUploadTaskFailure "+filename);
						    	// Status code, error and response body are not forwarded; Unity
						    	// receives only the file name.
						    	UnityPlayer.UnitySendMessage(gameobject, "onUploadTaskFailure", filename);
						    }
						    @Override
						    public void onTaskFinish() {
						    	Log.d(tag, "onUploadTaskFinish "+filename);
						    	UnityPlayer.UnitySendMessage(gameobject, "onUploadTaskFinish", filename);

						    }
						});

				}
				
			});
			
		  
		}
	}
	
	/**
	 * Downloads the object into a local file at filename; the handler is built with that file, the
	 * bucket and the key.
	 */
	public static void getObject(final String bucketname,final String objectkey,final String filename,final String gameobject){
		
		if(client!=null){
			
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
				
				@Override
				public void run() {
					  //进行下载

					client.getObject(UnityPlayer.currentActivity,bucketname, objectkey, new GetObjectResponseHandler(new File(filename),bucketname,objectkey) {
						    @Override
						    public void onTaskStart() {//下载任务开始
						    	Log.d(tag, "onDownloadTaskStart "+filename);
						    	UnityPlayer.UnitySendMessage(gameobject, "onDownloadTaskStart", filename);
						    }
						    @Override
						    public void onTaskProgress(double progress) {//下载进度更新
							    // Unlike the upload, progress is divided by 100 here: a reported
							    // 40.0 is sent as name&0.4.
							    UnityPlayer.UnitySendMessage(gameobject, "onDownloadTaskProgress", filename+"&"+progress/100);
						    }
						    @Override
						    public void onTaskCancel() {//下载取消
					    	        Log.d(tag, "onDownloadTaskCancel "+filename);
					    	        UnityPlayer.UnitySendMessage(gameobject, "onDownloadTaskCancel", filename);
						    }
						    @Override
						    public void onTaskSuccess(int statesCode, Header[] responceHeaders, GetObjectResult objectResult) {//下载成功
						    	Log.d(tag, "onDownloadTaskSuccess "+filename);
						    	UnityPlayer.UnitySendMessage(gameobject, "onDownloadTaskSuccess", filename);
						    }
						    @Override
						    public void onTaskFailure(int statesCode, Ks3Error error, Header[] responceHeaders,
								    Throwable throwable, File file){//下载失败
						    	Log.d(tag, "onDownloadTaskFailure "+filename);
						    	UnityPlayer.UnitySendMessage(gameobject, "onDownloadTaskFailure", filename);
						    }
						    @Override
						    public void onTaskFinish() {
						    	Log.d(tag, "onDownloadTaskFinish "+filename);
						    	UnityPlayer.UnitySendMessage(gameobject, "onDownloadTaskFinish", filename);

						    	try {
									// createNewFile makes mFile as an empty file only if it
									// doesn't already exist; an IOException is just printed.
									mFile.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
						    }
						});

				}
				
			});
			
			
		  
		}
	}
	
	/**
	 * Deletes one object; the payload for both outcomes is the bucket and key joined with no
	 * separator, e.g. photos and a.png give photosa.png.
	 */
	public static void deleteObject(final String bucketname,final String objectkey,final String gameobject){
		
		if(client!=null){
			
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
				
						@Override
						public void run() {
		                    //删除Object
		                	client.deleteObject(bucketname, objectkey, new DeleteObjectRequestHandler() {
		                	    @Override
		                		public void onSuccess(int statesCode, Header[] headers) {
		                	    	Log.d(tag, "onDeleteSuccess "+bucketname+objectkey);
		                	    	UnityPlayer.UnitySendMessage(gameobject, "onDeleteSuccess", bucketname+objectkey);
		                	    }
		                	    @Override
		                	    public void onFailure(int statesCode,Ks3Error error, Header[] headers, String response,
									    Throwable throwable) {
		                	    	Log.d(tag, "onDeleteFailure "+bucketname+objectkey);
		                	    	UnityPlayer.UnitySendMessage(gameobject, "onDeleteFailure", bucketname+objectkey);
		                	    }
		                	});

						}
				
			});
			
		  
		}
	}
	
}
