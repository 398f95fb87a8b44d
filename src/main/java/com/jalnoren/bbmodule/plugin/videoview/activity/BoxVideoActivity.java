/*
 * Plays one video in its own activity, optionally with a separate sound track, a media controller
 * and a back button, then reports the end to the Unity object "ADManager" and closes with a fade.
 * getContentView reads the intent extras and builds the layout; onResume and onPause start and
 * pause video and sound together, keeping the position in mCurrentPosition. Screen and phone
 * broadcasts write the last action into receiveAction, which onResume checks before restarting
 * playback. soundHandler ties the sound track to VideoMediaPlayerUtil, with -1 meaning no sound is
 * active.
 */
package com.jalnoren.bbmodule.plugin.videoview.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.jalnoren.bbmodule.plugin.videoview.utils.VideoMediaPlayerUtil;
import com.jalnoren.bbmodule.utils.BBResources;
import com.jalnoren.bbmodule.utils.BitmapUtil;
import com.jalnoren.bbmodule.utils.common.BBApplication;
import com.jalnoren.bbmodule.utils.constant.BBUtilsConst;
import com.jalnoren.bbmodule.utils.frameworkutils.ReflectFrameworkConstUtil;
import com.jalnoren.common.wiget.BBFullScreenVideoView;
import com.jalnoren.common.wiget.BBThirdFrameworkActivity;
import com.jalnoren.common.wiget.BBVideoView;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

/**
 * 全屏播放视频页面
 * 
 */
public class BoxVideoActivity extends BBThirdFrameworkActivity implements BBVideoView.PlayerViewCallback {
	private BBVideoView mBBVideoView;
	private RelativeLayout mRootLayout;
	// 是否显示关闭按钮，默认不显示
	private boolean isShowButtonClose;
	// 是否显示控制条
	private boolean isShowControllerBar;

	private String mVideoPath;

	private String mSoundPath;

	/**
	 * Position saved by onPause and passed to seekTo in onResume; 0 until the first pause, so the
	 * first resume starts from the beginning.
	 */
	private int mCurrentPosition;

	private RelativeLayout mRePlayBtnLayout;

