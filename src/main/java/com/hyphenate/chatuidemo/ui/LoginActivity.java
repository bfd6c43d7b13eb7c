/*
 * Screen with no code beyond BaseActivity's back handler.
 */
package com.hyphenate.chatuidemo.ui;

public class LoginActivity extends BaseActivity {
}
