package com.hyphenate.chatuidemo.ui;

import android.os.Bundle;

import cn.lannorex.util.DBHelper;

/**
 * The chat with one user, opened by the plug-in's enterChat; its title is the contact's name.
 */
public class ChatActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userId = getIntent().getStringExtra("userId");
        setTitle(DBHelper.getNick(userId));
    }
}
