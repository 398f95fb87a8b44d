/*
 * Tests the game's web page activities, each started by a static addWebView call that the game
 * makes, and checks what those pages do. Each test starts Main through TestSupport, and the static
 * call leads to an intent started on Main. page() collects that intent and builds the activity
 * from it, and script() fetches the JavaScript bridge the page put on its webview. Checks cover
 * loaded URLs, started intents, view visibility and the messages recorded for Unity through
 * unityMessages().
 */
package com.ralbetec.jalnoren.plugins;

import static com.ralbetec.jalnoren.TestSupport.finishMain;
import static com.ralbetec.jalnoren.TestSupport.startMain;
import static com.ralbetec.jalnoren.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalnoren.bbmodule.plugin.box.util.BBKeyChainUtil;
import com.ralbetec.jalnoren.cube.R;
import com.ralbetec.jalnoren.unityframe.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private Main main;

    @Before
    public void setUp() {
        main = startMain();
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        finishMain();
    }

    /** The page that the game's call started on its activity. */
    private <T extends Activity> T page(Class<T> type) {
        // Runs work queued on the main thread first, so that a page start posted there by the
        // static call has happened before the intent is read.
        ShadowLooper.idleMainLooper();
        // This is null when nothing was started, and the next line then fails on it.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Building from the started intent hands the page the URL and Unity names the game passed;
        // setup() takes it through create, start and resume.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private static Object script(Activity page) {
        // Callers cast this object to the page's own JsOperation; "activity" is the name the
        // bridge is registered under.
        return shadowOf((WebView) page.findViewById(R.id.webview)).getJavascriptInterface("activity");
    }

    @Test
    public void jalnorenViewLoadsThePageAndGoesBack() {
        // The arguments are the page URL, the Unity object and the method that back reports to,
        // which gives the message "Web.OnBack(back)" below.
        PluginJalnorenView.addWebView("http://127.0.0.1/page", "Web", "OnBack");
        PluginJalnorenView page = page(PluginJalnorenView.class);
        WebView webView = page.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1/page", shadowOf(webView).getLastLoadedUrl());
        // Robolectric reports an active network by default, so the image stays hidden and the URL
        // is loaded.
        assertEquals(View.GONE, page.findViewById(R.id.noWifiImage).getVisibility());

        // the loading indicator is in the page's root layout while the page loads
        ViewGroup root = (ViewGroup) webView.getParent();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://127.0.0.1/page", null);
        // The root holds three children once the page has loaded, and four while the indicator is
        // shown.
        assertEquals(4, root.getChildCount());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1/page");
        assertEquals(3, root.getChildCount());

        // links on the page's own site stay in the view, where the script bridge is; others open outside
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/next");
        assertEquals("http://127.0.0.1/next", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.com/");
        // The last loaded URL is still /next, so the outside link was not loaded in the view and
        // went to a started activity instead.
        assertEquals("http://127.0.0.1/next", shadowOf(webView).getLastLoadedUrl());
        assertEquals("http://example.com/", shadowOf(page).getNextStartedActivity().getDataString());

        // Back both reports to Unity, with "back" as the argument, and finishes the page.
        page.findViewById(R.id.backButton).performClick();
        assertEquals(List.of("Web.OnBack(back)"), unityMessages());
        assertTrue(page.isFinishing());
    }

    @Test
    public void offlineTheNoWifiImageShows() {
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        // With no active network info the page counts as offline, shows the image and loads
        // nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        PluginJalnorenView.addWebView("http://127.0.0.1/page", "Web", "OnBack");
        PluginJalnorenView page = page(PluginJalnorenView.class);
        assertEquals(View.VISIBLE, page.findViewById(R.id.noWifiImage).getVisibility());
        assertNull(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void theScriptFindsOpensOrFetchesApps() {
        // A registered activity with an ACTION_MAIN filter makes this package known to the package
        // manager, unlike com.example.missing.
        ComponentName game = new ComponentName("com.example.other", "com.example.other.Start");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(game, new IntentFilter(Intent.ACTION_MAIN));
        PluginJalnorenView.addWebView("http://127.0.0.1/page", "Web", "OnBack");
        PluginJalnorenView page = page(PluginJalnorenView.class);
        PluginJalnorenView.JsOperation script = (PluginJalnorenView.JsOperation) script(page);

        assertTrue(script.hasApp("com.example.other"));
        assertFalse(script.hasApp("com.example.missing"));
        // An installed app is started at its own component with launchFlag set to true; Main reads
        // this extra when it is launched this way.
        script.openApp("other://", "com.example.other");
        Intent launch = shadowOf(main).getNextStartedActivity();
        assertEquals(game, launch.getComponent());
        assertTrue(launch.getBooleanExtra("launchFlag", false));
        // A missing app leads instead to a market details URL carrying the package id.
        script.openApp("missing://", "com.example.missing");
        assertEquals("market://details?id=com.example.missing", shadowOf(main).getNextStartedActivity().getDataString());

        // launchApp starts the app and also finishes Main, while backToGame only finishes the
        // page.
        PluginJalnorenView.launchApp("com.example.other");
        assertEquals(game, shadowOf(main).getNextStartedActivity().getComponent());
        assertTrue(main.isFinishing());
        script.backToGame();
        assertTrue(page.isFinishing());
    }

    @Test
    public void paidCallbackKeepsThePurchaseAndReportsIt() {
        PluginPayForAdsView.addWebView("http://127.0.0.1/pay", "Ads", "OnBack", "OnPaid");
        PluginPayForAdsView page = page(PluginPayForAdsView.class);
        PluginPayForAdsView.JsOperation script = (PluginPayForAdsView.JsOperation) script(page);
        SharedPreferences keychain = main.getSharedPreferences(BBKeyChainUtil.NAME, Context.MODE_PRIVATE);

        // Four calls give only three OnPaid messages, so one of the malformed strings reports
        // nothing. None of the first three finishes the page. The last one finishes it, adds the
        // back message and leaves its second and third fields in the keychain prefs.
        script.adPaidCallback("1|2");
        script.adPaidCallback("");
        script.adPaidCallback("0|13800000000|20270101|0");
        assertFalse(page.isFinishing());
        script.adPaidCallback("1|13900000000|20280101|1");
        assertTrue(page.isFinishing());
        assertEquals("13900000000", keychain.getString("BB_adp_p", null));
        assertEquals("20280101", keychain.getString("BB_adp_xpr", null));
        assertEquals(List.of("Ads.OnPaid()", "Ads.OnPaid(0)", "Ads.OnPaid(1)", "Ads.OnBack(back)"), unityMessages());
    }
}
