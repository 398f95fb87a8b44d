// Stand-in for Baidu's autoupdatesdk (served by no reachable registry): an update already downloaded,
// which this stand-in never keeps, so it always hands null.
package com.baidu.autoupdatesdk;

public class AppUpdateInfoForInstall {
}
