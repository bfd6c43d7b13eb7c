// Stand-in for the DCloud HTML5+ runtime, which can't be had here: only what this app calls.
package io.dcloud.common.DHInterface;

import android.app.Activity;

/** The page that calls a feature. */
public interface IWebview {
    Activity getActivity();

    /** Runs a script in the page. */
    void evalJS(String script);
}
