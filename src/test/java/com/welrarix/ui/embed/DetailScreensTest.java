/*
 * Opens each detail screen from a row of a home tab and checks the figures, photo pages and report
 * links that the local service's data yields. The bid tests walk from the auction detail to the
 * bid form, its input checks, the notice with its fee and total, and the service's reply. They
 * then read the stored price back from the service directly. openFromHome keeps the main screen in
 * a field, so later calls in one test reuse the same login.
 */
package com.welrarix.ui.embed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrarix.AppTestBase;
import com.welrarix.R;
import com.welrarix.ui.MainActivity;
import com.welrarix.webservice.WebServiceTools;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DetailScreensTest extends AppTestBase {

	/**
	 * JUnit makes a new instance for each test, so each test logs in once, on its first
	 * openFromHome.
	 */
	private MainActivity main;

	/** Logs in (once), shows a home tab and taps one of its rows. */
	private <T extends Activity> T openFromHome(int tab, int list, int position, Class<T> screen) {
		if (main == null) {
			main = loginAsDemo();
			waitForNetwork();
		}
		main.findViewById(tab).performClick();
		waitForNetwork();
		((ListView) main.findViewById(list)).performItemClick(null, position, position);
		// follow asserts that the tap asked for this screen class and then launches it with that
		// intent.
		T detail = follow(main, screen);
		waitForNetwork();
		return detail;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The report button opens the web page of the given address. */
	private void assertReport(Activity screen, int button, String url) {
		screen.findViewById(button).performClick();
		WebViewActivity report = follow(screen, WebViewActivity.class);
		// Reads the address the report screen's WebView last loaded, which is the url extra it was
		// given.
		assertEquals(url, shadowOf((WebView) report.findViewById(R.id.report_webview)).getLastLoadedUrl());
	}

	@Test
	public void auctionDetailShowsFieldsPhotosCountdownAndReport() {
		DetailActivity detail = openFromHome(R.id.home_tab1, R.id.auction_list, 0, DetailActivity.class);
		assertEquals("2001", text(detail, R.id.home_detail_carid));
		assertEquals("本田 飞度 1.5L 自动", text(detail, R.id.home_detail_carinfo));
		assertEquals("6.2万公里", text(detail, R.id.home_detail_miles));
		assertEquals("B", text(detail, R.id.home_detail_level1));
		// Level letter B is drawn in Color.BLUE.
		assertEquals(Color.BLUE, ((TextView) detail.findViewById(R.id.home_detail_level1)).getCurrentTextColor());
		// eight standard photos and the car's two extras, a dot each
		ViewPager pager = (ViewPager) detail.findViewById(R.id.home_detail_image);
		assertEquals(10, pager.getAdapter().getCount());
		assertEquals(10, ((LinearLayout) detail.findViewById(R.id.ll_page)).getChildCount());
		assertEquals("左前45度", text(detail, R.id.tv_title));
		ImageView first = (ImageView) pager.getChildAt(0);
		// Waits until the first photo no longer shows the downloading drawable, that is, until its
		// image has arrived.
		waitFor(() -> shadowOf(first.getDrawable()).getCreatedFromResId() != R.drawable.downloading);
		// The tenth page is the last extra photo, and its caption is shown in tv_title.
		pager.setCurrentItem(9);
		assertEquals("内饰细节", text(detail, R.id.tv_title));

		assertReport(detail, R.id.home_detail_report, "http://www.autotrade.example/handle/phone/phone.aspx?id=2001");
		// car 2001 ends 20 s after the service's start: the countdown stops bidding
		assertTrue(detail.findViewById(R.id.home_detail_bid).isEnabled());
		waitFor(() -> !detail.findViewById(R.id.home_detail_bid).isEnabled());
		assertEquals("00", text(detail, R.id.home_detail_second));
	}

	@Test
	public void bidGoesThroughTheNoticeAndBecomesTopPrice() {
		DetailActivity detail = openFromHome(R.id.home_tab1, R.id.auction_list, 1, DetailActivity.class);
		detail.findViewById(R.id.home_detail_bid).performClick();
		DetailBidActivity bid = follow(detail, DetailBidActivity.class);
		assertEquals("别克 英朗 1.5L 手动", text(bid, R.id.embed_bid_carinfo));
		EditText price = (EditText) bid.findViewById(R.id.embed_bid_price);
		View button = bid.findViewById(R.id.embed_bid_biding);
		button.performClick();
		// An empty price is refused on the field itself, before any network call.
		assertEquals("请填写内容", price.getError().toString());
		price.setText("62050");
		button.performClick();
		// 62050 % 100 = 50, so the price is refused as not a multiple of 100.
		assertEquals("出价必须是100的整数倍", price.getError().toString());

		price.setText("62000");
		button.performClick();
		waitForNetwork();
		DialogFragment notice = (DialogFragment) bid.getSupportFragmentManager().findFragmentByTag("legal");
		View view = notice.getView();
		assertEquals("竞买须知", ((TextView) view.findViewById(R.id.legal_detail_title)).getText().toString());
		// The fee is 3% of the bid, 62000 × 0.03 = 1860, and the total is 62000 + 1860 = 63860,
		// each shown with comma grouping.
		assertEquals("62,000", ((TextView) view.findViewById(R.id.legal_bidmoney)).getText().toString());
		assertEquals("1,860", ((TextView) view.findViewById(R.id.legal_feemoney)).getText().toString());
		assertEquals("63,860", ((TextView) view.findViewById(R.id.legal_totalmoney)).getText().toString());
		// no bid until the notice is ticked as agreed
		view.findViewById(R.id.legal_btn_confirm).performClick();
		waitForNetwork();
		assertEquals("请先勾选同意以上须知", ShadowToast.getTextOfLatestToast());
		// The notice stays open after the refused confirm.
		assertTrue(notice.isAdded());
		// Tapping the notice text ticks the agreement.
		view.findViewById(R.id.legal_detail_content).performClick();
		view.findViewById(R.id.legal_btn_confirm).performClick();
		waitForNetwork();
		assertEquals("出价成功", ShadowToast.getTextOfLatestToast());
		assertTrue(bid.isFinishing());

		List<BasicNameValuePair> car = new ArrayList<>();
		car.add(new BasicNameValuePair("id", "2003"));
		// The car opened from row 1 is 2003. Its bid info from the service carries 62000 in field
		// A, so the bid reached the service.
		assertTrue(WebServiceTools.invokeService(car, "GetBidInfo").msg.contains("\"A\":\"62000\""));
	}

	/** Enters a price, asks for the notice and returns its fee. */
	private DialogFragment notice(DetailBidActivity bid, String price) {
		((EditText) bid.findViewById(R.id.embed_bid_price)).setText(price);
		// Pressing bid with a valid price opens the notice under the tag legal once the network
		// call returns.
		bid.findViewById(R.id.embed_bid_biding).performClick();
		waitForNetwork();
		return (DialogFragment) bid.getSupportFragmentManager().findFragmentByTag("legal");
	}

	private static String fee(DialogFragment notice) {
		return ((TextView) notice.getView().findViewById(R.id.legal_feemoney)).getText().toString();
	}

	@Test
	public void feeIsKeptWithinTheChargesAndALowBidIsRefused() {
		DetailActivity detail = openFromHome(R.id.home_tab1, R.id.auction_list, 1, DetailActivity.class);
		detail.findViewById(R.id.home_detail_bid).performClick();
		DetailBidActivity bid = follow(detail, DetailBidActivity.class);
		// 3% of 400000 is 12000, above the maximum charge of 9000
		DialogFragment high = notice(bid, "400000");
		assertEquals("9,000", fee(high));
		// Cancel closes only the notice, so the bid form stays open for the next price.
		high.getView().findViewById(R.id.legal_btn_cancel).performClick();
		// Removing the fragment happens after the click returns, so the test waits for it.
		waitFor(() -> !high.isAdded());
		assertFalse(bid.isFinishing());
		// 3% of 30000 is 900, below the minimum charge of 1500
		DialogFragment low = notice(bid, "30000");
		assertEquals("1,500", fee(low));
		low.getView().findViewById(R.id.legal_detail_content).performClick();
		low.getView().findViewById(R.id.legal_btn_confirm).performClick();
		waitForNetwork();
		// 30000 passes the form's checks, but the service refuses it as below the car's current
		// top price of 61500 and says so in the toast.
		assertEquals("出价失败：出价须高于当前最高价61500元", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void previewDealAndRecordScreensShowTheirFigures() {
		PreDetailActivity preview = openFromHome(R.id.home_tab4, R.id.preshow_list, 0, PreDetailActivity.class);
		// The start time only has to be filled, whatever its value.
		assertNotEquals("", text(preview, R.id.home_predetail_starttime));
		// Eight dots means only the standard photos; the deal screen's nine means one extra photo.
		assertEquals(8, ((LinearLayout) preview.findViewById(R.id.ll_page_pre)).getChildCount());
		assertEquals("左前45度", text(preview, R.id.tv_title_pre));
		close(preview);

		DoneDetailActivity deal = openFromHome(R.id.home_tab3, R.id.done_list, 0, DoneDetailActivity.class);
		// The deal price is shown with comma grouping and a 元 suffix.
		assertEquals("72,000元", text(deal, R.id.home_donedetail_turnover));
		assertEquals(9, ((LinearLayout) deal.findViewById(R.id.ll_page_done)).getChildCount());
		// The record screen's report, checked below, uses another host than the auction and deal
		// screens.
		assertReport(deal, R.id.home_donedetail_report, "http://www.autotrade.example/handle/phone/phone.aspx?id=2007");

		RecordDetailActivity record = openFromHome(R.id.home_tab2, R.id.record_list, 0, RecordDetailActivity.class);
		assertEquals("2002", text(record, R.id.rdetail_value0));
		assertEquals("C3", text(record, R.id.rdetail_value3));
		assertEquals("自驾", text(record, R.id.rdetail_value4));
		assertEquals("黑色", text(record, R.id.rdetail_value5));
		assertEquals("1200", text(record, R.id.rdetail_value6));
		assertEquals("53000", text(record, R.id.rdetail_value7));
		assertEquals("53000", text(record, R.id.rdetail_value8));
		assertEquals("拍卖中", text(record, R.id.rdetail_text_state));
		// Tapping the price opens a BidDetail dialog listing the car's bids: two here, with 53000
		// in the first row.
		record.findViewById(R.id.rdetail_value7).performClick();
		waitForNetwork();
		DialogFragment bids = (DialogFragment) record.getSupportFragmentManager().findFragmentByTag("BidDetail");
		ListView rows = (ListView) bids.getView().findViewById(R.id.detaillist_list);
		assertEquals(2, rows.getAdapter().getCount());
		// getView gets no recycled row, so the adapter builds a fresh one to read.
		View newest = rows.getAdapter().getView(0, null, rows);
		assertEquals("53000", ((TextView) newest.findViewById(R.id.twoitem_1)).getText().toString());
		assertReport(record, R.id.rdetail_report, "http://www.auction-host.example/handle/phone/phone.aspx?id=2002");
	}
}
