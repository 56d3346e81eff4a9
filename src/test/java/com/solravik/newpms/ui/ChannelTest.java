/*
 * Tests the channel list, its edit screen and the colour picker against the server replacement,
 * moving between screens with FangxingTest's open, next and back and letting pending work finish
 * with FangxingTest.idle after each test. setUp starts and resets the server, logs in as demo and
 * opens the list, so every test begins on the same three seeded channels. Rows are read by
 * position through the RecyclerView's layout manager. Dragging is driven by synthetic touch
 * events, with the main looper advanced between them.
 */
package com.solravik.newpms.ui;

import static com.solravik.newpms.TestSupport.text;
import static com.solravik.newpms.ui.FangxingTest.back;
import static com.solravik.newpms.ui.FangxingTest.next;
import static com.solravik.newpms.ui.FangxingTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Booking channels (渠道设置), with the colour picker. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

	/**
	 * The list screen opened in setUp, whose result callbacks back delivers to.
	 */
	private ChannelActivity channels;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		TestSupport.login("demo", "123456");
		channels = openList();
	}

	@After
	public void settle() throws Exception {
		FangxingTest.idle();
	}

	private static ChannelActivity openList() throws Exception {
		ChannelActivity a = Robolectric.buildActivity(ChannelActivity.class).setup().get();
		// Rows exist only once the channel request is answered and the adapter has laid them out.
		TestSupport.waitFor(() -> a.recyclerView.getChildCount() > 0);
		return a;
	}

	@Test
	public void listsTheChannelsInOrder() {
		assertEquals("前台 携程 美团", names(channels));
		// The second row holds channel id 2 in blue.
		assertEquals("2", text(row(1), R.id.tv_channel_id));
		assertEquals("蓝色", text(row(1), R.id.tv_channel_color));
		// This head button only shows the drag hint.
		channels.findViewById(R.id.tv_head_btn2).performClick();
		assertEquals("长按拖动排序哦～", ShadowToast.getTextOfLatestToast());
	}

	/** Long-press 前台, drag it two rows down, then one back up: it ends second, on the server too. */
	@Test
	public void dragSortsByTheWholeDrag() throws Exception {
		View first = row(0);
		// x and y are the centre of the first row, and h its height, so the moves below are
		// measured in rows.
		float x = first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f, h = first.getHeight();
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Holding for a second after the press lets the long press fire and the drag begin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The touch goes down past two rows and then back to 0.7 of a row, so a result that only
		// followed the last step would differ.
		for (float dy : new float[] {0.2f, 1.2f, 2.2f, 2.2f, 0.7f, 0.7f}) {
			touch(MotionEvent.ACTION_MOVE, x, y + dy * h);
		}
		touch(MotionEvent.ACTION_UP, x, y + 0.7f * h);
		// Idling after release lets the drop settle and the new order be sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("携程 前台 美团", names(channels));
		FangxingTest.idle();
		// A freshly opened list reads the order back from the server.
		assertEquals("携程 前台 美团", names(openList()));
	}

	@Test
	public void addedChannelGetsItsNameAndColour() throws Exception {
		ChannelBusiActivity busi = open(channels, R.id.tv_head_btn3, ChannelBusiActivity.class);
		ShadowToast.reset();
		busi.findViewById(R.id.line_channel_add).performClick();
		((EditText) busi.findViewById(R.id.et_channel_name)).setText("去哪儿网去哪儿网去哪儿网去哪儿网去哪儿网网");
		busi.findViewById(R.id.line_channel_add).performClick();
		// The empty name and the overlong name are each refused with a toast, so two were shown.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("", ShadowToast.getTextOfLatestToast());
		((EditText) busi.findViewById(R.id.et_channel_name)).setText("去哪儿");
		// Place 6 of the colour list is the one named 紫色.
		pickColour(busi, 6);
		assertEquals("紫色", text(busi, R.id.tv_channel_color));
		busi.findViewById(R.id.line_channel_add).performClick();
		// back returns the edit screen's result to the list, which then reloads.
		back(channels, busi);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		TestSupport.waitFor(() -> names(channels).equals("前台 携程 美团 去哪儿"));
		assertEquals("紫色", text(row(3), R.id.tv_channel_color));
	}

	@Test
	public void editSavesNameAndColourAndCloses() throws Exception {
		ChannelBusiActivity busi = openRow(1);
		assertEquals("携程", text(busi, R.id.et_channel_name));
		((EditText) busi.findViewById(R.id.et_channel_name)).setText("携程旅行");
		// Place 0 is the red one, as the list shows afterwards.
		pickColour(busi, 0);
		busi.findViewById(R.id.line_channel_remark).performClick();
		back(channels, busi);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		TestSupport.waitFor(() -> names(channels).equals("前台 携程旅行 美团"));
		assertEquals("红色", text(row(1), R.id.tv_channel_color));
	}

	@Test
	public void onlyAChannelTheHotelAddedCanBeDeleted() throws Exception {
		ChannelBusiActivity busi = openRow(0);
		// The first channel cannot be deleted, and its name cannot be edited.
		assertEquals(View.GONE, busi.findViewById(R.id.line_channel_del).getVisibility());
		assertFalse(busi.findViewById(R.id.et_channel_name).isEnabled());
		busi = openRow(2);
		busi.findViewById(R.id.line_channel_del).performClick();
		// The negative button of the confirm dialog is the one that deletes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		back(channels, busi);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		TestSupport.waitFor(() -> names(channels).equals("前台 携程"));
	}

	private View row(int i) {
		// findViewByPosition returns null for a row that is not laid out.
		return channels.recyclerView.getLayoutManager().findViewByPosition(i);
	}

	private static String names(ChannelActivity a) {
		StringBuilder b = new StringBuilder();
		// Only laid-out rows are read, one name per position, joined by single spaces.
		for (int i = 0; i < a.recyclerView.getChildCount(); i++) {
			b.append(i == 0 ? "" : " ").append(text(a.recyclerView.getLayoutManager().findViewByPosition(i), R.id.tv_channel_name));
		}
		return b.toString();
	}

	private ChannelBusiActivity openRow(int i) {
		row(i).performClick();
		// next builds the edit screen from the intent the row click started.
		return next(channels, ChannelBusiActivity.class);
	}

	/** The colour picker, with the colour at place i of channel_color_name. */
	private void pickColour(ChannelBusiActivity busi, int i) throws Exception {
		// The colour screen is opened from the edit screen and its choice returned to it by back.
		ChannelColorActivity colours = open(busi, R.id.line_channel_change, ChannelColorActivity.class);
		LinearLayout list = (LinearLayout) colours.findViewById(R.id.line_channel_color_list);
		list.getChildAt(i).findViewById(R.id.line_channel_item).performClick();
		back(busi, colours);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Each event gets the current uptime, and 100 ms of looper time run after it so the drag
		// handling can move the rows.
		channels.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
