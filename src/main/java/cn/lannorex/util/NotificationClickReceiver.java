/*
 * Handles the broadcast sent by UpdateService's failure notification, restarting the download
 * through the service registered in CallHelper.us when there is one.
 */
package cn.lannorex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationClickReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals("notification_clicked"))
        {
            //处理点击事件
            if (CallHelper.us != null)
            {
                CallHelper.us.createDownLoad();
            }
        }
    }
}
