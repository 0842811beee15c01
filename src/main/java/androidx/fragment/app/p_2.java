package androidx.fragment.app;

import androidx.activity.OnBackPressedCallback;

import com.dalridex.app.MainActivity;

/** The enabled back-press callback that MainActivity registers: the page is asked first. */
public final class p_2 extends OnBackPressedCallback {
    public final MainActivity activity;

    public p_2(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        MainActivity.dispatchNativeBack(activity);
    }
}
