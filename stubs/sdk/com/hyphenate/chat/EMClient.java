// Stand-in for the chat SDK, which can't be had here: only what this app calls.
package com.hyphenate.chat;

public class EMClient {
    private static final EMClient instance = new EMClient();
    private final EMGroupManager groupManager = new EMGroupManager();
    private final EMOptions options = new EMOptions();

    public static EMClient getInstance() {
        return instance;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMOptions getOptions() {
        return options;
    }
}
