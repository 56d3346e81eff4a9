/*
 * Robolectric tests that drive the login screen against the stub server that `setUp` starts
 * through `TestSupport.server` before every test. The static `login` helper fills in the account
 * and password, clicks the login button, then polls until the screen either starts another
 * activity or shows a toast. It returns the started intent, or null when a toast ended the wait.
 * The tests cover a successful login, failures, the forced-update dialog and the back-key quit
 * dialog. `OldMenuTest` reuses `login` to reach the room grid, and the last test checks the
 * server's sign check directly through `HttpManager`.
 */
package com.solravik.newpms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.pmsstub.Data;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in (old API), update check, quit; the old API's sign. */
@RunWith(RobolectricTestRunner.class)
public class OldLoginTest {

	@Before
	public void setUp() {
		TestSupport.server();
	}

	/** Logs in on the old login screen; returns the screen it opens, or null. */
	static Intent login(String account, String password) throws Exception {
		// Builds a fresh login screen, fully set up, and hands it to the overload below.
		return login(Robolectric.buildActivity(LoginActivity.class).setup().get(), account, password);
	}

	static Intent login(final LoginActivity login, String account, String password) throws Exception {
		// Clearing toasts first means the wait can only be ended by a toast from this attempt; a
		// toast left over from an earlier failure would otherwise end it at once and return null.
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.et_login_account)).setText(account);
		((EditText) login.findViewById(R.id.et_login_pwd)).setText(password);
		login.findViewById(R.id.btn_login_login).performClick();
		// A one-slot array lets the lambda store the intent, because a lambda can't assign a local
		// variable.
		final Intent[] next = new Intent[1];
		// `getNextStartedActivity` removes the intent it returns, so the intent is kept the moment
		// it is seen; success is an activity start and failure is a toast.
		TestSupport.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
				|| ShadowToast.getLatestToast() != null);
		return next[0];
	}

	@Test
	public void loginOpensTheGridAndKeepsTheUser() throws Exception {
		Intent next = login("wangli", "123456");
		// Valid credentials lead to the room grid and fill in `App`'s current user and building.
		assertEquals(RoomStatusActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("王丽", App.nowUser.getUser_name());
		assertEquals("1", App.loupan_id);
		// A second login screen shows the account already filled in, and `BaseFunction` reads back
		// the stored password, so login saved both.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("wangli", ((EditText) again.findViewById(R.id.et_login_account)).getText().toString());
		assertEquals("123456", BaseFunction.GetNowUserPwdAES(again));
	}

	@Test
	public void wrongPasswordShowsTheServersMessageEveryTimeWithProgress() throws Exception {
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A wrong password gives null, and the toast is the `login_failed` text, a colon, then the
		// server's message.
		assertNull(login(screen, "wangli", "000000"));
		assertEquals(screen.getString(R.string.login_failed) + ":用户名或密码错误", ShadowToast.getTextOfLatestToast());
		// A repeated attempt shows a progress dialog that closes once the reply arrives.
		screen.findViewById(R.id.btn_login_login).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		TestSupport.waitFor(() -> !progress.isShowing());
		// An empty account is refused with the local validation message.
		assertNull(login(screen, "", "123456"));
		assertEquals(screen.getString(R.string.valid_account_empty), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newerVersionAsksAndForcedCancelQuits() throws Exception {
		// The stub's update record is changed before the screen is built, so the check made when
		// the login screen starts sees a newer, forced version.
		Data.object("update").put("version", "2.0").put("force", "yes");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1. 修复已知问题\n2. 优化房态显示", shadowOf(dialog).getMessage().toString());
		// Cancelling a forced update finishes the login screen.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor(() -> login.isFinishing());
	}

	@Test
	public void backOnTheGridAsksAndQuitsEveryScreen() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The grid is started with the intent that `login` returned, as a real login would start
		// it.
		final Activity grid = Robolectric.buildActivity(RoomStatusActivity.class, login(login, "wangli", "123456")).setup().get();
		grid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The positive button keeps the grid open. The negative button below finishes both the
		// grid and the login screen under it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(grid.isFinishing());
		grid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor(() -> grid.isFinishing() && login.isFinishing());
	}

	@Test
	public void aWrongSignIsRefused() throws Exception {
		// Builds the `tipsGet` action map and signs it; with a matching sign the reply's `msg` is
		// "0".
		Map<String, String> map = HttpManager.GetActionMap(null, "tipsGet");
		map.put("user_id", "1");
		map.put("sign", HttpManager.getSign(map));
		assertEquals("0", new JSONObject(HttpManager.postRequest("https://pms.example/manage/mobilepms.jsp", map)).getString("msg"));
		// Changing a field after signing makes the sign stale, so the server answers `type` false
		// with its sign-error message.
		map.put("user_id", "2");
		JSONObject reply = new JSONObject(HttpManager.postRequest("https://pms.example/manage/mobilepms.jsp", map));
		assertEquals(false, reply.getBoolean("type"));
		assertEquals("签名错误", reply.getString("msg"));
	}
}
