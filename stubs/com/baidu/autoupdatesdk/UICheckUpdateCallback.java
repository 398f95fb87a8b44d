// Stand-in for Baidu's autoupdatesdk (served by no reachable registry).
package com.baidu.autoupdatesdk;

public interface UICheckUpdateCallback {
    void onCheckComplete();
}
