/*
 * Plays a video ad inside an inflated layout and turns playback progress into once-per-second
 * countdown callbacks. videoStart shows the view, rewinds and starts the player. Once the player
 * is prepared, a Timer runs CountDownTimerTask every 1000 ms; the task reads duration and position
 * on the timer thread and posts a Message, so mCountDownHandler delivers countDown(totalTime,
 * currentTime) to the listener. The host forwards onPause, onResume and onDestory: pause saves the
 * position and cancels the timer, and resume seeks back and restarts. A tap after 100 ms of
 * playback opens the ad URL, and onPlayFinish marks the video as done.
 */
package com.jalnoren.bbmodule.plugin.babybusad.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalnoren.bbmodule.utils.BBDateUtil;
import com.jalnoren.bbmodule.utils.BBResources;
import com.jalnoren.bbmodule.utils.ReflectUtil;
import com.jalnoren.bbmodule.utils.common.BBApplication;
import com.jalnoren.common.wiget.BBFullScreenVideoView;
import com.jalnoren.common.wiget.BBVideoView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 用于展示视频广告的view.
 */
public class BBAdVideoView extends RelativeLayout implements BBVideoView.PlayerViewCallback {
    private BBFullScreenVideoView mBBVideoView;

    /**
     * Created anew in each onPrepared callback; cancelled by onPause, onDestory and by the task
     * itself when no time is left.
     */
    private Timer countDownTimer;

    /**
     * Set true by onPlayFinish and reset to false by videoStart; while it is true, onPause and
     * onResume leave the player alone and onPrepared schedules no timer.
     */
    private boolean videoPlayIsSuccess;

    private String mVideoPath;

    /**
     * Position in ms that onPause saves and onResume seeks to; reset to 0 whenever playback is
     * stopped.
     */
    private int mVideoCurrentPosition;

    private IBBAd.OnVideoCountDownListener mOnVideoCountDownListener;
    private IBBAd.OnVideoPlaySuccessListener mOnVideoPlaySuccessListener;
    private IBBAd.OnVideoPlayErrorListener mOnVideoPlayErrorListener;

    private String adIdFolder;

    /**
     * Set by onTouchEvent so that further taps do nothing; cleared only in onResume, so a tap can
     * open the URL again after coming back from the browser.
     */
    private boolean openBrowserFlag;

    private final int RC_OPEN_BROWSER = 1;
    private final int RC_OPEN_JALNOREN_BROWSER = 2;

    /**
     * Both in milliseconds; written by CountDownTimerTask on the timer thread and read later by
     * the handler.
     */
    private long totalTime, currentTime;

    private String exprosureurl;// 展示地址

    private String openurl;// 打开地址
    private String adID;// 广告ID
    private int opentype;// 跳转类型

    private String timeStamp;

    public BBAdVideoView(Context context) {
        super(context);
        init(context, null, -1);
    }

