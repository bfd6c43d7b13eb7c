// Stand-in for the DCloud HTML5+ runtime, which can't be had here: only what this app calls.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;

    /** Hands the page a script that calls its callback with the status and the message. */
    public static void execCallback(IWebview pWebview, String callbackId, JSONArray message, int status, boolean keep) {
        pWebview.evalJS("plus.bridge.callbackFromNative(" + JSONObject.quote(callbackId) + ", {status:" + status
                + ", message:" + message + ", keepCallback:" + keep + "});");
    }
}
