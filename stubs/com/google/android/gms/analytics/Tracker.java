// Stand-in for Google Analytics' Tracker: a hit is logged with its tracking id, screen name and type.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
        Log.i("GoogleAnalytics", "tracker " + trackingId);
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", "hit " + trackingId + " screen=" + screenName + " type=" + hit.get("&t"));
    }
}
