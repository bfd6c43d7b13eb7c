/*
 * Tests PGPlugintest directly, initialised by tag instead of from the properties file. Each test
 * calls execute(page, action, args), where args[0] is the callback id, and reads what the plug-in
 * hands the page through Host.Page.next. Callbacks have the form
 * plus.bridge.callbackFromNative(id, {status, message, keepCallback}), with status 1 for success
 * and 2 for error.
 */
package io.dcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;

import cn.lannorex.inspect_cangshan.wxapi.WXEntryActivity;
import cn.lannorex.util.DBHelper;
import cn.lannorex.util.MyApplication;

import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.ui.ChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Host;

@RunWith(RobolectricTestRunner.class)
public class PGPlugintestTest {
    private WebAppContainer container;
    private Host.Page page;
    private final PGPlugintest plugin = new PGPlugintest();

    @Before
    public void setUp() throws Exception {
        Host.startBackend();
        container = Robolectric.buildActivity(WebAppContainer.class).setup().get();
        page = new Host.Page(container);
        // The view manager is null; the plug-in is called only through execute.
        plugin.init(null, "PGPlugintest");
    }

    @Test
    public void settingsAreReadAndSwitchedAndKept() throws Exception {
        plugin.execute(page, "getSetting", new String[]{"s1"});
        // With nothing saved, all four settings read true.
        assertTrue(page.next().contains("\"s1\", {status:1, message:[true,true,true,true]"));

        plugin.execute(page, "switchSetting", new String[]{"", "switch_sound", "false"});
        // The upper-case FALSE must still turn the setting off.
        plugin.execute(page, "switchSetting", new String[]{"", "switch_auto_accept_group_invitation", "FALSE"});
        // An unknown key must leave all four values as they were.
        plugin.execute(page, "switchSetting", new String[]{"", "switch_unknown", "false"});
        // a restart of the app reads the settings again
        DemoHelper.getInstance().init(RuntimeEnvironment.getApplication());
        plugin.execute(page, "getSetting", new String[]{"s2"});
        // Positions two and four are the sound and auto-accept settings, which stay off after the
        // settings are read again.
        assertTrue(page.next().contains("message:[true,false,true,false]"));
    }

    @Test
    public void loadDataAnswersWithTheResponseOrTheError() throws Exception {
        plugin.execute(page, "loadData", new String[]{"ok", MyApplication.Server + "/easemob/group/add",
                "{\"groupName\":\"巡检\",\"members\":[\"13800000001\"]}", "POST"});
        // The server's reply is a string inside the message array, so its quotes show up escaped.
        assertTrue(page.next().matches(".*\"ok\", \\{status:1, message:\\[.*success\\\\\":true.*"));

        plugin.execute(page, "loadData", new String[]{"err", "http://127.0.0.1:1/easemob/group/add", "{}", "POST"});
        // The error message starts with the exception's class name.
        assertTrue(page.next().matches(".*\"err\", \\{status:2, message:\\[\"java.net.ConnectException.*"));
    }

    @Test
    public void enterChatOpensTheChatTitledWithTheContactsName() {
        ContentValues contact = new ContentValues();
        contact.put("name", "张三");
        contact.put("phone", "13800000001");
        // Only 13800000001 is saved as a contact, so the other user's chat title falls back to the
        // phone number itself.
        DBHelper.insert(contact);
        for (String[] user : new String[][]{{"13800000001", "张三"}, {"13900000000", "13900000000"}}) {
            plugin.execute(page, "enterChat", new String[]{"", user[0]});
            Intent intent = shadowOf(container).getNextStartedActivity();
            assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(user[1], Robolectric.buildActivity(ChatActivity.class, intent).setup().get().getTitle());
        }
    }

    @Test
    public void weChatCallbackOpensAndFinishes() {
        // The callback screen finishes during onCreate.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get().isFinishing());
    }
}
