/*
 * Login screen that posts the typed name and password to the GetUBLogin web service. On a good
 * reply it stores the user's id and charge settings, then opens MainActivity. Values live in the
 * LoginPreferences file. The remember-password flag is saved as soon as the box changes. The
 * account name, current user id and, only when the flag is set, the password are written on every
 * onStop and read back into the fields on the next launch.
 */
package com.welrarix.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.welrarix.R;
import com.welrarix.listener.OnNetworkListener;
import com.welrarix.utils.Constant;
import com.welrarix.utils.NetworkTask;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends Activity implements View.OnClickListener,OnNetworkListener,CompoundButton.OnCheckedChangeListener{
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mEditor;
	private Button btnLogin;
	private EditText editAccout;
	private EditText editPwd;
	private CheckBox cbPwd;
	/**
	 * Preference key for the remember-password checkbox state.
	 */
	private final String FLAGPWD = "falgPwd";
	/**
	 * Mirrors the checkbox; onStop uses it to decide whether the password is saved.
	 */
	private Boolean boolPwd = false;
	private String preName = "LoginPreferences";
	private String id = "";
	private String name = "" ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// initData must run first, because findView reads boolPwd and the preferences that
		// initData loads.
		initData();
		findView();
		setListener();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Removing before writing means that when boolPwd is false the stored password is dropped
		// rather than kept from an earlier session.
		mEditor.remove("ID");
		mEditor.remove("NAME");
		mEditor.remove("pwd");
		// Saves the id that the last successful login put in Constant.TEMP_ID.
		mEditor.putString("ID", Constant.TEMP_ID);
		mEditor.putString("NAME", editAccout.getText().toString());
		if(boolPwd){
			mEditor.putString("pwd", editPwd.getText().toString());
		}
		mEditor.commit();
	}


	private void initData()
	{
		mSharedPreferences = getSharedPreferences(preName, MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();
		boolPwd = mSharedPreferences.getBoolean(FLAGPWD, false);
	}
	
	private void findView()
	{
		btnLogin = (Button)findViewById(R.id.login_btn_ok);
		editAccout = (EditText)findViewById(R.id.login_edit_accout);
		editPwd = (EditText)findViewById(R.id.login_edit_pwd);
		cbPwd = (CheckBox)findViewById(R.id.login_cb_pwd);
		if(boolPwd){
			cbPwd.setChecked(true); 
		}else{
			cbPwd.setChecked(false);
		}
		// Both fields fall back to empty text when nothing has been saved.
		editAccout.setText(mSharedPreferences.getString("NAME", ""));
		editPwd.setText(mSharedPreferences.getString("pwd", ""));
	}
	
	private void setListener()
	{
		btnLogin.setOnClickListener(this);
		cbPwd.setOnCheckedChangeListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_login, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//登录
		case R.id.login_btn_ok:
			ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			BasicNameValuePair nameValue = new BasicNameValuePair("name",editAccout.getText().toString());
			list.add(nameValue);
			BasicNameValuePair pwdValue = new BasicNameValuePair("pwd",editPwd.getText().toString());
			list.add(pwdValue);
			// This activity is both the context and the listener, so the reply comes back through
			// success or fail with the method GetUBLogin.
			new NetworkTask(this, this, "GetUBLogin", list, getString(R.string.login_ing)).execute();
			break;
		default:
			break;
		}
	}


	/**
	 * 网络请求后的调用函数
	 */
	@Override
	public void success(String result, String method) {
		try {
			JSONObject obj = new JSONObject(result);
			// Takes the first element of the UB array; an empty array or any missing key throws
			// JSONException and ends in fail.
			JSONObject jsonObj = obj.getJSONArray("UB").getJSONObject(0);
			// This is set before the other keys are read, so a later missing key still leaves the
			// new id in place.
			Constant.TEMP_ID = jsonObj.getString("ID");
			name = jsonObj.getString("NAME") ;
			// The charge limits and the fee are saved as strings in the login preferences.
			mEditor.putString("MinimumCharge", jsonObj.getString("MinimumCharge")) ;
			mEditor.putString("MaximumCharge", jsonObj.getString("MaximumCharge")) ;
			mEditor.putString("Fee", jsonObj.getString("Fee")) ;
			mEditor.commit() ;
		} catch (JSONException e) {
			e.printStackTrace();
			// Shows the raw reply text as the error and returns without leaving the screen.
			fail(result, method);
			return;
		}
		// The name and password come from the fields as typed, not from the reply.
		Constant.TEMP_NAME = editAccout.getText().toString();
		Constant.TEMP_PWD = editPwd.getText().toString();
		Intent intent = new Intent(LoginActivity.this,MainActivity.class);
		startActivity(intent);
		finish();
		// Called after finish so the slide animation applies to this change of screens.
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
	}

	@Override
	public void fail(String result,String method) {
		Toast.makeText(LoginActivity.this, "错误信息 :" + result, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 复选框点选事件
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.login_cb_pwd:			
			if(isChecked)
			{
				boolPwd = true;
			}
			else
			{
				boolPwd = false;
			}
			// Saved at once instead of waiting for onStop.
			mEditor.putBoolean(FLAGPWD, boolPwd);
			mEditor.commit();
			break;
		default:
			break;
		}
	}
}
