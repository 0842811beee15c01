package com.dalridex.dalridex;

/**
 * Declares no members, so all behavior is inherited from com.dalridex.app.MainActivity.
 */
public final class MainActivity extends com.dalridex.app.MainActivity {
}
