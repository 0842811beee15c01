/*
 * Consumes a long press only when MainActivity.isLinkHit reports a link under the view.
 */
package app.webview;

import android.view.View;

import com.dalridex.app.MainActivity;

public final class LongClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
        return MainActivity.isLinkHit(v);
    }
}
