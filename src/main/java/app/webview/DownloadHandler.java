/*
 * Sends WebView download requests either to the system as a view intent or to the platform
 * DownloadManager. A URL containing ".apk" in any letter case is opened with ACTION_VIEW. Any
 * other URL is queued with the WebView's cookies and user agent, and saved under the public
 * Downloads folder with a guessed file name. If either path throws, the URL is opened with
 * ACTION_VIEW instead, and a toast appears if that fails too.
 */
package app.webview;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.dalridex.app.MainActivity;

public final class DownloadHandler implements DownloadListener {
    /**
     * Supplies the context for intents, toasts and the download service lookup.
     */
    public final MainActivity activity;

    public DownloadHandler(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        try {
            // APK links are handed to the system instead of the download manager
            if (url != null && url.toLowerCase().contains(".apk")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                Toast.makeText(activity, "正在打开系统下载…", Toast.LENGTH_SHORT).show();
                return;
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            // The download manager makes its own request, so the WebView's cookies for this URL
            // are copied to keep the same session. A null result means no cookies are stored, and
            // the header is skipped.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                request.addRequestHeader("cookie", cookie);
            }
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("教师班务助手下载");
            // The title and the destination file name come from the same guessFileName call, so
            // they match.
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, contentDisposition, mimeType));
            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // When the service is unavailable, nothing is queued and no toast is shown. No
            // exception is raised, so the view-intent fallback does not run either.
            if (downloadManager != null) {
                downloadManager.enqueue(request);
                Toast.makeText(activity, "已开始下载", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Reached from either branch, including a failed APK launch, so the same view intent
            // is tried once more before the error toast.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e2) {
                Toast.makeText(activity, "无法打开下载链接", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