    public BBAdVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, -1);
    }

    public BBAdVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // The layout and child view ids are resolved by name through BBResources with the context
        // cast to Activity, so any other context type throws ClassCastException here.
        LayoutInflater.from(context).inflate(BBResources.getIdentifier((Activity) getContext(), "bb_bbad_video_view", "layout"), this);
        mBBVideoView = (BBFullScreenVideoView) findViewById(BBResources.getIdentifier((Activity) getContext(), "bb_bbad_video_view_bbvideoview", "id"));

        // Registers this view so that the player view delivers onPlayFinish and onActivityResult
        // to it.
        mBBVideoView.setPlayerViewCallback(this);
    }

    public void setAdID(String adID) {
        this.adID = adID;
    }

    public void setExprosureUrl(String exprosureUrl) {
        this.exprosureurl = exprosureUrl;
    }

    public void setOpenUrl(String url) {
        this.openurl = url;
    }

    public void setOpenType(int opentype) {
        this.opentype = opentype;
    }

    public void setAdIdFolderAndStamp(String adIdFolder, String timeStamp) {
        this.adIdFolder = adIdFolder;
        this.timeStamp = timeStamp;
    }

    public void setVideoPath(String videoPath) {
        mVideoPath = videoPath;
        mBBVideoView.setVideoPath(videoPath);
    }

    public void setOnVideoCountDownListener(IBBAd.OnVideoCountDownListener onVideoCountDownListener) {
        mOnVideoCountDownListener = onVideoCountDownListener;
    }

    public void setOnVideoPlaySuccessListener(IBBAd.OnVideoPlaySuccessListener onVideoPlaySuccessListener) {
        mOnVideoPlaySuccessListener = onVideoPlaySuccessListener;
    }

    public void setOnVideoPlayErrorListener(IBBAd.OnVideoPlayErrorListener onVideoPlayErrorListener) {
        mOnVideoPlayErrorListener = onVideoPlayErrorListener;
    }

    /**
     * Acts only on an unfinished video: it shows the view, seeks to the position saved by onPause
     * and starts playback again.
     */
    public void onResume() {
        openBrowserFlag = false;
        if (!videoPlayIsSuccess) {
            show();
            mBBVideoView.seekTo(mVideoCurrentPosition);
            mBBVideoView.start();
        }
    }

    public void onPause() {
        if (!videoPlayIsSuccess) {
            // The position is read before pausing so that onResume can restore it.
            mVideoCurrentPosition = mBBVideoView.getCurrentPosition();
            mBBVideoView.pause();
            if (null != countDownTimer) {
                countDownTimer.cancel();
            }
        }
    }

    /**
     * Unlike onPause, this stops playback and the timer regardless of videoPlayIsSuccess, and
     * forgets the saved position.
     */
    public void onDestory() {
        mBBVideoView.clearFocus();
        mBBVideoView.clearAnimation();
        mBBVideoView.stopPlayback();

        if (null != countDownTimer) {
            countDownTimer.cancel();
        }

        mVideoCurrentPosition = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RC_OPEN_BROWSER, the code openBrowser passes, is handled; it reflectively calls
        // onResumeByOtherActivity on the host Activity and only prints failures. Other request
        // codes are ignored.
        switch (requestCode) {
            case RC_OPEN_BROWSER:
                try {
                    ReflectUtil.invokeMethod((Activity) getContext(), "onResumeByOtherActivity");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public void videoStart() {
        show();
        // The flag is reset before the listener is set and start is called, so the onPrepared
        // callback will schedule a new countdown timer.
        videoPlayIsSuccess = false;
        mBBVideoView.seekTo(0);
        mBBVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (!videoPlayIsSuccess) {
                    countDownTimer = new Timer();
                    // Delay 0 and period 1000 ms give a first tick immediately and then one tick
                    // per second.
                    countDownTimer.schedule(new CountDownTimerTask(mp), 0, 1000);
                }
            }
        });
        mBBVideoView.start();
    }

    /**
     * Reports an event through a reflective static call, keyed by adID and the current date joined
     * with "_". A failure is only printed, so the browser still opens; RC_OPEN_BROWSER routes the
     * result back to onActivityResult.
     */
    private void openBrowser(String url) {
        try {
            String time = BBDateUtil.getCurDate();

            ReflectUtil.invokeStaticMethod("com.jalnoren.bbmodule.system.jni.PlatformSystem", "sendEventUMeng", new Object[]{"e87ac27e64644f7da889edbef41d369c", adID + "_" + time});
        } catch (Exception e) {
            e.printStackTrace();
        }
        BBApplication.getInstance().openBrowser((Activity) getContext(), url, RC_OPEN_BROWSER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!openBrowserFlag && isShowing()) {
            if (mBBVideoView.getCurrentPosition() > 100) {
                openBrowserFlag = true;
                openBrowser(openurl);
            }
        }

        return true;
    }

    public void show() {
        if (!isShowing()) {
            setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (isShowing()) {
            setVisibility(View.GONE);
        }
    }

    /**
     * Only VISIBLE counts as showing; both INVISIBLE and GONE count as hidden.
     */
    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void onPlayFinish() {
        // The flag is set before the listener is told, so any lifecycle calls that the listener
        // triggers already see the video as finished.
        videoPlayIsSuccess = true;
        mOnVideoPlaySuccessListener.onSuccess(adIdFolder, timeStamp);
    }

    /**
     * The no-argument Handler uses the looper of the thread that constructs this view, which moves
     * the countdown callback off the Timer thread.
     */
    private Handler mCountDownHandler = new Handler() {
        public void handleMessage(Message msg) {
            // 更新倒计时
            mOnVideoCountDownListener.countDown(totalTime, currentTime);
        }
    };

    private void sendCountDownMessage() {
        // The message carries no data; the handler reads the shared totalTime and currentTime when
        // it runs, so it may see values from a later tick.
        Message message = new Message();
        mCountDownHandler.sendMessage(message);
    }

    /**
     * One instance is created per onPrepared event; sendEventUmengFlag makes the mid-play report
     * fire at most once per instance.
     */
    private class CountDownTimerTask extends TimerTask {
        private MediaPlayer mp;
        private boolean sendEventUmengFlag = false;

        public CountDownTimerTask(MediaPlayer mp) {
            this.mp = mp;
        }

        @Override
        public void run() {
            try {
                totalTime = mp.getDuration();
                currentTime = mp.getCurrentPosition();

                // Integer division makes this fire on the first tick with at least 6 whole seconds
                // played: 5999 ms gives 5, which fails, and 6000 ms gives 6 > 5.
                if (!sendEventUmengFlag && currentTime / 1000 > 5) {
                    sendEventUmengFlag = true;
                    try {
                        String time = BBDateUtil.getCurDate();

                        ReflectUtil.invokeStaticMethod("com.jalnoren.bbmodule.system.jni.PlatformSystem", "sendEventUMeng", new Object[]{"9ce08a6bd96f452d891ea4d434f1d73d", adID + "_" + time});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Rounded up, so this reaches 0 only once playback has reached the end: a 15000 ms
                // video at 14200 ms still has 1 second left.
                int lessTime = (int) ((totalTime - currentTime + 999) / 1000);

                // The countdown is posted on every tick, including the final one where lessTime is
                // 0, so the listener sees the end position.
                sendCountDownMessage();

                // On the final tick, the timer is cancelled so this tick is the last one. An end
                // event is then reported, the player is stopped and the saved position is cleared.
                if (lessTime == 0) {

                    sendEventUmengFlag = false;

                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    try {
                        String time = BBDateUtil.getCurDate();

                        ReflectUtil.invokeStaticMethod("com.jalnoren.bbmodule.system.jni.PlatformSystem", "sendEventUMeng", new Object[]{"f3bd31b004f842928a448045f89d8dfc", adID + "_" + time});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mBBVideoView.clearFocus();
                    mBBVideoView.stopPlayback();

                    mVideoCurrentPosition = 0;
                }
            } catch (Exception exception) {
                // Exceptions are caught inside run, so a failing tick is only printed and the
                // timer keeps scheduling later ticks.
                exception.printStackTrace();
            }
        }
    }

}
