/*
 * Walks through registration on the stub server. An empty phone is refused, then a code is sent,
 * and the form is filled using the code the stub recorded for that phone. After submitting, the
 * screen finishes and starts the login screen, and the new credentials can log in.
 */
package com.solravik.newpms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.pmsstub.RoutesCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Register, then log in with the new account. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Test
	public void newAccountCanLogIn() throws Exception {
		TestSupport.server();
		final NewRegActivity reg = Robolectric.buildActivity(NewRegActivity.class).setup().get();
		reg.findViewById(R.id.btn_reg_send).performClick();
		// Asserted without waiting, so the empty-phone check gives its toast at once, unlike the
		// send below.
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());

		set(reg, R.id.et_reg_phone, "13712345678");
		reg.findViewById(R.id.btn_reg_send).performClick();
		TestSupport.waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		set(reg, R.id.et_reg_pwd, "abc123");
		set(reg, R.id.et_reg_name, "王五");
		set(reg, R.id.et_reg_hotel, "云水客栈");
		set(reg, R.id.et_reg_code, RoutesCore.lastSmsCode("13712345678"));
		reg.findViewById(R.id.line_reg_reg).performClick();
		TestSupport.waitFor(() -> reg.isFinishing());
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertEquals(NewLoginActivity.class.getName(),
				shadowOf(reg).getNextStartedActivity().getComponent().getClassName());

		// TestSupport.login answers non-null when the server accepts the credentials.
		assertNotNull(TestSupport.login("13712345678", "abc123"));
	}

	private static void set(NewRegActivity reg, int id, String text) {
		((EditText) reg.findViewById(id)).setText(text);
	}
}
