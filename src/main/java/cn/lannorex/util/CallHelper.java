/*
 * Holds static fields of several types so code elsewhere can reach those instances without passing
 * references. UpdateService assigns us in onCreate and clears it in onDestroy, and
 * NotificationClickReceiver checks it for null.
 */
package cn.lannorex.util;

import com.hyphenate.chatuidemo.ui.LoginActivity;
import com.hyphenate.chatuidemo.ui.MainActivity;
import com.hyphenate.chatuidemo.ui.SettingsFragment;
import com.hyphenate.chatuidemo.ui.TaskFragment;

import io.dcloud.WebAppContainer;

public class CallHelper {
	public static WebAppContainer wac;
	public static LoginActivity la;
	public static MainActivity ma;
	public static TaskFragment tf;
	public static SettingsFragment sf;
	public static UpdateService us;
}
