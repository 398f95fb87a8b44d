// Stand-in for Baidu's autoupdatesdk (served by no reachable registry).
package com.baidu.autoupdatesdk;

public interface CPCheckUpdateCallback {
    // info is null when there is no newer version or no answer
    void onCheckUpdateCallback(AppUpdateInfo info, AppUpdateInfoForInstall infoForInstall);
}
