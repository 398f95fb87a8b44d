/*
 * VideoView with a completion callback and playback from assets: setVideoAssetsPath copies the
 * asset into the cache directory and plays that file.
 */
package com.jalnoren.common.wiget;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 视频播放 View: 播放结束时回调 PlayerViewCallback.onPlayFinish().
 */
public class BBVideoView extends VideoView {

    public interface PlayerViewCallback {
        void onPlayFinish();
    }

    public BBVideoView(Context context) {
        super(context);
    }

    public void setPlayerViewCallback(final PlayerViewCallback callback) {
        // VideoView keeps one completion listener, so each call replaces the previous callback.
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                callback.onPlayFinish();
            }
        });
    }

    /**
     * 播放 assets 中的视频: MediaPlayer 不能按路径读取 assets, 先复制到缓存目录.
     */
    public void setVideoAssetsPath(String path) {
        // The cache file mirrors the asset path, e.g. "video/intro.mp4" becomes
        // cacheDir/video/intro.mp4, which is why its parent folders are created.
        File file = new File(getContext().getCacheDir(), path);
        file.getParentFile().mkdirs();
        // Each call copies again, overwriting the cached file; the path is still set after an
        // IOException.
        try (InputStream in = getContext().getAssets().open(path);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setVideoPath(file.getAbsolutePath());
    }
}
