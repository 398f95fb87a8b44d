// Stand-in for Umeng's update SDK (served by no reachable registry): the update server's answer.
package com.umeng.update;

import org.json.JSONObject;

public class UpdateResponse {
    public String path;
    public String version;
    public int versionCode;

    public UpdateResponse(JSONObject json) {
        if (json != null) {
            path = json.optString("path");
            version = json.optString("version");
            versionCode = json.optInt("version_code");
        }
    }
}
