/*
 * Shows a web page in a full-screen activity started from Unity, and passes a payment result from
 * that page back to the game. addWebView stores the URL and three Unity callback names in static
 * fields and starts the activity. onCreate reads those fields, so they must be set first. Every
 * link loads inside the same view, and a centered spinner shows between page start and finish or
 * error. The page's script reaches JsOperation to close the view or report a paid result, which is
 * saved with BBKeyChainUtil before Unity is told.
 */
package com.ralbetec.jalnoren.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalnoren.bbmodule.plugin.box.util.BBKeyChainUtil;
import com.ralbetec.jalnoren.cube.R;
import com.unity3d.player.UnityPlayer;

public class PluginPayForAdsView extends Activity {

	public static String webUrl;
	private static String TAG = "PluginPayForAdsView";
    private RelativeLayout rootView;
    private RelativeLayout progress;
    /**
     * Unity game object and method names: backMethod gets the back notice, payResultMethod gets
     * the payment status.
     */
    public static String object;
    public static String backMethod;
    public static String payResultMethod;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (RelativeLayout) RelativeLayout.inflate(this, R.layout.jalnoren_webview, null);
        setContentView(rootView);

        ImageView noWifiImageView=(ImageView)findViewById(R.id.noWifiImage);
        // Without an active network only the no-network image shows and no page loads; the back
        // button still works.
        if(isNetworkConnected()){
            noWifiImageView.setVisibility(View.GONE);
            WebView webView=(WebView)findViewById(R.id.webview);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(webUrl);
            webView.addJavascriptInterface(new JsOperation(this), "activity");
            webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link, whatever its host, loads in this view and so keeps the script
                // bridge.
                view.loadUrl(url);
                return true;
            }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    rootView.removeView(progress);
                    progress = null;
                    Toast.makeText(PluginPayForAdsView.this, "Oh~ The page is not work!", Toast.LENGTH_SHORT).show();
                    super.onPageFinished(view, failingUrl);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Clears the spinner left by an earlier start before inflating a fresh one, so
                    // redirects don't stack them.
                    rootView.removeView(progress);
                    progress = (RelativeLayout) RelativeLayout.inflate(PluginPayForAdsView.this, R.layout.bb_progress_flower, null);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    int maxWidth = getWindowManager().getDefaultDisplay().getWidth();
                    int maxHeight = getWindowManager().getDefaultDisplay().getHeight();
                    progress.measure(0, 0);
                    int width = progress.getMeasuredWidth();
                    int height = progress.getMeasuredHeight();

                    // Centering margins: a 200x200 spinner on a 1080x1920 display gets topMargin
                    // 860 and leftMargin 440.
                    params.topMargin = (maxHeight / 2 - height / 2);
                    params.leftMargin = (maxWidth / 2 - width / 2);
                    rootView.addView(progress, params);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    rootView.removeView(progress);
                    progress = null;
                    super.onPageFinished(view, url);
                }
            });
        }else{
            noWifiImageView.setVisibility(View.VISIBLE);
        }

        ImageButton imageButton=(ImageButton)findViewById(R.id.backButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unity is told only when both the object and back method are set; the activity
                // closes either way.
                if (object != null && backMethod != null) {
                    UnityPlayer.UnitySendMessage(object, backMethod, "back");
                }
                finish();
            }
        });
    }

    class JsOperation {
        Activity mActivity;

        public JsOperation(Activity a) {
            mActivity = a;
        }
        @JavascriptInterface
        public void backToGame(){
            mActivity.finish();
            // Besides closing, this sends the back notice, so the game also hears about exits
            // started by the page.
            UnityPlayer.UnitySendMessage(object, backMethod, "back");
        }

        @JavascriptInterface
        public void adPaidCallback(String data) {
        	// A null payload is treated as empty, which sends an empty status to Unity.
        	if (data == null) {
        		data = "";
        	}
        	
        	try {
        		if (!"".equals(data)) {
        			// status|phone|expire|closeFlag
            		String[] parseData = data.split("[|]");
            		String status = parseData[0];
            		String paidPhone = parseData[1];
            		String expireTime = parseData[2];
            		String goHome = parseData[3];

        			// Stored before the status is sent: A|B|C|1 saves B and C, sends A, then
        			// closes through backToGame because the last field is 1.
        			BBKeyChainUtil.setKeyChain("BB_adp_p", paidPhone);
        			BBKeyChainUtil.setKeyChain("BB_adp_xpr", expireTime);
        			
        			UnityPlayer.UnitySendMessage(object, payResultMethod, status);
        			// Any close flag other than 1 leaves the page open after reporting.
        			if (goHome.equals("1")) this.backToGame();
        		} else {
        			UnityPlayer.UnitySendMessage(object, payResultMethod, "");
        		}
        		
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        }
    }

    /**
     * True only with an active network that reports itself available.
     */
    public boolean isNetworkConnected() {
        if (this != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Entry point from Unity: logs the URL, sets the static target fields, then starts the
     * activity from Unity's current activity on its UI thread.
     */
    public static void addWebView(String url, String obj, String backMethodString, String payResultMethodString) {
        webUrl = url;
        Log.d(TAG, url);
        object = obj;
        backMethod = backMethodString;
        payResultMethod = payResultMethodString;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(UnityPlayer.currentActivity, PluginPayForAdsView.class);
                UnityPlayer.currentActivity.startActivity(intent);
            }
        });
    }
}
