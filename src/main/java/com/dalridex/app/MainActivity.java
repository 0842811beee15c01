/*
 * Hosts the bridge WebView and sends the system back gesture to the loaded page first. onStart
 * attaches the cache-aware client, the script interface, and the download and long-press handlers,
 * then sets cookies and settings. onNewIntent loads a page path passed in by the widget. On back,
 * a script asks the page what it did, and the returned word decides the outcome. The app stays,
 * starts the double-press exit window, exits, or falls back to the two-press confirm. The static
 * helpers let other classes reach the private back and hit-test logic.
 */
package com.dalridex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import app.webview.AppNativeInterface;
import app.webview.CacheWebViewClient;
import app.webview.CallbackAdapter;
import app.webview.LongClickListener;
import app.webview.DownloadHandler;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Two back presses no more than this many milliseconds apart close the app.
     */
    private static final long EXIT_CONFIRM_MS = 2000L;
    /**
     * Zero means no confirmation is pending. The first unhandled press sets it, and so does a page
     * that answers "confirm-exit".
     */
    private long lastExitConfirmAt = 0L;

    private void confirmExitOrFinish() {
        long now = System.currentTimeMillis();
        // Example: a first press at 10,000 ms stores the time and shows a toast. A second press at
        // 11,500 is 1,500 ms later, within 2,000, so the app finishes. A second press at 12,500
        // would restart the window instead.
        if (this.lastExitConfirmAt > 0 && now - this.lastExitConfirmAt <= EXIT_CONFIRM_MS) {
            this.lastExitConfirmAt = 0L;
            finishAffinity();
            return;
        }
        this.lastExitConfirmAt = now;
        Toast.makeText(this, "再按一次返回退出应用", Toast.LENGTH_SHORT).show();
    }

    public static boolean isLinkHit(View view) { return checkLinkHitType(view); }

    public static void runNativeBackAction(MainActivity activity, String result) { activity.applyNativeBackResult(result); }

    public static void dispatchNativeBack(MainActivity activity) { activity.handleNativeBack(); }

    private void handleNativeBack() {
        // Without a bridge or WebView the page cannot be asked, so back goes straight to the
        // two-press confirm.
        if (getBridge() == null) {
            confirmExitOrFinish();
            return;
        }
        WebView wv = getBridge().getWebView();
        if (wv == null) {
            confirmExitOrFinish();
            return;
        }
        // The script prefers the string from __nativeHandleBackAction. Otherwise it maps
        // __nativeHandleBack's truthiness to 'navigated' or 'minimize'. A missing hook or a thrown
        // error yields 'minimize'.
        String script = "(function(){try{" +
            "if(window.__nativeHandleBackAction){return window.__nativeHandleBackAction();}" +
            "if(window.__nativeHandleBack){return window.__nativeHandleBack()?'navigated':'minimize';}" +
            "return 'minimize';" +
            "}catch(e){return 'minimize';}})()";
        // evaluateJavascript runs asynchronously, and its result arrives JSON-encoded, so a string
        // comes back wrapped in quotes.
        wv.evaluateJavascript(script, new CallbackAdapter(0, this));
    }

    private void applyNativeBackResult(String result) {
        String action = unwrapJsString(result);
        // "navigated" clears any pending confirmation, so the next back press starts fresh.
        // "confirm-exit" counts as a first press, so another press within 2 s exits. "minimize"
        // and unknown words fall through to the two-press confirm below.
        if ("navigated".equals(action) || "confirm-exit".equals(action)) {
            if ("confirm-exit".equals(action)) {
                this.lastExitConfirmAt = System.currentTimeMillis();
            } else {
                this.lastExitConfirmAt = 0L;
            }
            return;
        }
        if ("exit".equals(action)) {
            finishAffinity();
            return;
        }
        confirmExitOrFinish();
    }

    // Anchors, images with links, phone, e-mail and geo hits
    private static boolean checkLinkHitType(View view) {
        // The cast requires the view to be a WebView. The hit type reflects the last touch
        // position.
        int type = ((WebView) view).getHitTestResult().getType();
        if (type != WebView.HitTestResult.SRC_ANCHOR_TYPE
            && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
            && type != WebView.HitTestResult.EMAIL_TYPE
            && type != WebView.HitTestResult.PHONE_TYPE
            && type != WebView.HitTestResult.GEO_TYPE) {
            return false;
        }
        return true;
    }

    public static String unwrapJsString(String value) {
        // evaluateJavascript reports null or undefined as the text "null", which maps to "" here,
        // like a null argument.
        if (value != null && !"null".equals(value)) {
            String unwrapped = value.trim();
            // Example: "\"navigated\"" becomes navigated. Only the outer quotes are removed, and
            // escapes inside are left as they are.
            if (unwrapped.length() >= 2 && unwrapped.charAt(0) == '"' && unwrapped.charAt(unwrapped.length() - 1) == '"') {
                return unwrapped.substring(1, unwrapped.length() - 1);
            }
            return unwrapped;
        }
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is tied to this activity's lifecycle, so it only receives back events while
        // the activity is started.
        getOnBackPressedDispatcher().addCallback(this, new NativeBackCallback(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The timetable widget's tap hands a page path in EXTRA_TEXT; the WebView opens it on the site.
        String path = intent != null ? intent.getStringExtra(Intent.EXTRA_TEXT) : null;
        // Only paths starting with "/" are loaded, each appended to the bridge's server URL.
        if (path != null && path.startsWith("/") && getBridge() != null) {
            getBridge().getWebView().loadUrl(getBridge().getServerUrl() + path);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getBridge() == null) return;
        // onStart runs on every return to the foreground, so the client, interface and listeners
        // are replaced with fresh instances each time.
        getBridge().setWebViewClient(new CacheWebViewClient(getBridge()));
        WebView wv = getBridge().getWebView();
        if (wv == null) return;

        // Pages reach this interface under the name "DalriDexNative"; renaming it breaks their
        // calls.
        wv.addJavascriptInterface(new AppNativeInterface(this), "DalriDexNative");

        wv.setOverScrollMode(View.OVER_SCROLL_NEVER);

        wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        wv.setDownloadListener(new DownloadHandler(this));

        wv.setOnLongClickListener(new LongClickListener());
        wv.setLongClickable(true);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, so this call needs the WebView instance.
        cm.setAcceptThirdPartyCookies(wv, true);

        WebSettings ws = wv.getSettings();
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        ws.setSupportZoom(false);
        ws.setTextZoom(100);
        ws.setDomStorageEnabled(true);
        ws.setJavaScriptEnabled(true);
        ws.setDatabaseEnabled(true);
        // Compatibility mode lets some insecure subresources load on secure pages, instead of
        // blocking all of them.
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setLoadsImagesAutomatically(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        // The call is wrapped in try/catch so a failure cannot stop onStart.
        try { ws.setOffscreenPreRaster(true); } catch (Exception ignored) {}
    }

}
