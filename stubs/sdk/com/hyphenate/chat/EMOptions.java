// Stand-in for the chat SDK, which can't be had here: only what this app calls.
package com.hyphenate.chat;

public class EMOptions {
    private boolean autoAcceptGroupInvitation = true;

    public void setAutoAcceptGroupInvitation(boolean value) {
        autoAcceptGroupInvitation = value;
    }
}
