/*
 * Stores four boolean chat settings under fixed keys in a private preferences file named
 * chat_settings. Every getter and setter goes through the shared get/set pair.
 */
package com.hyphenate.chatuidemo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The chat settings, kept in SharedPreferences; each is on until it is turned off.
 */
public class DemoModel {
    /**
     * Renaming a key orphans the value saved under it, and that setting then reads as the default
     * again.
     */
    private static final String NOTIFICATION = "setting_msg_notification";
    private static final String SOUND = "setting_msg_sound";
    private static final String VIBRATE = "setting_msg_vibrate";
    private static final String AUTO_ACCEPT = "setting_auto_accept_group_invitation";

    /**
     * Set once in the constructor and shared by every getter and setter.
     */
    private final SharedPreferences preferences;

    public DemoModel(Context context) {
        preferences = context.getSharedPreferences("chat_settings", Context.MODE_PRIVATE);
    }

    private boolean get(String key) {
        // A key that was never written returns true.
        return preferences.getBoolean(key, true);
    }

    private void set(String key, boolean value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a get right after sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getSettingMsgNotification() {
        return get(NOTIFICATION);
    }

    public void setSettingMsgNotification(boolean value) {
        set(NOTIFICATION, value);
    }

    public boolean getSettingMsgSound() {
        return get(SOUND);
    }

    public void setSettingMsgSound(boolean value) {
        set(SOUND, value);
    }

    public boolean getSettingMsgVibrate() {
        return get(VIBRATE);
    }

    public void setSettingMsgVibrate(boolean value) {
        set(VIBRATE, value);
    }

    public boolean isAutoAcceptGroupInvitation() {
        return get(AUTO_ACCEPT);
    }

    public void setAutoAcceptGroupInvitation(boolean value) {
        set(AUTO_ACCEPT, value);
    }
}
