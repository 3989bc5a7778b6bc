/*
 * Lists news bulletins for the area code saved in preferences, twenty per page, with a footer to
 * load more and a dialog for a tapped item. The first page comes from refresh and success, which
 * replace the whole list. Further pages go through a Handler: a footer tap posts LOADING, which
 * requests page nowPage+1 and posts SUCCESS or FAIL back, and SUCCESS appends the rows and
 * advances nowPage. After either path, setData rebuilds the adapter and uses the row count to
 * decide whether the footer stays. Tapping a row fetches its full text with GetNewsInfo and shows
 * it in DetailFragment.
 */
package com.welrarix.ui.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻公告界面
 * 
 */

public class BulletinFrag extends Fragment implements View.OnClickListener,
														OnNetworkListener,AdapterView.OnItemClickListener{
	
	private Button btnRefresh;
	private ListView mListView;
	private View footerView;
	private TextView footerText;
	private SimpleAdapter mSimpleAdapter;
	private List<Map<String, String>> listData;
	private Map<String, String> mMap;
	/**
	 * A page that brings the list to a multiple of this size is taken to mean more rows may exist.
	 */
	private final int PAGE_SIZE = 20;
	/**
	 * Row count after the previous setData call; setData uses it as the scroll position before
	 * updating it.
	 */
	private int nowSize = 0;
	/**
	 * Last page loaded. It only advances after a load-more succeeds, so a failed load-more asks
	 * for the same page again. A refresh loads page 1 and sets it back to 1.
	 */
	private int nowPage = 1;
	private SharedPreferences mSharedPreferences ;
	/**
	 * Sent as the area parameter with every GetNews request.
	 */
	private String localCode = "";
	
	 private Handler handler;
	 private final static int LOADING = 1;
	 private final static int SUCCESS = 2;
	 private final static int FAIL = 3;
	 
	 private LayoutInflater mInflater;
	
	/**
	 * Created eagerly with the class, so getInstance always returns this same fragment.
	 */
	private static BulletinFrag frag = new BulletinFrag();
	public static synchronized BulletinFrag getInstance() {
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler must exist before the footer can be tapped, because the click only posts
		// LOADING to it.
		initHandler();
		mInflater = getActivity().getLayoutInflater();
		// The footer is inflated once per fragment and added to the list in findView; its text
		// serves as both the load-more button and the status label.
		footerView = mInflater.inflate(R.layout.list_footer, null);
		footerText = (TextView)footerView.findViewById(R.id.list_footer_text);
		footerText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handler.sendEmptyMessage(LOADING);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_bulletin, null);
		initData();
		findView(rootView);
		setListener();
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Page 1 is fetched again. success then replaces listData, so load-more starts over from
		// page 2.
		refresh(1);
	}
	
	private void initData(){
		mSharedPreferences = getActivity().getSharedPreferences("share_local",
				Activity.MODE_PRIVATE);
		// Read each time the view is created, so a changed area takes effect when the view is next
		// built; with no saved code, the default given here is used.
		localCode = mSharedPreferences.getString("local_code", "10000");
	}
	
	private void findView(View rootView){
		btnRefresh = (Button)rootView.findViewById(R.id.bulletin_refresh);
		mListView = (ListView)rootView.findViewById(R.id.bulletin_list);
		// The footer is added before any adapter is set, which older ListView versions require for
		// footers.
		mListView.addFooterView(footerView);
	}
	
	private void setListener(){
		btnRefresh.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bulletin_refresh:
			refresh(1);
			break;
		}
	}
	

	private void refresh(int page) {
		List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
		// Only page 1 is requested through this method; later pages go through the handler's
		// LOADING case.
		BasicNameValuePair name = new BasicNameValuePair("pageNo", ""+page);
		values.add(name);
		BasicNameValuePair area = new BasicNameValuePair("area", localCode);
		values.add(area);
		new NetworkTask(getActivity(), this, "GetNews", values,getString(R.string.bulletin_loading)).execute();
	}

	@SuppressWarnings("deprecation")
	private void setData() {
		if(listData != null){
			mSimpleAdapter = new SimpleAdapter(getActivity(), listData, R.layout.bulletin_listitem,
					new String[]{"B","C"}, new int[]{R.id.bulletin_listitem_text_title,
					R.id.bulletin_listitem_text_date} );
			mListView.setAdapter(mSimpleAdapter);
			// A new adapter would show the list from the top; selecting the old count puts the
			// first newly appended row at the top instead, e.g. row 20 after a second page loads.
			mListView.setSelection(nowSize);
			nowSize = mSimpleAdapter.getCount();
		}
		// For example, 20 rows gives 20 % 20 == 0, so the footer shows; a second page of 15 gives
		// 35 with remainder 15, so it hides. An empty list (0) keeps the footer shown, and when
		// listData is null the check uses the old nowSize.
		if(nowSize % PAGE_SIZE != 0){
			footerView.setVisibility(View.GONE);
			return;
		}else {
			footerView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void success(String json, String method) {
		System.out.println(json);
		try {
			JSONObject root = new JSONObject(json);
			JSONArray serviceArray= root.getJSONArray("NEWS");
			int size = serviceArray.length();
			// The first-page reply always replaces the list and resets paging, so load-more
			// continues from page 2 afterwards.
			listData = null;
			listData = new ArrayList<Map<String,String>>();
			nowPage = 1;
			for (int i = 0; i < size; i++) {
				JSONObject temp = serviceArray.getJSONObject(i);
				mMap = new HashMap<String, String>();
				mMap.put("A", temp.getString("A"));
				mMap.put("B", temp.getString("B"));
				mMap.put("C", temp.getString("C"));
				listData.add(mMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// On a parse error the new list keeps the rows read before the bad entry, and setData
			// still runs to show them.
			fail(getString(R.string.json_error), method);
		}
		setData();
	}

	@Override
	public void fail(String json, String method) {
		Toast.makeText(getActivity(), json, Toast.LENGTH_SHORT).show();
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		if(listData != null){
			// position indexes listData directly; rows match one to one because the adapter is
			// built from this same list.
			final Map<String, String> temp = listData.get(position);
			if(temp != null){
				List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
				BasicNameValuePair name = new BasicNameValuePair("id", temp.get("A"));
				values.add(name);
				new NetworkTask(getActivity(), new OnNetworkListener() {
					
					@Override
					public void success(String json, String method) {
						try {
							System.out.println("json "+json);
							JSONObject root = new JSONObject(json);
							JSONArray array = root.getJSONArray("NEWSINFO");
							JSONObject object = array.getJSONObject(0);
							// The title comes from the tapped row's B, the content from the first
							// entry of the detail reply, and the date is left empty.
							DetailFragment detailFrag = new DetailFragment(temp.get("B"),object.getString("A"),"");
							detailFrag.show(getFragmentManager().beginTransaction(),"detail");
						} catch (JSONException e) {
							e.printStackTrace();
							fail(getString(R.string.json_error), method);
						}
					}
					
					@Override
					public void fail(String json, String method) {
						Toast.makeText(getActivity(), json, Toast.LENGTH_SHORT).show();
					}
				}, "GetNewsInfo", values,getString(R.string.bulletin_detail_loading)).execute();
				
			}
		}
	}
	
	/* 分页加载更多数据 */
	private void initHandler(){
		// Created on the thread that runs onCreate, the main thread, so every case here runs where
		// views may be changed; the network callbacks only post messages to it.
		handler = new Handler(){
	   		 @Override
	   		public void handleMessage(Message msg) {
	   			switch (msg.what) {
	   			case LOADING:
	   				// Nothing is loaded yet (the first page failed or was cancelled): load page 1.
	   				if (listData == null) {
	   					refresh(1);
	   					break;
	   				}
	   				footerText.setText(getString(R.string.loading_date));
	   				List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
	   				// Requests the page after the last one loaded, e.g. page 2 when nowPage is 1.
	   				BasicNameValuePair pageNo = new BasicNameValuePair("pageNo", ""+(nowPage+1));
	   				values.add(pageNo);
	   				BasicNameValuePair area = new BasicNameValuePair("area", localCode);
	   				values.add(area);
	   				new NetworkTask(getActivity(), new OnNetworkListener() {
	   					@Override
	   					public void success(String json, String method) {
	   						Message message = Message.obtain();
	   						message.what = SUCCESS;
	   						message.obj = json;
	   						handler.sendMessage(message);
	   					}
	   	
	   					@Override
	   					public void fail(String json, String method) {
	   						Message message = Message.obtain();
	   						message.what = FAIL;
	   						message.obj = json;
	   						handler.sendMessage(message);
	   					}
	   				}, "GetNews", values,getString(R.string.bulletin_loading)).execute();
	   				break;
	   			case SUCCESS:
	   				try {
	   					String json = String.valueOf(msg.obj);
	   					JSONObject root = new JSONObject(json);
	   					// Rows are appended to the existing list instead of replacing it, unlike
	   					// in success.
	   					JSONArray serviceArray= root.getJSONArray("NEWS");
	   					int size = serviceArray.length();
	   					for (int i = 0; i < size; i++) {
	   						JSONObject temp = serviceArray.getJSONObject(i);
	   						mMap = new HashMap<String, String>();
	   						mMap.put("A", temp.getString("A"));
	   						mMap.put("B", temp.getString("B"));
	   						mMap.put("C", temp.getString("C"));
	   						listData.add(mMap);
	   					}
	   				} catch (JSONException e) {
	   					e.printStackTrace();
	   				}
	   				// setData runs before nowPage advances, so the footer check already counts the
	   				// appended rows.
	   				setData();
	   				nowPage++;
	   				footerText.setText(getString(R.string.loading_more));
	   				break;
	   			case FAIL:
	   				Toast.makeText(getActivity(),String.valueOf(msg.obj),Toast.LENGTH_SHORT).show();
	   				// The footer text is restored so that it can be tapped again to retry.
	   				footerText.setText(getString(R.string.loading_more));
	   				break;
	   			default:
	   				break;
	   			}
	   		}
	   	 };
	} 

	public static class DetailFragment extends DialogFragment{
		private TextView textTitle;
		private TextView textContent;
		private TextView textDate;
		
		private String title = "";
		private String content = "";
		private String date = "";
		
		/**
		 * Needed so the framework can recreate the fragment; it leaves title, content and date as
		 * empty strings.
		 */
		public DetailFragment(){
			
		}
		public DetailFragment(String title,String content,String date){
			this.title= title;
			this.content = content;
			this.date = date;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.bulletin_detail, null);
			findView(rootView);
			initView();
			rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return rootView;
		}
		
		private void findView(View rootView){
			textTitle = (TextView)rootView.findViewById(R.id.bulletin_detail_title);
			textContent = (TextView)rootView.findViewById(R.id.bulletin_detail_content);
			textDate = (TextView)rootView.findViewById(R.id.bulletin_detail_date);
		}
		private void initView(){
			textTitle.setText(title);
			textContent.setText(content);
			textDate.setText(date);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Set in onCreate so the dialog is built without a title bar.
			setStyle(DialogFragment.STYLE_NO_TITLE, 0); 
		}
		
	}
	
	
	
	/**
	 * Plain holder of a bulletin's id, title and data string; the list in this class stores its
	 * rows as maps keyed A, B and C instead.
	 */
	class BulletinData {
		private String id;
		private String title;
		private String data;
		/**
		 * @return the id
		 */
		public String getId() {
			return id;
		}

		/**
		 * @param id
		 *            the id to set
		 */
		public void setId(String id) {
			this.id = id;
		}

		/**
		 * @return the title
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * @param title
		 *            the title to set
		 */
		public void setTitle(String title) {
			this.title = title;
		}

		/**
		 * @return the data
		 */
		public String getData() {
			return data;
		}

		/**
		 * @param data
		 *            the data to set
		 */
		public void setData(String data) {
			this.data = data;
		}
	}

}
