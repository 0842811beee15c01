/*
 * Intercepts GET requests from the WebView to the classhub.example hosts and to hosts ending in
 * .vercel.app. For main-frame page loads, it can answer with a page stored by HtmlCacheStore, with
 * a marker script added and Cache-Control no-store. Otherwise, only the .vercel.app hosts may be
 * served a fixed set of static paths from the app's assets under "public/". Every other case goes
 * to BridgeWebViewClient's own handling.
 */
package app.webview;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** 拦截 WebView 请求：优先返回缓存 HTML，其次返回 assets 中的静态文件 */
public final class CacheWebViewClient extends BridgeWebViewClient {
    public final Context appContext;
    public final AssetManager assets;

    public CacheWebViewClient(Bridge bridge) {
        super(bridge);
        Context c = bridge.getContext();
        this.assets = c.getAssets();
        this.appContext = c.getApplicationContext();
    }

    /**
     * Explicit suffixes are checked before MimeTypeMap, so ".map" and ".webmanifest" map to
     * application/json. Anything with no known extension becomes application/octet-stream.
     */
    public static String getMimeType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".js")) return "application/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".woff")) return "font/woff";
        if (p.endsWith(".ttf")) return "font/ttf";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".ico")) return "image/x-icon";
        if (p.endsWith(".json") || p.endsWith(".webmanifest")) return "application/json";
        if (p.endsWith(".map")) return "application/json";
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        if (ext != null) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mime != null) return mime;
        }
        return "application/octet-stream";
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // POST and other methods always pass through, so only GET page loads and assets can be
        // answered locally.
        if (request == null || !"GET".equalsIgnoreCase(request.getMethod())) {
            return super.shouldInterceptRequest(view, request);
        }
        Uri uri = request.getUrl();
        if (uri == null) {
            return super.shouldInterceptRequest(view, request);
        }
        String host = uri.getHost();
        // Accepts exact and subdomain matches. "app.classhub.example" passes, but
        // "classhub.example.net" does not.
        if (host == null
            || (!host.equals("classhub.example")
            && !host.equals("www.classhub.example")
            && !host.endsWith(".classhub.example")
            && !host.endsWith(".vercel.app"))) {
            return super.shouldInterceptRequest(view, request);
        }

        WebResourceResponse cached = null;
        // 整页 HTML 缓存（真缓存）
        if (request.isForMainFrame()) {
            String path = uri.getPath();
            // A query parameter skipNativeCache=1 forces a network load of the page.
            if (HtmlCacheStore.isCacheablePath(path) && !"1".equals(uri.getQueryParameter("skipNativeCache"))) {
                // Next.js 的 RSC / 路由预取请求不读 HTML 缓存。
                boolean skipCache = false;
                Map<String, String> headers = request.getRequestHeaders();
                if (headers != null) {
                    // Header lookups are case-sensitive map lookups. For that reason "RSC" is
                    // listed in both cases, while the Next-Router headers match only in the casing
                    // shown.
                    if (headers.containsKey("RSC")
                        || headers.containsKey("rsc")
                        || headers.containsKey("Next-Router-State-Tree")
                        || headers.containsKey("Next-Router-Prefetch")) {
                        skipCache = true;
                    } else {
                        String purpose = headers.get("Purpose");
                        if (purpose == null) purpose = headers.get("Sec-Purpose");
                        if (purpose != null && purpose.toLowerCase().contains("prefetch")) {
                            skipCache = true;
                        }
                        String accept = headers.get("Accept");
                        if (!skipCache
                            && accept != null
                            && !accept.contains("text/html")
                            && !accept.contains("*/*")) {
                            skipCache = true;
                        }
                        // 请求头 X-DalriDex-Skip-Cache=1 时不读缓存。
                        if (!skipCache && "1".equals(headers.get("X-DalriDex-Skip-Cache"))) {
                            skipCache = true;
                        }
                    }
                }
                // Referer 为本站（且非本地来源）的站内跳转走网络，不读缓存。
                if (!skipCache && headers != null) {
                    String referer = headers.get("Referer");
                    if (referer == null) referer = headers.get("referer");
                    if (referer != null && !referer.isEmpty()) {
                        String r = referer.toLowerCase();
                        if (!r.contains("localhost")
                            && !r.contains("127.0.0.1")
                            && !r.startsWith("https://localhost")
                            && !r.startsWith("http://localhost")
                            && !r.contains("android_asset")
                            && !r.startsWith("file:")
                            && (r.contains("classhub.example") || r.contains("vercel.app"))) {
                            skipCache = true;
                        }
                    }
                }
                // Null here means either that the cache was skipped or that HtmlCacheStore had
                // nothing for this path. Both fall through to the asset and network handling.
                byte[] raw = skipCache ? null : HtmlCacheStore.readCachedPage(appContext, path);
                if (raw != null) {
                    String html = new String(raw, StandardCharsets.UTF_8);
                    // 标记：供页面判断「来自本地缓存」。
                    if (!html.contains("__DALRIDEX_FROM_CACHE")) {
                        // Searches a lowercased copy for a bare "<head>", where 6 is that tag's
                        // length, so the marker lands just after it. A tag with attributes, such
                        // as "<head lang=en>", does not match, so the marker is prepended to the
                        // whole document instead.
                        int idx = html.toLowerCase(Locale.US).indexOf("<head>");
                        if (idx >= 0) {
                            int insertAt = idx + 6;
                            String marker = "<script>window.__DALRIDEX_FROM_CACHE=1;</script>";
                            html = html.substring(0, insertAt) + marker + html.substring(insertAt);
                        } else {
                            html = "<script>window.__DALRIDEX_FROM_CACHE=1;</script>" + html;
                        }
                        raw = html.getBytes(StandardCharsets.UTF_8);
                    }
                    HashMap<String, String> responseHeaders = new HashMap<>();
                    // 禁止 WebView 自身再缓存该响应。
                    responseHeaders.put("Cache-Control", "no-store");
                    // The "hit" value lets the response be recognized as coming from the native
                    // cache.
                    responseHeaders.put("X-DalriDex-Cache", "hit");
                    cached =
                        new WebResourceResponse(
                            "text/html",
                            "UTF-8",
                            200,
                            "OK",
                            responseHeaders,
                            new ByteArrayInputStream(raw));
                }
            }
        }
        if (cached != null) {
            return cached;
        }

        // 资产兜底（仅限非主站域名）
        if (host.equals("classhub.example")
            || host.equals("www.classhub.example")
            || host.endsWith(".classhub.example")) {
            return super.shouldInterceptRequest(view, request);
        }
        String path = uri.getPath();
        if (path == null || path.isEmpty() || "/".equals(path)) {
            return super.shouldInterceptRequest(view, request);
        }
        // Only these static prefixes and files are looked up in the assets. Other paths go to the
        // network.
        if (!path.startsWith("/_next/static/")
            && !path.startsWith("/icons/")
            && !path.equals("/favicon.ico")
            && !path.equals("/icon.png")
            && !path.equals("/manifest.webmanifest")
            && !path.startsWith("/templates/")) {
            return super.shouldInterceptRequest(view, request);
        }

        // For example, "/_next/static/chunks/a.js" is opened as asset
        // "public/_next/static/chunks/a.js".
        String assetPath = "public" + path;
        try {
            InputStream is = assets.open(assetPath);
            String mimeType = getMimeType(path);
            String encoding = null;
            // A charset is set only for text-like types. Fonts and raster images get a null
            // encoding.
            if (mimeType.startsWith("text/")
                || mimeType.equals("application/javascript")
                || mimeType.equals("application/json")
                || mimeType.equals("image/svg+xml")) {
                encoding = "UTF-8";
            }
            HashMap<String, String> headers = new HashMap<>();
            // Bundled files are marked as cacheable for a year, and any origin may read them.
            headers.put("Cache-Control", "public, max-age=31536000, immutable");
            headers.put("Access-Control-Allow-Origin", "*");
            return new WebResourceResponse(mimeType, encoding, 200, "OK", headers, is);
        } catch (IOException ignored) {
        }

        // Reached when the asset is missing or fails to open, so the request goes to the network.
        return super.shouldInterceptRequest(view, request);
    }
}
