/*
 * Screen with no code beyond BaseActivity's back handler.
 */
package com.hyphenate.chatuidemo.ui;

public class MainActivity extends BaseActivity {
}
