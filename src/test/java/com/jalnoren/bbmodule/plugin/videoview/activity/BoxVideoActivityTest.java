/*
 * Robolectric tests of the video page as the game launches it. setUp starts Main so that
 * UnityPlayer.currentActivity exists, makes an empty sound file that ShadowMediaPlayer treats as 5
 * seconds long, and keeps the shadow of the newest MediaPlayer in sound. Each test builds the page
 * with play and checks video and sound together through pause, resume, screen broadcasts,
 * completion, the close button and back; messages to the game are read from the log.
 */
package com.jalnoren.bbmodule.plugin.videoview.activity;

import static com.ralbetec.jalnoren.TestSupport.finishMain;
import static com.ralbetec.jalnoren.TestSupport.startMain;
import static com.ralbetec.jalnoren.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalnoren.bbmodule.utils.constant.BBUtilsConst;
import com.jalnoren.common.wiget.BBFullScreenVideoView;
import com.jalnoren.common.wiget.BBVideoView;
import com.ralbetec.framework.constant.Const;
import com.ralbetec.jalnoren.cube.R;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BoxVideoActivityTest {
    /**
     * Never read from disk; ShadowVideoView only records the path.
     */
    private static final String VIDEO = "/sdcard/ad.mp4";
    private String soundPath;
    private ShadowMediaPlayer sound;
    private ActivityController<BoxVideoActivity> controller;
    private BoxVideoActivity page;
    private BBVideoView video;

    @Before
    public void setUp() throws Exception {
        File file = new File(startMain().getFilesDir(), "ad.mp3");
        file.createNewFile();
        soundPath = file.getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(soundPath), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Each new player overwrites sound, so it tracks the last one created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound = shadow);
        // Cleared so that unityMessages sees only this test's messages.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        finishMain();
        // These statics outlive a test, so the portrait case is undone here.
        Const.SCREEN_PROTRAIT = false;
        BBUtilsConst.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    /** The page as the game starts it, with the close button and the controller bar. */
    private void play() {
        Intent intent = new Intent(UnityPlayer.currentActivity, BoxVideoActivity.class)
                .putExtra("videoPath", VIDEO).putExtra("soundPath", soundPath)
                .putExtra("isShowButtonClose", true).putExtra("isShowControllerBar", true);
        // setup runs create, start and resume, so playback has begun when it returns.
        controller = Robolectric.buildActivity(BoxVideoActivity.class, intent).setup();
        page = controller.get();
        ViewGroup root = (ViewGroup) page.findViewById(android.R.id.content);
        // Relies on the page nesting the video as the first child of the content view's first
        // child.
        video = (BBVideoView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void theVideoPlaysWithItsSoundAndEndsBackInTheGame() {
        play();
        ShadowVideoView shadow = shadowOf(video);
        assertTrue(video instanceof BBFullScreenVideoView);
        assertEquals(VIDEO, shadow.getVideoPath());
        assertTrue(video.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());

        // Activity pause pauses both players; resume starts both again.
        controller.pause();
        assertFalse(video.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, sound.getState());
        controller.resume();
        assertTrue(video.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        // The receivers run only once the main looper is idled.
        page.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(video.isPlaying());
        page.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();

        // Completion with a null player is enough: the page releases the sound, tells the game,
        // and finishes with fades.
        shadow.getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowMediaPlayer.State.END, sound.getState());
        assertEquals(List.of("ADManager.PlayEndCallBack(end)"), unityMessages());
        assertTrue(page.isFinishing());
        assertEquals(R.anim.fade_in, shadowOf(page).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.fade_out, shadowOf(page).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void theCloseButtonStopsTheSoundAndClosesThePage() {
        play();
        // The close button sits next to the video in the same parent.
        Button close = (Button) ((ViewGroup) video.getParent()).getChildAt(1);
        close.performClick();
        assertEquals(ShadowMediaPlayer.State.END, sound.getState());
        assertTrue(page.isFinishing());
        // Closing by the button sends the game nothing, unlike completion or back.
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void backEndsThePageAndPortraitPlaysIn16By9() {
        // Set before play so the page reads portrait when it is created.
        Const.SCREEN_PROTRAIT = true;
        play();
        assertFalse(video instanceof BBFullScreenVideoView);
        // Height is width*540/960 in integer division, e.g. a width of 1080 gives 607.
        assertEquals(video.getLayoutParams().width * 540 / 960, video.getLayoutParams().height);
        page.onBackPressed();
        assertEquals(List.of("ADManager.PlayEndCallBack(end)"), unityMessages());
        assertTrue(page.isFinishing());
    }
}
