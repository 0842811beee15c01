/*
 * Maps page paths to HTML files in a "page-html-cache" folder under the app's private files
 * directory, and reads them back. Each path is normalized first, then checked against a fixed list
 * of route prefixes. Only a matching path is looked up. readCachedPage returns the whole file only
 * when its size is in range and one read fills the buffer. In every other case it returns null.
 */
package app.webview;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public abstract class HtmlCacheStore {
    // Route prefixes whose HTML may be served from the on-disk cache
    public static final String[] pageRoutes = {"/dashboard", "/class-daily", "/settings", "/assignments", "/students", "/classes", "/timetable", "/work-records", "/records", "/pricing", "/invite", "/admin", "/try"};

    public static File cacheFile(Context context, String path) {
        // Example: "/students/12?x=1" normalizes to "/students/12", which becomes
        // "_students_12.html". Characters other than letters, digits, underscore and hyphen are
        // dropped, so "/a.b" and "/ab" both map to "_ab.html".
        String fileName = normalizePath(path).replace('/', '_').replaceAll("[^a-zA-Z0-9_\\-]", "");
        if (fileName.isEmpty()) {
            fileName = "_root";
        }
        return new File(new File(context.getFilesDir(), "page-html-cache"), fileName.concat(".html"));
    }

    public static boolean isCacheablePath(String path) {
        String normalized = normalizePath(path);
        if (normalized.isEmpty() || "/".equals(normalized)) {
            return false;
        }
        for (String route : pageRoutes) {
            // A match needs the exact route or the route plus "/". "/students" and "/students/3"
            // match, but "/studentsX" does not.
            if (normalized.equals(route) || normalized.startsWith(route + "/")) {
                return true;
            }
        }
        return false;
    }

    // Strips the query string and a trailing slash
    public static String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        // "?tab=1" alone becomes "/", and "/students/" becomes "/students". A null path stays "",
        // which isCacheablePath rejects.
        int queryStart = path.indexOf('?');
        if (queryStart >= 0) {
            path = path.substring(0, queryStart);
        }
        if (path.isEmpty()) {
            path = "/";
        }
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /**
     * Synchronized on the class, so concurrent reads run one at a time.
     */
    public static synchronized byte[] readCachedPage(Context context, String path) {
        if (!isCacheablePath(path)) {
            return null;
        }
        File file = cacheFile(context, path);
        // Files under 200 bytes or over 2,500,000 bytes are ignored. The upper bound also keeps
        // the int cast of the length exact.
        if (file.isFile() && file.length() >= 200 && file.length() <= 2500000) {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                byte[] bytes = new byte[(int) file.length()];
                int read = fileInputStream.read(bytes);
                // A short read returns null rather than partial HTML. An IOException below also
                // ends in null.
                return read == bytes.length ? bytes : null;
            } catch (IOException e) {
            }
        }
        return null;
    }
}
