/*
 * Screen base whose public back(View) fits a layout onClick and just finishes the activity.
 */
package com.hyphenate.chatuidemo.ui;

import android.app.Activity;
import android.view.View;

public class BaseActivity extends Activity {

    public void back(View view) {
        finish();
    }
}
