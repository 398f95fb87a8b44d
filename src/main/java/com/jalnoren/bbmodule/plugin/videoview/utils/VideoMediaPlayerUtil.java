/*
 * Keeps every sound it starts in a map under an integer handle. onInit must run first so that
 * asset paths can be opened; playSound creates, prepares and starts a player and returns its
 * handle; stopSound stops and releases the player for that handle. onPause pauses only the players
 * that are playing and remembers them, and onResume restarts just those, so sounds that had
 * already ended stay silent.
 */
package com.jalnoren.bbmodule.plugin.videoview.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 视频页面的伴音播放 (单例): playSound 返回句柄, 按句柄停止.
 */
public class VideoMediaPlayerUtil {
    private static final VideoMediaPlayerUtil INSTANCE = new VideoMediaPlayerUtil();
    private final Map<Integer, MediaPlayer> players = new HashMap<Integer, MediaPlayer>();
    private final Map<Integer, MediaPlayer> paused = new HashMap<Integer, MediaPlayer>();
    private Context context;
    /**
     * Incremented before use, so handles run 1, 2, 3 and are not reset by onDestory.
     */
    private int nextHandle = 0;

    public static VideoMediaPlayerUtil getInstance() {
        return INSTANCE;
    }

    public void onInit(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * path 为文件, 否则为 assets 中的路径.
     */
    public int playSound(String path, boolean loop) throws IOException {
        MediaPlayer player = new MediaPlayer();
        // A path naming an existing file is played directly; any other path is opened from assets
        // and throws IOException if it is absent.
        if (new File(path).exists()) {
            player.setDataSource(path);
        } else {
            AssetFileDescriptor afd = context.getAssets().openFd(path);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        }
        player.setLooping(loop);
        player.prepare();
        player.start();
        players.put(++nextHandle, player);
        return nextHandle;
    }

    public void stopSound(int handle) {
        MediaPlayer player = players.remove(handle);
        // Also dropped from paused, so a later onResume cannot restart a released player.
        paused.remove(handle);
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    public void onPause() {
        for (Map.Entry<Integer, MediaPlayer> entry : players.entrySet()) {
            if (entry.getValue().isPlaying()) {
                entry.getValue().pause();
                paused.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void onResume() {
        for (MediaPlayer player : paused.values()) {
            player.start();
        }
        paused.clear();
    }

    public void onDestory() {
        for (MediaPlayer player : players.values()) {
            player.release();
        }
        players.clear();
        paused.clear();
    }
}
