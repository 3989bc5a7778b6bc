package com.welrarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import auction.AuctionServer;

import com.welrarix.ui.LoginActivity;
import com.welrarix.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Starts the web service stand-in for each test and drives the app from its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected AuctionServer server;
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void startService() throws Exception {
		startService(AuctionServer.DEFAULT_DATA);
	}

	protected void startService(String dataFile) throws Exception {
		if (server != null) {
			server.stop();
		}
		server = new AuctionServer(0, dataFile);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void stopAll() {
		for (int i = started.size() - 1; i >= 0; i--) {
			ActivityController<?> controller = started.get(i);
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		ShadowLooper.idleMainLooper();
		server.stop();
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts an activity as the system would: created, started, resumed and visible. */
	protected <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		return controller.get();
	}

	/** Closes an activity as the system would when it leaves the screen for good. */
	protected void close(Activity activity) {
		for (ActivityController<?> controller : started) {
			if (controller.get() == activity && !activity.isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until no progress dialog of a network call is showing. */
	protected static void waitForNetwork() {
		waitFor(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog instanceof ProgressDialog && dialog.isShowing()) {
					return false;
				}
			}
			return true;
		});
	}

	/** Starts the activity that the given one asked for last. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return launch(type, next);
	}

	/** The app's start: the manifest's launcher activity. */
	protected LoginActivity startApp() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
		return launch(LoginActivity.class, launcher);
	}

	/** Fills in the login form and presses the button; runs until the reply is handled. */
	protected void submitLogin(LoginActivity login, String name, String pwd, boolean remember) {
		((EditText) login.findViewById(R.id.login_edit_accout)).setText(name);
		((EditText) login.findViewById(R.id.login_edit_pwd)).setText(pwd);
		((CheckBox) login.findViewById(R.id.login_cb_pwd)).setChecked(remember);
		login.findViewById(R.id.login_btn_ok).performClick();
		waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
	}

	/** Logs in as the data's demo user from the app's start and opens the main screen. */
	protected MainActivity loginAsDemo() {
		LoginActivity login = startApp();
		submitLogin(login, "demo", "123456", false);
		return follow(login, MainActivity.class);
	}

	/** Runs the main looper until the condition holds, for at most 30 seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			// the fake clock follows the real one, so delayed messages and frames come due
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
