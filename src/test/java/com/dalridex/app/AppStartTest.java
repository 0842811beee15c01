/*
 * Robolectric tests of the launched app: the WebView gets its client, native interface, download
 * and long-press handlers, cookies and settings; back presses are settled by the page's answer to
 * an injected script; and a cookies plugin call resolves with parsed pairs. pressBack feeds each
 * answer straight into the captured callback, so presses settle one at a time.
 */
package com.dalridex.app;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.webview.AppNativeInterface;
import app.webview.CacheWebViewClient;
import app.webview.CallbackAdapter;
import app.webview.DownloadHandler;
import app.webview.LongClickListener;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheSiteWithItsHandlersAndSettings() {
        MainActivity activity = AppLaunch.start(MainActivity.class);
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);

        assertTrue(shadow.getWebViewClient() instanceof CacheWebViewClient);
        assertTrue(shadow.getJavascriptInterface("DalriDexNative") instanceof AppNativeInterface);
        assertTrue(shadow.getDownloadListener() instanceof DownloadHandler);
        assertTrue(shadowOf((View) webView).getOnLongClickListener() instanceof LongClickListener);
        // CookieManager is process-wide, so this reads the setting left behind by the activity's
        // start.
        assertTrue(CookieManager.getInstance().acceptCookie());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(100, settings.getTextZoom());
        // Only the origin of the start URL is fixed; its path and query are left free.
        assertTrue(shadow.getLastLoadedUrl().startsWith("https://classhub.example"));
    }

    @Test
    public void otherActivityOpensTheSameScreen() {
        // AppLaunch bounds the class to MainActivity subclasses, so this second launcher inherits
        // the same setup.
        com.dalridex.dalridex.MainActivity activity = AppLaunch.start(com.dalridex.dalridex.MainActivity.class);
        ShadowWebView shadow = AppLaunch.webView(activity);

        assertTrue(shadow.getWebViewClient() instanceof CacheWebViewClient);
        assertTrue(shadow.getJavascriptInterface("DalriDexNative") instanceof AppNativeInterface);
        assertTrue(shadow.getLastLoadedUrl().startsWith("https://classhub.example"));
    }

    /**
     * Goes through the dispatcher, so the registered NativeBackCallback runs, then answers with
     * the JSON text evaluateJavascript would hand back: a quoted string, or null.
     */
    private static void pressBack(MainActivity activity, String pageAnswer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowWebView shadow = AppLaunch.webView(activity);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.__nativeHandleBackAction"));
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backAsksThePageAndActsOnItsAnswer() {
        MainActivity activity = AppLaunch.start(MainActivity.class);
        // The answer "navigated" means the page handled back itself, so nothing finishes and no
        // toast appears.
        pressBack(activity, "\"navigated\"");
        assertFalse(activity.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());

        // The first "minimize" only shows the exit hint; a second one right after it finishes the
        // activity.
        pressBack(activity, "\"minimize\"");
        assertFalse(activity.isFinishing());
        assertTrue(ShadowToast.showedToast("再按一次返回退出应用"));
        pressBack(activity, "\"minimize\"");
        assertTrue(activity.isFinishing());

        // A fresh activity is needed because the first one is already finishing.
        MainActivity exiting = AppLaunch.start(MainActivity.class);
        pressBack(exiting, "\"exit\"");
        assertTrue(exiting.isFinishing());
    }

    @Test
    public void confirmExitArmsTheWindowAndNavigatedDisarmsIt() {
        MainActivity activity = AppLaunch.start(MainActivity.class);
        // "confirm-exit" arms the exit window and "navigated" disarms it, so the null answer that
        // follows does not finish.
        pressBack(activity, "\"confirm-exit\"");
        pressBack(activity, "\"navigated\"");
        pressBack(activity, "null");
        assertFalse(activity.isFinishing());

        pressBack(activity, "\"confirm-exit\"");
        // Once the window is armed, even an unrecognised answer finishes the activity.
        pressBack(activity, "\"something\"");
        assertTrue(activity.isFinishing());
        // The six presses leave exactly one toast behind.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void cookiesCallIsResolvedWithNameValuePairs() throws Exception {
        MainActivity activity = AppLaunch.start(MainActivity.class);
        ShadowWebView shadow = AppLaunch.webView(activity);
        MessageHandler handler = (MessageHandler) shadow.getJavascriptInterface("androidBridge");
        // The call id "42" is what must come back as callbackId in the resolved result.
        PluginCall call = new PluginCall(handler, "CapacitorCookies", "42", "getCookies", new JSObject());

        // The adapter gets the JSON string evaluateJavascript would return; idling the main looper
        // runs any posted resolve before the script is read.
        new CallbackAdapter(1, call).onReceiveValue("\"session=abc=1; theme=dark\"");
        idleMainLooper();

        String script = shadow.getLastEvaluatedJavascript();
        // The resolve script wraps one JSON object in the call's parentheses, and the first '('
        // and the last ')' bound it.
        JSONObject result = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        assertEquals("42", result.getString("callbackId"));
        JSONObject cookies = result.getJSONObject("data");
        // Each pair splits at its first '=', so "session=abc=1" keeps "abc=1" whole and the result
        // has two entries.
        assertEquals(2, cookies.length());
        assertEquals("abc=1", cookies.getString("session"));
        assertEquals("dark", cookies.getString("theme"));
    }
}
