/*
 * Robolectric tests of the WebView's native jobs: the HTML page cache behind saveHtmlCache and
 * request interception, bundled files on vercel.app hosts, downloads, long-press, app version and
 * external links. startApp launches the app and keeps its application, WebView, shadow and page
 * interface. fetch and get call the client's shouldInterceptRequest directly, and a null response
 * means the request goes to the network.
 */
package com.dalridex.app;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.webview.AppNativeInterface;
import app.webview.HtmlCacheStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    /**
     * 200 filler characters give a complete page with doctype, head, title and closing tag that
     * the save rules accept; each failing case below breaks one of these.
     */
    private static final String PAGE = "<!DOCTYPE html><html><head><title>Students</title></head><body>"
        + "x".repeat(200) + "</body></html>";

    private Application app;
    private WebView webView;
    private ShadowWebView shadow;
    private AppNativeInterface page;

    @Before
    public void startApp() {
        MainActivity activity = AppLaunch.start(MainActivity.class);
        app = RuntimeEnvironment.getApplication();
        webView = activity.getBridge().getWebView();
        shadow = shadowOf(webView);
        page = (AppNativeInterface) shadow.getJavascriptInterface("DalriDexNative");
    }

    private WebResourceResponse fetch(String method, String url, Map<String, String> headers) {
        // The request is always main-frame, not a redirect and without a gesture; only the method,
        // URL and headers vary between cases.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
        return shadow.getWebViewClient().shouldInterceptRequest(webView, request);
    }

    private WebResourceResponse get(String url, String... header) {
        Map<String, String> headers = new HashMap<>();
        // The varargs are read as name, value pairs, so an odd count throws at header[i + 1].
        for (int i = 0; i < header.length; i += 2) {
            headers.put(header[i], header[i + 1]);
        }
        return fetch("GET", url, headers);
    }

    private static String body(WebResourceResponse response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * A null response, or one without an X-DalriDex-Cache value of hit, counts as a miss.
     */
    private static boolean cacheHit(WebResourceResponse response) {
        return response != null && response.getResponseHeaders() != null
            && "hit".equals(response.getResponseHeaders().get("X-DalriDex-Cache"));
    }

    @Test
    public void pageCacheSavesChecksAndClearsListedRoutes() {
        // The page is saved with a query and surrounding whitespace, then found by the bare path,
        // so the query is not part of the key.
        assertTrue(page.saveHtmlCache("/students/12?tab=1", "  " + PAGE + "\n"));
        assertTrue(page.hasHtmlCache("/students/12"));
        page.clearHtmlCache("/students/12");
        assertFalse(page.hasHtmlCache("/students/12"));

        // Rejected in turn: a path that only shares the /students prefix, the root, a short body
        // and a page without </html>.
        assertFalse(page.saveHtmlCache("/studentsX", PAGE));
        assertFalse(page.saveHtmlCache("/", PAGE));
        assertFalse(page.saveHtmlCache("/students", "<html><body>short</body></html>"));
        assertFalse(page.saveHtmlCache("/students", PAGE.replace("</html>", "")));
        // 833,334 three-byte UTF-8 characters make 2,500,002 bytes plus markup, about 2.5 MB,
        // which the store refuses.
        assertFalse(page.saveHtmlCache("/students", PAGE.replace("x".repeat(200), "班".repeat(833_334))));
        assertFalse(page.hasHtmlCache("/students"));
    }

    @Test
    public void savedPageLosesTheMarkerItWasServedWith() throws IOException {
        assertTrue(page.saveHtmlCache("/classes", PAGE));
        // Serving the page injects the marker script right after <head>.
        String served = body(get("https://classhub.example/classes"));
        assertTrue(served.contains("<head><script>window.__DALRIDEX_FROM_CACHE=1;</script><title>"));

        // Saving the served copy strips that marker, so the stored bytes equal the original PAGE.
        assertTrue(page.saveHtmlCache("/classes", served));
        String stored = new String(HtmlCacheStore.readCachedPage(app, "/classes"), StandardCharsets.UTF_8);
        assertEquals(PAGE, stored);
    }

    @Test
    public void cachedPageIsServedForMainFrameGets() throws IOException {
        assertTrue(page.saveHtmlCache("/timetable", PAGE));
        // The query is ignored on lookup, so ?week=2 still hits the /timetable entry.
        WebResourceResponse hit = get("https://classhub.example/timetable?week=2", "Accept", "text/html");
        assertTrue(cacheHit(hit));
        assertEquals("text/html", hit.getMimeType());
        // no-store tells the WebView not to keep its own HTTP copy of the cached page.
        assertEquals("no-store", hit.getResponseHeaders().get("Cache-Control"));
        assertTrue(body(hit).startsWith("<!DOCTYPE html><html><head><script>window.__DALRIDEX_FROM_CACHE=1;</script>"));
        // Vercel preview hosts are served from the same cache.
        assertTrue(cacheHit(get("https://preview-1.vercel.app/timetable")));

        // Each of these bypasses the cache: the skip query, an RSC or prefetch request, a non-HTML
        // Accept, the skip header, a Referer from the site itself, a POST and a foreign host.
        assertFalse(cacheHit(get("https://classhub.example/timetable?skipNativeCache=1")));
        assertFalse(cacheHit(get("https://classhub.example/timetable", "RSC", "1")));
        assertFalse(cacheHit(get("https://classhub.example/timetable", "Sec-Purpose", "prefetch")));
        assertFalse(cacheHit(get("https://classhub.example/timetable", "Accept", "application/json")));
        assertFalse(cacheHit(get("https://classhub.example/timetable", "X-DalriDex-Skip-Cache", "1")));
        assertFalse(cacheHit(get("https://classhub.example/timetable", "Referer", "https://classhub.example/dashboard")));
        // A localhost Referer does not count as in-site navigation, so it still hits.
        assertTrue(cacheHit(get("https://classhub.example/timetable", "Referer", "http://localhost/")));
        assertFalse(cacheHit(fetch("POST", "https://classhub.example/timetable", new HashMap<>())));
        assertFalse(cacheHit(get("https://other.example/timetable")));
    }

    @Test
    public void bundledFilesAreServedOnVercelHostsOnly() throws IOException {
        WebResourceResponse manifest = get("https://preview-1.vercel.app/manifest.webmanifest");
        assertEquals("application/json", manifest.getMimeType());
        assertEquals("UTF-8", manifest.getEncoding());
        // 31536000 seconds is 365 days, and immutable files may be cached for that long.
        assertEquals("public, max-age=31536000, immutable", manifest.getResponseHeaders().get("Cache-Control"));
        assertTrue(body(manifest).contains("\"display\": \"standalone\""));

        WebResourceResponse icon = get("https://preview-1.vercel.app/icon.png");
        assertEquals("image/png", icon.getMimeType());
        // The icon is binary, so no text encoding is set.
        assertNull(icon.getEncoding());

        // Unbundled or unlisted paths return null and go to the network, and the bundled files are
        // not served on the two non-vercel.app hosts, www included.
        assertNull(get("https://preview-1.vercel.app/_next/static/missing.js"));
        assertNull(get("https://preview-1.vercel.app/secret.txt"));
        assertNull(get("https://classhub.example/manifest.webmanifest"));
        assertNull(get("https://www.classhub.example/icon.png"));
    }

    @Test
    public void downloadsGoToTheSystemOrTheDownloadManager() {
        String ua = "Mozilla/5.0 test";
        // The .APK suffix matches regardless of case and sends the URL to the system as
        // ACTION_VIEW.
        shadow.getDownloadListener().onDownloadStart("https://classhub.example/app/latest.APK", ua, null, null, 0);
        Intent apk = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apk.getAction());
        assertEquals("https://classhub.example/app/latest.APK", apk.getDataString());

        // The cookie set for this URL must be copied into the DownloadManager request along with
        // the user agent.
        CookieManager.getInstance().setCookie("https://classhub.example/files/report.pdf", "sid=s1");
        shadow.getDownloadListener().onDownloadStart("https://classhub.example/files/report.pdf", ua,
            "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertTrue(request.getRequestHeaders().toString().contains("cookie sid=s1"));
        assertTrue(request.getRequestHeaders().toString().contains("User-Agent " + ua));
        // The download title comes from the Content-Disposition filename.
        assertEquals("report.pdf", request.getTitle().toString());
        assertEquals("已开始下载", ShadowToast.getTextOfLatestToast());
        // A queued download starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A relative URL goes to a view intent that carries the raw string.
        shadow.getDownloadListener().onDownloadStart("files/report.pdf", ua, null, null, 0);
        assertEquals("files/report.pdf", shadowOf(app).getNextStartedActivity().getDataString());
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // handler shows its failure toast.
        shadowOf(app).checkActivities(true);
        shadow.getDownloadListener().onDownloadStart("files/report.pdf", ua, null, null, 0);
        assertEquals("无法打开下载链接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressIsConsumedOnLinksOnly() {
        View.OnLongClickListener listener = shadowOf((View) webView).getOnLongClickListener();
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://x.example"));
        // A long press on a link is consumed; elsewhere it is passed on, so the WebView's default
        // handling runs.
        assertTrue(listener.onLongClick(webView));
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertFalse(listener.onLongClick(webView));
    }

    @Test
    public void appVersionIsTheManifestVersionName() {
        assertEquals("1.0.0", page.getAppVersion());
    }

    @Test
    public void externalLinksStartABrowsableView() {
        // Surrounding spaces are trimmed before the URL opens as a browsable view in a new task.
        assertTrue(page.openExternalUrl(" https://example.org/help "));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNotEquals(0, view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // Blank input and a URL without a scheme are refused and start nothing.
        assertFalse(page.openExternalUrl("   "));
        assertFalse(page.openExternalUrl("example.org/help"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
