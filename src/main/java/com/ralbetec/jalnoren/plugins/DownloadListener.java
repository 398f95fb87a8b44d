/*
 * Receives one download's start, its progress as a fraction, and its success or failure with the
 * file path.
 */
package com.ralbetec.jalnoren.plugins;

/**
 * PluginUmengUpdate.startDownload 的下载进度与结果.
 */
public interface DownloadListener {
    void onDownloadTaskStart();

    // 0..1
    void onDownloadTaskProgress(float progress);

    void onDownloadTaskSuccess(String file);

    void onDownloadTaskFailure(String file);
}
