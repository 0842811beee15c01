/*
 * Hands each system back press to MainActivity.dispatchNativeBack for the activity it was built
 * with.
 */
package com.dalridex.app;

import androidx.activity.OnBackPressedCallback;

/** The enabled back-press callback that MainActivity registers: the page is asked first. */
public final class NativeBackCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public NativeBackCallback(MainActivity activity) {
        // True enables the callback from construction, so it takes back presses as soon as it is
        // registered.
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        MainActivity.dispatchNativeBack(activity);
    }
}
