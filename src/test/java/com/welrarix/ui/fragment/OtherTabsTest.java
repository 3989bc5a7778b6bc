package com.welrarix.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.welrarix.AppTestBase;
import com.welrarix.R;
import com.welrarix.service.BackgroundService;
import com.welrarix.ui.MainActivity;
import com.welrarix.ui.embed.AboutDialog;
import com.welrarix.ui.embed.WebViewActivity;
import com.welrarix.utils.FileCache;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import auction.AuctionServer;

public class OtherTabsTest extends AppTestBase {

	private MainActivity main;

	private void showTab(int tab) {
		if (main == null) {
			main = loginAsDemo();
			waitForNetwork();
		}
		main.findViewById(tab).performClick();
		waitForNetwork();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void newsPagesAppendAndATapShowsTheText() {
		showTab(R.id.main_tab2);
		ListView news = (ListView) main.findViewById(R.id.bulletin_list);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) news.getAdapter();
		assertEquals(20, adapter.getWrappedAdapter().getCount());
		assertEquals("泉州拍卖公告第23期", ((java.util.Map<?, ?>) adapter.getItem(0)).get("B"));
		main.findViewById(R.id.bulletin_refresh).performClick();
		waitForNetwork();
		assertEquals(20, ((HeaderViewListAdapter) news.getAdapter()).getWrappedAdapter().getCount());
		View footer = main.findViewById(R.id.list_footer_text);
		assertEquals(View.VISIBLE, ((View) footer.getParent()).getVisibility());
		footer.performClick();
		waitForNetwork();
		HeaderViewListAdapter more = (HeaderViewListAdapter) news.getAdapter();
		assertEquals(23, more.getWrappedAdapter().getCount());
		assertEquals(View.GONE, ((View) footer.getParent()).getVisibility());
		// a refresh after load-more brings back page 1, and load-more goes on from there
		main.findViewById(R.id.bulletin_refresh).performClick();
		waitForNetwork();
		assertEquals(20, ((HeaderViewListAdapter) news.getAdapter()).getWrappedAdapter().getCount());
		footer.performClick();
		waitForNetwork();
		assertEquals(23, ((HeaderViewListAdapter) news.getAdapter()).getWrappedAdapter().getCount());

		news.performItemClick(null, 0, 0);
		waitForNetwork();
		DialogFragment detail = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("detail");
		View view = detail.getView();
		assertEquals("泉州拍卖公告第23期", ((TextView) view.findViewById(R.id.bulletin_detail_title)).getText().toString());
		assertTrue(((TextView) view.findViewById(R.id.bulletin_detail_content)).getText().toString()
				.startsWith("泉州拍卖公告第23期："));
	}

