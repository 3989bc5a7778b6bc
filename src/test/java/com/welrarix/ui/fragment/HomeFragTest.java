package com.welrarix.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrarix.AppTestBase;
import com.welrarix.R;
import com.welrarix.service.BackgroundService;
import com.welrarix.ui.MainActivity;
import com.welrarix.ui.embed.DetailActivity;
import com.welrarix.ui.embed.DoneDetailActivity;
import com.welrarix.ui.embed.PreDetailActivity;
import com.welrarix.ui.embed.RecordDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

public class HomeFragTest extends AppTestBase {

	private MainActivity main;

	private MainActivity home() {
		main = loginAsDemo();
		waitForNetwork();
		return main;
	}

	private ListView list(int id) {
		return (ListView) main.findViewById(id);
	}

	private TextView cell(ListView list, int position, int id) {
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@SuppressWarnings("unchecked")
	private String key(ListView list, int position, String key) {
		return ((java.util.Map<String, String>) list.getAdapter().getItem(position)).get(key);
	}

	private int position(ListView list, String car) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (car.equals(key(list, i, "A"))) {
				return i;
			}
		}
		return -1;
	}

	@Test
	// a tall screen lays out all three rows, so the rows after the ending one are drawn in its pass
	@Config(qualifiers = "h640dp")
	public void auctionsSortedByEndWithCountPhotoAndCountdown() {
		home();
		ListView auctions = list(R.id.auction_list);
		assertEquals(3, auctions.getAdapter().getCount());
		assertEquals("当前在线车辆3辆", ((TextView) main.findViewById(R.id.home_carnum)).getText().toString());
		assertEquals("2001", key(auctions, 0, "A"));
		assertEquals("2003", key(auctions, 1, "A"));
		assertEquals("2002", key(auctions, 2, "A"));
		TextView level1 = cell(auctions, 1, R.id.home_listitem_level1);
		assertEquals("A", level1.getText().toString());
		assertEquals(Color.BLUE, level1.getCurrentTextColor());
		assertTrue(cell(auctions, 1, R.id.home_listitem_time).getText().toString().matches("0\\d:\\d\\d:\\d\\d"));
		// the row's photo replaces the placeholder
		assertEquals("http://www.auto-market.example/v/qz2015/2001/main1.jpg", key(auctions, 0, "H"));
		ImageView photo = (ImageView) auctions.getChildAt(0).findViewById(R.id.home_listitem_photo);
		waitFor(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.downloading);
		// the service is started
		Intent service = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
		// car 2001 ends 20 s after the service's start: its row leaves the list
		waitFor(() -> auctions.getAdapter().getCount() == 2);
		assertEquals("2003", key(auctions, 0, "A"));
	}

	@Test
	public void areaPickIsStoredShownAndReloads() {
		home();
		// the bid history of area 10000 is loaded before the pick
		main.findViewById(R.id.home_tab2).performClick();
		waitForNetwork();
		assertEquals(5, list(R.id.record_list).getAdapter().getCount());
		main.findViewById(R.id.home_tab1).performClick();
		main.findViewById(R.id.home_locate).performClick();
		waitForNetwork();
		DialogFragment chooser = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("area");
		ListView areas = (ListView) chooser.getView().findViewById(R.id.choose_area_list);
		assertEquals(3, areas.getAdapter().getCount());
		assertEquals("厦门", cell(areas, 1, R.id.area_listitem_title).getText().toString());
		assertEquals("1", cell(areas, 1, R.id.area_listitem_num).getText().toString());
		areas.performItemClick(null, 1, 1);
		waitForNetwork();
		assertEquals("厦门", ((Button) main.findViewById(R.id.home_locate)).getText().toString());
		assertEquals("10001", main.getSharedPreferences("share_local", 0).getString("local_code", ""));
		ListView auctions = list(R.id.auction_list);
		assertEquals(1, auctions.getAdapter().getCount());
		assertEquals("2004", key(auctions, 0, "A"));
		// the loaded tab is fetched again for the new area, where demo has no bids
		main.findViewById(R.id.home_tab2).performClick();
		waitForNetwork();
		assertEquals(0, list(R.id.record_list).getAdapter().getCount());
	}

	@Test
	public void aReplyAfterTheScreenIsClosedIsDropped() {
		home();
		main.findViewById(R.id.home_tab3).performClick();
		// the deals reply is handled after the main screen is gone, and must not throw
		close(main);
		waitForNetwork();
	}

	@Test
	public void otherTabsShowTheirRowsAndOpenDetails() {
		home();
		main.findViewById(R.id.home_tab2).performClick();
		waitForNetwork();
		ListView records = list(R.id.record_list);
		assertEquals(5, records.getAdapter().getCount());
		assertEquals("2002", key(records, 0, "A"));
		assertEquals("53000", cell(records, 0, R.id.home_listitem_bid_turnovermoney).getText().toString());
		assertEquals("53000", cell(records, 0, R.id.home_listitem_bid_myturnovermoney).getText().toString());
		assertEquals("拍卖中", cell(records, 0, R.id.home_listitem_bid_status).getText().toString());
		records.performItemClick(null, 0, 0);
		Intent record = shadowOf(main).getNextStartedActivity();
		assertEquals(RecordDetailActivity.class.getName(), record.getComponent().getClassName());
		assertEquals("53000", record.getStringExtra("H"));

		main.findViewById(R.id.home_tab3).performClick();
		waitForNetwork();
		ListView deals = list(R.id.done_list);
		assertEquals(2, deals.getAdapter().getCount());
		assertEquals("72000", cell(deals, 0, R.id.home_listitem_bid_turnovermoney).getText().toString());
		assertEquals("已成交", cell(deals, 0, R.id.home_listitem_bid_status).getText().toString());
		assertEquals(View.GONE, cell(deals, 0, R.id.home_listitem_bid_myturnovermoney).getVisibility());
		deals.performItemClick(null, 0, 0);
		Intent deal = shadowOf(main).getNextStartedActivity();
		assertEquals(DoneDetailActivity.class.getName(), deal.getComponent().getClassName());
		assertEquals("72000", deal.getStringArrayExtra("value")[4]);

		main.findViewById(R.id.home_tab4).performClick();
		waitForNetwork();
		ListView previews = list(R.id.preshow_list);
		int last = previews.getAdapter().getCount() - 1;
		assertEquals("2006", key(previews, last, "A"));
		assertEquals("开始时间", cell(previews, last, R.id.home_listitem_remaintime).getText().toString());
		previews.performItemClick(null, last, last);
		Intent preview = shadowOf(main).getNextStartedActivity();
		assertEquals(PreDetailActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals("http://www.auto-market.example/v/qz2012/2006", preview.getStringArrayExtra("value")[6]);

		main.findViewById(R.id.home_tab1).performClick();
		list(R.id.auction_list).performItemClick(null, 0, 0);
		Intent auction = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), auction.getComponent().getClassName());
		assertEquals("2001", auction.getStringArrayExtra("value")[0]);
	}

	@Test
	public void swipeSelectsTheNextTab() {
		home();
		View pages = main.findViewById(R.id.home_items);
		long t = SystemClock.uptimeMillis();
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 102, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 104, 0));
		waitForNetwork();
		assertFalse(main.findViewById(R.id.home_tab2).isEnabled());
		assertTrue(main.findViewById(R.id.home_tab1).isEnabled());
		assertEquals(5, list(R.id.record_list).getAdapter().getCount());
	}

	@Test
	public void backgroundServiceInsertsNewCarInEndOrderAndNotifies() {
		home();
		ListView auctions = list(R.id.auction_list);
		assertEquals(-1, position(auctions, "2005"));
		// car 2005 comes on auction 8 s after the service's start, after the list loaded
		long comesOn = System.currentTimeMillis() + 9000;
		waitFor(() -> System.currentTimeMillis() > comesOn);
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class,
				shadowOf(main.getApplication()).getNextStartedService()).create();
		try {
			TextView count = (TextView) main.findViewById(R.id.home_carnum);
			waitFor(() -> position(auctions, "2005") >= 0
					&& count.getText().toString().equals("当前在线车辆" + auctions.getAdapter().getCount() + "辆"));
			// between the cars that end before and after it
			assertEquals(position(auctions, "2003") + 1, position(auctions, "2005"));
			assertEquals(position(auctions, "2005") + 1, position(auctions, "2002"));
			NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(1, shadowOf(nm).getAllNotifications().size());
			assertEquals("新上线1辆车", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
		} finally {
			service.destroy();
		}
	}
}
