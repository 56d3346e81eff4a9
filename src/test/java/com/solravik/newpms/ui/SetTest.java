/*
 * Covers the message, settings and password screens for the demo account, logged in before each
 * test. Lists come from the server, and pop-up editors check input before saving to the stub's
 * users table. Log-out is confirmed in a dialog and clears the stored token and password. A
 * password change is then enforced by the server on later logins.
 */
package com.solravik.newpms.ui;

import static com.solravik.newpms.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.pmsstub.Data;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Messages, settings (profile, edits, log out), change password. */
@RunWith(RobolectricTestRunner.class)
public class SetTest {

	/**
	 * Runs before every test, so each one begins with the server started and the demo user logged
	 * in.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		TestSupport.login("demo", "123456");
	}

	@Test
	public void messagesListBothKinds() throws Exception {
		final NewMsgActivity msg = Robolectric.buildActivity(NewMsgActivity.class).setup().get();
		final ListView orders = (ListView) msg.findViewById(R.id.lv_order);
		// The order list fills later, so the wait needs both an adapter and rows before anything
		// is counted.
		TestSupport.waitFor(() -> orders.getAdapter() != null && orders.getCount() > 0);
		assertEquals(2, ((ListView) msg.findViewById(R.id.lv_system)).getCount());
		msg.findViewById(R.id.rdi_order).performClick();
		TestSupport.waitFor(() -> msg.findViewById(R.id.line_order).getVisibility() == View.VISIBLE);
		// Builds row 0 through the adapter instead of reading a laid-out child, so it does not
		// depend on what the ListView has drawn.
		View row = orders.getAdapter().getView(0, null, orders);
		// Requires a check-in text, a part in parentheses and a night count ending in 晚.
		assertTrue(((TextView) row.findViewById(R.id.tv_msg_xiangxi)).getText().toString().matches(".*入住 .* \\(.*\\) \\d+晚"));
	}

	@Test
	public void profileEditsAndTheirChecks() throws Exception {
		final NewSetActivity set = Robolectric.buildActivity(NewSetActivity.class).setup().get();
		TestSupport.waitFor(() -> text(set, R.id.tv_set_contact).equals("张经理"));
		assertEquals("13800000001", text(set, R.id.tv_set_phone));

		set.findViewById(R.id.line_set_phone).performClick();
		// The editor is a popup window found through the application shadow; it is looked up again
		// after the contact tap below.
		View popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) popup.findViewById(R.id.et_edit_content)).setText("12345");
		popup.findViewById(R.id.tv_edit_sure).performClick();
		// Five digits fail the phone check, and the toast is there without waiting for the server.
		assertEquals("请输入正确手机号码", ShadowToast.getTextOfLatestToast());
		popup.findViewById(R.id.tv_edit_cancel).performClick();

		set.findViewById(R.id.line_set_contact).performClick();
		popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) popup.findViewById(R.id.et_edit_content)).setText("李经理");
		popup.findViewById(R.id.tv_edit_sure).performClick();
		TestSupport.waitFor(() -> text(set, R.id.tv_set_contact).equals("李经理"));
		// Checked in the stub's users row 1 as well as on screen, so the edit must have been saved
		// on the server.
		assertEquals("李经理", Data.byId("users", 1).getString("contact"));

		set.findViewById(R.id.line_set_modify).performClick();
		assertEquals(ModifyPwdActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logOutForgetsTheLogin() throws Exception {
		final NewSetActivity set = Robolectric.buildActivity(NewSetActivity.class).setup().get();
		TestSupport.waitFor(() -> text(set, R.id.tv_set_contact).equals("张经理"));
		set.findViewById(R.id.btn_set_out).performClick();
		// On this dialog the negative button is the one that confirms log-out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor(() -> set.isFinishing());
		assertEquals(NewLoginActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		// Both stored values read back as empty strings once logged out.
		assertEquals("", BaseFunction.GetToken(set));
		assertEquals("", BaseFunction.GetNewNowUserPwdAES(set));
	}

	@Test
	public void changedPasswordLogsIn() throws Exception {
		final ModifyPwdActivity pwd = Robolectric.buildActivity(ModifyPwdActivity.class).setup().get();
		set(pwd, R.id.et_mf_old_pwd, "123456");
		set(pwd, R.id.et_mf_new_pwd, "abcdef");
		set(pwd, R.id.et_mf_double_pwd, "abcdeg");
		pwd.findViewById(R.id.line_mf_sure).performClick();
		// The mismatch is caught before any request, so the toast is checked at once.
		assertEquals("确认密码不一致", ShadowToast.getTextOfLatestToast());
		set(pwd, R.id.et_mf_double_pwd, "abcdef");
		pwd.findViewById(R.id.line_mf_sure).performClick();
		TestSupport.waitFor(() -> pwd.isFinishing());
		// the login screen now offers the new password
		assertEquals("abcdef", BaseFunction.GetNewNowUserPwdAES(pwd));
		// The old password is now refused and the new one accepted, so the change reached the
		// server.
		assertNull(TestSupport.login("demo", "123456"));
		assertNotNull(TestSupport.login("demo", "abcdef"));
	}

	private static void set(ModifyPwdActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
