/*
 * Shows the user's account figures in ten text views: deposit totals, pending fees, counts of
 * cars, reservations, bids and orders, and bonuses. Every resume and every tap on the refresh
 * button sends GetUBInfo with the name and password held in Constant, and success writes the reply
 * into the views. The fragment is one shared instance from getInstance, and the newest request is
 * kept so that cancel can stop it.
 */
package com.welrarix.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welrarix.R;
import com.welrarix.listener.OnNetworkListener;
import com.welrarix.utils.Constant;
import com.welrarix.utils.NetworkTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的账户界面
 * 
 */

public class AccountFrag extends Fragment implements View.OnClickListener, OnNetworkListener{

	private Button btnRefresh;
	
	private TextView textValue1;//保证金总额
	private TextView textValue2;//冻结保证金
	private TextView textValue3;//未冻结保证金可提现
	private TextView textValue4;//长期缓冲费待收
	private TextView textValue5;//我的车辆
	private TextView textValue6;//我的预约
	private TextView textValue7;//我的竞拍
	private TextView textValue8;//累计订单
	private TextView textValue9;//0-1人气奖金
	private TextView textValue10;//1-2人气奖金
	
	private NetworkTask mNetworkTask = null;
	private Context mContext = null;
	
	/**
	 * Created eagerly with the class, so every getInstance call returns this same object.
	 */
	private static AccountFrag frag = new AccountFrag();
	public static synchronized AccountFrag getInstance() {
		return frag;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept from onAttach and used for every toast in this class, in place of getActivity.
		mContext = activity.getApplicationContext();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_account, null);
		findView(rootView);
		setListener();
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Data is fetched on each resume, so returning to the page requests the figures again.
		refresh();
	}
	
	/*
	 * 查找控件
	 */
	private void findView(View rootView){
		btnRefresh = (Button)rootView.findViewById(R.id.account_refresh);
		textValue1 = (TextView)rootView.findViewById(R.id.account_value1);
		textValue2 = (TextView)rootView.findViewById(R.id.account_value2);
		textValue3 = (TextView)rootView.findViewById(R.id.account_value3);
		textValue4 = (TextView)rootView.findViewById(R.id.account_value4);
		textValue5 = (TextView)rootView.findViewById(R.id.account_value5);
		textValue6 = (TextView)rootView.findViewById(R.id.account_value6);
		textValue7 = (TextView)rootView.findViewById(R.id.account_value7);
		textValue8 = (TextView)rootView.findViewById(R.id.account_value8);
		textValue9 = (TextView)rootView.findViewById(R.id.account_value9);
		textValue10 = (TextView)rootView.findViewById(R.id.account_value10);
	}
	
	/*
	 * 设置控件监听
	 */
	private void setListener(){
		btnRefresh.setOnClickListener(this);
	}
	
	/*
	 * 监听控件点击
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_refresh:
			refresh();
			break;
		}
	}
	
	/*
	 * 刷新页面数据
	 */
	public void refresh() {
		List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
		BasicNameValuePair name = new BasicNameValuePair("name", Constant.TEMP_NAME);
		values.add(name);
		BasicNameValuePair pwd = new BasicNameValuePair("pwd", Constant.TEMP_PWD);
		values.add(pwd);
		// Only the newest task is stored. A second refresh before the first ends replaces the
		// reference, so cancel reaches only the latest one.
		mNetworkTask = new NetworkTask(getActivity(), this, "GetUBInfo", values,getString(R.string.account_loading));
		mNetworkTask.execute();
	}
	
	/*
	 * 取消网络加载
	 */
	public void cancel(){
		if(mNetworkTask != null){
			System.out.println("1"+mNetworkTask.getStatus());
			// cancel(true) also allows the running background thread to be interrupted; the two
			// prints log the status before and after.
			mNetworkTask.cancel(true);
			System.out.println("2"+mNetworkTask.getStatus().compareTo(AsyncTask.Status.RUNNING));
		}
	}
	
	/*
	 * 网络读取成功
	 */
	@Override
	public void success(String json, String method) {
		try {
			JSONObject root = new JSONObject(json);
			JSONArray serviceArray= root.getJSONArray("UBINFO");
			int size = serviceArray.length();
			// Each entry writes the same ten views, so with several entries the last one wins. An
			// empty array leaves the old values in place but still reaches the success toast.
			for (int i = 0; i < size; i++) {
				JSONObject temp = serviceArray.getJSONObject(i);
				textValue1.setText(temp.getString("A"));//保证金总额
				textValue2.setText(temp.getString("B"));//冻结保证金
				textValue3.setText(temp.getString("C"));//未冻结保证金可提现
				textValue4.setText(temp.getString("D"));//长期缓冲费待收
				textValue5.setText(temp.getString("E"));//我的车辆
				textValue6.setText(temp.getString("F"));//我的预约
				textValue7.setText(temp.getString("G"));//我的竞拍
				textValue8.setText(temp.getString("H"));//累计订单
				textValue9.setText(temp.getString("I"));//0-1人气奖金
				textValue10.setText(temp.getString("J"));//1-2人气奖金
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(mContext, "返回数据出错", Toast.LENGTH_SHORT).show();
			// Returning here skips the success toast. Views set before the bad key keep their new
			// text.
			return;
		}
		Toast.makeText(mContext, getString(R.string.loading_success), Toast.LENGTH_SHORT).show();
	}
	
	/*
	 * 网络读取失败
	 */
	@Override
	public void fail(String json, String method) {
		// json is the message text from the network task, shown as it is.
		Toast.makeText(mContext, json, Toast.LENGTH_SHORT).show();
	}
	
}
