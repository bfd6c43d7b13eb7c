/*
 * Collects a group name, a description and two checkbox options, sends the user to
 * Group_PickContactsActivity to choose members, then posts the new group to the server. save
 * checks the name and starts the picker. On RESULT_OK, onActivityResult shows a progress dialog
 * and runs createGroup on a background thread. It then returns to the UI thread to close the
 * dialog and either finish with RESULT_OK or show the error. createGroup signals success with an
 * empty string and failure with a message.
 */
package com.hyphenate.chatuidemo.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.lannorex.inspect_cangshan.R;
import cn.lannorex.util.HttpConnect;
import cn.lannorex.util.MyApplication;

import com.hyphenate.easeui.widget.EaseAlertDialog;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group_CreateActivity extends BaseActivity{

    private EditText groupNameEditText;
    private ProgressDialog progressDialog;
    private EditText introductionEditText;
    private CheckBox publicCheckBox;
    private CheckBox memberCheckbox;
    private TextView secondTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.light_activity_new_group);
        groupNameEditText = findViewById(R.id.edit_group_name);
        introductionEditText = findViewById(R.id.edit_group_introduction);
        publicCheckBox = findViewById(R.id.cb_public);
        memberCheckbox = findViewById(R.id.cb_member_inviter);
        secondTextView = findViewById(R.id.second_desc);

        // The label under the options changes with publicCheckBox, because memberCheckbox means
        // approval for public groups and allowinvites otherwise; the listener fires only on
        // changes, so the first text comes from the layout.
        publicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    secondTextView.setText(R.string.join_need_owner_approval);
                }else{
                    secondTextView.setText(R.string.Open_group_members_invited);
                }
            }
        });
    }

    public void save(View v) {
        String name = groupNameEditText.getText().toString();
        // A name made only of spaces passes this check; the background thread trims it before
        // sending.
        if(TextUtils.isEmpty(name)) {
            new EaseAlertDialog(this, R.string.Group_name_cannot_be_empty).show();
        } else {
            // select from contact list
            Intent intent = new Intent(this, Group_PickContactsActivity.class)
            		.putExtra("groupName", name);
            // onActivityResult checks only the result code, not this request code.
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Strings are read on the main thread into finals so that the background runnables can use
        // them.
        final String creatingMessage = getResources().getString(R.string.Is_to_create_a_group_chat);
        final String failedMessage = getResources().getString(R.string.Failed_to_create_groups);
        if (resultCode == RESULT_OK) {
            //new group
            progressDialog= new ProgressDialog(this);
            progressDialog.setMessage(creatingMessage);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    String groupName = groupNameEditText.getText().toString().trim();
                    String groupDesc = introductionEditText.getText().toString();
                    // newmembers is the String array that Group_PickContactsActivity sets when the
                    // page calls pickMember.
                    String[] members = data.getStringArrayExtra("newmembers");
                    boolean isPublic = publicCheckBox.isChecked();
                    // Public with memberCheckbox ticked gives approval=true, allowinvites=true;
                    // private with it unticked gives approval=false, allowinvites=false.
                    boolean approval = false;
                    boolean allowinvites = true;
                    if(isPublic){
                        approval =  memberCheckbox.isChecked();
                    }else{
                        allowinvites =  memberCheckbox.isChecked();
                    }
                    //create group
                    final String resMsg = createGroup(groupName, groupDesc, members, isPublic, approval, allowinvites);
                    // An empty message from createGroup means the server reported success.
                    if(resMsg.length() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                // The server or exception text is appended to failedMessage.
                                Toast.makeText(Group_CreateActivity.this, failedMessage + resMsg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();
        }
    }
    
    //创建群组
    private String createGroup(String groupName,String groupDesc, String[] members,
            boolean isPublic,boolean approval,boolean allowinvites) {
    	// Request body: name, description, the three flags and members as a JSON array.
    	JSONObject params = new JSONObject();
		try {
			String url = MyApplication.Server+"/easemob/group/add";
			params.put("groupName", groupName);
			params.put("groupDesc", groupDesc);
			params.put("isPublic", isPublic);
			params.put("approval", approval);
			params.put("allowinvites", allowinvites);
			JSONArray ja = new JSONArray();
			for(String item:members){
				ja.put(item);
			}
			params.put("members", ja);
			try {
				// POSTs the JSON body through HttpConnect.connect; the reply must be an object
				// with boolean success and, on failure, a string data carrying the reason.
				String result = HttpConnect.connect(url, params, "POST");
				
				try {
					JSONObject json = new JSONObject(result);
					boolean success = json.getBoolean("success");
					
					if (success) {
						return "";
					}else{
						return json.getString("data");
					}
					
				} catch (JSONException e) {
					// Unparseable replies, I/O errors and JSON building errors each return the
					// exception's localized message, which the caller treats as failure.
					return e.getLocalizedMessage();
				}
			} catch (IOException e) {
				return e.getLocalizedMessage();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return e.getLocalizedMessage();
		}
	}

	@Override
	public void back(View view) {
		finish();
	}
}
