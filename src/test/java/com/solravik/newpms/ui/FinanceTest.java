/*
 * Exercises FinanceListActivity and its edit screen FinanceBusiActivity for list types 1 to 4,
 * after logging in as demo. open builds the list with a title and a type in its intent and waits
 * until the rows show the expected names. names reads each name from the RecyclerView holders.
 * After an edit screen saves, the list is reloaded by calling its onActivityResult with request
 * code 102. reloadUntil repeats that until a new adapter shows the expected names. The drag test
 * reads ItemTouchHelper's callback by reflection and plays a drag directly.
 */
package com.solravik.newpms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.EditText;
import android.widget.TextView;

import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.newpms.adapter.FinanceListAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The finance lists (payment methods, other consumption, income, expense), their order,
 * and adding, editing and deleting an item. Nothing starts FinanceListActivity: it gets the extras
 * its title and list type come from.
 */
@RunWith(RobolectricTestRunner.class)
public class FinanceTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		TestSupport.login("demo", "123456");
	}

	private static FinanceListActivity open(int type, String... names) throws Exception {
		// The title extra is what the header shows, as the first test checks.
		Intent intent = new Intent().putExtra("title", "设置").putExtra("type", type);
		final FinanceListActivity list = Robolectric.buildActivity(FinanceListActivity.class, intent).setup().get();
		// The match is exact and includes order, so an empty list or one in another order keeps
		// the wait going.
		TestSupport.waitFor(() -> names(list).equals(Arrays.asList(names)));
		return list;
	}

	private static List<String> names(FinanceListActivity list) {
		List<String> l = new ArrayList<>();
		// An adapter not yet set gives an empty list. A position without a bound holder adds null,
		// which reloadUntil treats as not laid out.
		for (int i = 0; list.adapter != null && i < list.adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder h = list.listView.findViewHolderForAdapterPosition(i);
			l.add(h == null ? null : ((FinanceListAdapter.ViewHolder) h).nameText.getText().toString());
		}
		return l;
	}

	/** Reloads the list (as on return from the edit screen) until it shows the names. */
	private static void reloadUntil(final FinanceListActivity list, String... names) throws Exception {
		// Holds the adapter shown before the reload. The list counts as having a new answer only
		// once its adapter object changes.
		final Object[] shown = { list.adapter };
		// Calls onActivityResult directly with 102, as the edit screen's return would, so the list
		// loads again.
		list.onActivityResult(102, 0, null);
		TestSupport.waitFor(() -> {
			List<String> now = names(list);
			if (list.adapter == shown[0] || now.contains(null)) {
				return false; // no new answer yet, or not laid out yet
			}
			shown[0] = list.adapter;
			if (!now.equals(Arrays.asList(names))) {
				// A new answer with other names sets off another reload, so the wait ends only on
				// the expected names.
				list.onActivityResult(102, 0, null);
			}
			return now.equals(Arrays.asList(names));
		});
	}

	/** The edit screen the list opens from a header button or row, with its name field set. */
	private static FinanceBusiActivity busi(FinanceListActivity list, String name) {
		// Builds the edit screen from the intent the list last started. A null name leaves the
		// loaded name as it is, which the edit and delete tests rely on.
		Intent intent = shadowOf(list).getNextStartedActivity();
		FinanceBusiActivity busi = Robolectric.buildActivity(FinanceBusiActivity.class, intent).setup().get();
		if (name != null) {
			((EditText) busi.findViewById(R.id.et_channel_name)).setText(name);
		}
		return busi;
	}

	private static void row(FinanceListActivity list, int i) {
		list.listView.findViewHolderForAdapterPosition(i).itemView.performClick();
	}

	private static void saved(final FinanceBusiActivity busi, String message) throws Exception {
		// A finished save closes the edit screen, shows its toast and sets result code 102, the
		// code the reload above is called with.
		TestSupport.waitFor(() -> busi.isFinishing());
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertEquals(102, shadowOf(busi).getResultCode());
	}

	@Test
	public void eachListShowsTheServersItems() throws Exception {
		FinanceListActivity list = open(1, "现金", "微信", "支付宝", "银行卡");
		assertEquals("设置", ((TextView) list.findViewById(R.id.tv_head_title)).getText().toString());
		open(2, "洗衣");
		open(3, "房费", "押金");
		open(4, "采购", "工资");
	}

	@Test
	public void dragReorderIsStoredByTheWholeDragsDirection() throws Exception {
		FinanceListActivity list = open(1, "现金", "微信", "支付宝", "银行卡");
		// The header button only shows a hint toast. The drag itself goes through the helper's
		// private mCallback, read by reflection.
		list.findViewById(R.id.tv_head_btn2).performClick();
		assertEquals("长按拖动排序哦～", ShadowToast.getTextOfLatestToast());
		Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
		f.setAccessible(true);
		ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) f.get(list.touchHelper);
		RecyclerView rv = list.listView;
		RecyclerView.ViewHolder cash = rv.findViewHolderForAdapterPosition(0);
		// Within one drag the first row moves down to position 2 and back up to 1, then the drag
		// ends. The stored order swaps only the first two rows.
		drag.onSelectedChanged(cash, ItemTouchHelper.ACTION_STATE_DRAG);
		drag.onMove(rv, cash, rv.findViewHolderForAdapterPosition(1));
		drag.onMove(rv, cash, rv.findViewHolderForAdapterPosition(2));
		drag.onMove(rv, cash, rv.findViewHolderForAdapterPosition(1)); // down two, back up one
		drag.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
		drag.clearView(rv, cash);
		// Idling runs what the drag's end posted. The loop then sleeps in 10 ms steps, at most 300
		// times (about 3 s), while the main looper stays idle, and leaves as soon as something is
		// posted to it.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 300 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10); // the sort's reply first: the app's requests share one HTTP client
		}
		reloadUntil(list, "微信", "现金", "支付宝", "银行卡");
	}

	@Test
	public void addIsStoredAndEmptyLongOrTakenNamesAreRefused() throws Exception {
		FinanceListActivity list = open(1, "现金", "微信", "支付宝", "银行卡");
		list.findViewById(R.id.tv_head_btn3).performClick();
		// An empty name and a 21-character name are both refused at once, before any wait.
		FinanceBusiActivity busi = busi(list, "");
		busi.findViewById(R.id.line_channel_add).performClick();
		assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) busi.findViewById(R.id.et_channel_name)).setText("一二三四五六七八九十一二三四五六七八九十一");
		busi.findViewById(R.id.line_channel_add).performClick();
		assertEquals("长度超限", ShadowToast.getTextOfLatestToast());
		((EditText) busi.findViewById(R.id.et_channel_name)).setText("微信");
		busi.findViewById(R.id.line_channel_add).performClick();
		TestSupport.waitFor(() -> "名称已存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(busi.isFinishing()); // an error keeps the screen open
		((EditText) busi.findViewById(R.id.et_channel_name)).setText("刷卡");
		busi.findViewById(R.id.line_channel_add).performClick();
		saved(busi, "添加成功");
		reloadUntil(list, "现金", "微信", "支付宝", "银行卡", "刷卡");

		// The same add flow works for list type 2.
		list = open(2, "洗衣");
		list.findViewById(R.id.tv_head_btn3).performClick();
		busi = busi(list, "停车");
		busi.findViewById(R.id.line_channel_add).performClick();
		saved(busi, "添加成功");
		reloadUntil(list, "洗衣", "停车");
	}

	@Test
	public void editRenamesOnlyTheHotelsOwnPaymentMethodsAndProjects() throws Exception {
		FinanceListActivity list = open(1, "现金", "微信", "支付宝", "银行卡");
		// Row 0 is a fixed payment method, and clicking it starts nothing. Row 3 opens with its
		// current name loaded.
		row(list, 0);
		assertNull(shadowOf(list).getNextStartedActivity()); // fixed method: locked
		row(list, 3);
		FinanceBusiActivity busi = busi(list, null);
		assertEquals("银行卡", ((EditText) busi.findViewById(R.id.et_channel_name)).getText().toString());
		((EditText) busi.findViewById(R.id.et_channel_name)).setText("银联卡");
		// Clicking line_channel_remark saves the rename, shown by the toast and result code
		// checked in saved.
		busi.findViewById(R.id.line_channel_remark).performClick();
		saved(busi, "修改成功");
		reloadUntil(list, "现金", "微信", "支付宝", "银联卡");

		// In list type 4 the first row can be renamed as well.
		list = open(4, "采购", "工资");
		row(list, 0);
		busi = busi(list, "采购费");
		busi.findViewById(R.id.line_channel_remark).performClick();
		saved(busi, "修改成功");
		reloadUntil(list, "采购费", "工资");
	}

	@Test
	public void deleteAfterConfirmRemovesTheItem() throws Exception {
		FinanceListActivity list = open(3, "房费", "押金");
		row(list, 1);
		FinanceBusiActivity busi = busi(list, null);
		// Delete asks for confirmation, and its negative button goes ahead. Idling the looper runs
		// the click's work before saved waits.
		busi.findViewById(R.id.line_channel_del).performClick();
		assertEquals("确定要删除吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		saved(busi, "删除成功");
		reloadUntil(list, "房费");

		// The same delete on the last payment method leaves the other three.
		list = open(1, "现金", "微信", "支付宝", "银行卡");
		row(list, 3);
		busi = busi(list, null);
		busi.findViewById(R.id.line_channel_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		saved(busi, "删除成功");
		reloadUntil(list, "现金", "微信", "支付宝");
	}
}
