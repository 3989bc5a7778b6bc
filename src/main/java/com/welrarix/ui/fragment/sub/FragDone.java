/*
 * Loads the current user's transactions and lists them with the shared BidDetailAdapter.
 * getUserTransactions sends Constant.TEMP_ID under the tag "GetUserTransactions". success() passes
 * the reply to getUserTransactionsSuccess, which fills listDone from the "USERTRANSACTIONS" array
 * in server order and installs a new adapter. Tapping a row opens DetailActivity with that entry's
 * values. Unlike the other tabs, the list here belongs to the instance and is not static.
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
import com.welrarix.ui.embed.DetailActivity;
import com.welrarix.utils.Constant;
import com.welrarix.utils.NetworkTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragDone extends Fragment implements OnNetworkListener, View.OnClickListener, AdapterView.OnItemClickListener{
	
	/**
	 * The one shared instance, created when the class loads and returned by getInstance.
	 */
	private static FragDone frag = new FragDone();
	private ListView mListView;
	private BidDetailAdapter mBidDetailAdapter;
	
	/**
	 * Null until the first reply parses. Both the adapter and onItemClick read it by position.
	 */
	private ArrayList<HashMap<String, String>> listDone;
	
	public static synchronized FragDone getInstance() {
        return frag;
    }
	 
	public FragDone(){
        super();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 View view=inflater.inflate(R.layout.homeitem_done,container,false);
		 findView(view);
		 setListener();
		 return view;
	}

	private void findView(View view){
		mListView = (ListView)view.findViewById(R.id.done_list);
	}
	
	private void setListener(){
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes listDone directly. The eight values go under the key "value" in a
		// fixed order, with the image address cut at its last '/' down to its folder.
		HashMap<String, String> map = listDone.get(position);
		Intent intent = new Intent(getActivity(), DetailActivity.class);
		Bundle bundle = new Bundle();
		String url = map.get("H");
		int temp = url.lastIndexOf("/");
		String[] value = {
				map.get("A"),	//AUCTION ID
				map.get("B"),	//TITLE
				map.get("C"),	//REGISTER DATE
				map.get("D"),	//MILES
				map.get("E"),	//TYPE
				map.get("F"),	//LEVEL
				url.substring(0, temp),// URL,
				map.get("G")	//TIME,
			};
		bundle.putStringArray("value", value);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void success(String result, String type) {
		// A reply that comes after the fragment has left its activity is dropped.
		if(getActivity() == null)
			return;
		// Only replies tagged "GetUserTransactions" are handled; any other tag is ignored.
		if(type.equals("GetUserTransactions")){
			getUserTransactionsSuccess(result, type);
		}
	}

	@Override
	public void fail(String result, String type) {
		
	}
	
	/**
	 * The user is identified by Constant.TEMP_ID, and the same tag is used so that success() can
	 * route the reply.
	 */
	public void getUserTransactions(){
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("id", Constant.TEMP_ID));
		new NetworkTask(getActivity(),  this, "GetUserTransactions", parameters, getString(R.string.loading_date)).execute();
	}
	
	private void getUserTransactionsSuccess(String result, String type){
		// A JSON error at any point, including a missing array, puts this list back.
		ArrayList<HashMap<String, String>> shown = listDone; // 读不出回复时放回
		try {
			JSONObject jsonObject = new JSONObject(result);
			// The list is replaced before the array is read; a parse error puts the shown list
			// back and keeps the old adapter.
			listDone = null;
			listDone = new ArrayList<HashMap<String,String>>();
			JSONArray jsonArray = jsonObject.getJSONArray("USERTRANSACTIONS");
			int length = jsonArray.length();
			// An empty array still goes on: fail does nothing here, the loop runs zero times, and
			// an empty adapter replaces the old one.
			if( length == 0)
				fail("无数据", type);
			for(int i=0; i< length; ++i){
				JSONObject mJsonObject = jsonArray.getJSONObject(i);
				HashMap<String, String> mMap = new HashMap<String, String>();
				mMap.put("A", mJsonObject.getString("A"));
				mMap.put("B", mJsonObject.getString("B"));
				mMap.put("C", mJsonObject.getString("C"));
				mMap.put("D", mJsonObject.getString("D"));
				mMap.put("E", mJsonObject.getString("E"));
				mMap.put("F", mJsonObject.getString("F"));
				mMap.put("G", mJsonObject.getString("G"));
				// The image address is built the same way as in the auction tab, from field "H"
				// and id "A", ending in main1.jpg.
				mMap.put("H","http://www.carsite.example/v/" + mJsonObject.getString("H") + "/" + 
						mJsonObject.getString("A") + "/main1.jpg");	//url
				listDone.add(mMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			listDone = shown;
			fail("返回数据有错", type);
			return;
		}
		// The last argument, 1, selects the adapter's mode for this tab. A new adapter is built on
		// each good parse.
		mBidDetailAdapter = new BidDetailAdapter(getActivity(), listDone, 1);
		mListView.setAdapter(mBidDetailAdapter);
	}
	
}
