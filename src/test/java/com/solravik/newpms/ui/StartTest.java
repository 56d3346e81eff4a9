/*
 * Checks start-up and the welcome screen. The application is the app's own class, with resources
 * and a push registration ID. The welcome buttons start login and registration, and back asks
 * before closing every open screen.
 */
package com.solravik.newpms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, welcome, quit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void appStartsWithPush() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		assertNotNull(App.getResource());
		// A non-empty registration ID shows the push library was set up when the application
		// started.
		assertFalse(JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication()).isEmpty());
	}

	@Test
	public void welcomeOpensLoginAndRegister() {
		NewIndexActivity index = Robolectric.buildActivity(NewIndexActivity.class).setup().get();
		index.findViewById(R.id.btn_index_login).performClick();
		assertEquals(NewLoginActivity.class.getName(),
				shadowOf(index).getNextStartedActivity().getComponent().getClassName());
		index.findViewById(R.id.btn_index_reg).performClick();
		assertEquals(NewRegActivity.class.getName(),
				shadowOf(index).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backAsksAndSureClosesEveryScreen() throws Exception {
		// A second screen is opened first, so the test can show that confirming quit finishes it
		// too, not just the screen that got the key.
		NewLoginActivity other = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
		NewIndexActivity index = Robolectric.buildActivity(NewIndexActivity.class).setup().get();
		index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// cancel keeps the screens
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The condition is already true, so this call serves only to wait before isFinishing is
		// checked.
		TestSupport.waitFor(() -> true);
		assertFalse(index.isFinishing());
		index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The negative button quits; the wait passes only once both activities are finishing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor(() -> index.isFinishing() && other.isFinishing());
	}
}
