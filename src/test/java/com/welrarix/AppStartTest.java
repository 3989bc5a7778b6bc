package com.welrarix;

import static org.junit.Assert.assertNotNull;

import com.welrarix.ui.LoginActivity;

import org.junit.Test;

/** The app's start: the manifest's launcher activity shows the login form. */
public class AppStartTest extends AppTestBase {

	@Test
	public void launcherShowsLoginForm() {
		LoginActivity login = startApp();
		assertNotNull(login.findViewById(R.id.login_edit_accout));
		assertNotNull(login.findViewById(R.id.login_edit_pwd));
		assertNotNull(login.findViewById(R.id.login_cb_pwd));
		assertNotNull(login.findViewById(R.id.login_btn_ok));
	}
}
