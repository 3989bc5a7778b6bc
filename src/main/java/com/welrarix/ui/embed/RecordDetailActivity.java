/*
 * Shows one auction record. The vehicle fields passed in the launching intent appear at once, and
 * the rest come from a GetBidInfo request for the same carId. Both requests report to this
 * activity as their listener, so success sends each reply, by its method name, to a matching
 * parser. Any failure shows a toast and closes the activity. Tapping the top-price field sends
 * GetBidDetails, whose rows open in a RecordListFragment dialog, and the report button opens a web
 * page for the car.
 */
package com.welrarix.ui.embed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welrarix.R;
import com.welrarix.listener.OnNetworkListener;
import com.welrarix.utils.NetworkTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 竞拍记录详情
 * 车架号，型号，首次登记日期，车辆级别，运输方式
最高出价(元)，车辆状态，第一次竞拍时间，车身颜色，补差里程
竞拍明细
 *
 */
public class RecordDetailActivity extends FragmentActivity implements OnNetworkListener,View.OnClickListener{
	private TextView textCarId;//车架号
	private TextView textModel;//型号
	private TextView textFirsttime;//首次登记
	private TextView textLevel;//车辆级别
	private TextView textAuction;//运输方式
	private TextView textColor;//车身颜色
	private TextView textMiles;//补差里程
	private TextView textTopmoney;//最高出价
	private TextView textState;//车辆状态
	private TextView textMyBid;//我的出价
	private Button btnBack;//返回
	private Button btnReport;//订单
	/**
	 * These five fields default to the empty string, but onCreate overwrites them with
	 * getStringExtra, which gives null when an extra is absent.
	 */
	private String carId = "";//A
	private String model = "";//B
	private String firsttime = "";//C
	private String level = "";//G
	private String mybid = "";//H
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_detail);
		Intent intent = getIntent();
		if(intent!=null){
			carId = intent.getStringExtra("A");
			model = intent.getStringExtra("B");
			firsttime = intent.getStringExtra("C");
			level = intent.getStringExtra("G");
			mybid = intent.getStringExtra("H");
		}
		
		// The order matters: initView and setListener use the views that findView looks up, and
		// the request starts only after the views its reply fills exist.
		findView();
		initView();
		setListener();
		getBidDetail();
	}

	private void findView(){
		textCarId = (TextView)findViewById(R.id.rdetail_value0);
		textModel = (TextView)findViewById(R.id.rdetail_value1);
		textFirsttime = (TextView)findViewById(R.id.rdetail_value2);
		textLevel = (TextView)findViewById(R.id.rdetail_value3);
		textAuction = (TextView)findViewById(R.id.rdetail_value4);
		textColor = (TextView)findViewById(R.id.rdetail_value5);
		textMiles = (TextView)findViewById(R.id.rdetail_value6);
		textTopmoney = (TextView)findViewById(R.id.rdetail_value7);
		textMyBid = (TextView)findViewById(R.id.rdetail_value8);
		textState = (TextView)findViewById(R.id.rdetail_text_state);
		btnBack = (Button)findViewById(R.id.rdetail_back);
		btnReport = (Button)findViewById(R.id.rdetail_report);
	}
	private void initView(){
		textCarId.setText(carId);
		textModel.setText(model);
		textFirsttime.setText(firsttime);
		textLevel.setText(level);
		textMyBid.setText(mybid);
	}
	private void setListener(){
		btnBack.setOnClickListener(this);
		btnReport.setOnClickListener(this);
		textTopmoney.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/*
	 * 获取竞拍详情数据
	 */
	public void getBidDetail(){
		List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
		BasicNameValuePair id = new BasicNameValuePair("id", carId);					
		values.add(id);
		// The request id is the carId read from extra A, and success hands the reply to
		// getBidInfoSuccess.
		new NetworkTask(RecordDetailActivity.this,this, "GetBidInfo", values,getString(R.string.loading_date)).execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void success(String json, String method) {
		// Both requests report to this listener, so the method name tells the replies apart; a
		// reply with any other name is ignored.
		if(method.equals("GetBidDetails")){
			getBidDetailsSuccess(json,method);
		}else if(method.equals("GetBidInfo")){
			getBidInfoSuccess(json,method);
		}
		
	}
	
	private void getBidDetailsSuccess(String json, String method){
		try {
			JSONObject root = new JSONObject(json);
			JSONArray array = root.getJSONArray("BIDDETAILS");
			int size = array.length();
			// An empty BIDDETAILS array goes to fail, which toasts and finishes this activity
			// instead of opening the dialog.
			if(size!=0){
				ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String,String>>();
				HashMap<String, String> map;
				for (int i = 0; i < size; i++) {
					JSONObject temp = array.getJSONObject(i);
					map = new HashMap<String, String>();
					map.put("A", temp.getString("A"));//竞拍时间
					map.put("B", temp.getString("B"));//竞拍价格
					listData.add(map);
				}
				// setData returns the fragment itself, so the list is attached before show leads
				// to onCreateView building the adapter.
				new RecordListFragment().setData(listData).show(getSupportFragmentManager(),"BidDetail");
			}else{
				fail("无数据", method);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			fail("返回数据有错", method);
		}
	}

	private void getBidInfoSuccess(String json, String method){
		try {
			JSONObject root = new JSONObject(json);
			JSONArray array = root.getJSONArray("BIDINFO");
			int size = array.length();
			if(size==0){
				fail("无数据", method);
				return;
			}
			// Only the first BIDINFO entry is read. A missing key throws JSONException, which also
			// ends in fail and closes the activity.
			JSONObject temp = array.getJSONObject(0);
			textTopmoney.setText(temp.getString("A"));//最高出价
			textState.setText(temp.getString("B"));//车辆状态
			textAuction.setText(temp.getString("C"));
			textColor.setText(temp.getString("D"));//车身颜色
			textMiles.setText(temp.getString("E"));
		} catch (JSONException e) {
			e.printStackTrace();
			fail("返回数据有错", method);
		}
	}
	
	@Override
	public void fail(String json, String method) {
		Toast.makeText(this, json, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rdetail_back:
			finish();
			break;
		case R.id.rdetail_report:
			Intent intent = new Intent(RecordDetailActivity.this, WebViewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("url","http://www.auction-host.example/handle/phone/phone.aspx?id="+carId);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		// The top-price field doubles as the trigger that loads the bid history.
		case R.id.rdetail_value7:
			showBiddetail();
			break;
		}
	}
	
	/*
	 * 获取竞拍明细
	 */
	private void showBiddetail(){
		List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
		BasicNameValuePair id = new BasicNameValuePair("id", carId);					
		values.add(id);
		new NetworkTask(RecordDetailActivity.this,this, "GetBidDetails", values,getString(R.string.loading_date)).execute();
	}

	public static class RecordListFragment extends DialogFragment{
		private ListView mListView;
		private ArrayList<HashMap<String, String>> list ;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.record_detaillist, null);
			findView(rootView);
			initView();
			setListener();
			rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return rootView;
		}
		
		public RecordListFragment setData(ArrayList<HashMap<String, String>> list) {
		    this.list = list;
		    return this;
		}
		
		private void findView(View rootView){
			mListView = (ListView)rootView.findViewById(R.id.detaillist_list);
		}
		private void initView(){
			// Key B (bid price) goes to the first view and A (bid time) to the second, the reverse
			// of the order in which the map is filled.
			SimpleAdapter mAdapter = new SimpleAdapter(getActivity(), list, R.layout.listitem_twoitem, 
					new String[]{"B","A"}, new int[]{R.id.twoitem_1,R.id.twoitem_2});
			mListView.setAdapter(mAdapter);
		}
		
		private void setListener(){
			
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The style is set in onCreate, so the dialog is built without a title bar.
			setStyle(DialogFragment.STYLE_NO_TITLE, 0); 
		}
		
	}
}
