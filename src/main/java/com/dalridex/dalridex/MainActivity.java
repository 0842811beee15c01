package com.dalridex.dalridex;

import unnamed.BaseActivity;

/**
 * Declares no members, so all behavior is inherited from BaseActivity.
 */
public final class MainActivity extends BaseActivity {
}
