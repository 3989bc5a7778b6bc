/*
 * Shows a used-car search screen: three spinners pick a year, exhaust and gearbox filter, and a
 * text field takes a brand. The button sends those values, with a page number of 0, through a
 * NetworkTask tagged "GetSearch". The JSON reply comes back to success, which parses the rows into
 * listData and binds them to the list. Tapping a row opens WebViewActivity on a page whose address
 * ends with that row's "A" value. Spinner choices are kept in three string fields that only
 * onItemSelected writes and only searching reads.
 */
package com.welrarix.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.welrarix.R;
import com.welrarix.listener.OnNetworkListener;
import com.welrarix.ui.embed.WebViewActivity;
import com.welrarix.utils.NetworkTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see 搜索
 */
public class SearchFrag extends Fragment implements
		AdapterView.OnItemSelectedListener, OnNetworkListener {

	/** 年份、排气、变速箱 **/
	private Spinner spnYear, spnExhausted, spnBox;
	/** 年份 **/
	private ArrayList<String> listYears;
	private ArrayAdapter<String> adapterYear;
	/** 排气 **/
	private String[] exhausteds;
	private ArrayAdapter<String> adapterExhausted;
	/** 变速箱 **/
	private String[] boxs;
	private ArrayAdapter<String> adapterBox;

	/** 品牌 **/
	private EditText editBrand;
	/** 搜索 **/
	private Button btnSearch;
	/** 查询信息 **/
	private ArrayList<Map<String, String>> listData;
	private ListView mListView;

	/**
	 * Current filter values sent with a search; an empty string means no filter, which is the
	 * state before any spinner choice and whenever position 0 is chosen.
	 */
	private String year = "";
	private String exhausted = "";
	private String box = "";

	private NetworkTask mNetworkTask;

	/**
	 * One instance is created when the class loads and every call returns that same object, so
	 * filter values and results live as long as that object.
	 */
	private static SearchFrag frag = new SearchFrag();

	public static synchronized SearchFrag getInstance() {
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.frag_search, null);

		// initData must run before initView, because initView hands the three adapters built there
		// to the spinners; setListener comes last so every view it touches has already been found.
		initData();
		findView(root);
		initView();
		setListener();

		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void findView(View root) {
		spnYear = (Spinner) root.findViewById(R.id.search_years);
		spnExhausted = (Spinner) root.findViewById(R.id.search_exhausted);
		spnBox = (Spinner) root.findViewById(R.id.search_gearbox);
		editBrand = (EditText) root.findViewById(R.id.search_brand);
		mListView = (ListView) root.findViewById(R.id.search_list);
		btnSearch = (Button) root.findViewById(R.id.search_ing);
	}

	private void initView() {
		spnYear.setAdapter(adapterYear);
		spnExhausted.setAdapter(adapterExhausted);
		spnBox.setAdapter(adapterBox);
	}

	private void setListener() {
		spnBox.setOnItemSelectedListener(this);
		spnYear.setOnItemSelectedListener(this);
		spnExhausted.setOnItemSelectedListener(this);

		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searching();
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long arg3) {
				// listData is null until a search reply has been parsed.
				if (listData != null) {
					// position indexes listData in the same order the adapter was built from, and
					// that row's "A" value goes into the page address.
					String id = listData.get(position).get("A");

					// 前往浏览查询信息
					Intent intent = new Intent(getActivity(),
							WebViewActivity.class);
					Bundle bundle = new Bundle();
					// WebViewActivity receives the full page address under the key "url".
					bundle.putString("url",
							"http://www.usedcars.example/handle/phone/phone.aspx?id="
									+ id);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * <em>Description:</em>初始化数据
	 */
	private void initData() {
		Calendar mCalendar = Calendar.getInstance(Locale.CHINA);
		int nowYear = mCalendar.get(Calendar.YEAR);

		listYears = new ArrayList<String>();
		listYears.add("全部");
		// Covers fifteen years back through the current year: with current year N the list holds
		// the "全部" entry and then N-15 to N, 17 entries in all, so position p above 0 is year
		// N-16+p.
		for (int i = nowYear - 15; i <= nowYear; i++) {
			listYears.add(String.valueOf(i));
		}
		adapterYear = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, listYears);

		// The exhaust and gearbox choices come from string-array resources, and onItemSelected
		// indexes these same arrays by spinner position, so each adapter and its array must stay
		// in step.
		exhausteds = getResources().getStringArray(R.array.exhausteds);
		adapterExhausted = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, exhausteds);

		boxs = getResources().getStringArray(R.array.gearboxs);
		adapterBox = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, boxs);
	}

	/**
	 * <em>Description:</em>搜索
	 */
	private void searching() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Always asks for page 0; the brand text is sent exactly as typed, including an empty
		// string.
		BasicNameValuePair pair0 = new BasicNameValuePair("pageNo", "0");
		params.add(pair0);
		BasicNameValuePair pair1 = new BasicNameValuePair("models", editBrand
				.getText().toString());
		params.add(pair1);
		BasicNameValuePair pair2 = new BasicNameValuePair("disp", exhausted);
		params.add(pair2);
		BasicNameValuePair pair3 = new BasicNameValuePair("titf", box);
		params.add(pair3);
		BasicNameValuePair pair4 = new BasicNameValuePair("years", year);
		params.add(pair4);

		// The tag comes back in success or fail, which ignore any other tag; the last argument is
		// the loading message.
		mNetworkTask = new NetworkTask(getActivity(), this, "GetSearch",
				params, getString(R.string.loading_date));
		mNetworkTask.execute();
	}

	public void cancel() {
		System.out.println("cancel()");
		if (mNetworkTask != null) {
			System.out.println("1"+mNetworkTask.getStatus());
			System.out.println("2"+mNetworkTask.isCancelled());
			// Passing false asks the task to stop without interrupting a background step that is
			// already running.
			mNetworkTask.cancel(false);
			// Enum compareTo prints a negative value while the task is pending, zero while running
			// and a positive value once finished.
			System.out.println("3"+mNetworkTask.getStatus().compareTo(AsyncTask.Status.RUNNING));
		}
	}

	@Override
	public void success(String msg, String tag) {
		if (tag.equals("GetSearch")) {
			try {
				// Expects an object whose "SEARCH" array holds objects with string fields A to F;
				// malformed text or a missing key throws JSONException and leads to fail.
				JSONObject obj = new JSONObject(msg);
				JSONArray mArray = obj.getJSONArray("SEARCH");

				// The previous results are dropped before the new rows are parsed.
				listData = null;
				listData = new ArrayList<Map<String, String>>();
				int len = mArray.length();
				for (int i = 0; i < len; i++) {
					Map<String, String> map = new HashMap<String, String>();
					JSONObject item = mArray.getJSONObject(i);
					map.put("A", item.getString("A"));
					map.put("B", item.getString("B"));
					map.put("C", item.getString("C"));
					map.put("D", item.getString("D"));
					map.put("E", item.getString("E"));
					map.put("F", item.getString("F"));
					listData.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Reports the parse error through the same toast as a network failure and returns
				// before a new adapter is set.
				fail(getString(R.string.json_error), tag);
				return;
			}
			// Binds B, F, C, D and E of each row to five views of the item layout; A is not shown
			// and is read only by the row click handler.
			SimpleAdapter adapter = new SimpleAdapter(getActivity(), listData,
					R.layout.car_search_item, new String[] { "B", "F", "C", "D",
							"E" }, new int[] { R.id.car_search_item1,
							R.id.car_search_level, R.id.car_search_item2,
							R.id.car_search_item3, R.id.car_search_item4 });
			mListView.setAdapter(adapter);
		}
	}

	@Override
	public void fail(String msg, String tag) {
		if (tag.equals("GetSearch")) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		// One listener serves all three spinners, told apart by view id. Position 0 always clears
		// the filter whatever that entry's text is; any other position takes the entry's text, so
		// with current year N year position 3 gives N-13.
		switch (parent.getId()) {
		case R.id.search_years:
			if (position == 0) {
				year = "";
			} else {
				year = listYears.get(position);
			}
			break;
		case R.id.search_exhausted:
			if (position == 0) {
				exhausted = "";
			} else {
				exhausted = exhausteds[position];
			}
			break;
		case R.id.search_gearbox:
			if (position == 0) {
				box = "";
			} else {
				box = boxs[position];
			}
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

}