	@Test
	public void loadMoreBeforeAnyNewsLoadsTheFirstPage() throws Exception {
		// as on a fresh start of the app, the news screen holds no page yet
		Field instance = BulletinFrag.class.getDeclaredField("frag");
		instance.setAccessible(true);
		instance.set(null, new BulletinFrag());
		main = loginAsDemo();
		waitForNetwork();
		server.stop();
		showTab(R.id.main_tab2);
		assertEquals("访问服务器失败", ShadowToast.getTextOfLatestToast());
		startService();
		main.findViewById(R.id.list_footer_text).performClick();
		waitForNetwork();
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) ((ListView) main.findViewById(R.id.bulletin_list)).getAdapter();
		assertEquals(20, adapter.getWrappedAdapter().getCount());
		assertEquals("泉州拍卖公告第23期", ((java.util.Map<?, ?>) adapter.getItem(0)).get("B"));
	}

	@Test
	public void cacheClearingFinishesAfterTheSettingsAreLeft() throws Exception {
		showTab(R.id.main_tab5);
		File cached = new FileCache(main).getFile("http://www.carsite.example/v/x/1/main1.jpg");
		Files.write(cached.toPath(), new byte[] { 1 });
		// the clearing waits until the user has cancelled the dialog and left for another tab
		List<Runnable> background = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		main.findViewById(R.id.setting_clearimgcache).performClick();
		ShadowDialog.getLatestDialog().cancel();
		main.findViewById(R.id.main_tab3).performClick();
		ShadowLooper.idleMainLooper();
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		background.forEach(Runnable::run);
		waitForNetwork();
		assertFalse(cached.exists());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
	}

	private void select(Spinner spinner, String value) {
		SpinnerAdapter adapter = spinner.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).equals(value)) {
				spinner.setSelection(i);
				waitFor(() -> spinner.getSelectedItem().equals(value));
				return;
			}
		}
		throw new AssertionError(value);
	}

	@Test
	public void searchFiltersSoldCarsAndATapOpensTheCarPage() {
		showTab(R.id.main_tab3);
		main.findViewById(R.id.search_ing).performClick();
		waitForNetwork();
		ListView results = (ListView) main.findViewById(R.id.search_list);
		assertEquals(3, results.getAdapter().getCount());

		select((Spinner) main.findViewById(R.id.search_years), "2014");
		select((Spinner) main.findViewById(R.id.search_exhausted), "1.6L");
		select((Spinner) main.findViewById(R.id.search_gearbox), "自动");
		((EditText) main.findViewById(R.id.search_brand)).setText("丰田");
		waitFor(() -> true);
		main.findViewById(R.id.search_ing).performClick();
		waitForNetwork();
		assertEquals(1, results.getAdapter().getCount());
		View row = results.getAdapter().getView(0, null, results);
		assertEquals("丰田 卡罗拉 1.6L 自动", ((TextView) row.findViewById(R.id.car_search_item1)).getText().toString());
		assertEquals("B2", ((TextView) row.findViewById(R.id.car_search_level)).getText().toString());
		assertEquals("72000", ((TextView) row.findViewById(R.id.car_search_item4)).getText().toString());
		results.performItemClick(null, 0, 0);
		WebViewActivity page = follow(main, WebViewActivity.class);
		assertEquals("http://www.usedcars.example/handle/phone/phone.aspx?id=2007",
				shadowOf((WebView) page.findViewById(R.id.report_webview)).getLastLoadedUrl());
	}

	@Test
	public void accountShowsTheTenFiguresAndRefreshes() {
		showTab(R.id.main_tab4);
		String[] expected = { "50000", "5000", "45000", "4800", "2", "1", "5", "2", "200", "500" };
		int[] ids = { R.id.account_value1, R.id.account_value2, R.id.account_value3, R.id.account_value4,
				R.id.account_value5, R.id.account_value6, R.id.account_value7, R.id.account_value8,
				R.id.account_value9, R.id.account_value10 };
		for (int i = 0; i < ids.length; i++) {
			assertEquals("account_value" + (i + 1), expected[i], text(ids[i]));
		}
		assertEquals("加载成功", ShadowToast.getTextOfLatestToast());
		// without the service the refresh shows the failure
		server.stop();
		main.findViewById(R.id.account_refresh).performClick();
		waitForNetwork();
		assertEquals("访问服务器失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void switchesAreKeptAndDriveTheService() {
		showTab(R.id.main_tab5);
		CheckBox push = (CheckBox) main.findViewById(R.id.setting_cb_ispush);
		CheckBox notify = (CheckBox) main.findViewById(R.id.setting_cb_isnotify);
		assertFalse(push.isChecked());
		assertTrue(notify.isChecked());
		push.performClick();
		notify.performClick();
		assertTrue(BackgroundService.background);
		assertFalse(BackgroundService.notify);
		showTab(R.id.main_tab1);
		showTab(R.id.main_tab5);
		assertTrue(((CheckBox) main.findViewById(R.id.setting_cb_ispush)).isChecked());
		assertFalse(((CheckBox) main.findViewById(R.id.setting_cb_isnotify)).isChecked());
	}

	@Test
	public void updateIsDownloadedAndInstalled() {
		showTab(R.id.main_tab5);
		main.findViewById(R.id.setting_update).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"carauction-1.1.apk");
		assertEquals(apk.getPath(), install.getData().getPath());
		assertTrue(apk.length() > 0);
	}

	@Test
	public void updateSentWithoutALengthIsDownloadedWhole() throws Exception {
		startService(dataWith("packageChunked\tfalse", "packageChunked\ttrue"));
		showTab(R.id.main_tab5);
		main.findViewById(R.id.setting_update).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"carauction-1.1.apk");
		assertEquals("update package 1.1\n".length() * 200, apk.length());
	}

	/** The stand-in's data with one text replaced. */
	private static String dataWith(String text, String replacement) throws Exception {
		File data = File.createTempFile("auction", ".tsv");
		String changed = new String(Files.readAllBytes(Paths.get(AuctionServer.DEFAULT_DATA)), StandardCharsets.UTF_8)
				.replace(text, replacement);
		Files.write(data.toPath(), changed.getBytes(StandardCharsets.UTF_8));
		return data.getPath();
	}

	@Test
	public void noNewerVersionShowsNoUpdate() throws Exception {
		startService(dataWith("version\t1.1", "version\t1.0"));
		showTab(R.id.main_tab5);
		main.findViewById(R.id.setting_update).performClick();
		waitForNetwork();
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cacheIsClearedAboutShownAndExitCloses() throws Exception {
		showTab(R.id.main_tab5);
		File cached = new FileCache(main).getFile("http://www.carsite.example/v/x/1/main1.jpg");
		Files.write(cached.toPath(), new byte[] { 1 });
		main.findViewById(R.id.setting_clearimgcache).performClick();
		waitForNetwork();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(cached.exists());

		main.findViewById(R.id.setting_about).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDialog && about.isShowing());
		about.findViewById(R.id.image_view_back).performClick();
		assertFalse(about.isShowing());

		main.findViewById(R.id.setting_exit).performClick();
		assertTrue(main.isFinishing());
	}
}
