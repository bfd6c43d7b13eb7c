/*
 * Downloads a contact list as JSON into a cache file, loads it into the app database and reports
 * progress and outcome through one status-bar notification. onStartCommand takes the URL, version
 * and isNew flag from the intent and prepares the file through createFile. createDownLoad then
 * posts the notification and starts DownLoadThread, which fetches with downloadUpdateFile, reads
 * the text with getJson and writes rows inside one database transaction. The thread sends a result
 * code to handler, which rewrites the notification on the main thread. The static dt field stays
 * non-null while a run is in progress and blocks a second one.
 */
package cn.lannorex.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import cn.lannorex.inspect_cangshan.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServiceContact extends Service{
	/**
	 * Result codes sent as Message.what from DownLoadThread to handler; each one selects a
	 * notification text in handleMessage.
	 */
	final private static int DOWN_ERROR = 0;
	final private static int PARSE_ERROR = 1;
	final private static int UPDATE_ERROR = 2;
	final private static int UPDATE_OK =3 ;
	/**
	 * Percent step between progress-bar updates during the database load.
	 */
	final private static int down_step_custom = 1;
	
	/**
	 * Connect and read timeout in milliseconds (10 000), applied in downloadUpdateFile.
	 */
	final private static int TIMEOUT = 10 * 1000;// 超时

	private Notification notification;
	private NotificationManager notificationManager;

	static String updatePath;
	/**
	 * Set in createDownLoad and reset to null at the end of DownLoadThread.run, so onStartCommand
	 * starts a new download only when no thread is running.
	 */
	static DownLoadThread dt;
	/**
	 * Filled from the start intent and read later by the download thread; while dt is set,
	 * onStartCommand does not overwrite them.
	 */
	private static String version,download_url,app_name;
	private static boolean isNew;

	private Notification.Builder nb;

	private PendingIntent pendingIntent;



	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		// app_name prefixes both the cache file name and the notification title, so it must be set
		// here before onStartCommand calls createFile.
		app_name = mContext.getResources().getString(R.string.app_name);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			
			if(dt == null){
				if(createFile(app_name)){
					download_url = intent.getStringExtra("download_url");
					isNew = intent.getBooleanExtra("isNew", true);
					version = intent.getStringExtra("version");
					createDownLoad();
				}else{
					Toast.makeText(this, "无法创建下载目录", Toast.LENGTH_SHORT).show();
					stopSelf();
				}
			}else{
				Toast.makeText(this, "通讯录离线包正在更新，请稍候...", Toast.LENGTH_SHORT).show();
			}
		}
		// START_REDELIVER_INTENT makes the system restart the service with the last intent if the
		// process is killed before stopSelf, so the same download is requested again.
		return Service.START_REDELIVER_INTENT;
	}

	

	public void createDownLoad() {
		// The notification must exist before the thread starts, because the loop and handler use
		// the nb and notificationManager set there.
		createNotification();
		dt  = new DownLoadThread();
		dt.start();
	}

	/**
	 * Created without a Looper while the service is constructed, so it runs on the main thread,
	 * where it can update the notification and stop the service.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			nb.setAutoCancel(true); // 点击通知栏后通知消失

			// Each outcome ends the ongoing state set in createNotification so the user can
			// dismiss the notification.
			nb.setOngoing(false);

			switch (msg.what) {
			case UPDATE_OK:
				// On success, tapping the notification opens the downloaded cache file as JSON;
				// only this case calls stopSelf.
				Uri uri = Uri.fromFile(updateFile);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/json");
				pendingIntent = PendingIntent
						.getActivity(UpdateServiceContact.this, 0, intent, 0);
				nb.setContentIntent(pendingIntent);

				nb.setContentText("已成功更新通讯录");
				notification = nb.build();
				// Every notification here uses the id R.layout.notification_progress, so each call
				// replaces the previous one instead of adding another.
				notificationManager.notify(R.layout.notification_progress,
						notification);
				UpdateServiceContact.this.stopSelf();
				break;
			case DOWN_ERROR:
				// 下载失败
				Intent clickIntent1 = new Intent(mContext,NotificationClickReceiver.class);
				clickIntent1.setAction("notification_clicked");
				pendingIntent = PendingIntent.getBroadcast(UpdateServiceContact.this, 0, clickIntent1, PendingIntent.FLAG_ONE_SHOT);
				nb.setContentIntent(pendingIntent);

				nb.setContentText("下载失败，点击重新下载");
				notification = nb.build();
				notificationManager.notify(R.layout.notification_progress,
						notification);
				break;
			case PARSE_ERROR:
				Intent clickIntent2 = new Intent(mContext,NotificationClickReceiver.class);
				clickIntent2.setAction("notification_clicked");
				pendingIntent = PendingIntent.getBroadcast(UpdateServiceContact.this, 0, clickIntent2, PendingIntent.FLAG_ONE_SHOT);
				nb.setContentIntent(pendingIntent);

				nb.setContentText("解析失败，点击重新下载");
				notification = nb.build();
				notificationManager.notify(R.layout.notification_progress,
						notification);
				break;
			case UPDATE_ERROR:
				Intent clickIntent3 = new Intent(mContext,NotificationClickReceiver.class);
				clickIntent3.setAction("notification_clicked");
				pendingIntent = PendingIntent.getBroadcast(UpdateServiceContact.this, 0, clickIntent3, PendingIntent.FLAG_ONE_SHOT);
				nb.setContentIntent(pendingIntent);

				nb.setContentText("更新失败，点击重新下载");
				notification = nb.build();
				notificationManager.notify(R.layout.notification_progress,
						notification);
				break;
			}
		}
	};

	static String safeLink;

	static Context mContext;

	/**
	 * 
	 * @param app_name
	 *            应用名，用作文件名前缀
	 * @return 目录和文件是否创建成功
	 */
	public static boolean createFile(String app_name) {
		// Sets the static updatePath and updateFile that the thread and handler read later;
		// returns false only when an IOException is thrown while creating the file.
		boolean ret = false;
		try {
			File updateDir = new File(MyApplication.CacheDir);
			// For an app name X the path becomes CacheDir + "/Xcontact.json".
			updatePath = updateDir + "/"+app_name+"contact.json";
			updateFile = new File(updatePath);

			/* 目录不存在则创建 */
			if (!updateDir.exists()) {
				updateDir.mkdirs();
			}

			/* 文件不存在则创建 */
			if (!updateFile.exists()) {
				updateFile.createNewFile();
			}

			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	public static File updateFile;

	private class DownLoadThread extends Thread {

		@Override
		public void run() {
			// One Message per run; each branch below sets its what and sends it once.
			Message message = new Message();
			try {
				long downloadSize = downloadUpdateFile(download_url,
						updateFile.toString());
				// A zero-byte body is treated as a failed download.
				if (downloadSize > 0) {
					// 下载成功
					File f = new File(updatePath);
					if(!f.exists()){
						message.what = DOWN_ERROR;
						handler.sendMessage(message);
					}else{
						// getJson returns an empty string when the read fails; new JSONObject then
						// throws, which ends in PARSE_ERROR.
						String result = getJson(updatePath);
						try {
							JSONObject json = new JSONObject(result);
							
							// Expects an object with an array named list whose entries hold string
							// keys n and p, stored as the name and phone columns.
							JSONArray ja = json.getJSONArray("list");
							// Clearing and inserting share one transaction; if any step throws,
							// endTransaction runs without setTransactionSuccessful and the changes
							// are rolled back.
							MyApplication.db.beginTransaction(); // 手动设置开始事务
							try {
								DBHelper.clearContact();

								int updateCount = 0;
								// Replaces the builder from createNotification with one that has
								// no sound defaults and no ongoing flag, so progress updates are
								// quiet; handler later edits this builder.
								nb = new Notification.Builder(UpdateServiceContact.this).setContentTitle(app_name + " 升级通讯录").setSmallIcon(R.drawable.app_icon)
										.setContentText("正在更新...").setContentIntent(pendingIntent).setWhen(System.currentTimeMillis());

								for (int i = 0; i < ja.length(); i++) {
									JSONObject item = ja.getJSONObject(i);
									ContentValues cValue = new ContentValues();   
									cValue.put("name",item.getString("n"));
									cValue.put("phone", item.getString("p"));
									DBHelper.insert(cValue);
									// The first item always shows 1%; later ones advance by one
									// step when the index percent exceeds the shown value by one.
									// With 200 entries, 2% appears at i=4 and 3% at i=6.
									if (updateCount == 0 || (i * 100 / ja.length()) - down_step_custom >= updateCount) {
										updateCount += down_step_custom;
										nb.setContentText("正在更新..." + updateCount + "%");
										nb.setProgress(100, updateCount, false);
										notification = nb.build();
										notificationManager.notify(R.layout.notification_progress,notification);
									}
								}
								// Runs only after every row is inserted; with an empty list no
								// rows are added, but the version is still recorded and UPDATE_OK
								// follows.
								DBHelper.setContactVersion(version, isNew);
								MyApplication.db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
							} finally {
								MyApplication.db.endTransaction(); // 处理完成
							}
							message.what = UPDATE_OK;
							handler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
							message.what = PARSE_ERROR;
							handler.sendMessage(message);
						} 
					}
				} else {
					message.what = DOWN_ERROR;
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = DOWN_ERROR;
				handler.sendMessage(message);
			}
			// Cleared on every path so that a later start command can begin a new download.
			dt = null;// 下载状态
		}
	}

	public long downloadUpdateFile(String download_url, String file)
			throws Exception {
		// Streams the response into file, overwriting it, and returns the number of bytes written.
		// A 404 throws here, and other error statuses make getInputStream throw; both propagate to
		// DownLoadThread.
		int downloadCount = 0;
		URL url = new URL(download_url);
		HttpURLConnection httpURLConnection = (HttpURLConnection) url
				.openConnection();
		httpURLConnection.setConnectTimeout(TIMEOUT);
		httpURLConnection.setReadTimeout(TIMEOUT);
		httpURLConnection.getContentLength();

		if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			throw new Exception("fail!");
		}

		InputStream is = httpURLConnection.getInputStream();
		OutputStream outputStream = new FileOutputStream(file, false);// 文件存在则覆盖掉
		byte buffer[] = new byte[1024];
		int readsize = 0;
		// Copies in 1024-byte chunks until read returns -1 at end of stream.
		while ((readsize = is.read(buffer)) != -1) {
			outputStream.write(buffer, 0, readsize);
			downloadCount += readsize;// 时时获取下载到的大小
		}
		if (httpURLConnection != null) {
			httpURLConnection.disconnect();
		}
		is.close();
		outputStream.close();
		return downloadCount;
	}

	public static String getJson(String fileName) {

		// Joins the lines with the line breaks dropped and returns the trimmed text; on
		// IOException any partial content is discarded and an empty string is returned.
		StringBuilder stringBuilder = new StringBuilder();
		try {
			InputStream is = new FileInputStream(fileName);
			BufferedReader bf = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = bf.readLine()) != null) {
				stringBuilder.append(line);
			}
			bf.close();
		} catch (IOException e) {
			e.printStackTrace();
			stringBuilder.delete(0, stringBuilder.length());
		}
		return stringBuilder.toString().trim();
	}

	// 创建通知栏
	public void createNotification() {
		// The first notification, posted before the thread starts; DEFAULT_ALL asks for the
		// default sound, vibration and lights.
		nb = new Notification.Builder(this).setContentTitle(app_name + " 升级通讯录")
				.setSmallIcon(R.drawable.app_icon).setContentText("正在下载...")
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(pendingIntent)
				.setWhen(System.currentTimeMillis());

		// Ongoing keeps the notification from being swiped away until handler clears the flag.
		nb.setOngoing(true);
		notification = nb.build();

		/*
		 * 发出通知
		 */
		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(R.layout.notification_progress, notification);
	}
}
