/*
 * The factory contract: feature names, a provider created for each WebView, and the statics
 * interface.
 */
package app.webview.factory;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public interface WebViewFactoryBoundary {
  String[] getFeatures();

  WebViewProviderBoundaryInterface createWebView(WebView webView);

  StaticsBoundaryInterface getStatics();
}
