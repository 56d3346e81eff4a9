/*
 * Checks login against the stub server: TestSupport.login returns the next screen's intent on
 * success and null when login is refused, with the refusal shown as a toast. A successful login
 * leaves the user name, the current hotel id and name, and a token in BaseFunction's storage.
 */
package com.solravik.newpms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.newpms.util.BaseFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Application context used to read what login stored.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Each test starts its own server before logging in.
		TestSupport.server();
	}

	@Test
	public void rightPasswordOpensTabsAndKeepsTheLogin() throws Exception {
		Intent next = TestSupport.login("demo", "123456");
		assertEquals(PmsTabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("demo", BaseFunction.GetNewNowUserName(app));
		assertEquals("1", BaseFunction.GetCurHotelId(app));
		assertEquals("晴川客栈", BaseFunction.GetCurHotelName(app));
		// Only checks that a token was stored, not its value.
		assertEquals(false, BaseFunction.GetToken(app).isEmpty());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		assertNull(TestSupport.login("demo", "000000"));
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyAccountIsRefused() throws Exception {
		assertNull(TestSupport.login("", "123456"));
		// An empty account is refused with the app's own string resource, not a message from the
		// server.
		assertEquals(app.getString(R.string.valid_account_empty), ShadowToast.getTextOfLatestToast());
	}
}
