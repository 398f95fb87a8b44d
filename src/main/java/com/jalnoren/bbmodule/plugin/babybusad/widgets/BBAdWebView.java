/*
 * Shows a locally stored ad page in a WebView and turns user interaction into ad events. setUrl
 * loads the page and exposes a JsOperation under the name "activity", so page script can ask to
 * replay the ad or install an app through the listeners the host sets. The first touch while the
 * view is visible records an event and opens openurl in a browser through BBApplication, and the
 * result comes back through onActivityResult. The host must forward onResume, since it re-arms the
 * one-open-per-resume flag.
 */
package com.jalnoren.bbmodule.plugin.babybusad.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jalnoren.bbmodule.utils.BBDateUtil;
import com.jalnoren.bbmodule.utils.BBResources;
import com.jalnoren.bbmodule.utils.ReflectUtil;
import com.jalnoren.bbmodule.utils.common.BBApplication;

@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
public class BBAdWebView extends RelativeLayout {
	
	/** 曝光URL */
	private String exprosureurl;
	/** 打开URL */
	private String openurl;
	/** 打开方式 */
	private int opentype;
	/** 是否已经打开浏览器 */
	private boolean openBrowserFlag;
	// Prefix of the event value recorded on each browser open or install request, as adID + "_" +
	// current date.
	private String adID;
	
	private final int RC_OPEN_BROWSER = 1;
	private final int RC_OPEN_JALNOREN_BROWSER = 2;
	
	private WebView mWebView;
	
	private IBBAd.OnAdPlayAgainListener mOnAdPlayAgainListener;
	private IBBAd.OnAdInstallAppListener mOnAdInstallAppListener;

	public BBAdWebView(Context context) {
		super(context);
		init(context, null, -1);
	}

	public BBAdWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, -1);
	}

	public BBAdWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	// The context is cast to Activity for resource lookup, so building this view with any other
	// Context throws ClassCastException; if the layout lacks the named id, mWebView stays null and
	// setUrl fails.
	private void init(Context context, AttributeSet attrs, int defStyle) {
		LayoutInflater.from(context).inflate(BBResources.getIdentifier((Activity) getContext(), "bb_bbad_web_view", "layout"), this);
		mWebView = (WebView) findViewById(BBResources.getIdentifier((Activity) getContext(), "bb_bbad_web_view_webview", "id"));
	}
	
	// Clears openBrowserFlag so the next touch opens the browser again, and re-adds the script
	// bridge under the same name.
	public void onResume() {
		openBrowserFlag = false;
		if (mWebView != null) {
			mWebView.addJavascriptInterface(new JsOperation((Activity) getContext()), "activity");
		}
	}
	
	public void onPause() {
	}
	
	public void onDestory() {
	}
	
	// After the browser started by openBrowser returns, calls the host activity's
	// onResumeByOtherActivity by reflection; if the call fails, the exception is printed and
	// ignored.
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_OPEN_BROWSER) {
			try {
				ReflectUtil.invokeMethod((Activity) getContext(), "onResumeByOtherActivity");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setExprosureUrl(String exprosureUrl) {
		this.exprosureurl = exprosureUrl;
	}

	public void setOpenUrl(String openUrl) {
		this.openurl = openUrl;
	}

	public void setOpenType(int opentype) {
		this.opentype = opentype;
	}
	
	public void setAdID(String adID) {
		this.adID = adID;
	}
	
	public void setOnAdPlayAgainListener(IBBAd.OnAdPlayAgainListener listener) {
		mOnAdPlayAgainListener = listener;
	}

	public void setOnAdInstallAppListener(IBBAd.OnAdInstallAppListener listener) {
		mOnAdInstallAppListener = listener;
	}
	
	public void setUrl(String url) {
		WebSettings gSettings = mWebView.getSettings();
		gSettings.setJavaScriptEnabled(true);
		
		gSettings.setAppCacheEnabled(true);
		gSettings.setUseWideViewPort(true);
		
		mWebView.loadUrl("file:///mnt/sdcard/" + url);
		mWebView.addJavascriptInterface(new JsOperation((Activity) getContext()), "activity");
		
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		});
		
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancels the load when the error carries any of these six flags and lets it
				// continue otherwise.
				if (error.hasError(SslError.SSL_EXPIRED) || error.hasError(SslError.SSL_IDMISMATCH) || error.hasError(SslError.SSL_NOTYETVALID) || error.hasError(SslError.SSL_UNTRUSTED) || error.hasError(SslError.SSL_DATE_INVALID) || error.hasError(SslError.SSL_INVALID)) {
					handler.cancel();
				} else {
					handler.proceed();
				}
			}
			
		});
	}
	
	public void show() {
		if (!isShowing()) {
			setVisibility(View.VISIBLE);
		}
	}
	
	public void hide() {
		if (isShowing()) {
			setVisibility(View.GONE);
		}
	}
	
	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}
	
	// Records the ad event first; a failed reflective call only prints its exception, and the
	// browser still opens with RC_OPEN_BROWSER as request code.
	private void openBrowser(String url) {
		try {
			String time = BBDateUtil.getCurDate();
			ReflectUtil.invokeStaticMethod("com.jalnoren.bbmodule.system.jni.PlatformSystem", "sendEventUMeng", new Object[] { "e87ac27e64644f7da889edbef41d369c", adID + "_" + time });
		} catch (Exception e) {
			e.printStackTrace();
		}
		BBApplication.getInstance().openBrowser((Activity) getContext(), url, RC_OPEN_BROWSER);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only the first touch while visible opens openurl; the flag then stays set until
		// onResume, and every touch, the first included, still reaches the child views.
		if (!openBrowserFlag && isShowing()) {
			openBrowserFlag = true;
			openBrowser(openurl);
		}
		return super.dispatchTouchEvent(ev);
	}
	
	
	// Methods called by page script through the "activity" bridge; WebView runs them on its own
	// JavaScript thread, not the main thread, and each does nothing while this view is hidden.
	class JsOperation {
		
		Activity mActivity;
		
		public JsOperation(Activity activity) {
			mActivity = activity;
		}

		@JavascriptInterface
		public void rePlayAd() {
			if (isShowing() && mOnAdPlayAgainListener != null) {
				mOnAdPlayAgainListener.onPlay();
			}
		}

		/**
		 * Records the same ad event as openBrowser, then calls the install listener; a failed
		 * event call does not stop the listener.
		 */
		@JavascriptInterface
		public void openAdUrl() {
			if (isShowing()) {
				try {
					String time = BBDateUtil.getCurDate();
					ReflectUtil.invokeStaticMethod("com.jalnoren.bbmodule.system.jni.PlatformSystem", "sendEventUMeng", new Object[] { "e87ac27e64644f7da889edbef41d369c", adID + "_" + time });
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (mOnAdInstallAppListener != null) {
					mOnAdInstallAppListener.onInstall();
				}
			}
		}
	}
	
}
