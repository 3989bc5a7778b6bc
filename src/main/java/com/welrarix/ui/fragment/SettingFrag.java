/*
 * Builds the settings screen: two checkboxes for push and notification, plus rows that check for
 * updates, clear the image cache, show an about dialog and exit. The two switches are read from
 * private preferences into static flags on BackgroundService in onCreate, shown by the checkboxes,
 * and written back to both places on every change. Update checks go through CheckTask, which
 * reports to checkCallBack. Cache clearing runs in the inner ClearCacheTask behind a progress
 * dialog.
 */
package com.welrarix.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welrarix.R;
import com.welrarix.listener.CheckCallBack;
import com.welrarix.service.BackgroundService;
import com.welrarix.ui.embed.AboutDialog;
import com.welrarix.utils.CheckTask;
import com.welrarix.utils.FileCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * @see 设置
 */
public class SettingFrag extends Fragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, CheckCallBack {

	/** 退出 **/
	private LinearLayout layoutExit;
	/** 检查更新 **/
	private LinearLayout layoutUpdate;
	/** 清除图片缓存 **/
	private LinearLayout layoutClearImg;
	/** 关于 **/
	private LinearLayout layoutAbout;
	/** 是否推送 **/
	private CheckBox cbIsPush;
	/** 是否提醒 **/
	private CheckBox cbIsNotify;

	/**
	 * Both switches are stored under "SettingPreferences"; isPush defaults to false and isNotify
	 * to true when never saved.
	 */
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mEditor;
	private String preName = "SettingPreferences";
	private String keyPush = "isPush";
	private String keyNotify = "isNotify";

	/**
	 * One instance is created when the class loads and every call returns it.
	 */
	private static SettingFrag frag = new SettingFrag();

	public static synchronized SettingFrag getInstance() {
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences are loaded in onCreate, before onCreateView, so initView can show the saved
		// values; this needs an attached activity because it calls getActivity().
		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.frag_setting, null);

		findView(root);
		// initView runs before setListener, so setting the first check state does not reach
		// onCheckedChanged and rewrite the stored values.
		initView();
		setListener();

		return root;
	}

	private void initData() {
		mSharedPreferences = getActivity().getSharedPreferences(preName, Context.MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();

		BackgroundService.background = mSharedPreferences.getBoolean(keyPush,
				false);
		BackgroundService.notify = mSharedPreferences.getBoolean(keyNotify,
				true);
	}

	private void findView(View root) {
		layoutExit = (LinearLayout) root.findViewById(R.id.setting_exit);
		layoutUpdate = (LinearLayout) root.findViewById(R.id.setting_update);
		layoutClearImg = (LinearLayout) root
				.findViewById(R.id.setting_clearimgcache);
		layoutAbout = (LinearLayout) root.findViewById(R.id.setting_about);

		cbIsPush = (CheckBox) root.findViewById(R.id.setting_cb_ispush);
		cbIsNotify = (CheckBox) root.findViewById(R.id.setting_cb_isnotify);
	}

	private void initView() {
		cbIsPush.setChecked(BackgroundService.background);
		cbIsNotify.setChecked(BackgroundService.notify);
	}

	private void setListener() {
		layoutExit.setOnClickListener(this);
		layoutUpdate.setOnClickListener(this);
		layoutClearImg.setOnClickListener(this);
		layoutAbout.setOnClickListener(this);

		cbIsPush.setOnCheckedChangeListener(this);
		cbIsNotify.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		// One handler serves the four rows, matched by view id; exit finishes the hosting
		// activity.
		switch (v.getId()) {
		case R.id.setting_update:
			update();
			break;

		case R.id.setting_clearimgcache:
			// The image cache is cleared off the UI thread inside ClearCacheTask.
			ClearCacheTask clearCacheTask = new ClearCacheTask(getActivity());
			clearCacheTask.execute();
			break;

		case R.id.setting_about:
			AboutDialog aboutDialog = new AboutDialog(getActivity());
			aboutDialog.show();
			break;

		case R.id.setting_exit:
			getActivity().finish();
			break;
		}
	}

	/**
	 * <em>Description:</em>检查更新
	 */
	private void update() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Sends the app_version string as "version"; CheckTask reports its result to checkCallBack
		// on this fragment.
		BasicNameValuePair pair = new BasicNameValuePair("version",
				getString(R.string.app_version));
		params.add(pair);
		CheckTask checkTask = new CheckTask(getActivity(), true, params, this,
				null);
		checkTask.execute("");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.setting_cb_ispush:
			// The check state is copied to the static flag and then committed, and commit writes
			// to storage synchronously on the UI thread.
			if (isChecked) {
				BackgroundService.background = true;
			} else {
				BackgroundService.background = false;
			}
			mEditor.putBoolean(keyPush, BackgroundService.background);
			mEditor.commit();
			break;

		case R.id.setting_cb_isnotify:
			if (isChecked) {
				BackgroundService.notify = true;
			} else {
				BackgroundService.notify = false;
			}
			mEditor.putBoolean(keyNotify, BackgroundService.notify);
			mEditor.commit();
			break;
		}
	}

	@Override
	public void checkCallBack(int update) {
		switch (update) {
		case 1:
			Toast.makeText(getActivity(), getString(R.string.msg_noupdate),
					Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * Shows a progress dialog that an outside touch cannot cancel, clears the file cache in the
	 * background, then dismisses the dialog and confirms with a toast.
	 */
	public class ClearCacheTask extends AsyncTask<Void, Void, String> {

		private Context context;
		private ProgressDialog mDialog;

		public ClearCacheTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new ProgressDialog(context);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setMessage("清除缓存中。。。");
			mDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			FileCache fileCache = new FileCache(context);
			fileCache.clearCache();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, where the dialog made in onPreExecute can be
			// dismissed.
			mDialog.dismiss();
			Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
		}
	}
}
