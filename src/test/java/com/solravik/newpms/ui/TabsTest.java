/*
 * Drives the tab host through its three tabs in order and checks each screen against the server's
 * data, then presses Back and confirms the quit dialog. open() reads the intent stored under a tab
 * tag, resolves its component class and builds that activity, so the home, message and settings
 * activities exist only as this test builds them. The closing wait holds only once the tab host
 * and each of the three activities it built report finishing.
 */
package com.solravik.newpms.ui;

import static com.solravik.newpms.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The three tabs open their screens with the server's data; Back on the tabs quits every
 * screen. Robolectric's TabHost keeps the tabs' intents without starting them; the test starts
 * each as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	@Test
	public void tabsShowTheServersDataAndBackQuits() throws Exception {
		TestSupport.server();
		// The value returned by login is passed as the intent the tab host is built with, so the
		// host starts logged in as demo.
		final PmsTabActivity tabs = Robolectric.buildActivity(PmsTabActivity.class,
				TestSupport.login("demo", "123456")).setup().get();

		// Tag "1" holds the home screen's intent; tags "2" and "3" hold the message and settings
		// screens.
		final Activity home = open(tabs, "1");
		assertTrue(home instanceof NewHomeActivity);
		// The home counts load asynchronously, so this field is polled until it reads 2. The other
		// home fields are then read once.
		TestSupport.waitFor(() -> text(home, R.id.tv_home_yudao).equals("2"));
		assertEquals("2", text(home, R.id.tv_home_zaidian));
		assertEquals("1", text(home, R.id.tv_home_lidian));
		assertEquals("晴川客栈", text(home, R.id.tv_home_hotelname));

		final Activity msg = open(tabs, "2");
		assertTrue(msg instanceof NewMsgActivity);
		// Waits until the system message list has two entries.
		TestSupport.waitFor(() -> ((ListView) msg.findViewById(R.id.lv_system)).getCount() == 2);

		final Activity set = open(tabs, "3");
		assertTrue(set instanceof NewSetActivity);
		TestSupport.waitFor(() -> text(set, R.id.tv_set_contact).equals("张经理"));

		// Back is sent straight to the tab host's onKeyDown, so the key does not reach a tab's own
		// screen.
		tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// In this quit dialog the negative button is the one that quits, as the wait below
		// requires.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor(() -> tabs.isFinishing() && home.isFinishing() && msg.isFinishing() && set.isFinishing());
	}

	private static Activity open(PmsTabActivity tabs, String tag) throws Exception {
		// Takes the shadow of the TabHost, finds the TabSpec with this tag, then uses the spec's
		// shadow to read the intent the tab holds.
		Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		// asSubclass throws if the named class is not an Activity. setup() moves the new activity
		// through create, start and resume with the tab's intent.
		return (Activity) Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

}
