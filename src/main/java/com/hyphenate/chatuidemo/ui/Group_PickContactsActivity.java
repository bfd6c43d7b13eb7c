/*
 * Hosts a local HTML member picker in a WebView and exposes a bridge named control to its script.
 * Through nativeFun the page asks for existing members, returns the picked ids as the newmembers
 * extra and closes the loading dialog; through loadData it starts network requests. The progress
 * dialog shown in onCreate stays up until the page sends closePD.
 */
package com.hyphenate.chatuidemo.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.lannorex.inspect_cangshan.R;
import cn.lannorex.util.NetThread;
import cn.lannorex.util.WebViewSetting;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Group_PickContactsActivity extends BaseActivity{
	/**
	 * Static so that the static MyHandler can dismiss it without holding the activity.
	 */
	private static ProgressDialog progressDialog;
	public MyHandler handler = new MyHandler(this);
	static class MyHandler extends Handler {  
	    /**
	     * The weak reference lets the activity be collected while messages wait in the queue; a
	     * message is ignored once the activity is gone.
	     */
	    private WeakReference<Group_PickContactsActivity> mOuter;  
	  
	    public MyHandler(Group_PickContactsActivity activity) {  
	        mOuter = new WeakReference<Group_PickContactsActivity>(activity);  
	    }  
	    @Override  
	    public void handleMessage(Message msg) {  
	        Group_PickContactsActivity outer = mOuter.get();  
	        if (outer != null) {  
	            progressDialog.dismiss();
	        }  
	    }  
	}
	private List<String> existMembers;
	private WebView webView;
	private String url = "file:///android_asset/apps/H53D46FB0/www/web_im/selectList/check_respon_select.html";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = ProgressDialog.show(this, null, "加载中...", true, false);
		setContentView(R.layout.webview_container);
		webView = findViewById(R.id.webView_body);
		WebViewSetting.init(this, webView, url);
		webView.addJavascriptInterface(new JsInteraction(), "control");
		
		// When groupId is given, members already in that group are passed to the page; otherwise
		// the list stays empty.
		String groupId = getIntent().getStringExtra("groupId");
		
		if(groupId != null){
			EMGroup group = EMClient.getInstance().groupManager().getGroup(groupId);
			existMembers = group.getMembers();
		}
		if(existMembers == null){
			existMembers = new ArrayList<String>();
		}
		
	}
	
	@Override
	public void back(View view) {
		finish();
	}
	
	@Override
    public void onDestroy() {
    	if (webView != null) {   
		  webView.clearHistory(); 
		  webView.clearCache(true); 
		  webView.loadUrl("about:blank");
		  webView.freeMemory();  
		  webView.pauseTimers();  
		  webView.destroy();
		  webView = null ; 
		  
		}
    	// Drops queued closePD messages so that none reaches a destroyed activity.
    	handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    private class JsInteraction {
		/**
		 * The page calls this on a WebView background thread, so WebView calls are posted back to
		 * the view's own thread.
		 */
		@JavascriptInterface
		public void nativeFun(String fun,String[] arg,final String cbFun){
			switch(fun){
			case "back":
				finish();
				break;
			case "getSelectedMember":
				webView.post(new Runnable(){
					@Override
					public void run() {
						// Calls the page's callback with the list's toString form, for example [a,
						// b], wrapped in single quotes as one string.
						webView.loadUrl("javascript:(" + cbFun + ")('" + existMembers.toString() + "')");
					}
				});
				break;
			case "pickMember":
				// arg becomes the newmembers array read by Group_CreateActivity.
				setResult(RESULT_OK, new Intent().putExtra("newmembers", arg));
				finish();
				break;
			case "closePD":
				handler.sendEmptyMessage(0);
				break;
			}
		}
		
		@JavascriptInterface
		public void loadData(String service,String data,String type,String suc,String err){
			try {
				// data must be a JSON object string; invalid JSON is logged and no request starts.
				JSONObject jo = new JSONObject(data);
				NetThread t = new NetThread(webView, service, jo, type, suc, err);
				// The request runs on its own thread, so the bridge thread is not blocked.
				t.start();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
