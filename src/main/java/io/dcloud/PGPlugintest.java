/*
 * Bridges actions sent from a web page to native chat features and answers through JSUtil
 * callbacks keyed by the id in pArgs[0]. execute switches on the action name: it opens a chat
 * screen for a user, starts a background HTTP request, writes one chat setting, or returns all
 * four settings. HTTP work runs in the inner NetTask, which reports success or failure to the web
 * page itself. Results reach JavaScript only through callbacks, never through the return value.
 */
package io.dcloud;

import android.content.Intent;
import android.os.AsyncTask;

import cn.lannorex.util.HttpConnect;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.DemoModel;
import com.hyphenate.chatuidemo.ui.ChatActivity;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGPlugintest implements IFeature {

    /**
     * Both fields are looked up again from the singletons on each switchSetting or getSetting
     * call, so they carry no state of their own between calls.
     */
    private DemoModel settingsModel;
    private EMOptions chatOptions;

    private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    private static final int REQUESTCODE = 10000;


    //constructor
    public PGPlugintest() {
    }

    public void dispose(String id) {
    }

    @Override
    public void init(AbsMgr pViewMgr, String pFeatureTag) {
    }

    /**
     * pArgs must hold at least one element, because pArgs[0] is read before any action is checked.
     * Each action returns null.
     */
    @Override
    public String execute(IWebview pWebview, String pAction, String[] pArgs) {
        //pArgs[0] is the callback id
        String callBackId = pArgs[0];
        JSONArray newArray = new JSONArray();
        switch (pAction) {
            case "enterChat":
                //enter chat pArgs[1] is userid
                pWebview.getActivity().startActivity(new Intent(pWebview.getActivity(), ChatActivity.class).putExtra("userId", pArgs[1]));
                break;
            case "loadData":
                try {
                    // pArgs[2] must be JSON object text; if parsing fails, only the stack trace is
                    // printed and no callback is sent.
                    JSONObject jo = new JSONObject(pArgs[2]);
                    // The URL comes from pArgs[1] and the request type from pArgs[3]; both are
                    // passed unchanged to HttpConnect.connect.
                    NetTask asyncTask = new NetTask(pWebview, callBackId, pArgs[1], jo, pArgs[3]);
                    asyncTask.execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "switchSetting":
                //saving setting changes
                settingsModel = DemoHelper.getInstance().getModel();
                chatOptions = EMClient.getInstance().getOptions();

                String key = pArgs[1];
                String value = pArgs[2];
                // parseBoolean gives true only for "true" in any letter case, so "1", "yes" or
                // null all turn the setting off.
                boolean b = Boolean.parseBoolean(value);
                switch (key) {
                    case "switch_notification":
                        settingsModel.setSettingMsgNotification(b);
                        break;
                    case "switch_sound":
                        settingsModel.setSettingMsgSound(b);
                        break;
                    case "switch_vibrate":
                        settingsModel.setSettingMsgVibrate(b);
                        break;
                    // Only this key is written to both the saved model and the live EMOptions. The
                    // other three keys go to the model alone, and unknown keys are ignored.
                    case "switch_auto_accept_group_invitation":
                        settingsModel.setAutoAcceptGroupInvitation(b);
                        chatOptions.setAutoAcceptGroupInvitation(b);
                        break;

                    default:
                        break;
                }
                break;
            case "getSetting":
                //get current setting and return
                settingsModel = DemoHelper.getInstance().getModel();
                try {
                    // The JavaScript side reads by index in this fixed order: notification, sound,
                    // vibrate, auto-accept; for example [true,true,false,false].
                    newArray.put(settingsModel.getSettingMsgNotification());
                    newArray.put(settingsModel.getSettingMsgSound());
                    newArray.put(settingsModel.getSettingMsgVibrate());
                    newArray.put(settingsModel.isAutoAcceptGroupInvitation());

                    JSUtil.execCallback(pWebview, callBackId, newArray, JSUtil.OK, false);

                } catch (Exception e) {
                    e.printStackTrace();
                    // The error text is appended after any values already added, so an error array
                    // can be longer than one element.
                    newArray.put(e.toString());
                    JSUtil.execCallback(pWebview, callBackId, newArray, JSUtil.ERROR, false);
                }
                break;
            case "logout":
                break;
            default:
                break;
        }
        return null;

    }

    /**
     * An AsyncTask instance runs only once, so loadData builds a new NetTask for each request.
     */
    private class NetTask extends AsyncTask<String, Integer, String> {
        private IWebview pWebview;
        private String callBackId;
        private JSONObject jo;
        private String requestUrl;
        private String type;

        public NetTask(IWebview tWebview, String cback, String rUrl, JSONObject jobj, String ptype) {
            pWebview = tWebview;
            callBackId = cback;
            jo = jobj;
            requestUrl = rUrl;
            type = ptype;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            JSONArray newArray = new JSONArray();
            try {
                // This runs on the background thread. The response string becomes the single
                // element of the array sent with OK.
                String result = HttpConnect.connect(requestUrl, jo, type);

                newArray.put(result);

                JSUtil.execCallback(pWebview, callBackId, newArray, JSUtil.OK, false);


            } catch (Exception e) {
                e.printStackTrace();
                newArray.put(e.toString());
                // Any exception, including those from connect, is sent with ERROR status and its
                // toString text.
                JSUtil.execCallback(pWebview, callBackId, newArray, JSUtil.ERROR, false);
            }


            // The callback has already been sent above, so onPostExecute receives null and has
            // nothing left to report.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {

        }

        @Override
        protected void onPostExecute(String result) {


        }

        @Override
        protected void onCancelled() {

        }

    }
}
