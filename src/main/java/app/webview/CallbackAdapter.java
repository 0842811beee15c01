package app.webview;

import android.webkit.ValueCallback;

import com.dalridex.app.MainActivity;
import com.getcapacitor.PluginCall;
import com.getcapacitor.plugin.CapacitorCookies;

/**
 * kind selects how target is used: 0 requires a MainActivity, any other value a PluginCall. A
 * mismatched pair throws ClassCastException.
 */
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
                CapacitorCookies.c((PluginCall) target, value);
                break;
        }
    }
}
