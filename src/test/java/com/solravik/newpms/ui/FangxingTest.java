/*
 * Drives the room-type and hotel screens under Robolectric. It covers the list reached from home,
 * switching and deleting hotels, adding, editing and deleting room types and their rooms, adding
 * and editing hotels, and the recycle bin of removed rooms. setUp logs in as demo, waits for home
 * to store the hotel list and opens the list through the home shortcut. Edit screens are built
 * from the intent the parent started, and back hands their result to the parent. idle waits for
 * the AsyncTask serial queue to drain and for no BaseActivity request to be running. It runs after
 * each test and after each return from an edit screen.
 */
package com.solravik.newpms.ui;

import static com.solravik.newpms.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.pmsstub.Data;

import java.util.concurrent.CountDownLatch;
import org.json.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Room types and hotels (Home → 客栈及房型), the recycle bin of removed rooms. */
@RunWith(RobolectricTestRunner.class)
public class FangxingTest {

	/**
	 * home is the screen built in setUp. fx is the room-type list currently open, and openList
	 * replaces it whenever it runs again.
	 */
	private NewHomeActivity home;
	private FangxingActivity fx;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		TestSupport.login("demo", "123456");
		home = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
		// The hotel popup and the current-hotel checks below need the list that home stores.
		TestSupport.waitFor(() -> !BaseFunction.GetCurHotelList(home).isEmpty());
		openList();
	}

	/** Lets the screens' requests end: the app's one HTTP client hangs on requests that overlap. */
	@After
	public void settle() throws Exception {
		idle();
	}

	static void idle() throws Exception {
		// Each round posts a marker task to the serial executor. Its latch reaching 0 means every
		// task queued before it has run, and the wait also requires that no request is running.
		// Three rounds also cover tasks queued while an earlier round ran.
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			TestSupport.waitFor(() -> done.getCount() == 0 && !requesting());
		}
	}

	/** Whether a request of BaseActivity's is on its way. */
	private static boolean requesting() {
		// Scans every live thread's stack for a frame whose class name begins with BaseActivity's
		// name followed by '$', that is, a class nested in BaseActivity. Any such frame counts as
		// a request in progress.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getClassName().startsWith(BaseActivity.class.getName() + "$")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Home → 客栈及房型: the list, then the hotel info (under the loading dialog). */
	private void openList() throws Exception {
		fx = open(home, R.id.line_home_fangxing, FangxingActivity.class);
		// Waits for at least one room-type row and for the latest dialog to be dismissed.
		// getLatestDialog is dereferenced directly, so the screen must have shown a dialog by
		// then.
		TestSupport.waitFor(() -> rows().getChildCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void listsTheRoomTypesWithPricesAndRooms() {
		assertEquals("晴川客栈", text(fx, R.id.tv_home_hotelname));
		// A row's name carries the type's room count in parentheses after the type name.
		assertEquals("大床房 (2间)", row(0));
		assertEquals("198", text(rows().getChildAt(1), R.id.tv_fangxing_jiage));
		// Each row lists its rooms in a nested view; the second room of the first type is 102.
		ViewGroup rooms = (ViewGroup) rows().getChildAt(0).findViewById(R.id.bam_fangxing_list);
		assertEquals("102", text(rooms.getChildAt(1), R.id.tv_fx_room_tv));
	}

	@Test
	public void switchingHotelListsItsRoomTypes() throws Exception {
		// Popup index 1 is the second hotel, whose first type has 2 rooms. The stored current id
		// and name follow the switch.
		pickHotel(1);
		TestSupport.waitFor(() -> row(0).equals("标准间 (2间)"));
		assertEquals("2", BaseFunction.GetCurHotelId(fx));
		assertEquals("望湖酒店", BaseFunction.GetCurHotelName(fx));
	}

	@Test
	public void aRefusedSwitchKeepsTheHotelOfTheListedTypes() throws Exception {
		// Hotel 2 is taken out of demo's hotel ids after login, so the switch is refused. The
		// header and the rows keep the first hotel.
		Data.find("users", "username", "demo").put("hotels", new JSONArray("[1]")); // 望湖酒店 taken from the account meanwhile
		pickHotel(1);
		TestSupport.waitFor(() -> "无权切换到该酒店".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("晴川客栈", text(fx, R.id.tv_home_hotelname));
		assertEquals("大床房 (2间)", row(0));
	}

	@Test
	public void deletingTheHotelMakesTheNextCurrentAndLaterSwitchesAreSaved() throws Exception {
		// Adds a third hotel, then deletes the current one by confirming with the negative button.
		// The list then shows the next hotel's types and name.
		addHotel("新客栈");
		fx.findViewById(R.id.line_fangxing_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor(() -> row(0).equals("标准间 (2间)"));
		assertEquals("望湖酒店", text(fx, R.id.tv_home_hotelname));
		// Popup index 1 now reaches the added hotel, which has no room types, so 0 rows remain.
		// Its name being current shows that the switch was stored.
		pickHotel(1);
		TestSupport.waitFor(() -> rows().getChildCount() == 0);
		assertEquals("新客栈", BaseFunction.GetCurHotelName(fx));
	}

	@Test
	public void addedRoomTypeIsListed() throws Exception {
		FangxingBusiActivity busi = open(fx, R.id.line_fangxing_add_new, FangxingBusiActivity.class);
		// Saving with an empty name is refused at once with a toast, which is checked without
		// waiting.
		busi.findViewById(R.id.line_fangxing_insert).performClick();
		assertEquals("房型名称不能为空", ShadowToast.getTextOfLatestToast());
		addType(busi, "家庭房", "301");
		// The new type becomes the third row, with one room and the 288 base price.
		TestSupport.waitFor(() -> rows().getChildCount() == 3);
		assertEquals("家庭房 (1间)", row(2));
		assertEquals("288", text(rows().getChildAt(2), R.id.tv_fangxing_jiage));
	}

	@Test
	public void editKeepsTheWeekdayPrices() throws Exception {
		// Opening type 1 loads its per-day prices into the edit fields. After the rename is saved
		// and the list reloads, reopening the type still shows 178 in et_price_zhouyi.
		FangxingBusiActivity busi = openType(1);
		assertEquals("178", text(busi, R.id.et_price_zhouyi));
		assertEquals("218", text(busi, R.id.et_price_zhouwu));
		((EditText) busi.findViewById(R.id.et_fangxing_mingcheng)).setText("双床标准间");
		busi.findViewById(R.id.line_fangxing_modify).performClick();
		back(fx, busi);
		TestSupport.waitFor(() -> row(1).equals("双床标准间 (2间)"));
		assertEquals("178", text(openType(1), R.id.et_price_zhouyi));
	}

	@Test
	public void roomTypeIsDeletedOnceItHasNoRooms() throws Exception {
		FangxingBusiActivity busi = openType(0);
		// The first type still has rooms, so the delete is refused with a toast and its screen
		// stays open.
		delete(busi);
		TestSupport.waitFor(() -> "请先删除该房型下的所有房间".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(busi.isFinishing());
		// A type with no room (room null) is added and then deleted as row 2. back hands the
		// result over, and the list drops back to 2 rows.
		addType(open(fx, R.id.line_fangxing_add_new, FangxingBusiActivity.class), "家庭房", null);
		TestSupport.waitFor(() -> rows().getChildCount() == 3);
		delete(busi = openType(2));
		back(fx, busi);
		TestSupport.waitFor(() -> rows().getChildCount() == 2);
	}

	@Test
	public void removedRoomGoesToTheRecycleBinButNotWhileBooked() throws Exception {
		// A third type with room 301 is added, so both type 1 and the new type have a last room to
		// remove.
		addType(open(fx, R.id.line_fangxing_add_new, FangxingBusiActivity.class), "家庭房", "301");
		TestSupport.waitFor(() -> rows().getChildCount() == 3);
		ShadowToast.reset();
		// For each type the last room row is removed and the type is saved. Type 1's last room,
		// 202, has an unfinished order, so that save is refused, while room 301 is removed.
		for (int type : new int[] {1, 2}) {
			FangxingBusiActivity busi = openType(type);
			LinearLayout rooms = (LinearLayout) busi.findViewById(R.id.line_fangxing_rooms);
			rooms.getChildAt(rooms.getChildCount() - 1).findViewById(R.id.line_fx_room_del).performClick();
			busi.findViewById(R.id.line_fangxing_modify).performClick();
			TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
			assertEquals(type == 1 ? "房间202有未完成的订单，不能删除" : "修改成功", ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
		// The bin already held one room, so removing 301 makes two. A bin row shows the room
		// number followed by the type name.
		LinearLayout bin = (LinearLayout) Robolectric.buildActivity(FangxingRecycleActivity.class).setup().get()
				.findViewById(R.id.line_fx_recycle_list);
		TestSupport.waitFor(() -> bin.getChildCount() == 2);
		assertEquals("301家庭房", text(bin.getChildAt(1), R.id.tv_fx_recycle_roomno));
	}

	@Test
	public void addingAHotelPutsItInTheHotelList() throws Exception {
		// An empty name and then an empty type are each refused at once with their toasts.
		// addHotel then completes the hotel with type index 0.
		KezhanBusiActivity kz = open(fx, R.id.tv_fangxing_add_kezhan, KezhanBusiActivity.class);
		kz.findViewById(R.id.line_fangxing_insert).performClick();
		assertEquals("客栈名称不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) kz.findViewById(R.id.et_kezhan_name)).setText("新客栈");
		kz.findViewById(R.id.line_fangxing_insert).performClick();
		assertEquals("客栈类型不能为空", ShadowToast.getTextOfLatestToast());
		addHotel("新客栈");
		// The hotel popup now lists 3 hotels, while the first hotel stays current.
		assertEquals(3, ((ListView) fx.popupWindowHotel.getContentView().findViewById(R.id.lv_popup)).getCount());
		assertEquals("晴川客栈", BaseFunction.GetCurHotelName(fx));
	}

	@Test
	public void editingTheHotelRenamesItAndKeepsTheType() throws Exception {
		// Renames the hotel, picks type index 3, saves and returns. The header shows the new name
		// at once, and after the list reopens, the edit screen shows the chosen type.
		KezhanBusiActivity kz = open(fx, R.id.tv_fangxing_modify_kezhan, KezhanBusiActivity.class);
		assertEquals("晴川客栈", text(kz, R.id.et_kezhan_name));
		((EditText) kz.findViewById(R.id.et_kezhan_name)).setText("晴川山居");
		kz.findViewById(R.id.tv_kezhan_type).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		kz.findViewById(R.id.line_fangxing_modify).performClick();
		back(fx, kz);
		assertEquals("晴川山居", text(fx, R.id.tv_home_hotelname));
		openList();
		assertEquals("公寓", text(open(fx, R.id.tv_fangxing_modify_kezhan, KezhanBusiActivity.class), R.id.tv_kezhan_type));
	}

	@Test
	public void restoredRoomJoinsTheChosenRoomType() throws Exception {
		// The bin starts with one room. Restoring it opens a room-type dialog where item 0 picks
		// the first type. After the empty view appears, that type counts 2 + 1 = 3 rooms.
		FangxingRecycleActivity screen = Robolectric.buildActivity(FangxingRecycleActivity.class).setup().get();
		LinearLayout bin = (LinearLayout) screen.findViewById(R.id.line_fx_recycle_list);
		TestSupport.waitFor(() -> bin.getChildCount() == 1);
		assertEquals("203双床房", text(bin.getChildAt(0), R.id.tv_fx_recycle_roomno));
		bin.getChildAt(0).findViewById(R.id.tv_fx_recycle_reback).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestSupport.waitFor(() -> screen.findViewById(R.id.ind_none).getVisibility() == View.VISIBLE);
		assertEquals("恢复成功", ShadowToast.getTextOfLatestToast());
		openList();
		assertEquals("大床房 (3间)", row(0));
	}

	// ---- helpers ----

	/** Clicks the view and builds the screen it starts with the intent the app sent. */
	static <T extends Activity> T open(Activity from, int id, Class<T> type) {
		from.findViewById(id).performClick();
		return next(from, type);
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Fails unless the last started intent targets the expected class. It then builds the
		// screen from that same intent, so its extras are the ones the app sent.
		android.content.Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the child to close, hands its result to the caller and lets the caller reload. */
	static void back(Activity from, Activity child) throws Exception {
		// The child's own intent is passed as the request, so the parent receives the child's
		// result code and data. idle then waits for the reload the parent starts.
		TestSupport.waitFor(child::isFinishing);
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	private LinearLayout rows() {
		// The container of room-type rows, one child per type.
		return (LinearLayout) fx.findViewById(R.id.line_fangxing_all);
	}

	private String row(int i) {
		return text(rows().getChildAt(i), R.id.tv_fangxing_name);
	}

	private FangxingBusiActivity openType(int i) {
		rows().getChildAt(i).findViewById(R.id.line_fangxing_item).performClick();
		return next(fx, FangxingBusiActivity.class);
	}

	private void pickHotel(int i) {
		fx.findViewById(R.id.tv_home_hotelname).performClick();
		ListView list = (ListView) fx.popupWindowHotel.getContentView().findViewById(R.id.lv_popup);
		// The popup's rows are laid out first, because getChildAt finds no child in a list that
		// has not been laid out.
		shadowOf(list).populateItems();
		list.getChildAt(i).findViewById(R.id.tv_popup_item).performClick();
	}

	/** 288 a night, 328 on Saturdays, one room or none. */
	private void addType(FangxingBusiActivity busi, String name, String room) throws Exception {
		((EditText) busi.findViewById(R.id.et_fangxing_mingcheng)).setText(name);
		((EditText) busi.findViewById(R.id.et_price_mengshi)).setText("288");
		busi.findViewById(R.id.chk_fangxing_diff).performClick();
		((EditText) busi.findViewById(R.id.et_price_zhouliu)).setText("328");
		// With a room number, one room row is added and numbered; with null the type is saved
		// without rooms.
		if (room != null) {
			busi.findViewById(R.id.tv_fx_add_room).performClick();
			LinearLayout rooms = (LinearLayout) busi.findViewById(R.id.line_fangxing_rooms);
			((EditText) rooms.getChildAt(0).findViewById(R.id.et_fx_room_no)).setText(room);
		}
		busi.findViewById(R.id.line_fangxing_insert).performClick();
		back(fx, busi);
	}

	private void delete(FangxingBusiActivity busi) {
		busi.findViewById(R.id.line_fangxing_del).performClick();
		// In these confirmation dialogs the negative button is the one that goes ahead with the
		// deletion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	/** 客栈/民宿, then back to the list with the new hotel list. */
	private void addHotel(String name) throws Exception {
		KezhanBusiActivity kz = open(fx, R.id.tv_fangxing_add_kezhan, KezhanBusiActivity.class);
		((EditText) kz.findViewById(R.id.et_kezhan_name)).setText(name);
		kz.findViewById(R.id.tv_kezhan_type).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		kz.findViewById(R.id.line_fangxing_insert).performClick();
		back(fx, kz);
	}
}
