/*
 * Shows one car's details passed in as a string-array extra, counts down to the car's end time and
 * pages through its photos. onCreate copies the extra into fields, fills the text views and asks
 * the server for "GetVehicleImages"; success builds parallel imagePaths and titles arrays, one
 * placeholder ImageView per page and a row of page dots, then hands the views to the ViewPager.
 * Images load lazily: the first five at once, then one more, in index order, each time a page is
 * selected. A CountDownTimer redraws the remaining hours, minutes and seconds and disables bidding
 * at zero, while the bid and report buttons open other screens with the car's id.
 */
package com.welrarix.ui.embed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 汽车详细界面
 * 
 */
public class DetailActivity extends Activity implements OnNetworkListener,
		View.OnClickListener {

	private ViewPager _viewPager;
	private List<View> _listPage;
	private LinearLayout _ll_page;

	private TextView textCarinfo, textDate, textId, textLevel1, textLevel2,
			textMiles, textType;
	private TextView textHours, textMin, textSecond;
	private TextView textTitle;
	private Button btnBack, btnBid, btnReport;
	private ArrayList<ImageView> mViews;

	/**
	 * Number of pages, read by MAdapter.getCount.
	 */
	private int _totalCount = 0;
	/**
	 * How many images have been requested so far; the next image to request is at this index.
	 */
	private int _loadNumber = 0;

	private String id = "";
	private String carinfo = "";
	private String date = "";
	private String miles = "";
	private String level = "";
	private String type = "";
	/**
	 * Base path that photo file names are appended to after a "/".
	 */
	private String path = "";
	/**
	 * Auction end time as "yyyy-MM-dd HH:mm:ss", parsed in startTimer.
	 */
	private String time = "";
	private String[] imagePaths;
	private String[] titles;

	/**
	 * Seconds left, lowered by one on each timer tick.
	 */
	int remainTime = 0;
	private CountDownTimer mTimer;

	private AsyncImageLoader loader = new AsyncImageLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_detail);

		// 获取传递过来的值
		Intent intent = getIntent();
		if (intent != null) {
			// The extra's order is id, carinfo, date, miles, type, level, path, time, and the
			// sender must keep it.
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

		// findView runs before initView and startTimer because both write to the views it looks
		// up.
		init();
		findView();
		initView();
		setListener();
		getVehicleImages();
		startTimer();
	}

	/**
	 * 下载图片
	 * 
	 * @param imageUrl
	 * @param imageView
	 */
	private void loadImage(final String imageUrl, final ImageView imageView) {
		CallbackImpl callbackImpl = new CallbackImpl(imageView);
		// A non-null result is shown at once; otherwise the view keeps its downloading placeholder
		// here, and callbackImpl, built around this view, is what the loader is given.
		Drawable Imagecache = loader.loadDrawable(imageUrl, callbackImpl);
		if (Imagecache != null) {
			imageView.setImageDrawable(Imagecache);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops onTick and onFinish from writing to views after the activity is gone.
		mTimer.cancel();
		mTimer = null;
	}

	/**
	 * 更新剩余时间
	 * 
	 * @param time 剩余的秒数
	 */
	private void updateRemainTime(int time) {
		// Example: 3725 seconds gives 3725/3600 = 1 hour, 3725%3600 = 125, 125/60 = 2 minutes and
		// 125%60 = 5 seconds, shown as 01 02 05; hours are not capped, so 90000 gives 25.
		textHours.setText(formatTime(time / 3600));
		textMin.setText(formatTime((time % 3600) / 60));
		textSecond.setText(formatTime((time % 3600) % 60));
	}

	private String formatTime(int time) {
		// Pads single digits, so 7 becomes "07" and 12 stays "12".
		return time < 10 ? ("0" + time) : ("" + time);
	}

	private void startTimer() {
		// 时间格式
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		// 转换成时间后，再转换成毫秒数，用于下面计算两者之前的毫秒差
		try {
			// If parsing fails, remainTime keeps its starting value of 0, so the countdown has
			// zero length.
			Date endDate = sdf.parse(time);
			Long endTime = endDate.getTime();
			Long nowTime = System.currentTimeMillis();
			// Example: an end time two hours ahead gives 7200000 ms, divided by 1000 to 7200
			// seconds.
			remainTime = (int) ((endTime - nowTime) / 1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// 类CountDownTimer是一个倒计时的工具
		// 第一个参数为总的计时时长
		// 第二个为间隔时长
		mTimer = new CountDownTimer(remainTime * 1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// 这里是每隔一秒会执行的函数、 此处用来改变剩余时间
				remainTime--;
				// The display comes from the remainTime counter, not from millisUntilFinished.
				updateRemainTime(remainTime);
			}

			@Override
			public void onFinish() {
				// 这里是在剩余时间走完的时候执行的函数
				textHours.setText("00");
				textMin.setText("00");
				textSecond.setText("00");

				// Once time runs out, the display reads zero and no new bid can be started.
				btnBid.setEnabled(false);
			}

		}.start();
	}

	private void init() {

	}

	private void findView() {

		_ll_page = (LinearLayout) findViewById(R.id.ll_page);
		_viewPager = (ViewPager) findViewById(R.id.home_detail_image);

		LinearLayout _llMainOneInfo = (LinearLayout) findViewById(R.id.ll_main_one_info);

		int ww = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int hh = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);

		_llMainOneInfo.measure(ww, hh);

		textCarinfo = (TextView) findViewById(R.id.home_detail_carinfo);
		textDate = (TextView) findViewById(R.id.home_detail_date);
		textId = (TextView) findViewById(R.id.home_detail_carid);
		textLevel1 = (TextView) findViewById(R.id.home_detail_level1);
		textLevel2 = (TextView) findViewById(R.id.home_detail_level2);
		textMiles = (TextView) findViewById(R.id.home_detail_miles);
		textType = (TextView) findViewById(R.id.home_detail_type);

		textHours = (TextView) findViewById(R.id.home_detail_hours);
		textMin = (TextView) findViewById(R.id.home_detail_minutes);
		textSecond = (TextView) findViewById(R.id.home_detail_second);

		textTitle = (TextView) findViewById(R.id.tv_title);

		btnBack = (Button) findViewById(R.id.home_detail_back);
		btnBid = (Button) findViewById(R.id.home_detail_bid);
		btnReport = (Button) findViewById(R.id.home_detail_report);

		// Left empty here; filled by detailSuccess or fail.
		mViews = new ArrayList<ImageView>();
	}

	private void initView() {

		textCarinfo.setText(carinfo);
		textDate.setText(date);
		textId.setText(id);
		// The first two characters of level go into separate views, each with its own colour; a
		// one-character level fills only the first view, and an empty one fills neither.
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
	}

	private void setListener() {
		btnBack.setOnClickListener(this);
		btnBid.setOnClickListener(this);
		btnReport.setOnClickListener(this);
	}

	/**
	 * 获取图片
	 */
	private void getVehicleImages() {
		ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		BasicNameValuePair param = new BasicNameValuePair("id", id);
		nameValuePairs.add(param);
		// The activity is passed as both of the first two arguments; the reply comes back through
		// success or fail, tagged with the method name.
		NetworkTask task = new NetworkTask(this, this,
				"GetVehicleImages", nameValuePairs,
				getString(R.string.loading_date));
		task.execute();
	}

	@Override
	public void success(String result, String method) {
		// The method name routes the reply, since this listener could receive more than one kind
		// of request.
		if (method.equals("GetVehicleImages")) {
			detailSuccess(result);
		}
	}

	/**
	 * 加载图片
	 * 
	 * @param result
	 */
	private void detailSuccess(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// Expects an object whose "VIMG" array holds items with A, a file name under path, and
			// B and C, which make up the title C followed by B.
			JSONArray jsonArray = jsonObject.getJSONArray("VIMG");
			int len = jsonArray.length();
			// 加载图片
			imagePaths = new String[len + 8];
			titles = new String[len + 8];
			// photo_titles must hold at least eight entries for the loop below.
			String[] strs = getResources().getStringArray(R.array.photo_titles);
			// 八张照片
			for (int i = 1; i <= 8; i++) {
				// Example: path "p" and i = 3 give "p/main3.jpg" at index 2.
				imagePaths[i - 1] = path + "/" + "main" + i + ".jpg";
				titles[i - 1] = strs[i - 1];
				// 先设置加载中的图像
				ImageView imageView = new ImageView(this);
				imageView.setImageResource(R.drawable.downloading);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mViews.add(imageView);
			}
			for (int i = 0; i < len; i++) {
				JSONObject temp = jsonArray.getJSONObject(i);
				imagePaths[i + 8] = path + "/" + temp.getString("A");
				titles[i + 8] = temp.getString("C") + temp.getString("B");
				// 先设置加载中的图像
				ImageView imageView = new ImageView(this);
				imageView.setImageResource(R.drawable.downloading);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mViews.add(imageView);
			}
			_totalCount = imagePaths.length;

			_listPage = new ArrayList<View>();
			// One 10 by 10 dot per page; dot 0 starts focused, matching the first page.
			for (int i = 0; i < _totalCount; i++) {
				View _v = new View(this);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(10, 10);
				_v.setLayoutParams(lp);
				_v.setPadding(5, 5, 5, 5);
				if (i == 0) {
					_v.setBackgroundResource(R.drawable.main_one_image_focused);
				} else {
					_v.setBackgroundResource(R.drawable.main_one_image_normal);
				}

				_ll_page.addView(_v);

				_listPage.add(_v);
			}

			// The adapter is set only after mViews and _totalCount are filled, because getCount
			// and instantiateItem read them.
			_viewPager.setAdapter(new MAdapter());
			_viewPager.setOnPageChangeListener(new MyPageChangeListener());
			// 先加载前五张，其余在翻页时逐张加载
			for (int i = 0; i < this._totalCount; i++) {
				if (i == 5) {
					break;
				}
				loadImage(imagePaths[i], mViews.get(i));
				_loadNumber++;
			}
			textTitle.setText(titles[0]);

		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed reply falls back to the eight fixed photos.
			fail("返回数据有错", "GetVehicleImages");
		}
	}

	@Override
	public void fail(String result, String method) {
		// Shows only the eight fixed photos, with no titles or dots.
		imagePaths = new String[8];
		// 八张照片
		for (int i = 1; i <= 8; i++) {
			imagePaths[i - 1] = path + "/" + "main" + i + ".jpg";
			// 先设置加载中的图像
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(R.drawable.downloading);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mViews.add(imageView);
		}
		// Unlike detailSuccess, all eight images are requested at once, _loadNumber is left alone
		// and no page listener is attached, so textTitle keeps its layout text.
		_totalCount = imagePaths.length;
		_viewPager.setAdapter(new MAdapter());
		for (int i = 0; i < _totalCount; i++) {
			loadImage(imagePaths[i], mViews.get(i));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_detail_back:
			finish();
			break;
		case R.id.home_detail_report:
			// Opens the report page in WebViewActivity with a "url" extra that ends in the car id.
			Intent webviewIntent = new Intent(this, WebViewActivity.class);
			Bundle extras = new Bundle();
			extras.putString("url", "http://www.autotrade.example/handle/phone/phone.aspx?id="
					+ id);
			webviewIntent.putExtras(extras);
			startActivity(webviewIntent);
			break;
		case R.id.home_detail_bid:
			Intent intent = new Intent(this, DetailBidActivity.class);
			Bundle bundle = new Bundle();
			// Only five values are sent, in the order DetailBidActivity reads them: id, carinfo,
			// date, miles, level; type, path and time are not passed.
			String[] value = { id, carinfo, date, miles, level };
			bundle.putStringArray("value", value);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * viewpager的适配器
	 * 
	 */
	private class MAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Read on each call, so the count follows whichever of detailSuccess or fail last set
			// it.
			return _totalCount;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same ImageView from mViews is reused for its position; destroyItem removes it
			// from the container so it can be added again later.
			container.addView(mViews.get(position));// 添加到页卡中
			return mViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);// 删除页卡
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so an identity check is
			// enough.
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Index of the focused dot, starting at 0 to match the dot detailSuccess focuses.
		 */
		private int oldPosition = 0;

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			textTitle.setText(titles[position]);
			_listPage.get(oldPosition).setBackgroundResource(
					R.drawable.main_one_image_normal);
			_listPage.get(position).setBackgroundResource(
					R.drawable.main_one_image_focused);
			oldPosition = position;
			// Requests the next image in index order, not the selected page's own image; for
			// example, the first swipe requests index 5, after which _loadNumber becomes 6.
			if (_loadNumber < _totalCount) {
				loadImage(imagePaths[_loadNumber], mViews.get(_loadNumber));
				_loadNumber++;
			}
		}
	}
}
