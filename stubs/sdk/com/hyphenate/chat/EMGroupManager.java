// Stand-in for the chat SDK, which can't be had here: only what this app calls.
package com.hyphenate.chat;

import java.util.HashMap;
import java.util.Map;

/** The groups held in memory, by id. */
public class EMGroupManager {
    public final Map<String, EMGroup> groups = new HashMap<String, EMGroup>();

    public EMGroup getGroup(String groupId) {
        return groups.get(groupId);
    }
}
