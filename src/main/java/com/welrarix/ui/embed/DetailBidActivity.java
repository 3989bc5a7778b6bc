/*
 * Takes a bid price for one car and submits it only after the user accepts a legal notice.
 * onCreate reads five values from the extra and shows them; the bid button checks that the price
 * is non-empty, confirmBiding checks that it is a multiple of 100, then it requests
 * "GetLegalNotices". confirmSuccess works out the fee and total from stored preferences and shows
 * them in LegalFragment. That dialog's confirm button calls back into onLegalConfirm only when its
 * checkbox is ticked, and this sends "SetBid". The server's reply to SetBid is shown as a toast
 * before the activity closes, and any failure is shown as a toast.
 */
package com.welrarix.ui.embed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welrarix.R;
import com.welrarix.listener.OnLegalConfirmListener;
import com.welrarix.listener.OnNetworkListener;
import com.welrarix.utils.Constant;
import com.welrarix.utils.NetworkTask;
import com.welrarix.utils.Tools;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 竞价界面
 * 
 */
public class DetailBidActivity extends FragmentActivity implements
		OnNetworkListener, View.OnClickListener, OnLegalConfirmListener {

	private TextView textCarinfo, textDate, textMiles, textLevel1, textLevel2;
	private Button btnBack, btnBid;
	private EditText editPrice;

	private String carId = "";
	private String carinfo = "";
	private String date = "";
	private String miles = "";
	private String level = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取传递过来的值
		Intent intent = getIntent();
		if (intent != null) {
			// The order is id, carinfo, date, miles, level, matching the array DetailActivity
			// sends.
			String[] value = intent.getStringArrayExtra("value");
			carId = value[0];
			carinfo = value[1];
			date = value[2];
			miles = value[3];
			level = value[4];
		}

		// The layout is set before findView, which looks up its views.
		setContentView(R.layout.embed_bid);
		initData();
		findView();
		initView();
		setListener();
	}

	private void initData() {
	}

	private void findView() {
		btnBack = (Button) findViewById(R.id.embed_bid_back);
		btnBid = (Button) findViewById(R.id.embed_bid_biding);
		editPrice = (EditText) findViewById(R.id.embed_bid_price);
		textCarinfo = (TextView) findViewById(R.id.embed_bid_carinfo);
		textDate = (TextView) findViewById(R.id.embed_bid_date);
		textMiles = (TextView) findViewById(R.id.embed_bid_miles);
		textLevel1 = (TextView) findViewById(R.id.embed_bid_level1);
		textLevel2 = (TextView) findViewById(R.id.embed_bid_level2);
	}

	private void initView() {
		textCarinfo.setText(carinfo);
		textDate.setText(date);
		textMiles.setText(miles);
		// Like the detail screen, each of the first two characters of level gets its own view and
		// colour.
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
	}

	private void setListener() {
		btnBack.setOnClickListener(this);
		btnBid.setOnClickListener(this);
	}

	private void confirmBiding() {
		// Example: 2550 leaves a remainder of 50 and shows an error, while 2500 goes on to fetch
		// the legal notice.
		int price = Integer.valueOf(editPrice.getText().toString());
		if (price % 100 != 0) {
			editPrice.setError("出价必须是100的整数倍");
		} else {
			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			// Only the car id is sent here; the price is not sent until biding.
			BasicNameValuePair param = new BasicNameValuePair("id", carId);
			nameValuePairs.add(param);
			NetworkTask task = new NetworkTask(this, this,
					"GetLegalNotices", nameValuePairs,
					getString(R.string.loading_date));
			task.execute();
		}
	}

	private void biding() {
		ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		// Sends the car as vid and Constant.TEMP_ID as ubid; the price is read again from the
		// field as typed at send time.
		BasicNameValuePair param = new BasicNameValuePair("vid", carId);
		nameValuePairs.add(param);
		param = new BasicNameValuePair("ubid", Constant.TEMP_ID);
		nameValuePairs.add(param);
		param = new BasicNameValuePair("price", editPrice.getText().toString());
		nameValuePairs.add(param);

		NetworkTask task = new NetworkTask(this, this,
				"SetBid", nameValuePairs,
				getString(R.string.loading_date));
		task.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_home_detail, menu);
		// Returning true lets the inflated menu show.
		return true;
	}

	@Override
	public void success(String result, String method) {
		// The method name tells the bid result apart from the legal-notice reply.
		if (method.equals("SetBid")) {
			bidSuccess(result);
		} else if (method.equals("GetLegalNotices")) {
			confirmSuccess(result);
		}
	}

	private void bidSuccess(String result) {
		// Shows the server's raw reply text, then closes the screen.
		Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
		finish();
	}

	private void confirmSuccess(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// Only the first item of the "LEGAL" array is used; its A becomes the title and B the
			// content.
			JSONArray jsonArray = jsonObject.getJSONArray("LEGAL");
			jsonObject = jsonArray.getJSONObject(0);
			String title = jsonObject.getString("A");
			String content = jsonObject.getString("B");
			LegalFragment fragLegal = new LegalFragment();
			Bundle bundle = new Bundle();
			bundle.putString("title", title);
			bundle.putString("content", content);
			int bidmoney = Integer.valueOf(editPrice.getText().toString());
			// If a key is missing, the fallbacks are a minimum of 1500, a maximum of 9000 and a 3
			// percent fee.
			SharedPreferences mPreferences = getSharedPreferences(
					"LoginPreferences", MODE_PRIVATE);
			int min = Integer.valueOf(mPreferences.getString("MinimumCharge",
					"1500"));
			int max = Integer.valueOf(mPreferences.getString("MaximumCharge",
					"9000"));
			// 手续费按百分比计算，并限制在最低和最高收费之间
			float per = Integer
					.valueOf(mPreferences.getString("Fee", "3")) / 100f;
			// Example: a bid of 100000 at 3 percent gives 3000, which lies between 1500 and 9000;
			// 20000 gives 600, raised to 1500; 500000 gives 15000, capped at 9000. The cast drops
			// any fraction.
			int feemoney = (int) (bidmoney * per);
			if (feemoney < min) {
				feemoney = min;
			} else if (feemoney > max) {
				feemoney = max;
			}
			// Groups thousands with the default locale's separator, so with commas a total of
			// 103000 shows as 103,000.
			DecimalFormat df = new DecimalFormat("#,###");
			int totalmoney = feemoney + bidmoney;
			bundle.putString("bid", df.format(bidmoney));
			bundle.putString("fee", df.format(feemoney));
			bundle.putString("total", df.format(totalmoney));
			fragLegal.setArguments(bundle);
			// The listener is set on the instance, not in the arguments, so confirming leads back
			// to onLegalConfirm and biding.
			fragLegal.setOnLegalListener(this);
			fragLegal.show(getSupportFragmentManager(), "legal");

		} catch (JSONException e) {
			e.printStackTrace();
			fail("返回数据有错", "GetLegalNotices");
		}
	}

	@Override
	public void fail(String result, String method) {
		// Every failure is shown with the same prefix, whatever the method.
		Toast.makeText(this, "出价出错：" + result, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.embed_bid_back:
			finish();
			break;

		case R.id.embed_bid_biding:
			// An empty field stops here, so confirmBiding only sees some text.
			if (editPrice.getText().length() == 0) {
				editPrice.setError("请填写内容");
			} else {
				confirmBiding();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Dialog that shows the legal notice and the already formatted bid, fee and total strings
	 * taken from its arguments.
	 */
	public static class LegalFragment extends DialogFragment {

		private TextView textTitle, textBid, textFee, textTotal;
		private CheckBox textContent;
		private Button btnConfirm, btnCancel;
		private String title = "";
		private String content = "";
		private String bidMoney = "";
		private String feeMoney = "";
		private String totalMoney = "";

		/**
		 * May stay null, in which case confirming only closes the dialog.
		 */
		OnLegalConfirmListener mOnLegalConfirm;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Theme 0 keeps the default theme, with the title removed.
			setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			Bundle bundle = getArguments();
			title = bundle.getString("title");
			content = bundle.getString("content");
			bidMoney = bundle.getString("bid");
			feeMoney = bundle.getString("fee");
			totalMoney = bundle.getString("total");

		}

		public void setOnLegalListener(OnLegalConfirmListener mListener) {
			this.mOnLegalConfirm = mListener;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflated without a root, so full-size layout params are set on the view below.
			View view = inflater.inflate(R.layout.legal_detail, null);
			findView(view);
			initView();
			setListener();
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return view;
		}

		private void findView(View view) {
			textTitle = (TextView) view.findViewById(R.id.legal_detail_title);
			textContent = (CheckBox) view
					.findViewById(R.id.legal_detail_content);
			textBid = (TextView) view.findViewById(R.id.legal_bidmoney);
			textFee = (TextView) view.findViewById(R.id.legal_feemoney);
			textTotal = (TextView) view.findViewById(R.id.legal_totalmoney);
			btnConfirm = (Button) view.findViewById(R.id.legal_btn_confirm);
			btnCancel = (Button) view.findViewById(R.id.legal_btn_cancel);
		}

		private void initView() {
			textTitle.setText(title);
			// The notice text is the checkbox label, so ticking the box means agreeing to it.
			textContent.setText(content);
			textBid.setText(bidMoney);
			textFee.setText(feeMoney);
			textTotal.setText(totalMoney);
		}

		private void setListener() {
			btnConfirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 没有勾选同意须知时不出价
					if (!textContent.isChecked()) {
						Toast.makeText(getActivity(), "请先勾选同意以上须知", Toast.LENGTH_SHORT).show();
						return;
					}
					if (mOnLegalConfirm != null) {
						mOnLegalConfirm.onLegalConfirm();
					}
					// The dialog closes after the callback, so biding has already been started.
					dismiss();
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

	}

	@Override
	public void onLegalConfirm() {
		// Reached only from LegalFragment's confirm button with the notice accepted.
		biding();
	}

}
