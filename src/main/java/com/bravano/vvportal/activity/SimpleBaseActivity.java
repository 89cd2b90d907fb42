package com.bravano.vvportal.activity;

import android.app.Activity;

/**
 * Base of the plain screens that need none of BaseActivity's helpers or orientation rules (the
 * viewer loading screen sets its own orientation).
 */
public class SimpleBaseActivity extends Activity {
}
