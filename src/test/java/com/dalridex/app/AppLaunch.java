/*
 * Launches MainActivity or a subclass through Robolectric after registering a WebView provider
 * package, and reaches the shadow of the bridge's WebView so tests can make assertions on it.
 */
package com.dalridex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** Starts an activity as the system would, on a host that has a WebView package as a device has. */
final class AppLaunch {
    private AppLaunch() {
    }

    static <T extends MainActivity> T start(Class<T> activityClass, Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() drives the activity through to resumed, so the bridge and its WebView already
        // exist when the instance is returned.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    static <T extends MainActivity> T start(Class<T> activityClass) {
        return start(activityClass, null);
    }

    static ShadowWebView webView(Activity activity) {
        // The cast means only activities of the MainActivity type may be passed in.
        WebView webView = ((MainActivity) activity).getBridge().getWebView();
        return shadowOf(webView);
    }
}
