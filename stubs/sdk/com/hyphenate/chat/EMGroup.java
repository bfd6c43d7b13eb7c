// Stand-in for the chat SDK, which can't be had here: only what this app calls.
package com.hyphenate.chat;

import java.util.List;

public class EMGroup {
    private final List<String> members;

    public EMGroup(List<String> members) {
        this.members = members;
    }

    public List<String> getMembers() {
        return members;
    }
}
