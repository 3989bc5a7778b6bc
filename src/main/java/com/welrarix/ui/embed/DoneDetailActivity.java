/*
 * Shows the details of one completed order. onCreate reads a string array extra, fills the text
 * views, then requests the vehicle's images through NetworkTask, which calls back success or fail.
 * detailSuccess builds index-aligned imagePaths, titles, mViews and dot views for MAdapter and
 * MyPageChangeListener to share. Images load lazily: indices 0–4 at once, then one more per page
 * selection, with _loadNumber as the next index. fail falls back to eight fixed photos.
 */
package com.welrarix.ui.embed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrarix.R;
import com.welrarix.listener.OnNetworkListener;
import com.welrarix.utils.AsyncImageLoader;
import com.welrarix.utils.CallbackImpl;
import com.welrarix.utils.NetworkTask;
import com.welrarix.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @描述 ：已完成订单详情activity
 */
public class DoneDetailActivity extends Activity implements
		OnNetworkListener, View.OnClickListener {
	
	private TextView textCarinfo;
	private TextView textDate;
	private TextView textId;
	private TextView textLevel1;
	private TextView textLevel2;
	private TextView textTitle;
	private TextView textEndtime;
	private TextView textTurnover;
	private Button btnBack;
	private Button btnReport;
	private LinearLayout _ll_page;
	private List<View> _listPage;
	private ViewPager _viewPager;
	/**
	 * Page count returned by MAdapter.getCount; stays 0, so the pager is empty, until a response
	 * or failure sets it.
	 */
	private int _totalCount = 0;
	/**
	 * Number of image loads started so far; loads start in index order, so this is also the next
	 * index to load.
	 */
	private int _loadNumber = 0;
	/**
	 * Image URLs at the same index as titles, mViews and the dots in _listPage.
	 */
	private String[] imagePaths;
	private String[] titles;
	/**
	 * Empty defaults remain only when the activity has no intent.
	 */
	private String id = "";
	private String carinfo = "";
	private String date = "";
	private String endtime = "";
	private String level = "";
	private String path = "";
	private String turnover = "";
	/**
	 * One prebuilt ImageView per page; the adapter reuses these instead of creating pages.
	 */
	private ArrayList<ImageView> mViews;
	private AsyncImageLoader loader = new AsyncImageLoader();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_donedetail);

		Intent intent = getIntent();
		if (intent != null) {
			// Array order: order id, car info, date, end time, turnover, level, image base path.
			String[] value = intent.getStringArrayExtra("value");
			id = value[0];
			carinfo = value[1];
			date = value[2];
			endtime = value[3];
			turnover = value[4];
			level = value[5];
			path = value[6];
		}

		// findView must run before initView and setListener, which use the views it finds; the
		// request goes last because its callbacks use the pager and dot container.
		init();
		findView();
		initView();
		setListener();
		getVehicleImages();
	}
	
	/**
	 * A drawable returned at once is shown here. Otherwise the view keeps its placeholder, and the
	 * loader has been given a CallbackImpl that wraps the same view.
	 */
	private void loadImage(String url, ImageView imageView) {

    	CallbackImpl callbackImpl = new CallbackImpl(imageView);
        Drawable Imagecache = loader.loadDrawable(url, callbackImpl);
        if (Imagecache != null ){
          imageView.setImageDrawable(Imagecache);
        }
    }
	
	protected void onDestroy() {
		super.onDestroy();
	}

	private void init() {
	}

	private void findView() {
		_ll_page = (LinearLayout) findViewById(R.id.ll_page_done);
		_viewPager = (ViewPager) findViewById(R.id.home_donedetail_image);
		LinearLayout _llMainOneInfo = (LinearLayout) findViewById(R.id.ll_main_one_info);
        // Measuring the info block with UNSPECIFIED specs makes it compute its natural size; the
        // result is not read in this method.
        int ww = View.MeasureSpec.makeMeasureSpec(0,    
                View.MeasureSpec.UNSPECIFIED);    
        int hh = View.MeasureSpec.makeMeasureSpec(0,    
                View.MeasureSpec.UNSPECIFIED);  
        _llMainOneInfo.measure(ww, hh); 
        
		textCarinfo = (TextView) findViewById(R.id.home_donedetail_carinfo);
		textDate = (TextView) findViewById(R.id.home_donedetail_date);
		textId = (TextView) findViewById(R.id.home_donedetail_carid);
		textLevel1 = (TextView) findViewById(R.id.home_donedetail_level1);
		textLevel2 = (TextView) findViewById(R.id.home_donedetail_level2);
		textEndtime = (TextView) findViewById(R.id.home_donedetail_endtime);
		textTurnover = (TextView) findViewById(R.id.home_donedetail_turnover);
		textTitle = (TextView) findViewById(R.id.tv_title_done);
		btnBack = (Button) findViewById(R.id.home_donedetail_back);
		btnReport = (Button) findViewById(R.id.home_donedetail_report);
		
		// Created before the request is sent, because the callbacks append pages to it.
		mViews = new ArrayList<>();
	}

	private void initView() {
		textCarinfo.setText(carinfo);
		textDate.setText(date);
		textId.setText(id);
		// Each of the first two characters goes to its own view, coloured by Tools; e.g. "A3"
		// shows "A" and "3". Missing characters leave that view unchanged.
		if (level != null) {
			if (level.length() >= 1) {
				textLevel1.setText(level.charAt(0) + "");
				textLevel1.setTextColor(Tools.changeColor1(level.charAt(0)));
			}
			if (level.length() >= 2) {
				textLevel2.setText(level.charAt(1) + "");
				textLevel2.setTextColor(Tools.changeColor2(level.charAt(1)));
			}
		}
		textEndtime.setText(endtime);
		textTurnover.setText(formatMoney(turnover));
	}
	
	/**
	 * Puts one comma before the last three characters and appends 元. For example, "125000" gives
	 * "125,000元", "1250000" gives "1250,000元" because only one comma is added, and "800" gives
	 * "800元".
	 */
	private String formatMoney(String money){
		int length = money.length();
		String head,tail,result;
		if(length > 3){
			head = money.substring(0, length-3);
			tail = money.substring(length-3,length);
			result = head+","+tail+"元";
		}else{
			result = money+"元";
		}
		return result;
	}

	private void setListener() {
		btnBack.setOnClickListener(this);
		btnReport.setOnClickListener(this);
	}

	/**
	 * 获取车辆图片
	 */
	private void getVehicleImages() {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		BasicNameValuePair p1 = new BasicNameValuePair("id", id);

		params.add(p1);
		// The method name sent here is the same string success checks, so callbacks for other
		// methods are ignored.
		new NetworkTask(this, this, "GetVehicleImages", params,
				getString(R.string.loading_date)).execute();
	}

	@Override
	public void success(String json, String method) {
		if (method.equals("GetVehicleImages")) {
			detailSuccess(json);
		}
	}

	/**
	 * 车辆详情json解析
	 * 
	 * @param result
	 */
	private void detailSuccess(String result) {
		try {
			JSONObject jo = new JSONObject(result);
			JSONArray ja = jo.getJSONArray("VIMG");
			int count = ja.length();
			// Slots 0–7 hold the fixed photos main1.jpg to main8.jpg under path; server images
			// follow from slot 8. With three server images there are 11 pages, and the first
			// server image is at index 8.
			imagePaths = new String[8 + count];
			titles = new String[8 + count];
			String[] strs = getResources().getStringArray(R.array.photo_titles);
			int e;
			for (e = 1; e <= 8; e++) {
				imagePaths[e - 1] = path + "/main" + e + ".jpg";
				// Needs at least eight entries in photo_titles.
				titles[e - 1] = strs[ e - 1 ];
				ImageView iv = new ImageView(this);  
				iv.setImageResource(R.drawable.downloading);  
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mViews.add(iv);
			}
			JSONObject temp;
			for (e = 0; e < count; e++) {
				temp = ja.getJSONObject(e);
				imagePaths[8 + e] = path + "/" + temp.getString("A");
				// The title is field C followed directly by field B.
				titles[8 + e] = temp.getString("C") + temp.getString("B");
				ImageView iv = new ImageView(this);  
				iv.setImageResource(R.drawable.downloading);  
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mViews.add(iv);
			}
		
			_totalCount = imagePaths.length;
		
			_listPage = new ArrayList<View>();
		
			// One 10×10 dot per page; only the first is focused, matching the pager's starting
			// page 0.
			for (int i = 0; i < _totalCount; i++) {
		        View view = new View(this);
		        view.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
		        view.setPadding(5, 5, 5, 5);//画点之间的间隔
		        if (i == 0)//默认选中第一张图片
		        {
		            view.setBackgroundResource(R.drawable.main_one_image_focused);
		        }
		        else
		        {
		            view.setBackgroundResource(R.drawable.main_one_image_normal);
		        }
		        
		        _ll_page.addView(view);
		        _listPage.add(view);
			}
		
			_viewPager.setAdapter(new MAdapter());
			_viewPager.setOnPageChangeListener(new MyPageChangeListener());
		
			//首先加载5张图片
			for (int i = 0; i < _totalCount; i++){
				if(i != 5){
					loadImage(imagePaths[i], mViews.get(i));
					_loadNumber++;
				}else{
					break;
				}
			}
		
			textTitle.setText(titles[0]);
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed response takes the same fallback as a network failure.
			fail("返回数据有错", "GetVehicleImages");
		}
	}

	/**
	 * All eight images load immediately, so _loadNumber is not used on this path.
	 */
	@Override
	public void fail(String info, String method) {
		// On failure only the eight standard photos are shown, with no titles or dots.
		imagePaths = new String[8];
		for (int e = 1; e <= 8; e++) {
			imagePaths[e - 1] = path + "/main" + e + ".jpg";
			ImageView iv = new ImageView(this);  
			iv.setImageResource(R.drawable.downloading);  
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mViews.add(iv);
		}
		_totalCount = imagePaths.length;
		_viewPager.setAdapter(new MAdapter());
		for (int i = 0; i < _totalCount; i++) {
			loadImage(imagePaths[i], mViews.get(i));
		}
	}
	
	
	/**
	 * Back finishes the activity. Report opens WebViewActivity with a "url" extra that ends with
	 * the order id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_donedetail_back: {
			// 返回
			finish();
		}
			break;
		case R.id.home_donedetail_report: {
			 Intent webviewIntent = new Intent(this, WebViewActivity.class); 
			 Bundle bd = new Bundle(); 
			 bd.putString("url", "http://www.autotrade.example/handle/phone/phone.aspx?id="+id); 
			 webviewIntent.putExtras(bd); 
			 startActivity(webviewIntent);
		}
		}
	}
	
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		private int oldPosition = 0;

		/**
		 * Moves the focused dot from oldPosition to the new page. It then starts the next unloaded
		 * image in index order, which need not be the selected page: after the initial five, the
		 * first selection loads index 5.
		 */
		public void onPageSelected(int position) {
			textTitle.setText(titles[position]);
			_listPage.get(oldPosition).setBackgroundResource(
					R.drawable.main_one_image_normal);
			_listPage.get(position).setBackgroundResource(
					R.drawable.main_one_image_focused);
			oldPosition = position;
			//加载新图片
			if(_loadNumber < _totalCount){
				loadImage(imagePaths[_loadNumber], mViews.get(_loadNumber));
				_loadNumber++;
			}
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}

	private class MAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			
			return _totalCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			
			// The pager's page objects are the ImageViews themselves.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The prebuilt view is attached while its page is in the pager's window and is removed
			// by destroyItem, so no view is added twice.
			container.addView(mViews.get(position));
			return mViews.get(position);
		}
		
	}
}
