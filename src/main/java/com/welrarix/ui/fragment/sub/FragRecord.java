/*
 * Lists bid history for the stored user ID and opens a detail screen for a tapped row.
 * getBidHistory sends Constant.TEMP_ID through a NetworkTask, which calls success or fail back on
 * this fragment. success passes GetBidHistory replies to getBidHistorySuccess, which turns the
 * BIDHISTORY array into maps keyed A to H, stores them in the static itemRecord and binds them to
 * the list through a BidDetailAdapter. onItemClick reads the same itemRecord by position.
 * onCreateView has to run before a reply arrives, because parsing ends by using mListView.
 */
package com.welrarix.ui.fragment.sub;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrarix.R;
import com.welrarix.listener.OnNetworkListener;
import com.welrarix.ui.custom.BidDetailAdapter;
import com.welrarix.ui.embed.RecordDetailActivity;
import com.welrarix.utils.Constant;
import com.welrarix.utils.NetworkTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragRecord extends Fragment implements OnNetworkListener,View.OnClickListener,AdapterView.OnItemClickListener{
	private ListView mListView;
	/**
	 * One instance is built when the class loads, and getInstance always hands back that same
	 * object.
	 */
	private static FragRecord frag = new FragRecord();
	private BidDetailAdapter mBidDetailAdapter;
	
	/**
	 * Static, so every instance shares it and it outlives the view; it stays null until a first
	 * reply parses as a JSON object.
	 */
	public  static ArrayList<HashMap<String,String>> itemRecord;
	
	public static synchronized FragRecord getInstance(){
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.homeitem_record, container,false);
		findView(view);
		setListener();
		return view;
	}

	private void findView(View view) {
		mListView = (ListView) view.findViewById(R.id.record_list);
	}
	
	private void setListener() {
		mListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void success(String msg, String method) {
		// A reply that comes after the fragment has left its activity is dropped.
		if(getActivity() == null)
			return;
		// Replies for any other method are ignored here.
		if (method.equals(Constant.METHOD_GETBIDHISTORY)) {
			getBidHistorySuccess(msg,method);
		}	
	}

	private void getBidHistorySuccess(String msg,String method){
		ArrayList<HashMap<String, String>> shown = itemRecord; // 读不出回复时放回
		try {
			JSONObject object = new JSONObject(msg);
			// From here the list is rebuilt; if a later step throws, for example on a reply with
			// no BIDHISTORY key, the catch puts the previous list back so the rows on screen still
			// match it.
			itemRecord = null;
			itemRecord = new ArrayList<HashMap<String,String>>();
			JSONArray jsonArray = object.getJSONArray("BIDHISTORY");

			int size = jsonArray.length();
			// An empty array still reports fail, then falls through and binds an empty list.
			if (size == 0) {
				fail("无数据", method);
			}
			for (int i = 0; i < size; i++) {
				JSONObject temp = jsonArray.getJSONObject(i);
				HashMap<String, String> mMap = new HashMap<String, String>();
				// getString throws for any missing key, so one incomplete entry rejects the whole
				// reply.
				mMap.put("A", temp.getString("A"));
				mMap.put("B", temp.getString("B"));
				mMap.put("C", temp.getString("C"));
				mMap.put("D", temp.getString("D"));
				mMap.put("E", temp.getString("E"));
				mMap.put("F", temp.getString("F"));
				mMap.put("G", temp.getString("G"));
				mMap.put("H", temp.getString("H"));
				itemRecord.add(mMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			itemRecord = shown;
			fail("返回数据有错", method);
			return;
		}
		// A new adapter is built for every successful reply instead of the old one being updated.
		mBidDetailAdapter = new BidDetailAdapter(getActivity(), itemRecord,0);
		mListView.setAdapter(mBidDetailAdapter);
	}
	
	
	@Override
	public void fail(String msg, String method) {
	}
	
	/** 获得竞价历史 */
	public void getBidHistory() {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		BasicNameValuePair id = new BasicNameValuePair("id", Constant.TEMP_ID);
		list.add(id);
		// Needs the fragment attached, since getActivity and getString both depend on its
		// activity.
		new NetworkTask(getActivity(), this, Constant.METHOD_GETBIDHISTORY,
				list, getString(R.string.loading_date)).execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The row position indexes itemRecord directly, so this relies on the adapter showing rows
		// in list order.
		HashMap<String, String> map = itemRecord.get(position);
		Intent intent = new Intent(getActivity(),RecordDetailActivity.class);
		Bundle bundle = new Bundle();
		// Only four of the eight fields go to the detail screen, under the same keys.
		bundle.putString("A", map.get("A"));
		bundle.putString("B", map.get("B"));
		bundle.putString("C", map.get("C"));
		bundle.putString("G", map.get("G"));
		intent.putExtras(bundle);
		startActivity(intent);
	}

}
