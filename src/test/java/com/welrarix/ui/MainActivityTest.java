/*
 * Checks the main screen reached by logging in as the demo user. Each bottom tab puts its fragment
 * into the itemview_item1 container, and the options menu carries the settings item. The first
 * Back press asks about keeping push alive. Choosing push with don't-remind ticked finishes the
 * activity, sets the background flag and saves isPush. The next session's Back then needs a second
 * press to exit.
 */
package com.welrarix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;

import com.welrarix.AppTestBase;
import com.welrarix.R;
import com.welrarix.service.BackgroundService;
import com.welrarix.ui.fragment.AccountFrag;
import com.welrarix.ui.fragment.BulletinFrag;
import com.welrarix.ui.fragment.HomeFrag;
import com.welrarix.ui.fragment.SearchFrag;
import com.welrarix.ui.fragment.SettingFrag;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	private Fragment shown(MainActivity main) {
		// Waits until no network progress dialog shows before looking up the fragment the tab put
		// in place.
		waitForNetwork();
		return main.getSupportFragmentManager().findFragmentById(R.id.itemview_item1);
	}

	@Test
	public void bottomTabsSwitchFragments() {
		MainActivity main = loginAsDemo();
		assertTrue(shown(main) instanceof HomeFrag);
		main.findViewById(R.id.main_tab2).performClick();
		assertTrue(shown(main) instanceof BulletinFrag);
		main.findViewById(R.id.main_tab3).performClick();
		assertTrue(shown(main) instanceof SearchFrag);
		main.findViewById(R.id.main_tab4).performClick();
		assertTrue(shown(main) instanceof AccountFrag);
		main.findViewById(R.id.main_tab5).performClick();
		assertTrue(shown(main) instanceof SettingFrag);
		main.findViewById(R.id.main_tab1).performClick();
		assertTrue(shown(main) instanceof HomeFrag);
		RoboMenu menu = new RoboMenu(main);
		// onCreateOptionsMenu is called directly on a RoboMenu; true means the menu is to be
		// shown.
		assertTrue(main.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.menu_settings));
	}

	@Test
	public void backAsksAboutPushThenExitsOnSecondPress() {
		MainActivity main = loginAsDemo();
		waitForNetwork();
		main.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Ticks don't-remind, which the second session below relies on.
		dialog.findViewById(R.id.backpress_cb_remark).performClick();
		dialog.findViewById(R.id.backpress_btn_push).performClick();
		assertTrue(main.isFinishing());
		// The flag is static, so it can still be read after the activity has finished.
		assertTrue(BackgroundService.background);
		assertTrue(main.getSharedPreferences("SettingPreferences", 0).getBoolean("isPush", false));
		close(main);

		// don't-remind was ticked: Back now asks for a second press
		MainActivity next = loginAsDemo();
		waitForNetwork();
		next.onBackPressed();
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(next.isFinishing());
		next.onBackPressed();
		assertTrue(next.isFinishing());
	}
}
