// Stand-in for Baidu's autoupdatesdk (served by no reachable registry): a newer version on the server.
package com.baidu.autoupdatesdk;

public class AppUpdateInfo {
    private final String appUrl;

    AppUpdateInfo(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getAppUrl() {
        return appUrl;
    }
}
