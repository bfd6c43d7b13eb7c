// Stand-in for the DCloud HTML5+ runtime, which can't be had here: only what this app calls.
package io.dcloud;

import android.app.Activity;

/** The runtime's screen that holds the app's pages. */
public class WebAppContainer extends Activity {
}
