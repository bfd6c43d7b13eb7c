/*
 * Robolectric tests of the group creation screen and the contact picker. The picker's WebView page
 * talks to native code through a JavaScript interface named control. The tests call the bridge
 * methods by reflection, just as the page would, and then read the WebView's last loaded URL,
 * where answers arrive as javascript: calls to the page's callback. Creation runs from
 * Group_CreateActivity.save to the picker, which is started for a result, then to the backend at
 * MyApplication.Server. The screen then finishes with RESULT_OK or shows the reason in a toast.
 * Chat groups are seeded straight into the in-memory group manager's map.
 */
package com.hyphenate.chatuidemo.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.lannorex.inspect_cangshan.R;
import cn.lannorex.util.MyApplication;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import support.Host;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    @Before
    public void setUp() throws Exception {
        // setUp resets MyApplication.Server for every test, so a test that points it elsewhere
        // affects only itself.
        Host.startBackend();
    }

    private static Group_CreateActivity createScreen(String name) {
        // setup drives the activity through create, start and resume before the name is typed.
        Group_CreateActivity screen = Robolectric.buildActivity(Group_CreateActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edit_group_name)).setText(name);
        return screen;
    }

    private static Group_PickContactsActivity picker(Intent intent) {
        return Robolectric.buildActivity(Group_PickContactsActivity.class, intent).setup().get();
    }

    private static ShadowWebView webView(Activity picker) {
        return shadowOf((WebView) picker.findViewById(R.id.webView_body));
    }

    /** The bridge "control" that the page calls. */
    private static Object control(Activity picker) {
        // Returns the object the picker registered with the WebView under the name control.
        return webView(picker).getJavascriptInterface("control");
    }

    private static void nativeFun(Group_PickContactsActivity picker, String fun, String[] args, String cb) throws Exception {
        Object control = control(picker);
        // The lookup is by exact parameter types (String, String[], String). setAccessible lets
        // reflection make the call whatever the access of the bridge class.
        Method method = control.getClass().getMethod("nativeFun", String.class, String[].class, String.class);
        method.setAccessible(true);
        // invoke gets three arguments, so the String[] stays one parameter instead of being spread
        // out.
        method.invoke(control, fun, args, cb);
    }

    private static String lastUrl(Activity picker) {
        // Bridge answers come back as javascript: URLs, so the last loaded URL holds the latest
        // answer.
        return webView(picker).getLastLoadedUrl();
    }

    @Test
    public void groupIsCreatedThroughThePickerAndTheServer() throws Exception {
        Group_CreateActivity screen = createScreen("巡检一组");
        TextView desc = screen.findViewById(R.id.second_desc);
        CheckBox publicBox = screen.findViewById(R.id.cb_public);
        // Checking the public box shows the owner-approval text, and unchecking it shows the
        // invited-members text.
        publicBox.setChecked(true);
        assertEquals(screen.getString(R.string.join_need_owner_approval), desc.getText().toString());
        publicBox.setChecked(false);
        assertEquals(screen.getString(R.string.Open_group_members_invited), desc.getText().toString());

        // null stands in for the clicked view.
        screen.save(null);
        // The picker is started for a result and carries the typed name as groupName.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("巡检一组", pick.getStringExtra("groupName"));
        Group_PickContactsActivity picker = picker(pick);
        // Picking two phones with an empty callback id must finish the picker.
        nativeFun(picker, "pickMember", new String[]{"13800000001", "13800000002"}, "");
        assertTrue(picker.isFinishing());
        // Hands the picker's result back to the creation screen, which then calls the server off
        // the main thread, hence the wait.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Host.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void emptyNameIsRefusedBeforeThePicker() {
        Group_CreateActivity screen = createScreen("");
        // An empty name is refused with a dialog, and no picker is started.
        screen.save(null);
        assertEquals(screen.getString(R.string.Group_name_cannot_be_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void refusalOrUnreachableServerShowsTheReason() throws Exception {
        Intent picked = new Intent().putExtra("newmembers", new String[]{"13800000001"});
        String failed = RuntimeEnvironment.getApplication().getString(R.string.Failed_to_create_groups);
        // A name of three spaces passes the screen's own check but is refused by the server, whose
        // reason follows the failure text. Port 1 refuses connections, so the toast starts with
        // the failure text alone.
        String[][] cases = {{MyApplication.Server, "   ", failed + "群组名称为空"}, {"http://127.0.0.1:1", "组", failed}};
        for (String[] c : cases) {
            MyApplication.Server = c[0];
            Group_CreateActivity screen = createScreen(c[1]);
            ShadowToast.reset();
            screen.save(null);
            // Acts as if the picker returned one member.
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, picked);
            Host.await(() -> ShadowToast.getLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(c[2]));
            // On failure the screen stays open so the user can try again.
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void pickerBridgeAnswersThePage() throws Exception {
        // Group g1 with two members is seeded, so a picker opened for g1 has them already
        // selected.
        EMClient.getInstance().groupManager().groups.put("g1", new EMGroup(Arrays.asList("13800000001", "13800000002")));
        Group_PickContactsActivity picker = picker(new Intent().putExtra("groupId", "g1"));
        // A picker opened with a groupId shows a dialog until the page calls closePD.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        nativeFun(picker, "closePD", new String[0], "");
        nativeFun(picker, "getSelectedMember", new String[0], "show");
        Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The member list comes back in List.toString form inside quotes, passed to the callback
        // named show.
        assertEquals("javascript:(show)('[13800000001, 13800000002]')", lastUrl(picker));

        Group_PickContactsActivity fresh = picker(new Intent());
        nativeFun(fresh, "getSelectedMember", new String[0], "show");
        Host.await(() -> lastUrl(fresh).startsWith("javascript:"));
        // A picker opened without a groupId answers with an empty list.
        assertEquals("javascript:(show)('[]')", lastUrl(fresh));

        nativeFun(fresh, "pickMember", new String[]{"13800000003"}, "");
        // pickMember returns the picked phones as the newmembers string array in the result.
        assertEquals(Activity.RESULT_OK, shadowOf(fresh).getResultCode());
        assertArrayEquals(new String[]{"13800000003"}, shadowOf(fresh).getResultIntent().getStringArrayExtra("newmembers"));

        Group_PickContactsActivity other = picker(new Intent());
        // back finishes the picker.
        nativeFun(other, "back", new String[0], "");
        assertTrue(other.isFinishing());
    }

    @Test
    public void loadDataCallsTheSuccessOrTheErrorCallback() throws Exception {
        Group_PickContactsActivity picker = picker(new Intent());
        Object control = control(picker);
        // loadData takes the URL, a JSON body, the method, then the success and error callback
        // names.
        Method loadData = control.getClass().getMethod("loadData", String.class, String.class, String.class, String.class, String.class);
        loadData.setAccessible(true);

        loadData.invoke(control, MyApplication.Server + "/easemob/group/add", "{\"groupName\":\"组\",\"members\":[\"1\"]}", "POST", "suc", "err");
        // The success callback is called with the server's JSON reply.
        Host.await(() -> lastUrl(picker).startsWith("javascript:(suc)({\"success\":true"));
        loadData.invoke(control, "http://127.0.0.1:1/x", "{}", "POST", "suc", "err");
        // The error callback is called with the exception message as a JSON string.
        Host.await(() -> lastUrl(picker).startsWith("javascript:(err)(\"Connection refused"));
    }
}
