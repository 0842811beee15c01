/*
 * Passes a JavaScript evaluation result to one of two consumers, chosen by kind. Kind 0 runs
 * MainActivity's back action with the raw value. Any other kind resolves the held PluginCall with
 * the cookie string parsed into a JSObject.
 */
package app.webview;

import android.webkit.ValueCallback;

import com.dalridex.app.MainActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public final class CallbackAdapter implements ValueCallback<String> {
    public final int kind;
    public final Object target;

    public CallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onReceiveValue(String value) {
        switch (kind) {
            case 0:
                MainActivity.runNativeBackAction((MainActivity) target, value);
                break;
            default:
                ((PluginCall) target).resolve(cookiesOf(value));
                break;
        }
    }

    /** value is the JSON text of document.cookie, e.g. "\"a=1; b=2\"", read as name/value pairs. */
    private static JSObject cookiesOf(String value) {
        JSObject cookies = new JSObject();
        // Splits only at the first '=', so "t=a=b" stores t → "a=b". Entries without '=' are
        // dropped.
        for (String cookie : MainActivity.unwrapJsString(value).split(";")) {
            String[] pair = cookie.split("=", 2);
            if (pair.length == 2) {
                cookies.put(pair[0].trim(), pair[1].trim());
            }
        }
        return cookies;
    }
}
