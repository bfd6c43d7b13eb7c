/*
 * Robolectric tests of the app update service, the contact book update service and the session
 * handling, all run against a local backend that serves files from a fresh temporary folder. Each
 * service test starts a service with an intent carrying download_url, waits with Host.await until
 * the service's static dt is null, and then reads the progress notification's text to learn how
 * the run ended. Stored contacts and the book version are checked through DBHelper, and the
 * session test goes through HttpConnect and MyApplication.sessionID.
 */
package cn.lannorex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.lannorex.inspect_cangshan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Host;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A file written here is reachable at MyApplication.Server plus a slash and its name; for
     * example, book.json is served as Server + "/book.json".
     */
    private File served;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server and folder, and Server is repointed, so files served in one
        // test are not seen by another.
        served = Host.startBackend();
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The tests expect every service outcome to be posted under the id
        // R.layout.notification_progress, so this always returns the latest one.
        return shadowOf(manager).getNotification(R.layout.notification_progress);
    }

    private static String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void start(Class<? extends Service> service, Intent intent) {
        // Calls create and then startCommand with flags 0 and startId 1; the result comes later,
        // which is why every caller waits afterwards.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /** Runs the contact book update of the served file at path, to its end. */
    private static void updateContacts(String path, boolean isNew, String version) throws InterruptedException {
        start(UpdateServiceContact.class, new Intent().putExtra("download_url", MyApplication.Server + path)
                .putExtra("isNew", isNew).putExtra("version", version));
        Host.await(() -> UpdateServiceContact.dt == null);
    }

    private void serve(String name, String text) throws Exception {
        // Written as UTF-8 so the Chinese names in the book reach the parser unchanged.
        Files.write(new File(served, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void failedUpdateIsRetriedByTapAndAForeignPackageIsRefused() throws Exception {
        // app.apk has not been written yet, so this first download finds nothing and must end on
        // the retry text.
        start(UpdateService.class, new Intent().putExtra("download_url", MyApplication.Server + "/app.apk"));
        Host.await(() -> UpdateService.dt == null);
        assertEquals("下载失败，点击重新下载", notificationText());

        // a package signed with no key of the app's
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, "app.apk")))) {
            // A zip holding only an unsigned manifest entry, so no certificate can be found in it.
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[4096]);
        }
        // the tap on "下载失败" sends the download again
        notification().contentIntent.send();
        // The pending intent is delivered on the main looper; idling runs it, so the service has
        // restarted before the wait.
        shadowOf(Looper.getMainLooper()).idle();
        Host.await(() -> UpdateService.dt == null);
        assertEquals("安装包签名错误，无法升级", notificationText());
        // The downloaded file is the unsigned package, and no install screen was started for it.
        assertEquals(0, SignHelper.getSignaturesFromApk(UpdateService.updatePath));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void contactBookIsLoadedWithItsVersionAndKeptWhenTheNextBreaks() throws Exception {
        serve("book.json", "{\"list\":[{\"n\":\"张三\",\"p\":\"13800000001\"},{\"n\":\"李四\",\"p\":\"13800000002\"}]}");
        // Two runs: isNew true with version 3, then false with version 4. Each must report success
        // and store its version.
        String[][] runs = {{"true", "3"}, {"false", "4"}};
        for (String[] run : runs) {
            updateContacts("/book.json", Boolean.parseBoolean(run[0]), run[1]);
            assertEquals("已成功更新通讯录", notificationText());
            assertEquals(run[1], DBHelper.getContactVersion());
        }
        // an entry with no phone: nothing of this book stays, and the loaded one is kept
        serve("book.json", "{\"list\":[{\"n\":\"王五\",\"p\":\"13800000003\"},{\"n\":\"赵六\"}]}");
        updateContacts("/book.json", false, "5");
        assertEquals("解析失败，点击重新下载", notificationText());
        // read on another thread, where a transaction left open would hold it back
        assertEquals("4", CompletableFuture.supplyAsync(DBHelper::getContactVersion).get(15, TimeUnit.SECONDS));
        // 王五 appears only in the broken book and was not stored, so getNick falls back to the
        // phone itself, just as it does for 13900000000, which no book contains.
        assertEquals("13800000003", DBHelper.getNick("13800000003"));
        // 李四 comes from the version 4 book and is still there.
        assertEquals("李四", DBHelper.getNick("13800000002"));
        assertEquals("13900000000", DBHelper.getNick("13900000000"));
    }

    @Test
    public void contactBookFailuresAskForARetry() throws Exception {
        // Truncated JSON, which can be downloaded but not parsed.
        serve("bad.json", "{\"list\":[");
        // A file that is not there must give the download failure text, and the bad file must give
        // the parse failure text; version is null in both.
        String[][] cases = {{"/missing.json", "下载失败，点击重新下载"}, {"/bad.json", "解析失败，点击重新下载"}};
        for (String[] c : cases) {
            updateContacts(c[0], true, null);
            assertEquals(c[1], notificationText());
        }
    }

    @Test
    public void sessionIsKeptAndSentBack() throws Exception {
        DBHelper.setSession("JSESSIONID=abc;");
        assertEquals("JSESSIONID=abc;", DBHelper.getSession());
        DBHelper.clearSession();
        assertEquals("", DBHelper.getSession());

        // Cleared so that the first request has to take its session from the server's reply.
        MyApplication.sessionID = "";
        String url = MyApplication.Server + "/easemob/group/add";
        JSONObject group = new JSONObject("{\"groupName\":\"组\",\"members\":[\"1\"]}");
        HttpConnect.connect(url, group, "POST");
        String session = MyApplication.sessionID;
        assertTrue(session.startsWith("JSESSIONID="));
        // A second request must leave sessionID unchanged.
        HttpConnect.connect(url, group, "POST");
        assertEquals(session, MyApplication.sessionID);
    }
}
