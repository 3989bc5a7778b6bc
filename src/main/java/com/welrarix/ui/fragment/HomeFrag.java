/*
 * Runs the home screen: four swipeable lists for live auctions, bid history, user transactions and
 * previews, switched by tab buttons or by swiping the ItemViewGroup. Every tab switch goes through
 * onClick, which records nowPosition, moves the screen and, if that tab's flag is still true,
 * starts a NetworkTask. The task's reply comes back through success or fail, and the matching
 * parser turns the JSON array into maps keyed "A" to "H" and installs a fresh adapter. The area
 * code kept in SharedPreferences is sent with the auction, bid-history and preview requests. While
 * the fragment is resumed, a Timer refreshes the auction list every second and polls previews
 * every minute.
 */
package com.welrarix.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrarix.R;
import com.welrarix.listener.OnChooseListListener;
import com.welrarix.listener.OnHomeViewChangeListener;
import com.welrarix.listener.OnNetworkListener;
import com.welrarix.service.BackgroundService;
import com.welrarix.ui.custom.BidDetailAdapter;
import com.welrarix.ui.custom.ChooseListFragment;
import com.welrarix.ui.custom.ItemViewGroup;
import com.welrarix.ui.embed.DetailActivity;
import com.welrarix.ui.embed.DoneDetailActivity;
import com.welrarix.ui.embed.PreDetailActivity;
import com.welrarix.ui.embed.RecordDetailActivity;
import com.welrarix.utils.Constant;
import com.welrarix.utils.ImageDownloader;
import com.welrarix.utils.NetworkTask;
import com.welrarix.utils.TimeTools;
import com.welrarix.utils.Tools;
import com.welrarix.webservice.WebServiceTools;
import com.welrarix.webservice.WebServiceTools.ServiceReturn;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the network, click, list-choice and page-change callbacks, so every request result,
 * button press, area choice and swipe ends up in one of this fragment's own methods.
 */
