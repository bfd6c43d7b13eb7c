/*
 * Drives the plug-in end to end and prints each step. It reads the first feature element of the
 * bundled dcloud_properties.xml, builds the class named in its value attribute by reflection, and
 * initialises it with the feature's name. It then calls execute on a Host.Page backed by a
 * WebAppContainer and prints each callback script in order: settings read, sound switched off,
 * settings read again, a group request to the local backend, and a chat opened.
 */
package io.dcloud;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.lannorex.util.MyApplication;

import com.hyphenate.chatuidemo.ui.ChatActivity;

import io.dcloud.common.DHInterface.IFeature;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import support.Host;

/**
 * The start: plays the DCloud runtime's part, loading the plug-in that the app registers and
 * calling it as a page would. Run by the README's start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Host.startBackend();
        System.out.println("backend stand-in at " + MyApplication.Server);

        Element feature;
        // Opens the properties file the app ships in its assets.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("data/dcloud_properties.xml")) {
            feature = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("feature").item(0);
        }
        System.out.println("feature " + feature.getAttribute("name") + " -> " + feature.getAttribute("value"));
        // The plug-in class needs a public no-argument constructor for this.
        IFeature plugin = (IFeature) Class.forName(feature.getAttribute("value")).getDeclaredConstructor().newInstance();
        // No view manager is passed in.
        plugin.init(null, feature.getAttribute("name"));

        WebAppContainer container = Robolectric.buildActivity(WebAppContainer.class).setup().get();
        Host.Page page = new Host.Page(container);

        plugin.execute(page, "getSetting", new String[]{"cb1"});
        // page.next waits up to 15 seconds for the callback script.
        System.out.println("getSetting -> " + page.next());
        // The arguments are the callback id, the setting key and the new value; no script is read
        // after this call.
        plugin.execute(page, "switchSetting", new String[]{"cb2", "switch_sound", "false"});
        System.out.println("switchSetting switch_sound false (no callback)");
        plugin.execute(page, "getSetting", new String[]{"cb3"});
        System.out.println("getSetting -> " + page.next());
        plugin.execute(page, "loadData", new String[]{"cb4", MyApplication.Server + "/easemob/group/add",
                "{\"groupName\":\"巡检一组\",\"groupDesc\":\"\",\"members\":[\"13800000001\"]}", "POST"});
        System.out.println("loadData -> " + page.next());
        plugin.execute(page, "enterChat", new String[]{"cb5", "13800000001"});
        // enterChat starts an activity from the container. The test builds ChatActivity from that
        // intent to show the title it sets.
        Intent intent = shadowOf(container).getNextStartedActivity();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        System.out.println("enterChat -> " + chat.getClass().getSimpleName() + " titled " + chat.getTitle());
    }
}
