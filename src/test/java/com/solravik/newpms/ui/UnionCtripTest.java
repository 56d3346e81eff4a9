/*
 * Covers the Ctrip channel: linking an account on hotel 2, binding and unbinding hotel 1's two
 * Ctrip hotels, and matching room types, whose rows show a review status. Screens are reached
 * through UnionScreens.click from the union index or the login form. Switches are flipped with
 * press(), so the screens treat each change as a user's tap. Each message is awaited with toast(),
 * which then clears it.
 */
package com.solravik.newpms.ui;

import static com.solravik.newpms.TestSupport.text;
import static com.solravik.newpms.ui.UnionScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Ctrip link, its hotels and room types. */
@RunWith(RobolectricTestRunner.class)
public class UnionCtripTest {

	@Test
	public void linkingACtripAccountOpensItsMenu() throws Exception {
		start("2");
		UnionLoginCtripActivity login = Robolectric.buildActivity(UnionLoginCtripActivity.class).setup().get();
		login.findViewById(R.id.tv_agreement).performClick();
		Dialog agreement = ShadowDialog.getLatestDialog();
		// The agreement dialog's content field must show the Ctrip agreement string.
		assertEquals(login.getString(R.string.agreement_ctrip), text(agreement.getWindow().getDecorView(), R.id.tv_agm_content));
		((EditText) login.findViewById(R.id.et_account)).setText("wh_ctrip");
		((EditText) login.findViewById(R.id.et_pwd)).setText("ctrip666");
		((CheckBox) login.findViewById(R.id.chb_agree)).setChecked(true);
		// With the account and password filled in and the agreement ticked, submit opens the Ctrip
		// menu.
		UnionChooseCtripActivity menu = click(login, R.id.line_submit);
		assertTrue(menu.jsonData.contains("\"ebookingid\":\"wh_ctrip\""));
		// For this newly linked account, the menu's second header button is hidden.
		assertEquals(View.GONE, menu.findViewById(R.id.tv_head_btn2).getVisibility());
		assertTrue(click(menu, R.id.line_union_hotel) instanceof UnionBindCtripHotelActivity);
		toast("无酒店，请先添加酒店"); // the account has none
	}

	@Test
	public void bindingCtripHotelsIsStored() throws Exception {
		start("1");
		UnionIndexActivity idx = index();
		UnionChooseCtripActivity menu = click(idx, idx.ctripImage);
		UnionBindCtripHotelActivity hotels = click(menu, R.id.line_union_hotel);
		// yuSwitch being checked is the sign that the hotel states have loaded.
		TestSupport.waitFor(() -> hotels.yuSwitch.isChecked());
		assertEquals("晴川客栈(携程现付)", text(hotels, R.id.tv_union_ctrip_name_xian));
		assertFalse(hotels.xianSwitch.isChecked());
		// Turning yuSwitch off asks for confirmation, and the negative button confirms the unbind.
		press(hotels.yuSwitch);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		toast("酒店解绑成功");
		// The menu is still open beneath the hotel screen, so its room-type row can be tapped
		// directly.
		click(menu, R.id.line_union_fangxing);
		toast("无房型，请先绑定酒店");
		// Turning xianSwitch on binds that hotel straight away, with no dialog.
		press(hotels.xianSwitch);
		toast("酒店绑定成功");

		// A fresh hotel screen shows the stored states.
		UnionBindCtripHotelActivity again = click(menu, R.id.line_union_hotel);
		TestSupport.waitFor(() -> again.xianSwitch.isChecked());
		assertFalse(again.yuSwitch.isChecked());
	}

	@Test
	public void matchingCtripRoomsIsStoredAndAwaitsReview() throws Exception {
		start("1");
		UnionIndexActivity idx = index();
		UnionBindCtripFxActivity fx = click(click(idx, idx.ctripImage), R.id.line_union_fangxing);
		LinearLayout rows = fx.roomListLayout;
		TestSupport.waitFor(() -> rows.getChildCount() == 1);
		View row = rows.getChildAt(0);
		assertEquals("携程大床房", text(row, R.id.tv_union_ctrip_fx_name));
		// The tv_union_ctrip_fx_yu marker is visible on this row.
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_union_ctrip_fx_yu).getVisibility());
		assertEquals("大床房", text(row, R.id.tv_union_yk_fx_name));
		assertEquals("房型面积与携程不符", text(row, R.id.tv_union_ctrip_status));
		// Unbinding this room type needs no confirmation.
		press((Switch) row.findViewById(R.id.swh_union_binder));
		toast("解绑成功");
		// The list is rebuilt, so the wait is for a new row object and a two-name list of unbound
		// room types.
		TestSupport.waitFor(() -> rows.getChildAt(0) != row && fx.unboundRoomTypeNameArray.length == 2);

		View free = rows.getChildAt(0);
		assertEquals("未绑定", text(free, R.id.tv_union_ctrip_status));
		Switch on = (Switch) free.findViewById(R.id.swh_union_binder);
		press(on);
		// With no room type chosen, the bind is refused and the switch is set back to off.
		toast("房型不能为空");
		assertFalse(on.isChecked());
		free.findViewById(R.id.tv_union_yk_fx_choose).performClick();
		// Chooses the second unbound name, 双床房.
		pick(1);
		press(on);
		toast("匹配成功");
		// The rebuilt row shows the chosen type with the status 审核中 rather than being simply
		// bound.
		TestSupport.waitFor(() -> rows.getChildAt(0) != free);
		assertEquals("双床房", text(rows.getChildAt(0), R.id.tv_union_yk_fx_name));
		assertEquals("审核中", text(rows.getChildAt(0), R.id.tv_union_ctrip_status));
	}
}
