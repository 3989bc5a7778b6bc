/*
 * Loads the cars in preview and lists them with their start times. getPreshow sends a "GetPreview"
 * request with the local area code. success() passes the reply to getPreshowSuccess, which fills
 * the static listPreshow from the "AUCTION" array in server order and installs a new
 * PreshowAdapter. Rows use the same item layout as the auction tab, but the time header reads as a
 * start time and the date "G" is shown as it arrives, with no timer. Tapping a row opens
 * PreDetailActivity with that entry's values.
 */
package com.welrarix.ui.fragment.sub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrarix.R;
import com.welrarix.listener.OnNetworkListener;
import com.welrarix.ui.embed.PreDetailActivity;
import com.welrarix.ui.fragment.HomeFrag;
import com.welrarix.utils.ImageDownloader;
import com.welrarix.utils.NetworkTask;
import com.welrarix.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragPreshow extends Fragment implements OnNetworkListener, View.OnClickListener, AdapterView.OnItemClickListener{
	
	/**
	 * The one shared instance, created when the class loads and returned by getInstance.
	 */
	private static FragPreshow frag = new FragPreshow();
	private ListView mListView;
	private PreshowAdapter mPreshowAdapter;
	
	/**
	 * Static and read by the adapter and onItemClick. It stays null until the first reply parses.
	 */
	public static ArrayList<HashMap<String, String>> listPreshow;
	
	public static synchronized FragPreshow getInstance() {
        return frag;
    }
	 
	public FragPreshow(){
        super();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 // Reuses the auction tab's layout and list id, so both tabs find their list the same way.
		 View view=inflater.inflate(R.layout.homeitem_auction,container,false);
		 findView(view);
		 setListener();
		 return view;
	}

	private void findView(View view){
		mListView = (ListView)view.findViewById(R.id.auction_list);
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
		// The position indexes listPreshow directly, and the eight values go under the key "value"
		// in the same order the auction tab uses.
		HashMap<String, String> map = listPreshow.get(position);
		Intent intent = new Intent(getActivity(), PreDetailActivity.class);
		Bundle bundle = new Bundle();
		String url = map.get("H");
		// Cutting at the last '/' drops the image file name and keeps its folder path.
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
		// The raw reply is printed to standard output before it is routed.
		System.out.println("json :" + result);
		if(type.equals("GetPreview")){
			getPreshowSuccess(result, type);
		}
	}
	
	@Override
	public void fail(String result, String type) {
		
	}
	
	/**
	 * 获取预展的车
	 */
	public void getPreshow(){
		// Sends an empty id and the area from HomeFrag.localCode under the tag "GetPreview", which
		// success() checks.
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("id", ""));
		parameters.add(new BasicNameValuePair("area", HomeFrag.localCode));
		new NetworkTask(getActivity(), this, "GetPreview", parameters, getString(R.string.loading_date)).execute();
	}
	
	private void getPreshowSuccess(String result, String type){
		// A JSON error puts this list back. An empty array calls fail and returns, leaving the old
		// list and adapter in place.
		ArrayList<HashMap<String, String>> shown = listPreshow; // 读不出回复时放回
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONArray jsonArray = jsonObject.getJSONArray("AUCTION");
			int length = jsonArray.length();
			if( length == 0){
				fail("无数据", type);
				return;
			}
			// A new list replaces the old one before filling, and entries are added in the order
			// the server sends them, with no sorting.
			listPreshow = null;
			listPreshow = new ArrayList<HashMap<String, String>>();
			for(int i=0; i<length; ++i){
				JSONObject tempJsonObject = jsonArray.getJSONObject(i);
				HashMap<String, String > mMap = new HashMap<String, String>();
				mMap.put("A",tempJsonObject.getString("A"));	//id
				mMap.put("B",tempJsonObject.getString("B"));	//car title
				mMap.put("C",tempJsonObject.getString("C"));	//register date
				mMap.put("D",tempJsonObject.getString("D"));	//miles
				mMap.put("E",tempJsonObject.getString("E"));	//car type 
				mMap.put("F",tempJsonObject.getString("F"));	//level
				mMap.put("G",tempJsonObject.getString("G"));	//start date
				// The image address is built from the site prefix, field "H" and id "A", ending in
				// main1.jpg.
				mMap.put("H","http://www.carsite.example/v/" + tempJsonObject.getString("H") + "/" + 
						tempJsonObject.getString("A") + "/main1.jpg");	//url
				listPreshow.add(mMap);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			listPreshow = shown;
			fail(result, type);
			return;
		}
		// A new adapter is built on each good parse. It reads the static list directly.
		mPreshowAdapter = new PreshowAdapter(getActivity().getApplicationContext());
		mListView.setAdapter(mPreshowAdapter);
		
	}
	
	
	/**
	 * Positions map straight onto indices of listPreshow. getItemId returns the position itself.
	 */
	public class PreshowAdapter extends BaseAdapter{

		private LayoutInflater mInflater ;
		private ImageDownloader imageDownloader;
		private ArrayList<String> listPosition;
		
		public PreshowAdapter (Context context) {
			super();
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageDownloader = new ImageDownloader(context);
			listPosition = new ArrayList<String>();
		}

		@Override
		public int getCount() {
			return listPreshow.size();
		}

		@Override
		public Object getItem(int position) {
			return listPreshow.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				// The time header is set to the start-time label only when a row is first
				// inflated. Recycled rows keep that label through the tag.
				convertView = mInflater.inflate(R.layout.home_listitem, null);
				holder = new Holder();
				holder.timeTitle = (TextView) convertView.findViewById(R.id.home_listitem_remaintime);
				holder.timeTitle.setText(FragPreshow.this.getString(R.string.starttime));
				holder.title = (TextView) convertView.findViewById(R.id.home_listitem_title);
				holder.photo = (ImageView) convertView.findViewById(R.id.home_listitem_photo);
				holder.register = (TextView) convertView.findViewById(R.id.home_listitem_registerdate);
				holder.miles = (TextView) convertView.findViewById(R.id.home_listitem_miles);
				holder.type = (TextView) convertView.findViewById(R.id.home_listitem_usetype);
				holder.time = (TextView) convertView.findViewById(R.id.home_listitem_time);
				holder.level1 = (TextView) convertView.findViewById(R.id.home_listitem_level1);
				holder.level2 = (TextView) convertView.findViewById(R.id.home_listitem_level2);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Only a null list is checked here; getCount reads the same list, so position stays
			// inside its size.
			if(listPreshow != null){
				HashMap<String, String> map = listPreshow.get(position);
				holder.title.setText(map.get("B"));
				holder.register.setText(map.get("C"));
				holder.miles.setText(map.get("D"));
				holder.type.setText(map.get("E"));
				// The start date "G" is shown as sent, with no countdown and no removal of rows.
				holder.time.setText(map.get("G"));
				// The first two characters of "F" go into separate boxes, each colored by Tools.
				// Example: "BC" shows "B" and "C".
				String str = map.get("F");
				if(str != null){
					if(str.length() >= 1){
						holder.level1.setText("" + str.charAt(0));
						holder.level1.setTextColor(Tools.changeColor1(str.charAt(0)));
					}
					if(str.length() >= 2){
						holder.level2.setText("" + str.charAt(1));
						holder.level2.setTextColor(Tools.changeColor2(str.charAt(1)));
					}
				}
				listPosition.add(position + "");
				// ImageDownloader loads the image from the address in "H" into this row's photo
				// view.
				imageDownloader.download(map.get("H"), holder.photo);
			}
			return convertView;
		}
		
		class Holder {
			TextView title;
			TextView timeTitle;
			TextView register;
			TextView miles;
			TextView type;
			TextView level1;
			TextView level2;
			TextView time;
			ImageView photo;
		}
		
	}
}
