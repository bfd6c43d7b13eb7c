// Stand-in for the chat SDK's UI kit, which can't be had here: only what this app calls.
package com.hyphenate.easeui.widget;

import android.app.AlertDialog;
import android.content.Context;

/** A dialog that shows one message. */
public class EaseAlertDialog extends AlertDialog {
    public EaseAlertDialog(Context context, int msgId) {
        super(context);
        setMessage(context.getString(msgId));
    }
}
