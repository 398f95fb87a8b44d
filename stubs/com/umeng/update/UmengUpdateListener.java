// Stand-in for Umeng's update SDK (served by no reachable registry): the result of a check.
package com.umeng.update;

public interface UmengUpdateListener {
    // 0 has update, 1 none, 2 no wifi with only-wifi set, 3 time out
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
