/*
 * Shows a web page in a full-screen activity started from Unity, and lets that page talk back to
 * the game and to other installed apps. Unity calls addWebView, which stores the URL and callback
 * target in static fields and starts the activity on the UI thread. onCreate reads those fields,
 * so they must be set before the activity starts. The web client keeps same-host links in the view
 * and opens the rest externally, showing a centered spinner between page start and finish or
 * error. The page's script reaches the JsOperation bridge, which uses the static helpers to check
 * for an app, launch it, or open its store page.
 */
package com.ralbetec.jalnoren.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralbetec.jalnoren.cube.R;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class PluginJalnorenView extends Activity {

	/**
	 * Static so addWebView can hand it to the new activity; it is also read on every link check,
	 * so a later addWebView call changes which host counts as internal.
	 */
	public static String webUrl;
    private RelativeLayout rootView;
    private RelativeLayout progress;
    /**
     * Unity game object and method that receive the back notice; both must be non-null or the back
     * button sends nothing to Unity.
     */
    public static String object;
    public static String function;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (RelativeLayout) RelativeLayout.inflate(this, R.layout.jalnoren_webview, null);
        setContentView(rootView);

        ImageView noWifiImageView=(ImageView)findViewById(R.id.noWifiImage);
        // With no active network the web view is never loaded or given a client; only the
        // no-network image shows, and the back button still works.
        if(isNetworkConnected()){
            noWifiImageView.setVisibility(View.GONE);
            WebView webView=(WebView)findViewById(R.id.webview);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(webUrl);
            // Exposes JsOperation to page scripts under the name activity; only its methods marked
            // with JavascriptInterface are callable.
            webView.addJavascriptInterface(new JsOperation(this), "activity");
            webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the page's own site stays in this view, where the script bridge is; other links open outside.
                String host = Uri.parse(url).getHost();
                // A link with no host, such as a bare scheme URI, yields null and so is sent
                // outside.
                if (host != null && host.equals(Uri.parse(webUrl).getHost())) {
                    view.loadUrl(url);
                } else {
                    try {
                        // ACTION_VIEW hands the link to whatever app handles it; if none does, the
                        // exception is printed and the view stays on the current page.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning true in both branches tells the web view this method handled the link.
                return true;
            }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Drops the spinner so a failed load doesn't leave it on screen, then shows a
                    // short toast.
                    rootView.removeView(progress);
                    progress = null;
                    Toast.makeText(PluginJalnorenView.this, "Oh~ The page is not work!", Toast.LENGTH_SHORT).show();
                    super.onPageFinished(view, failingUrl);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Removes any spinner from an earlier start before a new one is inflated, so
                    // redirects don't stack several of them.
                    rootView.removeView(progress);
                    progress = (RelativeLayout) RelativeLayout.inflate(PluginJalnorenView.this, R.layout.bb_progress_flower, null);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    int maxWidth = getWindowManager().getDefaultDisplay().getWidth();
                    int maxHeight = getWindowManager().getDefaultDisplay().getHeight();
                    // Measuring with zero (unspecified) specs gives the spinner's natural size,
                    // which the centering margins below need before layout.
                    progress.measure(0, 0);
                    int width = progress.getMeasuredWidth();
                    int height = progress.getMeasuredHeight();

                    // Centers by margins: on a 1080x1920 display with a 200x200 spinner, topMargin
                    // is 960-100=860 and leftMargin is 540-100=440.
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
                if (object != null && function != null) {
                    UnityPlayer.UnitySendMessage(object, function, "back");
                }
                finish();
            }
        });
    }

    /**
     * Bridge object bound to the page's script; it keeps the activity so backToGame can close it.
     */
    class JsOperation {
        Activity mActivity;

        public JsOperation(Activity a) {
            mActivity = a;
        }
        @JavascriptInterface
        public void backToGame(){
            // Closes the web activity without sending the back notice to Unity, unlike the native
            // back button.
            mActivity.finish();
        }

        @JavascriptInterface
        public void openApp(String urlSchem, String packageName) {
            // Installed apps are launched with cleanup off, so Unity's activity keeps running;
            // otherwise the store page for the package is opened.
            if (isAppInstalled(packageName)) {
                launchApp(packageName, false);
            } else {
                openMarketToDownload(packageName);
            }
        }

        @JavascriptInterface
        public boolean hasApp(String packageName) {
            return isAppInstalled(packageName);
        }
    }

    /**
     * True only when an active network exists and reports itself available; no active network
     * gives false.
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
     * Entry point from Unity: stores the URL and callback target, then posts the activity start to
     * the UI thread of Unity's current activity, which is also the launching context.
     */
    public static void addWebView(String url, String obj, String func) {
        webUrl = url;
        object = obj;
        function = func;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(UnityPlayer.currentActivity, PluginJalnorenView.class);
                UnityPlayer.currentActivity.startActivity(intent);
            }
        });
    }

    /**
     * 判断应用是否安装
     */
    public static boolean isAppInstalled(String appKey) {
        // Uses Unity's current activity as context so this static helper works without this
        // activity; a missing package throws NameNotFoundException, which is printed and leaves
        // the result false.
        boolean isAppInstalled=false;
        PackageInfo pi = null;
        try {
            pi = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(appKey, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pi != null) {
            isAppInstalled = true;
        }
        return isAppInstalled; 
    }

    public static void launchApp(String appKey) {
        // The one-argument form finishes Unity's current activity after launching.
        launchApp(appKey, true);
    }

    public static void launchApp(String app, boolean isCleanup) {

        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.setPackage(app);
        // Lists activities in the package that answer ACTION_MAIN; the first match is taken, and
        // with none the method does nothing.
        List<ResolveInfo> apps = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(resolveIntent, 0);

        ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();

        if (ri != null) {
            String packageName = ri.activityInfo.packageName;
            String className = ri.activityInfo.name;

            // Builds an explicit launcher intent for the resolved component, carrying a launchFlag
            // extra set to true.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            ComponentName cn = new ComponentName(packageName, className);

            intent.setComponent(cn);
            intent.putExtra("launchFlag", true);
            UnityPlayer.currentActivity.startActivity(intent);
            if (isCleanup)
                UnityPlayer.currentActivity.finish();
        }
    }

    /**
     * goto the market to download the specified app
     */
    public static void openMarketToDownload(String appKey) {
        try {
            // trim strips surrounding whitespace from the package name before it goes into the
            // market details URI; if no app can start it, the exception only leads to the printed
            // lines below.
            Uri uri = Uri.parse("market://details?id=" + appKey.trim());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            UnityPlayer.currentActivity.startActivity(intent);
        } catch(Exception e) {
            System.out.println("==================================================");
            System.out.println("[WebActivity] we use browser to open the market!");
            System.out.println("==================================================");
        }
    }
}
