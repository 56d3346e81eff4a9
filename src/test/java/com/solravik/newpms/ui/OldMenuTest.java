/*
 * Robolectric tests of the screens reached after an old-API login. `setUp` starts the stub server,
 * logs in through `OldLoginTest.login` and builds the room grid from the intent it returns. It
 * then waits until the grid's `statusAdapter` is set. The `open` helper takes the next started
 * intent from a screen, checks its target class and builds that activity, so each test walks the
 * app screen by screen. The tests cover the home menu and the building picker, the push setting,
 * logging out, the day's summary with its guest lists, and opening a news article.
 */
package com.solravik.newpms.ui;

import static com.solravik.newpms.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.newpms.util.BaseFunction;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Home menu and building, push setting, log out, summary, guest lists and news. */
@RunWith(RobolectricTestRunner.class)
public class OldMenuTest {

	/**
	 * The logged-in grid built in `setUp`; each test starts from a fresh one.
	 */
	private RoomStatusActivity grid;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		final RoomStatusActivity g = Robolectric.buildActivity(RoomStatusActivity.class,
				OldLoginTest.login("wangli", "123456")).setup().get();
		// A non-null `statusAdapter` is taken as the sign that the grid has loaded its data.
		TestSupport.waitFor(() -> g.statusAdapter != null);
		grid = g;
	}

	/**
	 * Consumes the screen's next started intent, so a second call sees the activity started after
	 * it.
	 */
	private static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	@Test
	public void menuOpensTheScreensAndThePickedBuildingsGrid() throws Exception {
		grid.findViewById(R.id.tv_rs_rooms_index).performClick();
		IndexActivity index = open(grid, IndexActivity.class);
		assertEquals("东楼", text(index, R.id.tv_index_loupan));
		index.findViewById(R.id.line_index_loupan).performClick();
		// Picking item 1 switches the building, changing both the label and `App.loupan_id` from
		// "1" to "2".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("西楼", text(index, R.id.tv_index_loupan));
		assertEquals("2", App.loupan_id);
		index.findViewById(R.id.line_index_news).performClick();
		assertEquals(NewsActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
		index.findViewById(R.id.line_index_set).performClick();
		assertEquals(SetActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
		index.findViewById(R.id.line_index_dingdan).performClick();
		// The orders entry is checked only by the `type` extra of the intent it starts.
		assertEquals("fangjia", shadowOf(index).getNextStartedActivity().getStringExtra("type"));
		index.findViewById(R.id.line_index_fangtai).performClick();
		// The grid opened after the switch shows the second building's rooms and statuses.
		final RoomStatusActivity west = open(index, RoomStatusActivity.class);
		TestSupport.waitFor(() -> west.statusAdapter != null);
		assertEquals("301\n标准间", text(west.roomsAdapter.getView(0, null, null), R.id.tv_rooms_item_roomname));
		assertEquals("周杰", west.listRoomStatus.get(1).getoDingName());
	}

	@Test
	public void pushSettingIsReadAndChanged() throws Exception {
		// `SetActivity` is built directly and relies on the login state left by `setUp`.
		final SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
		final CheckBox box = (CheckBox) set.findViewById(R.id.cb_set_jieshou);
		// The box becomes checked once the current push setting has been read.
		TestSupport.waitFor(() -> box.isChecked());
		// Toasts are reset so the wait sees only the toast raised by this click.
		ShadowToast.reset();
		box.performClick();
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("已关闭消息推送", ShadowToast.getTextOfLatestToast());
		// After turning push off, `BaseFunction.GetTips` reads back "1".
		assertEquals("1", BaseFunction.GetTips(set));
		final SetActivity again = Robolectric.buildActivity(SetActivity.class).setup().get();
		// A new settings screen rereads the setting, so the check waits until its `pDialog` has
		// closed.
		TestSupport.waitFor(() -> !again.pDialog.isShowing());
		assertFalse(((CheckBox) again.findViewById(R.id.cb_set_jieshou)).isChecked());
	}

	@Test
	public void logoutForgetsThePasswordAndOpensLogin() throws Exception {
		SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
		// Logging out forgets the stored password but keeps the account in the login field.
		set.findViewById(R.id.btn_set_zhuxiao).performClick();
		LoginActivity login = open(set, LoginActivity.class);
		assertEquals("", BaseFunction.GetNowUserPwdAES(login));
		assertEquals("wangli", ((EditText) login.findViewById(R.id.et_login_account)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.et_login_pwd)).getText().toString());
	}

	@Test
	public void summaryCountsTodayAndListsArrivalsAndCheckOuts() throws Exception {
		final NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
		// The checkout count is used as the sign that the summary has loaded; the other fields are
		// then checked without waiting.
		TestSupport.waitFor(() -> text(news, R.id.tv_news_tuifang).equals("今日退房1间"));
		assertEquals("今日到店1间", text(news, R.id.tv_news_daodian));
		// The date label must equal today's ISO date from `LocalDate.now`.
		assertEquals(LocalDate.now().toString(), text(news, R.id.tv_news_daodian_riqi));
		assertEquals(2, ((ListView) news.findViewById(R.id.list_news)).getAdapter().getCount());
		news.findViewById(R.id.line_news_daodian).performClick();
		// Arrivals and checkouts each open a `NewsContentActivity` listing one guest.
		assertGuest(open(news, NewsContentActivity.class), "刘洋", "晚到");
		news.findViewById(R.id.line_news_tuifang).performClick();
		assertGuest(open(news, NewsContentActivity.class), "王芳", "续住再议");
	}

	/**
	 * Waits for the list's adapter, then expects exactly one row whose room is "201", with the
	 * given name and remark.
	 */
	private static void assertGuest(final NewsContentActivity list, String name, String remark) throws Exception {
		final ListView rows = (ListView) list.findViewById(R.id.list_news_content);
		TestSupport.waitFor(() -> rows.getAdapter() != null);
		assertEquals(1, rows.getAdapter().getCount());
		// Renders row 0 fresh, with no view to recycle.
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(name, text(row, R.id.tv_nc_name));
		assertEquals("201", text(row, R.id.tv_nc_fangxing));
		assertEquals(remark, text(row, R.id.tv_nc_beizhu));
	}

	@Test
	public void aNewsRowOpensTheArticle() throws Exception {
		final NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
		final ListView rows = (ListView) news.findViewById(R.id.list_news);
		TestSupport.waitFor(() -> rows.getAdapter() != null);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("春节房价调整通知", text(row, R.id.tv_ni_title));
		row.findViewById(R.id.line_ni).performClick();
		final NewsContentActivity article = open(news, NewsContentActivity.class);
		TestSupport.waitFor(() -> text(article, R.id.tv_nc_biaoti).equals("春节房价调整通知"));
		assertTrue(text(article, R.id.tv_nc_neirong).contains("春节期间大床房价格上调"));
		// For an article the guest-list area is hidden.
		assertEquals(View.GONE, article.findViewById(R.id.line_news_content_list).getVisibility());
	}
}
