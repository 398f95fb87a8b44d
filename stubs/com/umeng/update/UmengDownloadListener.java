// Stand-in for Umeng's update SDK (served by no reachable registry): the progress of a download.
package com.umeng.update;

public interface UmengDownloadListener {
    void OnDownloadStart();

    // percent
    void OnDownloadUpdate(int progress);

    // result 1 with the file, 0 on failure
    void OnDownloadEnd(int result, String file);
}
