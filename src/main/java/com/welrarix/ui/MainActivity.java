/*
 * Main screen with a five-tab radio group. Choosing a tab swaps the matching singleton fragment
 * (home, bulletin, search, account or settings) into one container and records its index in
 * nowPosition. The back key shows a dialog asking whether to keep pushing in the background. Once
 * the user ticks the box to stop being asked, the back key instead needs two presses within two
 * seconds. The dialog's choice goes into BackgroundService.background and the isPush setting, and
 * onDestroy reads that flag to either stop the service or leave it running with alerts on.
 */
package com.welrarix.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.welrarix.R;
import com.welrarix.service.BackgroundService;
import com.welrarix.ui.fragment.AccountFrag;
import com.welrarix.ui.fragment.BulletinFrag;
import com.welrarix.ui.fragment.HomeFrag;
import com.welrarix.ui.fragment.SearchFrag;
import com.welrarix.ui.fragment.SettingFrag;

/**
 * 主界面，包含Home，公告，查询，我的，更多5个界面，登录成功处会到这里
 */
public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener
{
	SharedPreferences mSharedPreferences ;
	/**
	 * Settings file used by the exit dialog: isPush stores the background choice, and isRemark
	 * stores whether the dialog shows on back.
	 */
	String preName = "SettingPreferences" ;
	String keyPush = "isPush" ;
	String keyRemark = "isRemark" ;
	
	private RadioGroup mTabGroup ;
	private HomeFrag mFragHome ;
	private BulletinFrag mFragBulletin ;
	private SearchFrag mFragSearch ;
	private AccountFrag mFragAccount ;
	private Fragment mFragSetting ;
	private FragmentTransaction transaction ;
	private MainItemAdapter mMainItemAdapter;
	
	private AlertDialog mAlertDialog ;
	
	/**
	 * Index 0 to 4 of the tab now shown, set in onCheckedChanged.
	 */
	private int nowPosition = 0;
	private int TOTAL_ITEM = 5;
	
	/**
	 * Time of the last back press that showed the exit hint; starting at 0 makes the first press
	 * always show it.
	 */
	private long tempTime = 0 ;
	/**
	 * Window in ms within which a second back press exits.
	 */
	private long gapTime = 2000 ;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		initData() ;
		findView();
		initView();
		// The listener is set before tab 1 is checked below, so that check fires onCheckedChanged
		// and puts the home fragment in place.
		setListener();
		
		
		((RadioButton)findViewById(R.id.main_tab1)).setChecked(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm.isActive()){
			// Hides any soft keyboard when this screen resumes, using the tab group's window for
			// the token.
			imm.hideSoftInputFromWindow(mTabGroup.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses the exit dialog so it is not left attached while the activity is paused or
		// going away.
		if(mAlertDialog != null){
			if(mAlertDialog.isShowing()){
				mAlertDialog.dismiss() ;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// If background is false, from No in the exit dialog or by default, the poll service is
		// stopped. If it is true, the service keeps running with its new-car alerts turned on.
		if(!BackgroundService.background){
			stopService()  ;
		}else{
			BackgroundService.notify = true ;
		}
	}
	/**停止后台服务类*/
	private void stopService(){
		Intent service = new Intent(this,BackgroundService.class);
		stopService(service);
	}
	
	private void initData()
	{
		mSharedPreferences = getSharedPreferences(preName, MODE_PRIVATE);
		// The home fragment is fetched once here; the other tabs fetch their instance each time
		// they are chosen.
		mFragHome = HomeFrag.getInstance() ;
	}
	
	private void findView()
	{
		mTabGroup = (RadioGroup) findViewById(R.id.main_tabs) ;
	}
	
	private void initView()
	{
		mMainItemAdapter = new MainItemAdapter(getSupportFragmentManager());
	}
	
	private void setListener()
	{
		mTabGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		System.out.println("onCheckedChanged MainActivity" + checkedId);
		switch (checkedId) {
		case R.id.main_tab1:
			transaction = getSupportFragmentManager().beginTransaction() ;
			// Each case replaces whatever fragment is in the single container, so only one tab's
			// fragment is attached at a time.
			transaction.replace(R.id.itemview_item1, mFragHome);
			transaction.commit() ;
			nowPosition = 0;
			break;
		case R.id.main_tab2:
			mFragBulletin = BulletinFrag.getInstance();
			transaction =  getSupportFragmentManager().beginTransaction() ;
			transaction.replace(R.id.itemview_item1, mFragBulletin);
			transaction.commit() ;
			nowPosition = 1 ;
			break;
		case R.id.main_tab3:
			mFragSearch = SearchFrag.getInstance();
			transaction = getSupportFragmentManager().beginTransaction() ;
			transaction.replace(R.id.itemview_item1, mFragSearch);
			transaction.commit() ;
			nowPosition = 2 ;
			break;
		case R.id.main_tab4:
			mFragAccount = AccountFrag.getInstance()  ;
			transaction = getSupportFragmentManager().beginTransaction() ;
			transaction.replace(R.id.itemview_item1, mFragAccount);
			transaction.commit() ;
			nowPosition = 3 ;
			break;
		case R.id.main_tab5:
			mFragSetting = SettingFrag.getInstance();
			transaction = getSupportFragmentManager().beginTransaction() ;
			transaction.replace(R.id.itemview_item1, mFragSetting);
			transaction.commit() ;
			nowPosition = 4 ;
			break;
		default:
			break;
		}
	}
	class MainItemAdapter extends FragmentPagerAdapter
	{
		public MainItemAdapter(FragmentManager fm) 
		{
			super(fm);
		}
		@Override
		public Fragment getItem(int position) 
		{
			Fragment fragment = null ;
			switch (position) {
			case 0:
				fragment = mFragHome ;
				break;
			case 1:
				fragment = mFragBulletin ;
				break;
			case 2:
				fragment = mFragSearch ;
				break;
			case 3:
				fragment = mFragAccount ;
				break;
			case 4:
				fragment = mFragSetting ;				
				break;
			default:
				break;
			}
			return fragment;
		}
		@Override
		public int getCount() 
		{
			return TOTAL_ITEM;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) 
		{

		}
	}

	/**此处为返回键重写函数*/
	@Override
	public void onBackPressed() {
		// isRemark defaults to true, so the dialog shows until the user ticks its box.
		if(mSharedPreferences.getBoolean(keyRemark, true)){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.backpress_ispush, null) ;
			Button btnYes = (Button)view.findViewById(R.id.backpress_btn_push) ;
			Button btnNo = (Button)view.findViewById(R.id.backpress_btn_nopush);
			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences.Editor mEditor = mSharedPreferences.edit() ;
					// Yes keeps the service running after exit: onDestroy reads this static flag,
					// and the choice is also saved as isPush.
					BackgroundService.background = true ;
					mEditor.putBoolean(keyPush, BackgroundService.background);
					mEditor.commit();
					MainActivity.this.finish();
				}
			});
			
			btnNo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					SharedPreferences.Editor mEditor = mSharedPreferences.edit() ;
					// No means onDestroy will stop the service.
					BackgroundService.background = false ;
					mEditor.putBoolean(keyPush, BackgroundService.background);
					mEditor.commit() ;
					MainActivity.this.finish();
				}
			});
			
			CheckBox cbRemark = (CheckBox)view.findViewById(R.id.backpress_cb_remark) ;
			cbRemark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) 
				{
					SharedPreferences.Editor mEditor = mSharedPreferences.edit() ;
					// Ticking the box writes isRemark false, so later back presses use the
					// two-press exit; unticking it brings the dialog back.
					if(isChecked){
						mEditor.putBoolean(keyRemark, false);
					}else
						mEditor.putBoolean(keyRemark, true);
					mEditor.commit();
				}
			});
			builder.setView(view) ;
			mAlertDialog = builder.create() ;
			mAlertDialog.show() ;
		}else{
			long nowTime = System.currentTimeMillis()  ;
			Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT) ;
			// Example with gapTime 2000: a press at 10000 ms shows the hint and sets tempTime. A
			// press at 11500 ms is 1500 later and exits, while one at 12500 ms shows the hint
			// again.
			if(nowTime - tempTime > gapTime){
				toast.setText("再按一次退出") ;
				toast.show();
				tempTime = nowTime ;
			}else{
				toast.cancel();
				// This exit skips the dialog, so BackgroundService.background keeps whatever value
				// it already held, and onDestroy acts on that value.
				finish() ;
			}
		}
	}
}
