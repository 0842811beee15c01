/*
 * Exposes Java methods to page scripts through @JavascriptInterface: the app version, the
 * timetable widget payload, a file-backed HTML page cache and opening links outside the WebView.
 * Cache writes and deletes lock on HtmlCacheStore.class and use its path check and file layout, so
 * the HTML served back by CacheWebViewClient is exactly what saveHtmlCache stored. saveHtmlCache
 * removes the "__DALRIDEX_FROM_CACHE" marker script that CacheWebViewClient injects, so a page
 * served from cache and saved again does not build up copies of it.
 */
package app.webview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dalridex.app.MainActivity;
import com.dalridex.app.TimetableAppWidgetProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** 供网页脚本调用的原生接口：HTML 缓存、课表小组件数据与外部链接。 */
public final class AppNativeInterface {
    /**
     * Holds the application context rather than the activity, so the interface can outlive the
     * activity and still start activities and reach preferences.
     */
    public final Context context;

    public AppNativeInterface(MainActivity activity) {
        this.context = activity.getApplicationContext();
    }

    @JavascriptInterface
    public String getAppVersion() {
        // Any lookup failure, or a null versionName, returns "", so script callers always receive
        // a string.
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    @JavascriptInterface
    public boolean setTimetableWidgetData(String payloadJson) {
        try {
            SharedPreferences sp = context.getSharedPreferences("timetable_home_widget", Context.MODE_PRIVATE);
            // A null payload is stored as "", which is the same value clearTimetableWidgetData
            // writes. apply() writes to disk asynchronously, so true means the edit was queued.
            sp.edit().putString("payload_json", payloadJson != null ? payloadJson : "").apply();
            // The widget is refreshed only after the new payload is in the preferences it reads.
            TimetableAppWidgetProvider.requestUpdate(context);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean clearTimetableWidgetData() {
        try {
            SharedPreferences sp = context.getSharedPreferences("timetable_home_widget", Context.MODE_PRIVATE);
            sp.edit().putString("payload_json", "").apply();
            TimetableAppWidgetProvider.requestUpdate(context);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @JavascriptInterface
    public void clearHtmlCache(String path) {
        // Uses the same lock as saveHtmlCache, so a delete cannot run in the middle of a temp-file
        // write and rename.
        synchronized (HtmlCacheStore.class) {
            if (!HtmlCacheStore.isCacheablePath(path)) {
                return;
            }
            File f = HtmlCacheStore.cacheFile(context, path);
            if (f.isFile()) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }

    @JavascriptInterface
    public boolean hasHtmlCache(String path) {
        // Reads the whole cached page just to test it. A missing file and an empty file both
        // return false.
        byte[] raw = HtmlCacheStore.readCachedPage(context, path);
        return raw != null && raw.length > 0;
    }

    /** 保存 HTML 前从内容中去掉注入的缓存标记脚本。 */
    @JavascriptInterface
    public boolean saveHtmlCache(String path, String html) {
        synchronized (HtmlCacheStore.class) {
            // Paths rejected by HtmlCacheStore's check are never written, and the same check makes
            // clearHtmlCache do nothing for them.
            if (!HtmlCacheStore.isCacheablePath(path) || html == null) {
                return false;
            }
            String trimmed = html.trim();
            // Rejects short or incomplete documents. A 150-character page is refused even if it
            // ends in </html>, and so is a long fragment with no closing html tag. The tag match
            // ignores case.
            if (trimmed.length() < 200 || !trimmed.toLowerCase(Locale.US).contains("</html>")) {
                return false;
            }
            // The limit counts UTF-8 bytes, not characters. A page of 1,000,000 CJK characters is
            // about 3,000,000 bytes and is skipped.
            if (trimmed.getBytes(StandardCharsets.UTF_8).length > 2_500_000) {
                Log.w("PageHtmlCache", "skip oversized html for " + path);
                return false;
            }
            // Strips both the full marker script and its bare statement, so a page that was served
            // from cache is stored without the injected flag.
            if (trimmed.contains("__DALRIDEX_FROM_CACHE")) {
                trimmed = trimmed.replace("<script>window.__DALRIDEX_FROM_CACHE=1;</script>", "")
                    .replace("window.__DALRIDEX_FROM_CACHE=1;", "");
            }
            File out = HtmlCacheStore.cacheFile(context, path);
            File parent = out.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            // Writes to a sibling ".tmp" file first, so a failed write leaves the previous cache
            // file untouched.
            File tmp = new File(out.getAbsolutePath() + ".tmp");
            byte[] bytes = trimmed.getBytes(StandardCharsets.UTF_8);
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(bytes);
                fos.flush();
                // The old file is deleted before the rename because File.renameTo is not
                // guaranteed to replace an existing target.
                if (out.exists() && !out.delete()) {
                    Log.w("PageHtmlCache", "could not replace old cache " + out);
                }
                if (tmp.renameTo(out)) {
                    return true;
                }
                // If the rename fails, the same bytes are written straight to the target and the
                // temp file is removed.
                try (FileOutputStream fos2 = new FileOutputStream(out)) {
                    fos2.write(bytes);
                }
                tmp.delete();
                return true;
            } catch (IOException e) {
                Log.w("PageHtmlCache", "save failed " + path, e);
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
                return false;
            }
        }
    }

    @JavascriptInterface
    public boolean openExternalUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url.trim());
            // Strings with no scheme, such as "example.com/page", are refused instead of being
            // sent to an intent.
            if (uri.getScheme() == null) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector makes the intent resolve only by its action,
            // category and data.
            intent.setComponent(null);
            intent.setSelector(null);
            // Needed because startActivity is called on the application context, not on an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
