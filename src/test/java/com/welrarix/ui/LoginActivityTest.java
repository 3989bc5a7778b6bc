/*
 * Drives the login screen against the local service. A right password with remember ticked stores
 * the user's id, name and maximum charge, opens the main screen and refills both fields on the
 * next start. A wrong password shows the service's error text, keeps the form and starts nothing.
 */
package com.welrarix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;

import com.welrarix.AppTestBase;
import com.welrarix.R;
import com.welrarix.utils.Constant;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void loginOpensMainScreenAndIsRememberedNextTime() {
		LoginActivity login = startApp();
		submitLogin(login, "demo", "123456", true);
		assertTrue(login.isFinishing());
		// The demo user's id and maximum charge come from the service's data: 1001 and 9000.
		assertEquals("1001", Constant.TEMP_ID);
		assertEquals("demo", Constant.TEMP_NAME);
		assertEquals("9000", login.getSharedPreferences("LoginPreferences", 0).getString("MaximumCharge", ""));
		follow(login, MainActivity.class);
		close(login);

		// startApp builds a new LoginActivity, so the filled fields can only come from what the
		// first one saved.
		LoginActivity again = startApp();
		assertEquals("demo", ((EditText) again.findViewById(R.id.login_edit_accout)).getText().toString());
		assertEquals("123456", ((EditText) again.findViewById(R.id.login_edit_pwd)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.login_cb_pwd)).isChecked());
	}

	@Test
	public void wrongPasswordShowsServiceErrorAndKeepsForm() {
		LoginActivity login = startApp();
		submitLogin(login, "demo", "wrong", false);
		assertEquals("错误信息 :用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// No activity was started, so the app stays on the form.
		assertNull(shadowOf(login).getNextStartedActivity());
		close(login);

		// without the remember box only the name comes back
		LoginActivity again = startApp();
		assertEquals("demo", ((EditText) again.findViewById(R.id.login_edit_accout)).getText().toString());
		assertEquals("", ((EditText) again.findViewById(R.id.login_edit_pwd)).getText().toString());
	}
}
