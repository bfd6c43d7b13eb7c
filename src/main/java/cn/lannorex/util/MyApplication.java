/*
 * Sets up process-wide static state when the app starts: the external cache path, the server URL
 * from resources, the database, the saved session id and the chat settings. Other classes read
 * these fields directly, and the tests reassign Server to reach a local backend.
 */
package cn.lannorex.util;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import cn.lannorex.inspect_cangshan.R;

import com.hyphenate.chatuidemo.DemoHelper;

public class MyApplication extends Application
{
    public static SQLiteDatabase db;
    public static String sessionID = "";
    // 后台服务地址
    public static String Server;
    // 下载缓存目录
    public static String CacheDir;

    @Override
    public void onCreate()
    {
        super.onCreate();
        CacheDir = getExternalCacheDir().getPath();
        Server = getString(R.string.server_url);
        DBHelper.init(this);
        // Read only after DBHelper.init has run. The tests show the session surviving
        // setSession/getSession, and an empty string once it is cleared.
        sessionID = DBHelper.getSession();
        DemoHelper.getInstance().init(this);
    }
}