	private MediaController mMediaController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 注册 电话接听广播监听
		IntentFilter filterPhone = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filterPhone.setPriority(9000);
		// 注册监听锁屏广播监听
		IntentFilter filterActionScreenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filterActionScreenOff.setPriority(9002);
		// 注册监听亮屏键广播监听
		IntentFilter filterActionScreenOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filterActionScreenOn.setPriority(9003);
		// receiverPowerBtn is registered for both screen-off and screen-on; the single
		// unregisterReceiver call in onDestroy removes both registrations.
		this.registerReceiver(receiverPhone, filterPhone);
		this.registerReceiver(receiverPowerBtn, filterActionScreenOff);
		this.registerReceiver(receiverPowerBtn, filterActionScreenOn);
	}

	@Override
	public View getContentView(LinearLayout.LayoutParams params) {
		Intent intent = getIntent();
		// The extras and videoPath must be present: a missing bundle or path throws
		// NullPointerException here or at the startsWith check below; missing booleans read as
		// false.
		Bundle extras = intent.getExtras();
		mVideoPath = extras.getString("videoPath");
		mSoundPath = extras.getString("soundPath");
		isShowButtonClose = extras.getBoolean("isShowButtonClose");
		isShowControllerBar = extras.getBoolean("isShowControllerBar");
		mRootLayout = new RelativeLayout(this);
		mRootLayout.setBackgroundColor(Color.WHITE);
		mRootLayout.setLayoutParams(params);
		// 是否竖屏
		boolean screenProtrait = ReflectFrameworkConstUtil.getStaticPropertyB_S("SCREEN_PROTRAIT");
		RelativeLayout.LayoutParams videoViewParams = null;
		// In portrait the view is a 16:9 box across the screen width, e.g. width 1080 gives height
		// 540 * 1080 / 960 = 607 after integer division; in landscape the full-screen view wraps
		// its content.
		if (screenProtrait) {
			mBBVideoView = new BBVideoView(this);
			mBBVideoView.setZOrderOnTop(true);// 置顶
			mBBVideoView.getHolder().setFormat(PixelFormat.TRANSLUCENT);// 设置透明背景
			int width = Integer.parseInt(BBApplication.getInstance().getScreenWidth(this));
			videoViewParams = new RelativeLayout.LayoutParams( width, 540 * width / 960);
		} else {
			mBBVideoView = new BBFullScreenVideoView(this);
			videoViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		
		videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// 添加VideoView到Layout
		mRootLayout.addView(mBBVideoView, videoViewParams);
		// 显示控制条
		if (isShowControllerBar) {
			// The controller is attached to the view and given it as its player, so its buttons
			// control this video.
			mMediaController = new MediaController(this);
			mBBVideoView.setMediaController(mMediaController);
			mMediaController.setMediaPlayer(mBBVideoView);
			mBBVideoView.requestFocus();
		}
		if (isShowButtonClose) {
			addBackBtn(mRootLayout);
		}
		// Registers this activity so onPlayFinish runs when playback ends.
		mBBVideoView.setPlayerViewCallback(this);
		// Paths starting with "res/mov" go to setVideoAssetsPath; any other value goes to
		// setVideoPath.
		if (mVideoPath.startsWith("res/mov")) {
			mBBVideoView.setVideoAssetsPath(mVideoPath);
		} else {
			mBBVideoView.setVideoPath(mVideoPath);
		}

		return mRootLayout;
	}

	private void addBackBtn(ViewGroup rootLayout) {
		int BASE_HEIGHT = ReflectFrameworkConstUtil.getStaticPropertyI_S("BASE_HEIGHT");
		int GAMEVIEW_HEIGHT = ReflectFrameworkConstUtil.getStaticPropertyI_S("GAMEVIEW_HEIGHT");

		Bitmap bitmap = BitmapUtil.getBitmapFromResId(this, BBResources.getIdentifier(this, "btnback", "drawable"));
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Scales half the bitmap size by GAMEVIEW_HEIGHT / BASE_HEIGHT, halving first, e.g. a
		// 120-pixel bitmap with GAMEVIEW_HEIGHT 720 and BASE_HEIGHT 960 gives 60 * 720 / 960 = 45;
		// BASE_HEIGHT 0 would throw ArithmeticException.
		int desHeight = height / 2 * GAMEVIEW_HEIGHT / BASE_HEIGHT;
		int desWidth = width / 2 * GAMEVIEW_HEIGHT / BASE_HEIGHT;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(desWidth, desHeight);

		// Margins are 1/40 of the button size, e.g. 45 / 40 = 1 pixel.
		params.topMargin = desHeight / 40;
		params.leftMargin = desWidth / 40;

		Button backbtn = new Button(this);
		backbtn.setLayoutParams(params);
		backbtn.setBackgroundResource(BBResources.getIdentifier(this, "btnback", "drawable"));
		backbtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Disabling first ignores repeat taps; the sound is stopped and soundHandler reset
				// to -1 before finishing, so later checks see no active sound.
				v.setEnabled(false);
				if (mBBVideoView != null) {
					mBBVideoView.destroyDrawingCache();
				}
				if (soundHandler != -1) {
					VideoMediaPlayerUtil.getInstance().stopSound(soundHandler);
					soundHandler = -1;
				}
				BoxVideoActivity.this.finish();

			}
		});
		rootLayout.addView(backbtn);
	}

	private void addRePlayBtn(ViewGroup rootLayout) {
		int GAMEVIEW_HEIGHT = getWindowManager().getDefaultDisplay().getHeight();
		int BASE_HEIGHT = 960;
		Bitmap bitmap = BitmapUtil.getBitmapFromResId(this, BBResources.getIdentifier(this, "btnreplay", "drawable"));
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int desHeight = height / 2 * GAMEVIEW_HEIGHT / BASE_HEIGHT;
		int desWidth = width / 2 * GAMEVIEW_HEIGHT / BASE_HEIGHT;
		mRePlayBtnLayout = new RelativeLayout(this);
		Button rePlayBtn = new Button(this);
		rePlayBtn.setBackgroundResource(BBResources.getIdentifier(this, "btnreplay", "drawable"));
		RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(desWidth, desHeight);
		btnParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mRePlayBtnLayout.addView(rePlayBtn, btnParams);
		android.widget.FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		rootLayout.addView(mRePlayBtnLayout, layoutParams);

		rePlayBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				v.setEnabled(false);
				if (mBBVideoView != null && !mBBVideoView.isPlaying()) {
					mBBVideoView.start();
					if (soundHandler == -1 && mSoundPath != null && !"".equals(mSoundPath)) {
						try {
							VideoMediaPlayerUtil.getInstance().onInit(BoxVideoActivity.this);
							soundHandler = VideoMediaPlayerUtil.getInstance().playSound(mSoundPath, false);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					mRootLayout.removeView(mRePlayBtnLayout);
				}
			}
		});
	}

	@Override
	public void handlerBefore() {

	}

	@Override
	public void handlerAfter() {

	}

	@Override
	public void handlerExit() {

	}

	@Override
	public void onBackPressed() {
		// Back sends the same end message as onPlayFinish and finishes directly with the fade,
		// instead of the default back handling.
		UnityPlayer.UnitySendMessage("ADManager", "PlayEndCallBack", "end");
		super.finish();
		overridePendingTransition(BBResources.getIdentifier(this, "fade_in", "anim"), BBResources.getIdentifier(this, "fade_out", "anim"));
	}

	/**
	 * Last broadcast action seen by either receiver; being static, it is shared by every instance
	 * of this activity.
	 */
	private static String receiveAction = "";

	/** 电话接听广播监听 */
	private final BroadcastReceiver receiverPhone = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			doReceivePhone(context, intent);
		}

		public void doReceivePhone(Context context, Intent intent) {
			// Any phone-state broadcast overwrites a stored screen-off action, so onResume may
			// restart playback afterwards; the call-state branches do nothing else.
			receiveAction = intent.getAction();
			if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(receiveAction)) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				switch (tm.getCallState()) {
					case TelephonyManager.CALL_STATE_RINGING: // 电话拨入
						break;
					case TelephonyManager.CALL_STATE_IDLE: // 通话结束
						break;
					default:
						break;
				}
			}
		}
	};

	/** 亮屏/锁屏广播监听 */
	private final BroadcastReceiver receiverPowerBtn = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			doReceivePowerBtn(context, intent);
		}

		public void doReceivePowerBtn(Context context, Intent intent) {
			receiveAction = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(receiveAction)) {
			} else if (Intent.ACTION_SCREEN_OFF.equals(receiveAction)) {
				// Screen-off saves the position and pauses through onPause, and the stored action
				// then keeps onResume from restarting until another broadcast replaces it.
				onPause();
			}
		}
	};

	/**
	 * Handle returned by playSound; -1 means no sound was started or it was stopped.
	 */
	private int soundHandler = -1;

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts only when the last broadcast was not screen-off and the video is not already
		// playing, seeking back to mCurrentPosition first.
		if (!Intent.ACTION_SCREEN_OFF.equals(receiveAction) && mBBVideoView != null && !mBBVideoView.isPlaying()) {
			mBBVideoView.seekTo(mCurrentPosition);
			mBBVideoView.start();
			// With no sound yet, the player is set up and the track started if mSoundPath is
			// non-empty; an IOException leaves soundHandler at -1, so the next resume tries again.
			// Otherwise the paused sound is resumed.
			if (soundHandler == -1) {
				if (mSoundPath != null && !"".equals(mSoundPath)) {
					try {
						VideoMediaPlayerUtil.getInstance().onInit(this);
						soundHandler = VideoMediaPlayerUtil.getInstance().playSound(mSoundPath, false);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				VideoMediaPlayerUtil.getInstance().onResume();
			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Acts only while the video plays, so a second pause, e.g. from the screen-off receiver
		// and then the lifecycle, keeps the first saved position.
		if (mBBVideoView != null && mBBVideoView.isPlaying()) {
			mCurrentPosition = mBBVideoView.getCurrentPosition();
			mBBVideoView.pause();
			if (soundHandler != -1) {
				VideoMediaPlayerUtil.getInstance().onPause();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiverPhone != null) {
			this.unregisterReceiver(receiverPhone);
		}
		if (receiverPowerBtn != null) {
			this.unregisterReceiver(receiverPowerBtn);
		}
		// The sound player is released only when a sound handle is still held.
		if (soundHandler != -1) {
			VideoMediaPlayerUtil.getInstance().onDestory();
		}
	}

	/**
	 * Runs when playback ends: stops the sound, tells "ADManager" through UnitySendMessage and
	 * finishes with a fade; a failed message is only printed, so the activity still closes.
	 */
	@Override
	public void onPlayFinish() {
		if (soundHandler != -1) {
			VideoMediaPlayerUtil.getInstance().stopSound(soundHandler);
			soundHandler = -1;
		}
		if (mBBVideoView != null) {
			mBBVideoView.destroyDrawingCache();
		}
		try {  
			UnityPlayer.UnitySendMessage("ADManager", "PlayEndCallBack", "end");
		} catch (Exception e) {
			e.printStackTrace();
		}
		BoxVideoActivity.this.finish();
		overridePendingTransition(BBResources.getIdentifier(this, "fade_in", "anim"), BBResources.getIdentifier(this, "fade_out", "anim"));
	}

	@Override
	public void setScreenOrientation() {
		// Only the portrait flag changes the shared BBUtilsConst.screenOrientation; otherwise its
		// current value is requested unchanged.
		boolean screenProtrait = ReflectFrameworkConstUtil.getStaticPropertyB_S("SCREEN_PROTRAIT");
		if(screenProtrait) {
			BBUtilsConst.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		setRequestedOrientation(BBUtilsConst.screenOrientation);
	}
}
