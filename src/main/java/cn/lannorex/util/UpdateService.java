/*
 * Downloads an APK from the download_url extra into MyApplication.CacheDir, shows progress in a
 * single notification, and opens the package installer if the file's signature check passes.
 * Control runs onStartCommand, createFile, then createDownLoad, which posts the first notification
 * and starts DownLoadThread. That thread calls downloadUpdateFile, checks the signature via
 * SignHelper and sends a result code to handler, which updates the notification. The static dt is
 * non-null while a download runs and blocks a second start. nb, notificationManager and
 * pendingIntent are shared between the thread and handler, so createNotification must run before
 * downloadUpdateFile.
 */
package cn.lannorex.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import cn.lannorex.inspect_cangshan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service
{
    /**
     * Result codes carried in Message.what from DownLoadThread to handler.
     */
    private final static int DOWN_OK = 1;
    private final static int DOWN_ERROR = 0;
    // 签名错误信息
    private final static int SIGN_ERROR = -1;
    /**
     * Set by createFile and read by the download thread and handler; being static, all of them
     * share one target file.
     */
    static String updatePath;
    public static File updateFile;
    static String safeLink;
    private NotificationManager notificationManager;
    private Notification notification;
    private PendingIntent pendingIntent;
    private Notification.Builder nb;

    private static String download_url;
    private static String app_name;

    static Context mContext;

    //下载超时
    private static final int TIMEOUT = 10 * 1000;// 超时
    /**
     * Progress is reported in steps of this many percent.
     */
    private static final int down_step_custom = 3;// 提示step

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Registers this instance so NotificationClickReceiver can restart a failed download;
        // onDestroy clears it.
        CallHelper.us = this;
        //初始化数据
        mContext = getApplicationContext();
        // app_name names both the APK file and the notification title.
        app_name = mContext.getResources().getString(R.string.app_name);
    }

    public void onDestroy()
    {
        super.onDestroy();
        CallHelper.us = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // dt is non-null only while DownLoadThread runs, so a second start during a download
            // just shows a toast.
            if (dt == null)
            {
                if (createFile(app_name))
                {
                    download_url = intent.getStringExtra("download_url");
                    createDownLoad();
                } else
                {
                    Toast.makeText(this, "无法创建下载目录", Toast.LENGTH_SHORT).show();
                    UpdateService.this.stopSelf();
                }
            } else
            {
                Toast.makeText(this, "安装包已经在下载，请稍候...", Toast.LENGTH_SHORT).show();
            }
        }
        // START_REDELIVER_INTENT asks the system to restart the service with the last intent if it
        // is killed.
        return START_REDELIVER_INTENT;
    }

    static DownLoadThread dt;

    /**
     * 创建通知并启动下载线程
     */
    public void createDownLoad()
    {
        // The notification comes first because downloadUpdateFile and handler use the
        // notificationManager set there.
        createNotification();
        dt = new DownLoadThread();
        dt.start();
    }

    private class DownLoadThread extends Thread
    {

        @Override
        public void run()
        {
            Message message = new Message();
            try
            {
                // Any positive byte count counts as a finished download; zero bytes or an
                // exception both end as DOWN_ERROR.
                long downloadSize = downloadUpdateFile(download_url, updateFile.toString());
                if (downloadSize > 0)
                {
                    // The signature value read from the downloaded file is compared with one fixed
                    // expected value; any other result becomes SIGN_ERROR, and nothing is
                    // installed.
                    int sign = SignHelper.getSignaturesFromApk(updatePath);
                    // 回调成功
                    if (sign == -1041668351)
                    {
                        message.what = DOWN_OK;
                        handler.sendMessage(message);
                    } else
                    {
                        // 签名错误
                        message.what = SIGN_ERROR;
                        handler.sendMessage(message);
                    }
                } else
                {
                    message.what = DOWN_ERROR;
                    handler.sendMessage(message);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                // 回调失败
                message.what = DOWN_ERROR;
                handler.sendMessage(message);
            }

            // Cleared on every outcome, including exceptions, so onStartCommand or the retry
            // receiver can start a new download.
            dt = null;
        }
    }

    /**
     * 创建文件
     */
    public static boolean createFile(String app_name)
    {
        boolean isCreateFileSuccess;
        try
        {
            File updateDir = new File(MyApplication.CacheDir);
            // The path is CacheDir/app_name.apk; the same file is reused and overwritten on each
            // download.
            updatePath = updateDir + "/" + app_name + ".apk";
            updateFile = new File(updatePath);
            if (!updateDir.exists())
            {
                updateDir.mkdirs();
            }
            if (!updateFile.exists())
            {
                updateFile.createNewFile();
            }
            // Only an IOException makes this return false.
            isCreateFileSuccess = true;
        } catch (IOException e)
        {
            e.printStackTrace();
            isCreateFileSuccess = false;
        }
        return isCreateFileSuccess;
    }

    /**
     * Created when the service object is constructed, so handleMessage runs on that thread's
     * looper (the main thread for a service), where it can post notifications and start
     * activities.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Every outcome makes the notification dismissible and no longer ongoing.
            nb.setAutoCancel(true);
            nb.setOngoing(false);

            switch (msg.what)
            {
                case DOWN_OK:
                    // On success, tapping the notification opens the installer for this file;
                    // installApk also opens it at once before the service stops.
                    Uri uri = Uri.fromFile(updateFile);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    pendingIntent = PendingIntent.getActivity(UpdateService.this, 0, intent, 0);

                    nb.setContentIntent(pendingIntent);
                    nb.setContentText("点击安装");

                    notification = nb.build();

                    // 下载完成后清除所有下载信息，执行安装提示
                    notificationManager.notify(R.layout.notification_progress, notification);

                    installApk();

                    UpdateService.this.stopSelf();

                    break;
                case DOWN_ERROR:
                    // On failure, a tap sends a broadcast to NotificationClickReceiver, which
                    // calls createDownLoad again on this still-running service; FLAG_ONE_SHOT lets
                    // that PendingIntent fire only once.
                    Intent clickIntent = new Intent(mContext, NotificationClickReceiver.class);
                    clickIntent.setAction("notification_clicked");
                    pendingIntent = PendingIntent.getBroadcast(UpdateService.this, 0, clickIntent,
                            PendingIntent.FLAG_ONE_SHOT);

                    nb.setContentIntent(pendingIntent);
                    nb.setContentText("下载失败，点击重新下载");

                    notification = nb.build();
                    notificationManager.notify(R.layout.notification_progress, notification);

                    break;

                case SIGN_ERROR:

                    // Reuses whatever pendingIntent last held (null on a first download), so a tap
                    // here offers no install.
                    nb.setContentIntent(pendingIntent);
                    nb.setContentText("安装包签名错误，无法升级");

                    notification = nb.build();
                    notificationManager.notify(R.layout.notification_progress, notification);
                    break;
            }
        }
    };

    private void installApk()
    {
        Uri uri = Uri.fromFile(updateFile);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // A Service has no activity task of its own, so the installer needs FLAG_ACTIVITY_NEW_TASK
        // to start.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(installIntent);
    }

    public void createNotification()
    {
        // DEFAULT_ALL applies the default sound, vibration and lights to this first notification
        // only.
        nb = new Notification.Builder(this).setContentTitle(app_name + " 升级")
                .setSmallIcon(R.drawable.app_icon)
                .setContentText("正在下载...")
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis());

        nb.setOngoing(true);

        notification = nb.build();
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Every notify in this class uses the same id, so each call replaces the single update
        // notification.
        notificationManager.notify(R.layout.notification_progress, notification);
    }

    /**
     * 下载文件
     *
     * @param downloadUrl 下载地址
     * @param file 保存路径
     * @return 已下载的字节数
     */
    public long downloadUpdateFile(String downloadUrl, String file) throws Exception
    {
        int totalSize;
        int downloadCount = 0;
        int updateCount = 0;

        URL url = new URL(downloadUrl);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setConnectTimeout(TIMEOUT);
        httpURLConnection.setReadTimeout(TIMEOUT);
        // Returns -1 when the server sends no length.
        totalSize = httpURLConnection.getContentLength();
        // Only 404 becomes an exception here; for other error codes, getInputStream throws
        // IOException.
        if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
        {
            throw new Exception("fail!");
        }
        InputStream inputStream = httpURLConnection.getInputStream();
        OutputStream outputStream = new FileOutputStream(file, false);// 文件存在则覆盖掉

        byte buffer[] = new byte[1024];
        int readsize = 0;

        // A fresh builder without DEFAULT_ALL, so progress updates carry no default sound or
        // vibration; it replaces the nb built in createNotification.
        nb = new Notification.Builder(this).setContentTitle(app_name + " 升级")
                .setSmallIcon(R.drawable.app_icon)
                .setContentText("正在下载...")
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis());
        while ((readsize = inputStream.read(buffer)) != -1)
        {
            outputStream.write(buffer, 0, readsize);
            downloadCount += readsize;// 时时获取下载到的大小
            /** 每次增张3%**/
            if (updateCount == 0 || ((long) downloadCount * 100 / totalSize - down_step_custom) >= updateCount)
            {
                // The first chunk always reports 3%; after that, a step fires when the true
                // percent minus 3 reaches updateCount. With totalSize 100000 and 7168 bytes read,
                // 7168*100/100000 = 7, and 7 - 3 = 4 >= 3, so updateCount becomes 6. The long cast
                // keeps downloadCount*100 from overflowing int past about 21 MB; with totalSize -1
                // the percent is negative and only the first step shows.
                updateCount += down_step_custom;
                nb.setContentText("正在下载..." + updateCount + "%");
                nb.setProgress(100, updateCount, false);
                notification = nb.build();
                // 更新状态栏上的下载进度信息
                notificationManager.notify(R.layout.notification_progress, notification);
            }
        }
        if (httpURLConnection != null)
        {
            httpURLConnection.disconnect();
        }
        inputStream.close();
        outputStream.close();

        // Returns the bytes actually read, which run compares only against zero, never against
        // totalSize.
        return downloadCount;
    }
}
