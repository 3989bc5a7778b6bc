/*
 * Loads the cars now up for auction over the network, keeps them in a static list ordered by end
 * time, and shows them in a list whose remaining-time column refreshes every second. getAuction
 * starts a NetworkTask, and success() hands the reply to getAuctionSuccess. That method parses the
 * "AUCTION" array through insertAuction into LIST_AUCTION, starts the one-second timer once, and
 * installs a new AuctionAdapter. Each timer tick posts a message to auctionHandler, which redraws
 * the rows. While drawing, getView drops rows whose time has run out. onCreateView must have run
 * before a reply arrives, because the handler and the list view it uses are created there.
 */
package com.welrarix.ui.fragment.sub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.welrarix.ui.embed.DetailActivity;
import com.welrarix.ui.fragment.HomeFrag;
import com.welrarix.utils.ImageDownloader;
import com.welrarix.utils.NetworkTask;
import com.welrarix.utils.TimeTools;
import com.welrarix.utils.Tools;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragAuction extends Fragment implements OnNetworkListener, View.OnClickListener, AdapterView.OnItemClickListener{
	
	/**
	 * The one shared instance, built when the class loads and handed out by getInstance, so timer
	 * and flagTimer outlive any single view.
	 */
	private static FragAuction frag = new FragAuction();
	private ListView mListView;
	private AuctionAdapter mAuctionAdapter;
	private Handler auctionHandler;
	/**
	 * True once the one-second refresh is scheduled on timer. onDestroy sets it back to false.
	 */
	private boolean flagTimer = false;
	/**
	 * Static and shared by the adapter, the click handler and insertAuction. It stays null until
	 * the first reply parses, and is kept ordered by end date "G".
	 */
	public static ArrayList<HashMap<String, String>> LIST_AUCTION;
	
	public static synchronized FragAuction getInstance() {
        return frag;
    }
	 
	public FragAuction(){
        super();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 // findView must run before setListener, since it sets mListView. initView creates
		 // auctionHandler, which both the timer and getView send to.
		 View view=inflater.inflate(R.layout.homeitem_auction,container,false);
		 findView(view);
		 setListener();
		 initView();
		 return view;
	}

	private void findView(View view){
		mListView = (ListView)view.findViewById(R.id.auction_list);
	}
	
	private void initView(){
		// The handler is built on the thread running onCreateView, so handleMessage redraws the
		// list there. "what" 1 comes from each timer tick and 0 from getView when a row expires;
		// both cases refresh the same way.
		auctionHandler = new Handler(){  
            public void handleMessage(Message msg) {  
                if(msg.what == 0){
    				if (mAuctionAdapter != null && mListView != null) {
    					mAuctionAdapter.notifyDataSetChanged();
    					mListView.invalidate();
    				}
                }else{
            		if (mAuctionAdapter != null && mListView != null) {
    					mAuctionAdapter.notifyDataSetChanged();
    					mListView.invalidate();
    				}
                }
            };  
        };  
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
		// A cancelled Timer accepts no further tasks, so the shared instance gets a new one and
		// schedules again on its next load.
		timer.cancel();
		timer = new Timer(true);
		flagTimer = false;
	}
	
	/**
	 * 获取竞拍的车
	 */
	public void getAuction(String id, String area){
		// The request sends an empty id and the area from HomeFrag.localCode, tagged "GetAuction"
		// so that success() can route the reply.
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("id", ""));
		parameters.add(new BasicNameValuePair("area", HomeFrag.localCode));
		new NetworkTask(getActivity(), this, "GetAuction", parameters, getString(R.string.loading_date)).execute();
	}
	
	@Override
	public void success(String result, String type) {
		// A reply that comes after the fragment has left its activity is dropped.
		if(getActivity() == null)
			return;
		if(type.equals("GetAuction")){
			getAuctionSuccess(result, type);
		}
	}
	
	@Override
	public void fail(String result, String type) {
		
	}
	
	private void getAuctionSuccess(String result, String type){
		// A JSON error puts this list back. An empty array calls fail and returns early, so the
		// old list and adapter stay in place.
		ArrayList<HashMap<String, String>> shown = LIST_AUCTION; // 读不出回复时放回
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONArray jsonArray = jsonObject.getJSONArray("AUCTION");
			int length = jsonArray.length();
			if(length== 0){
				fail("无数据", type);
				return;
			}
			// A fresh list is made before filling, since insertAuction adds nothing while
			// LIST_AUCTION is null.
			LIST_AUCTION = null;
			LIST_AUCTION = new ArrayList<HashMap<String, String>>();
			for(int i=0; i<length; ++i){
				JSONObject tempJsonObject = jsonArray.getJSONObject(i);
				HashMap<String, String > mMap = new HashMap<String, String>();
				mMap.put("A",tempJsonObject.getString("A"));	//id
				mMap.put("B",tempJsonObject.getString("B"));	//car title
				mMap.put("C",tempJsonObject.getString("C"));	//register date
				mMap.put("D",tempJsonObject.getString("D"));	//miles
				mMap.put("E",tempJsonObject.getString("E"));	//car type 
				mMap.put("F",tempJsonObject.getString("F"));	//level
				mMap.put("G",tempJsonObject.getString("G"));	//end date
				// The image address is built from the site prefix, field "H" and id "A", and ends
				// in main1.jpg. onItemClick later cuts off that last segment.
				mMap.put("H","http://www.carsite.example/v/" + tempJsonObject.getString("H") + "/" + 
						tempJsonObject.getString("A") + "/main1.jpg");	//url
				insertAuction(mMap);
			}
			
			// A TimerTask can be scheduled only once, so each start gets a new one that runs
			// timerTask. flagTimer turns true as it is scheduled, and later loads then skip it.
			if(!flagTimer){
				// With a delay of 0 and a period of 1000 ms, the first tick runs at once and the
				// rest follow every second, each one calling the shared timerTask.
				timer.schedule(new TimerTask(){
					public void run() {
						timerTask.run();
					}
				}, 0, 1000);
				flagTimer = true;
			}
			Message msg = Message.obtain();  
	        msg.what = 0;  
	        msg.arg1 = LIST_AUCTION.size();
		} catch (JSONException e) {
			e.printStackTrace();
			LIST_AUCTION = shown;
			fail(result, type);
			return;
		}
		// A new adapter is built after every good parse. It reads LIST_AUCTION directly, so later
		// removals show up on the next redraw.
		mAuctionAdapter = new AuctionAdapter(getActivity().getApplicationContext());
		mListView.setAdapter(mAuctionAdapter);
		
	}
	
	/**
	 * Scratch slot holding the entry insertAuction is comparing against.
	 */
	static HashMap<String, String> tempMap = null;
	@SuppressWarnings("unchecked")
	public static void insertAuction(HashMap<String, String> map){
		if(LIST_AUCTION != null){
			int size = LIST_AUCTION.size();
			try {
				for(int i=0; i<size; ++i){
					tempMap = LIST_AUCTION.get(i);
					if(TimeTools.sdf.parse(map.get("G")).before(TimeTools.sdf.parse(tempMap.get("G")))){
						LIST_AUCTION.add(i, map);
						return;
					}
				}
				LIST_AUCTION.add(map);
			} catch (ParseException e) {
				e.printStackTrace();
				LIST_AUCTION.add(map);
			}
		}
	}
	
	/**
	 * Created as a daemon Timer, so its thread does not keep the process running. onDestroy
	 * replaces it.
	 */
	Timer timer = new Timer(true);
    /**
     * Runs on the timer thread and only posts "what" 1 to auctionHandler, so the redraw itself
     * happens on the handler's thread. It needs initView to have run first.
     */
    TimerTask timerTask = new TimerTask(){
    	
    	@Override
    	public void run() {
    		Message msg = Message.obtain();  
            msg.what = 1; 
            auctionHandler.sendMessage(msg);  
        }
    };
	
	/**
	 * Positions map straight onto indices of the static LIST_AUCTION, and getItemId returns the
	 * position itself.
	 */
	public class AuctionAdapter extends BaseAdapter{

		private LayoutInflater mInflater ;
		private ImageDownloader imageDownloader;
		private ArrayList<String> listPosition;
		
		public AuctionAdapter (Context context) {
			super();
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageDownloader = new ImageDownloader(context);
			listPosition = new ArrayList<String>();
		}

		@Override
		public int getCount() {
			return LIST_AUCTION.size();
		}

		@Override
		public Object getItem(int position) {
			return LIST_AUCTION.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// A row is inflated only when no recycled view is given, and its child views are
			// cached in the tag for reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.home_listitem, null);
				holder = new Holder();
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
			
			// Recycled rows may still hold the letters of an earlier row, and a short "F" fills
			// fewer than two boxes, so both level boxes are cleared first.
			holder.level1.setText("");
			holder.level2.setText("");
			if(LIST_AUCTION != null && LIST_AUCTION.size() > position){
				HashMap<String, String> map = LIST_AUCTION.get(position);
				holder.title.setText(map.get("B"));
				holder.register.setText(map.get("C"));
				holder.miles.setText(map.get("D"));
				holder.type.setText(map.get("E"));
				// The first two characters of "F" fill their own boxes, each colored by Tools.
				// Example: "AB" shows "A" and "B", while "A" leaves the second box empty.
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
				String times = map.get("G");
				// getRemainTime turns the end date into display text. "0" means the auction has
				// ended: the entry is removed from the shared list and a "what" 0 redraw is
				// posted, but this pass still shows "0".
				times = TimeTools.getRemainTime(times);
				if(times.equals("0")){
					Message msg = Message.obtain();  
	            	msg.what = 0;  
	            	if(LIST_AUCTION != null && LIST_AUCTION.size() > position)
	            		LIST_AUCTION.remove(position);		//这里可能会中途remove掉之前被取到就再也取不到的位置。
	            	auctionHandler.sendMessage(msg);  
				}
				holder.time.setText(times);
				// Positions are stored as strings, each one only once.
				if(!listPosition.contains(position + ""))
					listPosition.add(position + "");
				// ImageDownloader loads the image from the address in "H" into this row's photo
				// view.
				imageDownloader.download(map.get("H"), holder.photo);
			}
			return convertView;
		}
		
		class Holder {
			TextView title;
			TextView register;
			TextView miles;
			TextView type;
			TextView level1;
			TextView level2;
			TextView time;
			ImageView photo;
		}
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes LIST_AUCTION directly. The eight values go under the key "value" in
		// this fixed order: id, title, register date, miles, type, level, image folder, end time.
		HashMap<String, String> map = LIST_AUCTION.get(position);
		Intent intent = new Intent(getActivity(), DetailActivity.class);
		Bundle bundle = new Bundle();
		String url = map.get("H");
		// Cutting at the last '/' drops "main1.jpg" and keeps the folder path that holds the car's
		// images.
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
	
}
