/*
 * Fills list rows of one shared layout from maps keyed by single letters, with the type given at
 * construction deciding which keys feed which views. Type 0 reads the top price from E and the
 * status from F and shows the my-bid field. Any other type swaps those two keys and hides that
 * field. Rows are reused when the list passes a recycled view, so every field is set on each call,
 * blanks included, to clear values left from an earlier row.
 */
package com.welrarix.ui.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrarix.R;
import com.welrarix.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 竞拍记录(type 0)和已成交(type 1)列表的适配器
 */
public class BidDetailAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, String>> list;
	private int type;

	public BidDetailAdapter(Context context, ArrayList<HashMap<String, String>> list, int type) {
		mInflater = LayoutInflater.from(context);
		this.list = list;
		this.type = type;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with no parent, so layout params on the layout's root element are not
			// applied.
			convertView = mInflater.inflate(R.layout.home_listitem_biddetail, null);
		}
		HashMap<String, String> map = list.get(position);
		// 竞拍记录：E最高价、F状态、G等级、H我的出价；已成交：E状态、F成交价、G等级
		text(convertView, R.id.home_listitem_bid_title, map.get("B"));
		text(convertView, R.id.home_listitem_bid_registerdate, map.get("C"));
		text(convertView, R.id.home_listitem_bid_endtime, map.get("D"));
		text(convertView, R.id.home_listitem_bid_turnovermoney, map.get(type == 0 ? "E" : "F"));
		text(convertView, R.id.home_listitem_bid_status, map.get(type == 0 ? "F" : "E"));
		// For other types the text is emptied as well as hidden.
		text(convertView, R.id.home_listitem_bid_myturnovermoney, type == 0 ? map.get("H") : "");
		int myBid = type == 0 ? View.VISIBLE : View.GONE;
		convertView.findViewById(R.id.home_listitem_bid_myturnovermoney_i).setVisibility(myBid);
		convertView.findViewById(R.id.home_listitem_bid_myturnovermoney).setVisibility(myBid);
		// The level is split into at most two characters, each colored on its own. For example,
		// "B3" shows B in changeColor1('B') and 3 in changeColor2('3'). A null or one-character
		// level leaves the unused view blank, because both views were cleared just above.
		String level = map.get("G");
		TextView level1 = text(convertView, R.id.home_listitem_bid_level1, "");
		TextView level2 = text(convertView, R.id.home_listitem_bid_level2, "");
		if (level != null && level.length() >= 1) {
			level1.setText("" + level.charAt(0));
			level1.setTextColor(Tools.changeColor1(level.charAt(0)));
		}
		if (level != null && level.length() >= 2) {
			level2.setText("" + level.charAt(1));
			level2.setTextColor(Tools.changeColor2(level.charAt(1)));
		}
		return convertView;
	}

	/**
	 * Finds a TextView in the row, sets its text and returns it so the caller can style it
	 * further. The id must name a TextView, or the cast fails.
	 */
	private TextView text(View row, int id, String value) {
		TextView view = (TextView) row.findViewById(id);
		view.setText(value);
		return view;
	}
}
