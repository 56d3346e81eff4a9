/*
 * Runs the password reset on NewForgetActivity against the server TestSupport starts. Sending with
 * no phone is refused at once. Then the captcha code RoutesCore holds for
 * NewForgetActivity.captchaId and the SMS code it holds for the phone are typed in with a new
 * password twice. The screen then closes and starts the login screen, and a demo login with the
 * new password returns a result.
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

/** SMS code behind the captcha, new password. */
@RunWith(RobolectricTestRunner.class)
public class ForgetTest {

	@Test
	public void newPasswordAfterCaptchaAndSmsCode() throws Exception {
		TestSupport.server();
		final NewForgetActivity forget = Robolectric.buildActivity(NewForgetActivity.class).setup().get();
		forget.findViewById(R.id.btn_reg_send).performClick();
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());

		// Waits until the server holds a code for this captcha id before it is typed in.
		final String id = String.valueOf(NewForgetActivity.captchaId);
		TestSupport.waitFor(() -> RoutesCore.captchaCode(id) != null);
		set(forget, R.id.et_reg_phone, "13800000001");
		set(forget, R.id.et_reg_imgcode, RoutesCore.captchaCode(id));
		forget.findViewById(R.id.btn_reg_send).performClick();
		// The SMS code exists only after the send with a correct captcha code succeeds.
		TestSupport.waitFor(() -> RoutesCore.lastSmsCode("13800000001") != null);
		set(forget, R.id.et_reg_code, RoutesCore.lastSmsCode("13800000001"));
		set(forget, R.id.et_reg_pwd, "qwe789");
		set(forget, R.id.et_reg_pwd_again, "qwe789");
		forget.findViewById(R.id.line_reg_reg).performClick();
		TestSupport.waitFor(() -> forget.isFinishing());
		assertEquals(NewLoginActivity.class.getName(), shadowOf(forget).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(TestSupport.login("demo", "qwe789"));
	}

	private static void set(NewForgetActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
