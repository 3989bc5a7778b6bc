/*
 * Shows the details of one order that is still being quoted. onCreate reads a string array extra,
 * fills the text views, then requests the vehicle's images through NetworkTask, which calls back
 * success or fail. detailSuccess builds index-aligned imagePaths, titles, mViews and page dots for
 * MAdapter and MyPageChangeListener. Indices 0–4 load first, then one more image per page
 * selection, tracked by _loadNumber. fail falls back to eight fixed photos, all loaded at once.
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
 * @描述 ：报价中订单详情activity
 */
public class PreDetailActivity extends Activity implements
		OnNetworkListener, View.OnClickListener {

	private Button btnBack;
	private Button btnReport;
	private TextView textCarinfo;
	private TextView textDate;
	private TextView textId;
	private TextView textLevel1;
	private TextView textLevel2;
	private TextView textType;
	private TextView textMiles;
	private TextView textTitle;
	private TextView textTime;
	private LinearLayout _ll_page;
	private List<View> _listPage;
	private ViewPager _viewPager;
	/**
	 * Page count returned by MAdapter.getCount; it is 0, giving an empty pager, until a response
	 * or failure sets it.
	 */
	private int _totalCount = 0;
	/**
	 * Number of image loads started; because loads go in index order, it is also the next index to
	 * load.
	 */
	private int _loadNumber = 0;
	/**
	 * Image URLs indexed the same as titles, mViews and _listPage.
	 */
	private String[] imagePaths;
	private String[] titles;
	private String id = "";
	private String carinfo = "";
	private String date = "";
	private String miles = "";
	private String level = "";
	private String type = "";
	private String path = "";
	private String time = "";
	/**
	 * Prebuilt page views that the adapter attaches and detaches, rather than creating new pages.
	 */
	private ArrayList<ImageView> mViews;
	private AsyncImageLoader loader = new AsyncImageLoader();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_predetail);

		Intent intent = getIntent();
		if (intent != null) {
			// Array order: order id, car info, date, miles, type, level, image base path, start
			// time.
			String[] value = intent.getStringArrayExtra("value");
			id = value[0];
			carinfo = value[1];
			date = value[2];
			miles = value[3];
			type = value[4];
			level = value[5];
			path = value[6];
			time = value[7];
		}

		// Views must be found before initView and setListener use them; the request is sent last
		// because its callbacks fill the pager and dot row.
		init();
		findView();
		initView();
		setListener();
		getVehicleImages();
	}
	
	/**
	 * A drawable returned immediately is set here. Otherwise the placeholder stays, and the loader
	 * holds a CallbackImpl that wraps this view.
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
		_ll_page = (LinearLayout) findViewById(R.id.ll_page_pre);
		_viewPager = (ViewPager) findViewById(R.id.home_predetail_image);
		LinearLayout _llMainOneInfo = (LinearLayout) findViewById(R.id.ll_main_one_info);
        // The info block is measured with UNSPECIFIED specs to get its natural size; the
        // measurement is not read in this method.
        int ww = View.MeasureSpec.makeMeasureSpec(0,    
                View.MeasureSpec.UNSPECIFIED);    
        int hh = View.MeasureSpec.makeMeasureSpec(0,    
                View.MeasureSpec.UNSPECIFIED);  
        _llMainOneInfo.measure(ww, hh);   
         
		textCarinfo = (TextView) findViewById(R.id.home_predetail_carinfo);
		textDate = (TextView) findViewById(R.id.home_predetail_date);
		textId = (TextView) findViewById(R.id.home_predetail_carid);
		textLevel1 = (TextView) findViewById(R.id.home_predetail_level1);
		textLevel2 = (TextView) findViewById(R.id.home_predetail_level2);
		textMiles = (TextView) findViewById(R.id.home_predetail_miles);
		textType = (TextView) findViewById(R.id.home_predetail_type);
		btnBack = (Button) findViewById(R.id.home_predetail_back);
		btnReport = (Button) findViewById(R.id.home_predetail_report);
		textTime = (TextView) findViewById(R.id.home_predetail_starttime);
		textTitle = (TextView) findViewById(R.id.tv_title_pre);
		
		mViews = new ArrayList<ImageView>();
		
	}

	private void initView() {
		textCarinfo.setText(carinfo);
		textDate.setText(date);
		textId.setText(id);
		// Only the first two characters are shown, one per view and each coloured by Tools. A
		// one-character level leaves the second view unchanged.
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
		textMiles.setText(miles);
		textType.setText(type);
		textTime.setText(time);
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
		// "GetVehicleImages" is both the server method and the key that success matches.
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
			// The first eight slots are main1.jpg to main8.jpg under path, titled from
			// photo_titles; server images start at slot 8. For example, five server images give 13
			// pages.
			imagePaths = new String[8 + count];
			titles = new String[8 + count];
			String[] strs = getResources().getStringArray(R.array.photo_titles);
			int e;
			for (e = 1; e <= 8; e++) {
				imagePaths[e - 1] = path + "/main" + e + ".jpg";
				// photo_titles must have at least eight entries.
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
				// The title concatenates field C and then field B.
				titles[8 + e] = temp.getString("C") + temp.getString("B");
				ImageView iv = new ImageView(this);  
				iv.setImageResource(R.drawable.downloading);  
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mViews.add(iv);
			}
		
			_totalCount = imagePaths.length;
		
			_listPage = new ArrayList<View>();
		
			// Each dot is 10×10; dot 0 starts focused because the pager opens on page 0.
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
			// A JSON error falls through to the same eight-photo fallback as a request failure.
			fail("返回数据有错", "GetVehicleImages");
		}
	}

	/**
	 * The fallback loads all eight paths directly and does not advance _loadNumber.
	 */
	@Override
	public void fail(String info, String method) {
		// Failure shows only the eight standard photos, with no titles or dots.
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
	 * Back closes the activity. Report starts WebViewActivity with a "url" extra built from the
	 * order id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_predetail_back: {
			// 返回
			finish();
		}
			break;
		case R.id.home_predetail_report: {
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
		 * Moves the focus from the dot at oldPosition to the new one, then starts loading the
		 * lowest unloaded index, not necessarily the selected page. For example, the first
		 * selection after startup loads index 5.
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
			
			// The pages are the ImageViews themselves, so identity comparison is enough.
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
			// The prebuilt view is added when its page enters the pager's window and removed by
			// destroyItem when it leaves.
			container.addView(mViews.get(position));
			return mViews.get(position);
		}
		
	}
}
