/*
 * Sends a screen-view hit named "gameView" to Google Analytics each time the host resumes. load
 * builds the tracker once from the TRACKING_ID constant read by reflection, so the activity must
 * be set before load, and load must run before resumeLogic, where a null tracker would throw.
 */
package com.jalnoren.bbmodule.plugin.googleanalytics;

import android.app.Activity;
import android.content.Intent;

import com.jalnoren.bbmodule.plugin.base.Plugin;
import com.jalnoren.bbmodule.utils.frameworkutils.ReflectFrameworkConstUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class PluginGoogleAnalytics extends Plugin {
	protected Activity activity;

	public PluginGoogleAnalytics(Activity activity) {
		this.setActivity(activity);
	}

	public PluginGoogleAnalytics() {
	}

	private Tracker mTracker;
	private GoogleAnalytics mAnalytics;

	@Override
	public void load() {
		// The null check makes repeated load calls reuse the first tracker.
		if (mTracker == null) {
			mAnalytics = GoogleAnalytics.getInstance(activity);
			String TRACKING_ID = ReflectFrameworkConstUtil.getStaticPropertyS_S("TRACKING_ID");
			mTracker = mAnalytics.newTracker(TRACKING_ID);
		}
	}

	@Override
	public void unload() {

	}

	@Override
	public void resumeLogic() {
		mTracker.setScreenName("gameView");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		super.resumeLogic();
	}

	@Override
	public void pauseLogic() {
		super.pauseLogic();
	}

	@Override
	public void destoryLogic() {
		super.destoryLogic();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
