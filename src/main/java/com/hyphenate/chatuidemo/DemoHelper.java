/*
 * Lazily created singleton, guarded by the class lock, that builds the chat settings model on init
 * and copies the saved auto-accept choice into the chat client's options.
 */
package com.hyphenate.chatuidemo;

import android.content.Context;

import com.hyphenate.chat.EMClient;

public class DemoHelper {
    private static DemoHelper instance;
    private DemoModel model;

    public static synchronized DemoHelper getInstance() {
        if (instance == null) {
            instance = new DemoHelper();
        }
        return instance;
    }

    public void init(Context context) {
        // Every init builds a fresh model, and getModel returns null until init has run once.
        model = new DemoModel(context);
        // The chat client starts with the saved choice, so the two agree.
        EMClient.getInstance().getOptions().setAutoAcceptGroupInvitation(model.isAutoAcceptGroupInvitation());
    }

    public DemoModel getModel() {
        return model;
    }
}
