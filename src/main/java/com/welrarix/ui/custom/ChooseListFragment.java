/*
 * Shows a list of string maps in an untitled dialog and reports the tapped row's position to a
 * listener before closing. The nested Builder writes the list and listener straight into a
 * fragment it creates up front. show() then adds that fragment under the given tag. setDataList
 * has to be called before show, because onCreateView hands the list to the adapter.
 */
package com.welrarix.ui.custom;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.welrarix.R;
import com.welrarix.listener.OnChooseListListener;

import java.util.List;
import java.util.Map;

/**
 * 列表选择对话框，选中一行后回调其位置并关闭
 */
public class ChooseListFragment extends DialogFragment implements AdapterView.OnItemClickListener {
	private List<Map<String, String>> dataList;
	private OnChooseListListener mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.choose_area, container, false);
		ListView listView = (ListView) view.findViewById(R.id.choose_area_list);
		// Each row shows the map's B value as the title and C as the count; a map lacking a key
		// leaves that view empty.
		listView.setAdapter(new SimpleAdapter(getActivity(), dataList, R.layout.choose_area_listitem,
				new String[] { "B", "C" }, new int[] { R.id.area_listitem_title, R.id.area_listitem_num }));
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mListener != null) {
			// The position is the row's index in dataList, so the receiver finds the chosen map in
			// the same list it supplied.
			mListener.onChooseList(position);
		}
		// The dialog closes even when no listener was set.
		dismiss();
	}

	public static class Builder {
		private FragmentManager fm;
		private String tag;
		private ChooseListFragment frag = new ChooseListFragment();

		public Builder(FragmentManager fm, String tag) {
			this.fm = fm;
			this.tag = tag;
		}

		public Builder setDataList(List<Map<String, String>> dataList) {
			frag.dataList = dataList;
			return this;
		}

		public Builder setListener(OnChooseListListener listener) {
			frag.mListener = listener;
			return this;
		}

		public void show() {
			frag.show(fm, tag);
		}
	}
}