@SuppressLint("HandlerLeak") public final class HomeFrag extends Fragment
		implements OnNetworkListener, OnClickListener, OnChooseListListener,
		OnHomeViewChangeListener {
	
	private Button btnRefresh;
	private Button btnLocate;	
	private Button rbtnAuction;	
	private Button rbtnRecord;	
	private Button rbtnDone;
	private Button rbtnPreshow;
	/**
	 * Static so that the static HomeHandler can reach it; it holds whichever view findView last
	 * inflated.
	 */
	private static TextView textCarNum;
	private static ListView listAuction;
	private ListView listRecord;
	private ListView listDone;
	private ListView listPreShow;
	
	public ItemViewGroup mItemViewGroup;
	
	/**
	 * Static for the same reason as textCarNum: HomeHandler's message 1 notifies this adapter from
	 * static code.
	 */
	private static AuctionAdapter mAuctionAdapter;
	private BidDetailAdapter mBidDetailAdapter;
	private BidDetailAdapter mDoneAdapter;
	private PreshowAdapter mPreshowAdapter;
	
	/**
	 * Public and static, so the bid-history rows can be read from outside this fragment;
	 * getBidHistorySuccess replaces the whole list on each good reply.
	 */
	public static ArrayList<HashMap<String,String>> itemRecord;
	private ArrayList<HashMap<String,String>> itemDone;
	private ArrayList<HashMap<String,String>> itemPreshow;
	private ArrayList<Map<String,String>> localeList;
	
	private SharedPreferences mSharedPreferences;
	private Editor mEditor;
	
	private String localName="";
	public static String localCode="";
	
	/**
	 * Index of the shown screen: 0 auctions, 1 bid history, 2 transactions, 3 previews; both the
	 * refresh button and the preview poll branch on it.
	 */
	private int nowPosition=0;
	
	/**
	 * Each flag is true while its tab still needs loading; a tab click fetches only when its flag
	 * is true, and the matching success parser sets it false.
	 */
	public boolean flagDone;
	public boolean flagRecord;
	public boolean flagPreshow;
	public boolean flagAuction;
	
	/**
	 * Created in onResume and cancelled in onStop; a cancelled Timer cannot schedule again, so
	 * each resume needs a new one.
	 */
	private Timer timer ;
	private TimerTask preshowTask ;
    private TimerTask timerTask ;
	private boolean flagTimer = false;
	private boolean flagPreTimer = false;
	/**
	 * Runs on the main thread. Message 0 writes arg1 into the car-count label; message 1 redraws
	 * the auction list so each row's remaining time is worked out again.
	 */
	public static Handler HomeHandler = new Handler(){
		public void handleMessage(Message msg){
			if(msg.what == 0){
				textCarNum.setText("当前在线车辆"+msg.arg1+"辆");
			}else if(msg.what ==1){
				if(mAuctionAdapter != null && listAuction != null){
				mAuctionAdapter.notifyDataSetChanged();
				listAuction.invalidate();
				}
			}
		}
	};
	/**
	 * Only message 2 is handled; it redraws the preview list after a timer poll has swapped in new
	 * data. If no preview adapter exists yet, nothing is redrawn.
	 */
	@SuppressLint("HandlerLeak") private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			if(msg.what == 2){
				if(mPreshowAdapter != null && listPreShow != null){
					mPreshowAdapter.notifyDataSetChanged();
					listPreShow.invalidate();
				}
			}
		}
	};
	/**
	 * The shared auction rows, kept in "G" time order by insertAuction; AuctionAdapter reads this
	 * field directly, so a new list assigned here is what it draws next.
	 */
	public	static ArrayList<HashMap<String,String>>LIST_AUCTION = new ArrayList<HashMap<String,String>>();
	/**
	 * A single instance is created when the class loads and is handed out by getInstance.
	 */
	private static HomeFrag frag = new HomeFrag();
	public static final HomeFrag getInstance(){
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The order matters: initData loads localName before findView writes it onto btnLocate,
		// and the views must be found before initView and setListener attach to them.
		View view = inflater.inflate(R.layout.frag_home, container, false);
		initData();
		findView(view);
		initView();
		setListener();
		// Simulates a tap on the auction tab, which selects screen 0 and, because initData set
		// flagAuction, starts the first auction load.
		rbtnAuction.performClick();
		return view;
	} 
	private void initData(){
		// The stored area name and code fall back to these defaults until the user picks an area.
		mSharedPreferences = getActivity().getSharedPreferences("share_local", Context.MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();
		localName = mSharedPreferences.getString("local_name", "泉州");
		localCode = mSharedPreferences.getString("local_code", "10000");
		flagDone = true;
		flagRecord = true;
		flagPreshow = true;
		flagAuction = true;
	}
	@Override
	public void onResume() {
		super.onResume();
		System.out.println("HomeFrag onResume");
		// Both tasks below run on this timer's background thread, so neither touches views
		// directly; they reach the UI through HomeHandler or mHandler.
		timer = new Timer(true);
		// Fetches on the timer thread, then hands the reply to the UI thread, where
		// getPreshowSuccess runs with false. It fetches only while the preshow screen
		// (position 3) is selected.
		preshowTask = new TimerTask() {
			public void run() {
				if(HomeFrag.this.nowPosition ==3){
				List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
				BasicNameValuePair b1 = new BasicNameValuePair("id", "");
				list.add(b1);
				BasicNameValuePair b2 = new BasicNameValuePair("area", localCode);
				list.add(b2);
				ServiceReturn serviceReturn = WebServiceTools.invokeService(list,
						"GetPreview");
				if(serviceReturn.result == 0){
					final String reply = serviceReturn.msg;
					mHandler.post(new Runnable() {
						public void run() {
							getPreshowSuccess(reply,"GetPreview",false);
						}
					});
	        	 }}
		        }
		    };
		 // Does no fetching; it only posts message 1 each second, so the auction rows redraw and
		 // their countdowns tick.
		 timerTask = new TimerTask() {
			public void run() {
				System.out.println("timerTask...+1");
		        Message msg = Message.obtain();
		        msg.what =1;
		        HomeHandler.sendMessage(msg);
		        }
		    };
            // flagTimer and flagPreTimer are set once a task is scheduled and cleared only in
            // onStop, so a resume without a stop in between schedules nothing.
            if(flagTimer == false){
			 timer.schedule(timerTask, 0,1000);
			 flagTimer = true;}
            if(flagPreTimer == false){
			// The first preview poll comes 30000 ms after resume, and the next ones every 60000
			// ms.
			timer.schedule(preshowTask,30000,60000);
			flagPreTimer = true;}

	}
	@Override
	public void onPause() {
		super.onPause();
		System.out.println("HomeFrag onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		System.out.println("HomeFrag onStop");
		// Cancels both tasks and the timer, then clears the flags so the next onResume schedules
		// the new tasks on a new timer.
		timerTask.cancel();
		preshowTask.cancel();
		timer.cancel();
		flagTimer = false;
		flagPreTimer = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void findView(View view){
		mItemViewGroup = (ItemViewGroup)view.findViewById(R.id.home_items);
		textCarNum = (TextView)view.findViewById(R.id.home_carnum);
		textCarNum.setText(getString(R.string.carnum)+0+"辆");
		btnRefresh=(Button)view.findViewById(R.id.home_refresh);
		btnLocate=(Button)view.findViewById(R.id.home_locate);
		btnLocate.setText(localName);
		rbtnAuction=(Button)view.findViewById(R.id.home_tab1);
		rbtnRecord=(Button)view.findViewById(R.id.home_tab2);
		rbtnDone=(Button)view.findViewById(R.id.home_tab3);
		rbtnPreshow=(Button)view.findViewById(R.id.home_tab4);
		listAuction=(ListView)view.findViewById(R.id.auction_list);
		listRecord=(ListView)view.findViewById(R.id.record_list);
		listDone=(ListView)view.findViewById(R.id.done_list);
		listPreShow = (ListView)view.findViewById(R.id.preshow_list);
	}
	private void initView(){
		mItemViewGroup.setCanTouchMove(true);
		mItemViewGroup.setOnHomeViewChangeListener(this);
		btnRefresh.setOnClickListener(this);
		btnLocate.setOnClickListener(this);
	}
	private void setListener(){
		listAuction.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long arg3) {
				// Position indexes LIST_AUCTION directly, so the rows must match the adapter's
				// order, which also reads LIST_AUCTION.
				HashMap<String,String>map = LIST_AUCTION.get(position);
				  Intent intent = new Intent(getActivity(), DetailActivity.class);
				  Bundle bundle = new Bundle();  
				  String h = map.get("H");
				  // Cuts "H" at its last '/', so the detail screen gets the folder of the image
				  // and not the file: for "a/b/main1.jpg", k is 3 and path is "a/b". Every "H"
				  // that getAuctionSuccess builds contains a '/'.
				  int k = h.lastIndexOf("/");
				  String path = h.substring(0,k);
				  // DetailActivity gets eight values in this order: "A" to "F", then the image
				  // folder, then "G".
				  String []values = new String[]{map.get("A"),map.get("B"),map.get("C"),map.get("D"),map.get("E"),map.get("F"),path,map.get("G")};
		          bundle.putStringArray("value", values);
		          intent.putExtras(bundle);
		          startActivity(intent);
			}
        });
		listRecord.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long arg3) {
				// Unlike the other lists, bid-history rows go out as separate Bundle strings under
				// their own keys, and only "A", "B", "C", "G" and "H" are sent.
				HashMap<String,String>map = itemRecord.get(position);
				  Intent intent = new Intent(getActivity(), RecordDetailActivity.class);
				  Bundle bundle = new Bundle();  
		           bundle.putString("A", map.get("A"));
		           bundle.putString("B", map.get("B"));
		           bundle.putString("C", map.get("C"));
		           bundle.putString("G", map.get("G"));
		           bundle.putString("H", map.get("H"));
		          intent.putExtras(bundle);
		          startActivity(intent);
			}
		});
		
		listDone.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long arg3) {
				HashMap<String,String>map = itemDone.get(position);
				  Intent intent = new Intent(getActivity(), DoneDetailActivity.class);
				  Bundle bundle = new Bundle();  
				  // Seven values in this order: "A", "B", "C", "D", "F", "G", "H"; "E" is not
				  // sent. "H" is already a folder ending in '/', as getUserTransactionsSuccess
				  // builds it.
				  String []values = new String[]{map.get("A"),map.get("B"),map.get("C"),map.get("D"),map.get("F"),map.get("G"),map.get("H")};
		           
		          bundle.putStringArray("value", values);
		          intent.putExtras(bundle);
		          startActivity(intent);
			}
		});
		
		listPreShow.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long arg3) {
				HashMap<String,String>map = itemPreshow.get(position);
				  Intent intent = new Intent(getActivity(), PreDetailActivity.class);
				  Bundle bundle = new Bundle();  
				  // Same folder cut as the auction list, and PreDetailActivity gets the same
				  // eight-value layout as DetailActivity.
				  String h = map.get("H");
				  int k = h.lastIndexOf("/");
				  String path = h.substring(0,k);
				  String []values = new String[]{map.get("A"),map.get("B"),map.get("C"),map.get("D"),map.get("E"),map.get("F"),path,map.get("G")};
		          bundle.putStringArray("value", values);
		          intent.putExtras(bundle);
		          startActivity(intent);
			}
        });
		
		rbtnAuction.setOnClickListener(this);
		rbtnRecord.setOnClickListener(this);
		rbtnDone.setOnClickListener(this);
		rbtnPreshow.setOnClickListener(this);
	}
	
	/**
	 * Sends no parameters; the reply comes back through success under "GetArea" and opens the area
	 * chooser.
	 */
	private void getLocate(){
		NetworkTask task = new NetworkTask(getActivity(),this,
				"GetArea",null,getString(R.string.loading_date));
		task.execute();
	}
	
	@Override
	public void success(String result, String methodName) {
		// A reply that comes after the fragment has left its activity is dropped.
		if(getActivity() == null)
			return;
		// Routes each reply by the method name the request was started with, so every new request
		// type needs a branch here.
		if(methodName.equals("GetArea")){
			getLocateSuccess(result,methodName);
		}else if(methodName.equals("GetAuction")){
			getAuctionSuccess(result,methodName);
		}else if(methodName.equals("GetBidHistory")){
			getBidHistorySuccess(result,methodName);
		}else if(methodName.equals("GetUserTransactions")){
			getUserTransactionsSuccess(result,methodName);
		}else if(methodName.equals("GetPreview")){
			// true marks this as a load the user asked for; the timer's poll calls
			// getPreshowSuccess with false instead.
			getPreshowSuccess(result,methodName,true);
		}
	}
	@Override
	public void fail(String error, String methodName) {
		if(getActivity() == null)
			return;
		// The error text is shown to the user as it stands, and the parsers also call this with
		// their own messages.
		Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Started after each good auction load.
	 */
	private void startService(){
		Intent service = new Intent(getActivity(),BackgroundService.class);
		getActivity().startService(service);
	}
	
	/**
	 * Each area row keeps "A" as its code and "B" as its name (onChooseList reads both), plus "C".
	 */
	private void getLocateSuccess(String result,String methodName){
		try {
			JSONObject obj = new JSONObject(result);
			localeList = null;
			localeList  = new ArrayList<Map<String,String>>();
			JSONArray jsonArray = obj.getJSONArray("AREA");
			
			int length = jsonArray.length();
			if(length==0){
				fail("无数据",methodName);
			}
			for(int i=0;i<length;i++){
				JSONObject temp = jsonArray.getJSONObject(i);
				Map<String,String>mMap = new HashMap<String,String>();
				mMap.put("A",temp.getString("A"));
				mMap.put("B", temp.getString("B"));
				mMap.put("C", temp.getString("C"));
				localeList.add(mMap);
			}
			// The chooser gets localeList and reports the picked index back to onChooseList, which
			// indexes this same list; it must not be replaced while the chooser is open.
			ChooseListFragment.Builder listBuilder = new ChooseListFragment.Builder(getFragmentManager(),"area");
			listBuilder.setDataList(localeList).setListener(this).show();
		} catch (JSONException e) {
			e.printStackTrace();
			fail(result,methodName);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.home_locate:
			getLocate();
			break;
		case R.id.home_refresh:
			// Refresh ignores the tab flags and always reloads the screen in nowPosition.
			switch(nowPosition){
			case 0:
				getAuction("",localCode);
				break;
			case 1:
				getBidHistory();
				break;
			case 2:
				getUserTransactions();
				break;
			case 3:
				getPreshow();
				break;
			}
			break;
		// Every tab case follows the same steps: set nowPosition, move the view group without
		// animation, fetch only if the tab's flag is still true, then disable this tab's button.
		case R.id.home_tab1:
			nowPosition = 0;
			mItemViewGroup.moveToScreen(0, false);
			if(flagAuction)
			getAuction("",localCode);
			changeBtnState(0);
			break;
		case R.id.home_tab2:
			nowPosition = 1;
			mItemViewGroup.moveToScreen(1, false);
			if(flagRecord)
			getBidHistory();
			changeBtnState(1);
			break;
		case R.id.home_tab3:
			nowPosition = 2;
			mItemViewGroup.moveToScreen(2, false);
			if(flagDone)
			getUserTransactions();
			changeBtnState(2);
			break;
		case R.id.home_tab4:
			nowPosition = 3;
			mItemViewGroup.moveToScreen(3, false);
			if(flagPreshow)
			getPreshow();
			changeBtnState(3);
			break;
		}
	}

	@Override
	public void onChooseList(int position) {
		// position is an index into localeList as last built by getLocateSuccess; "A" becomes the
		// area code and "B" the name shown on btnLocate.
		Map<String,String>mMap = localeList.get(position);
		localName = mMap.get("B");
		localCode = mMap.get("A");
		mEditor.putString("local_name", localName);
		mEditor.putString("local_code", localCode);
		// commit writes the pair synchronously, so the choice survives even if the fragment is
		// destroyed right after.
		mEditor.commit();
		btnLocate.setText(localName);
		// The tabs that send the area load again when they are next shown.
		flagAuction = true;
		flagRecord = true;
		flagPreshow = true;
		// Reloads the screen now in view at once with the new localCode, whatever its flag says.
		btnRefresh.performClick();
	}

	
	@Override
	public void onHomeViewChange(int position) {
		// Called when a swipe settles on a screen; clicking the matching tab runs the same path as
		// a tap, so the state, the button enabling and the lazy load stay in step.
		switch(position){
		case 0:
			rbtnAuction.performClick();
			break;
		case 1:
			rbtnRecord.performClick();
			break;
		case 2:
			rbtnDone.performClick();
			break;
		case 3:
			rbtnPreshow.performClick();
			break;
		}
	}
	
	/**
	 * Disables only the button of the screen shown, so tapping the current tab again does nothing,
	 * and enables the other three.
	 */
	private void changeBtnState(int position){
		switch(position){
		case 0:
			rbtnAuction.setEnabled(false);
			rbtnRecord.setEnabled(true);
			rbtnDone.setEnabled(true);
			rbtnPreshow.setEnabled(true);
			break;
		case 1:
			rbtnAuction.setEnabled(true);
			rbtnRecord.setEnabled(false);
			rbtnDone.setEnabled(true);
			rbtnPreshow.setEnabled(true);
			break;
		case 2:
			rbtnAuction.setEnabled(true);
			rbtnRecord.setEnabled(true);
			rbtnDone.setEnabled(false);
			rbtnPreshow.setEnabled(true);
			break;
		case 3:
			rbtnAuction.setEnabled(true);
			rbtnRecord.setEnabled(true);
			rbtnDone.setEnabled(true);
			rbtnPreshow.setEnabled(false);
			break;
		}
	}
	/**
	 * Has no list of its own; the count, the items and the rows all come from the static
	 * LIST_AUCTION, so replacing that list and calling notifyDataSetChanged is enough to show new
	 * data.
	 */
	public class AuctionAdapter extends BaseAdapter{
		private LayoutInflater mInflater ;
		private ImageDownloader imageDownloader ;
		private ArrayList<String>listPosition;
		public AuctionAdapter(Context context){
			mInflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageDownloader = new ImageDownloader(context);
			listPosition = new ArrayList<String>();
		}
		@Override
		public int getCount() {
			// The count is read live, so the removals done in getView and by insertAuction change
			// it between redraws.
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
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.home_listitem, null);
				holder = new Holder();
				holder.title=(TextView)convertView.findViewById(R.id.home_listitem_title);
				holder.photo=(ImageView)convertView.findViewById(R.id.home_listitem_photo);
				holder.register=(TextView)convertView.findViewById(R.id.home_listitem_registerdate);
				holder.miles=(TextView)convertView.findViewById(R.id.home_listitem_miles);
				holder.type=(TextView)convertView.findViewById(R.id.home_listitem_usetype);
				holder.time=(TextView)convertView.findViewById(R.id.home_listitem_time);
				holder.level1=(TextView)convertView.findViewById(R.id.home_listitem_level1);
				holder.level2=(TextView)convertView.findViewById(R.id.home_listitem_level2);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			// A recycled row may still show another car's grade letters, so both labels are
			// blanked before the new row is filled.
			holder.level1.setText("");
			holder.level2.setText("");
			// Guards against the list having shrunk after getCount was read, which can happen
			// because getView itself removes expired rows.
			if(LIST_AUCTION != null && LIST_AUCTION.size()>position){
			HashMap<String,String>map = LIST_AUCTION.get(position);
			holder.title.setText(map.get("B"));
			holder.register.setText(map.get("C"));
			holder.miles.setText(map.get("D"));
			holder.type.setText(map.get("E"));
			// Each character of "F" becomes one label: for "AB", level1 shows "A" coloured by
			// Tools.changeColor1 and level2 shows "B" coloured by Tools.changeColor2; a one-letter
			// grade fills only level1.
			String level = map.get("F");
			if(level != null){
				if(level.length() >=1){
					holder.level1.setText(""+level.charAt(0));
					holder.level1.setTextColor(Tools.changeColor1(level.charAt(0)));
				}
				if(level.length() >=2){
					holder.level2.setText(""+level.charAt(1));
					holder.level2.setTextColor(Tools.changeColor2(level.charAt(1)));
				}
			}
			String times =map.get("G");   
			// Turns the stored "G" time into the remaining-time text; because HomeHandler redraws
			// every second, the countdown is worked out again on each tick.
			times = TimeTools.getRemainTime(times);
			// an expired auction is dropped from the list and the list is refreshed
		     if(times.equals("0")){
			    Message msg = Message.obtain();
			    msg.what= 1;   
			    if(LIST_AUCTION != null && LIST_AUCTION.size()>position)
			    LIST_AUCTION.remove(position);
			    HomeHandler.sendMessage(msg);}
			holder.time.setText(times);
			// Records each drawn position once, as a string.
			if(!listPosition.contains(position+""))
			listPosition.add(position+"");
			// The photo is loaded from the full image address kept under "H".
			imageDownloader.download(map.get("H"), holder.photo);
			}
			return convertView;
		}
		class Holder{
			TextView title;
			ImageView photo;
			TextView register;
			TextView miles;
			TextView type;
			TextView time;
			TextView level1;
			TextView level2;
		}
	}
	
	/**
	 * Reads the itemPreshow field directly, so after a timer poll replaces the list, message 2 on
	 * mHandler is enough for it to draw the new rows.
	 */
	public class PreshowAdapter extends BaseAdapter{
		private LayoutInflater mInflater ;
		private ImageDownloader imageDownloader ;
		private ArrayList<String>listPosition;
		public PreshowAdapter(Context context){
			mInflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageDownloader = new ImageDownloader(context);
			listPosition = new ArrayList<String>();
		}
		@Override
		public int getCount() {
			return itemPreshow.size();
		}
		@Override
		public Object getItem(int position) {
			return itemPreshow.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.home_listitem, null);
				holder = new Holder();
				// This label is set once, at inflation; a recycled row keeps the text, so it needs
				// no resetting later.
				holder.timeTitle = (TextView)convertView.findViewById(R.id.home_listitem_remaintime);
				holder.timeTitle.setText(getString(R.string.starttime));
				holder.title=(TextView)convertView.findViewById(R.id.home_listitem_title);
				holder.photo=(ImageView)convertView.findViewById(R.id.home_listitem_photo);
				holder.register=(TextView)convertView.findViewById(R.id.home_listitem_registerdate);
				holder.miles=(TextView)convertView.findViewById(R.id.home_listitem_miles);
				holder.type=(TextView)convertView.findViewById(R.id.home_listitem_usetype);
				holder.time=(TextView)convertView.findViewById(R.id.home_listitem_time);
				holder.level1=(TextView)convertView.findViewById(R.id.home_listitem_level1);
				holder.level2=(TextView)convertView.findViewById(R.id.home_listitem_level2);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			// Row views are recycled, so both level labels are cleared first.
			holder.level1.setText("");
			holder.level2.setText("");
			if(itemPreshow != null){
			HashMap<String,String>map = itemPreshow.get(position);
			holder.title.setText(map.get("B"));
			holder.register.setText(map.get("C"));
			holder.miles.setText(map.get("D"));
			holder.type.setText(map.get("E"));
			// Previews show "G" as it arrives, with no countdown, so these rows never expire or
			// get removed the way auction rows do.
			holder.time.setText(map.get("G"));
			String level = map.get("F");
			if(level != null){
				if(level.length() >=1){
					holder.level1.setText(""+level.charAt(0));
					holder.level1.setTextColor(Tools.changeColor1(level.charAt(0)));
				}
				if(level.length() >=2){
					holder.level2.setText(""+level.charAt(1));
					holder.level2.setTextColor(Tools.changeColor2(level.charAt(1)));
				}
			}
			// Unlike the auction adapter, this adds the position on every draw, with no check for
			// one already there.
			listPosition.add(position+"");
			imageDownloader.download(map.get("H"), holder.photo);
			}
			return convertView;
		}
		class Holder{
			TextView title;
			ImageView photo;
			TextView register;
			TextView miles;
			TextView type;
			TextView time;
			TextView timeTitle;
			TextView level1;
			TextView level2;
		}
	}
	
	/**
	 * Static scratch reference used by insertAuction for the row it is comparing.
	 */
	static HashMap<String,String> tempMap = null;
	  // inserts the auction so the list stays ordered by its "G" time
	  public static void insertAuction(HashMap<String,String> map){
		  // Works on whatever list LIST_AUCTION points to at the moment; getAuctionSuccess points
		  // it at a fresh empty list before inserting.
		  if(LIST_AUCTION != null){
			  int len = LIST_AUCTION.size();
			  try {
				// Inserts before the first row whose "G" is strictly later. With rows 10:00 and
				// 12:00, an 11:00 row goes in at index 1; a row equal in time to an existing one
				// is not before it, so it goes after.
				for(int i =0;i<len;i++){
					tempMap = LIST_AUCTION.get(i);
					Date d1 = TimeTools.sdf.parse(map.get("G"));
					Date d2 = TimeTools.sdf.parse(tempMap.get("G"));
					if(d1.before(d2)){
						LIST_AUCTION.add(i, map);
						return;
					 }
			     }
					 LIST_AUCTION.add(map);
			} catch (ParseException e) {
				e.printStackTrace();
				// If either time fails to parse with TimeTools.sdf, the row is simply appended at
				// the end, outside the time order.
				LIST_AUCTION.add(map);
			}
			  
		  }
	  }
	  
	  /**
	   * shown holds the old list so that a parse failure, even part way through, can put back the
	   * rows already on screen.
	   */
	  private void getAuctionSuccess(String result,String methodName){
		  ArrayList<HashMap<String, String>> shown = LIST_AUCTION; // 读不出回复时放回
		  try {
			  JSONObject obj = new JSONObject(result);
			  JSONArray jsonArray = obj.getJSONArray("AUCTION");
			  int length = jsonArray.length();
			  
			  // An empty array returns before LIST_AUCTION is replaced, so the current rows and
			  // flagAuction stay as they are.
			  if(length==0){
				  fail("无数据",methodName);
				  return;
			  }
			  // Each parsed row then goes through insertAuction, so the new list comes out sorted
			  // by "G" whatever order the server sent.
			  LIST_AUCTION = new ArrayList<HashMap<String,String>>();
			  for(int i=0;i<length;i++){
				  JSONObject temp = jsonArray.getJSONObject(i);
				  HashMap<String,String>mMap = new HashMap<String,String>();
				  mMap.put("A",temp.getString("A"));
				  mMap.put("B", temp.getString("B"));
				  mMap.put("C", temp.getString("C"));
				  mMap.put("D", temp.getString("D"));
				  mMap.put("E", temp.getString("E"));
				  mMap.put("F", temp.getString("F"));
				  mMap.put("G", temp.getString("G"));
				  mMap.put("H", "http://www.auto-market.example/v/"+temp.getString("H")+"/"+temp.getString("A")+"/main1.jpg");
				  insertAuction(mMap);
			  }
			  // The count comes from the list just built; HomeHandler's message 0 later overwrites
			  // it with the value in arg1.
			  textCarNum.setText("当前在线车辆"+LIST_AUCTION.size()+"辆");
			  startService();
			  flagAuction = false;
		  } catch (JSONException e) {
			  e.printStackTrace();
			  LIST_AUCTION = shown;
			  fail("数据有误",methodName);
			  return;
		  }
		  // Runs only after a good parse, since the catch returns; the adapter holds the
		  // application context, not the activity.
		  mAuctionAdapter = new AuctionAdapter(getActivity().getApplicationContext());
		  listAuction.setAdapter(mAuctionAdapter);
	  }
	  /**
	   * Both request values are fixed: "id" is sent empty and "area" is localCode, whatever
	   * arguments are passed.
	   */
	  public void getAuction(String id,String area){
		  List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		  BasicNameValuePair b1 = new BasicNameValuePair("id", "");
		  list.add(b1);
		  BasicNameValuePair b2 = new BasicNameValuePair("area", localCode);
		  list.add(b2);
		  NetworkTask task = new NetworkTask(getActivity(),this,"GetAuction",list,getString(R.string.loading_date));
		  task.execute();
	  }
	  /**
	   * Sends the id from Constant.TEMP_ID together with the current area code.
	   */
	  public void getBidHistory(){
		  List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		  BasicNameValuePair b1 = new BasicNameValuePair("id", Constant.TEMP_ID);
		  list.add(b1);
		  BasicNameValuePair b2 = new BasicNameValuePair("area", localCode);
		  list.add(b2);
		  NetworkTask task = new NetworkTask(getActivity(),this,"GetBidHistory",list,getString(R.string.loading_date));
		  task.execute();
	  }
	  /**
	   * Unlike the auction parser, an empty array shows the toast and then carries on: the list is
	   * left empty, flagRecord is cleared and an adapter is set over zero rows.
	   */
	  private void getBidHistorySuccess(String result,String methodName){
		  ArrayList<HashMap<String, String>> shown = itemRecord; // 读不出回复时放回
		  try {
			  JSONObject obj = new JSONObject(result);
			  itemRecord = null;
			  itemRecord = new ArrayList<HashMap<String,String>>();
			  JSONArray jsonArray = obj.getJSONArray("BIDHISTORY");
			  int length = jsonArray.length();
			  
			  if(length==0){
				  fail("无数据",methodName);
			  }
			  for(int i=0;i<length;i++){
				  JSONObject temp = jsonArray.getJSONObject(i);
				  HashMap<String, String>mMap = new HashMap<String, String>();
				  mMap.put("A",temp.getString("A"));
				  mMap.put("B", temp.getString("B"));
				  mMap.put("C", temp.getString("C"));
				  mMap.put("D", temp.getString("D"));
				  mMap.put("E", temp.getString("E"));
				  mMap.put("F", temp.getString("F"));
				  mMap.put("G", temp.getString("G"));
				  mMap.put("H", temp.getString("H"));
				  itemRecord.add(mMap);
			  }
			  flagRecord = false;
		  } catch (JSONException e) {
			  e.printStackTrace();
			  itemRecord = shown;
			  fail("返回数据有错",methodName);
			  return;
		  }
		  
		  // The record and transaction lists both use BidDetailAdapter, passing 0 here and 1 for
		  // transactions.
		  mBidDetailAdapter = new BidDetailAdapter(getActivity(),itemRecord,0);
		  listRecord.setAdapter(mBidDetailAdapter);
	  }
	  
	  /**
	   * Sends no area, so changing the area does not reset flagDone in onChooseList.
	   */
	  public void getUserTransactions(){
		  List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		  BasicNameValuePair b1 = new BasicNameValuePair("id", Constant.TEMP_ID);
		  list.add(b1);
		  NetworkTask task = new NetworkTask(getActivity(),this,"GetUserTransactions",list,getString(R.string.loading_date));
		  task.execute();
	  }
	  
	  /**
	   * Follows the same steps as getBidHistorySuccess: it restores the old list on a parse error,
	   * and an empty array still installs an empty list.
	   */
	  private void getUserTransactionsSuccess(String result,String methodName){
		  ArrayList<HashMap<String, String>> shown = itemDone; // 读不出回复时放回
		  try {
			  JSONObject obj = new JSONObject(result);
			  itemDone = null;
			  itemDone = new ArrayList<HashMap<String,String>>();
			  JSONArray jsonArray = obj.getJSONArray("USERTRANSACTIONS");
			  int length = jsonArray.length();
			  
			  if(length==0){
				  fail("无数据",methodName);
			  }
			  for(int i=0;i<length;i++){
				  JSONObject temp = jsonArray.getJSONObject(i);
				  HashMap<String, String>mMap = new HashMap<String, String>();
				  mMap.put("A",temp.getString("A"));
				  mMap.put("B", temp.getString("B"));
				  mMap.put("C", temp.getString("C"));
				  mMap.put("D", temp.getString("D"));
				  mMap.put("E", temp.getString("E"));
				  mMap.put("F", temp.getString("F"));
				  mMap.put("G", temp.getString("G"));
				  // Here "H" is a folder ending in '/', with no file name, unlike the auction and
				  // preview rows; the done-list click passes it on unchanged.
				  mMap.put("H", "http://www.auto-market.example/v/"+temp.getString("H")+"/"+temp.getString("A")+"/");
				  itemDone.add(mMap);
			  }
			  flagDone = false;
		  } catch (JSONException e) {
			  e.printStackTrace();
			  itemDone = shown;
			  fail("返回数据有错",methodName);
			  return;
		  }
		  
		  mDoneAdapter = new BidDetailAdapter(getActivity(),itemDone,1);
		  listDone.setAdapter(mDoneAdapter);
	  }
	  
	  /**
	   * Builds the same request as the timer's preview task, but through NetworkTask, so the reply
	   * reaches success and getPreshowSuccess with true.
	   */
	  public void getPreshow(){
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			BasicNameValuePair b1 = new BasicNameValuePair("id", "");
			list.add(b1);
			BasicNameValuePair b2 = new BasicNameValuePair("area", localCode);
			list.add(b2);
			NetworkTask task = new NetworkTask(getActivity(),this,"GetPreview",list,getString(R.string.loading_date));
			task.execute();
		}
		// set: true for a load the user asked for, false for the timer's poll
		private void getPreshowSuccess(String result,String methodName,boolean set){
		     // Both calls come on the UI thread. An empty array or a parse error leaves the list
		     // already shown as it was.
		     ArrayList<HashMap<String, String>> shown = itemPreshow; // 读不出回复时放回
		     try {
				JSONObject obj = new JSONObject(result);
				 JSONArray jsonArray = obj.getJSONArray("AUCTION");
				 int length = jsonArray.length();
				 
				 if(length==0){
					 if(set)
					 fail("无数据",methodName);
					 return;
				 }
				 // The new list replaces itemPreshow before any adapter call; either the new
				 // adapter or the message-2 redraw will then read it.
				 itemPreshow =null;
				 itemPreshow = new ArrayList<HashMap<String,String>>();
				 for(int i=0;i<length;i++){
					 JSONObject temp = jsonArray.getJSONObject(i);
					 HashMap<String,String>mMap = new HashMap<String,String>();
					 mMap.put("A",temp.getString("A"));
					 mMap.put("B", temp.getString("B"));
					 mMap.put("C", temp.getString("C"));
					 mMap.put("D", temp.getString("D"));
					 mMap.put("E", temp.getString("E"));
					 mMap.put("F", temp.getString("F"));
					 mMap.put("G", temp.getString("G"));
					 mMap.put("H", "http://www.auto-market.example/v/"+temp.getString("H")+"/"+temp.getString("A")+"/main1.jpg");
					 itemPreshow.add(mMap);
				 }
				 flagPreshow = false;
			} catch (JSONException e) {
				e.printStackTrace();
				itemPreshow = shown;
				if(set)
				fail("数据有误",methodName);
				return;
			}
		     // A user load builds a new adapter; a timer poll only asks mHandler to notify the
		     // existing one, which is skipped if no user load has created it yet.
		     if(set){
			mPreshowAdapter = new PreshowAdapter(getActivity().getApplicationContext());
			listPreShow.setAdapter(mPreshowAdapter);
		     }else{
		    	 Message msg = Message.obtain();
		    	 msg.what=2;
		    	 mHandler.sendMessage(msg);
		     }
		}
}
