/*
 * Exercises the union index and the 青芒果 channel: channel icons that follow the chosen hotel,
 * linking an account from the home screen through the form checks, binding the hotel, and matching
 * room types. icon() reads the resource each ImageView's drawable was created from, which is how
 * the tests see link state. Channel screens are opened with UnionScreens.click. Rebuilt data is
 * detected by polling for a new array object in the screen's fields.
 */
package com.solravik.newpms.ui;

import static com.solravik.newpms.TestSupport.text;
import static com.solravik.newpms.ui.UnionScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.newpms.util.BaseFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** 联盟主页 and the 青芒果 link, its hotel and room types. */
@RunWith(RobolectricTestRunner.class)
public class UnionTest {

	/**
	 * Compares by resource id, so only drawables set from a resource give a matching value.
	 */
	private static int icon(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theLinkStateFollowsTheChosenHotel() throws Exception {
		start("1");
		// Two hotels are saved so that the hotel popup has a second entry to switch to.
		BaseFunction.SaveCurHotelList(RuntimeEnvironment.getApplication(), // as the home screen keeps it
				"[{\"id\":\"1\",\"hotelname\":\"晴川客栈\"},{\"id\":\"2\",\"hotelname\":\"望湖酒店\"}]");
		UnionIndexActivity idx = index();
		assertEquals(R.drawable.union_solravik_binder, icon(idx.qmgImage));
		assertEquals(R.drawable.union_ctrip_binder, icon(idx.ctripImage));
		assertEquals(R.drawable.union_aby_binder, icon(idx.abyImage));
		// With hotel 1 linked, the 青芒果 image opens the channel menu carrying the account qc_qmg.
		assertTrue(((UnionChooseActivity) click(idx, idx.qmgImage)).jsonData.contains("\"ebookingid\":\"qc_qmg\""));

		idx.hotelNameView.performClick();
		ListView hotels = (ListView) idx.hotelPopup.getContentView().findViewById(R.id.lv_popup);
		// The row is built from the popup list's adapter, and its item view is clicked directly to
		// switch to the second hotel.
		hotels.getAdapter().getView(1, null, hotels).findViewById(R.id.tv_popup_item).performClick();
		toast("已切换到望湖酒店");
		// The Airbnb icon turning to its unbound form is the sign that hotel 2's states have
		// loaded.
		TestSupport.waitFor(() -> icon(idx.abyImage) == R.drawable.union_aby_nobinder);
		assertEquals(R.drawable.union_solravik_nobinder, icon(idx.qmgImage));
		assertEquals(R.drawable.union_ctrip_nobinder, icon(idx.ctripImage));
		assertEquals("2", BaseFunction.GetCurHotelId(idx));
		// For an unlinked channel, the same image opens the login form.
		assertTrue(click(idx, idx.qmgImage) instanceof UnionLoginQmgActivity);

		// A server error (not HTTP 200) is reported, and the hotel stays as it was.
		failing("", () -> {
			// This runs while requests fail, so the switch back to hotel 1 is reported as a
			// failure.
			hotels.getAdapter().getView(0, null, hotels).findViewById(R.id.tv_popup_item).performClick();
			toast(idx.getString(R.string.request_failed));
		});
		assertEquals("2", BaseFunction.GetCurHotelId(idx));
		assertEquals("望湖酒店", idx.hotelNameView.getText().toString());
		hotels.getAdapter().getView(0, null, hotels).findViewById(R.id.tv_popup_item).performClick(); // and it can be picked again
		toast("已切换到晴川客栈");
		// The saved hotel id follows the successful switch.
		assertEquals("1", BaseFunction.GetCurHotelId(idx));
	}

	@Test
	public void linkingAQmgAccountFromHomeChecksTheFormAndTheServer() throws Exception {
		start("2");
		// The union index is reached from the home screen's zhilian row, so the load wait that
		// index() does is repeated here.
		UnionIndexActivity idx = click(Robolectric.buildActivity(NewHomeActivity.class).setup().get(), R.id.line_home_zhilian);
		TestSupport.waitFor(() -> idx.abyImage.hasOnClickListeners());
		UnionLoginQmgActivity login = click(idx, idx.qmgImage);
		login.findViewById(R.id.tv_agreement).performClick();
		Dialog agreement = ShadowDialog.getLatestDialog();
		assertEquals(login.getString(R.string.agreement_title_qmg), text(agreement.getWindow().getDecorView(), R.id.tv_agm_title));
		agreement.findViewById(R.id.line_agm_close).performClick();
		// The close row dismisses the agreement dialog.
		assertFalse(agreement.isShowing());

		View submit = login.findViewById(R.id.line_submit);
		// The form is checked in order: account, then password, then the agreement, each with its
		// own toast, before anything reaches the server.
		submit.performClick();
		toast(login.getString(R.string.valid_account_empty));
		((EditText) login.findViewById(R.id.et_account)).setText("wh_qmg");
		submit.performClick();
		toast(login.getString(R.string.valid_pwd_empty));
		((EditText) login.findViewById(R.id.et_pwd)).setText("qmg000");
		submit.performClick();
		toast("需同意协议");
		((CheckBox) login.findViewById(R.id.chb_agree)).setChecked(true);
		submit.performClick();
		// The wrong password qmg000 passes the form checks and is rejected by the server.
		toast("账号或密码错误");
		((EditText) login.findViewById(R.id.et_pwd)).setText("qmg666");
		UnionChooseActivity menu = click(login, submit);
		assertTrue(menu.jsonData.contains("\"ebookingid\":\"wh_qmg\""));
		click(menu, R.id.line_union_hotel);
		toast("无酒店，请先添加酒店"); // the account has none
	}

	@Test
	public void unbindingAndBindingTheQmgHotel() throws Exception {
		start("1");
		UnionIndexActivity idx = index();
		UnionChooseActivity menu = click(idx, idx.qmgImage);
		menu.findViewById(R.id.tv_head_btn2).performClick();
		// Switching accounts is refused while a hotel is still bound.
		toast("切换账号，请先解绑酒店！");
		UnionBindQmgHotelActivity hotel = click(menu, R.id.line_union_hotel);
		Switch bound = hotel.bindSwitch;
		TestSupport.waitFor(() -> bound.isChecked() && hotel.hotelNames.length == 2);
		assertEquals("晴川客栈(青芒果)", text(hotel, R.id.tv_qmg_hotel_name));
		assertEquals("晴川客栈", text(hotel, R.id.tv_yk_hotel_name));

		// The array object is kept so that a reload can be recognised by identity.
		String[] loaded = hotel.hotelNames;
		press(bound);
		// The unbind goes ahead on the dialog's negative button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		toast("解绑成功");
		TestSupport.waitFor(() -> hotel.hotelNames != loaded); // reloaded
		menu.findViewById(R.id.line_union_fangxing).performClick();
		toast("暂无绑定酒店，请先绑定酒店！");
		// Once no hotel is bound, the same header button opens the login form.
		assertTrue(click(menu, R.id.tv_head_btn2) instanceof UnionLoginQmgActivity);

		press(bound);
		toast("酒店不能为空");
		// With no hotel chosen, the bind is refused and the switch returns to off.
		assertFalse(bound.isChecked());
		hotel.chooseHotelView.performClick();
		// Chooses the second hotel, which later reads back as 晴川客栈二店.
		pick(1);
		String[] unbound = hotel.hotelNames;
		press(bound);
		toast("绑定成功");
		TestSupport.waitFor(() -> hotel.hotelNames != unbound);
		ShadowAlertDialog.reset();
		hotel.hotelNameView.performClick(); // bound: the name no longer picks another hotel
		// Reset beforehand, so a null here shows the tap opened no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		UnionBindQmgHotelActivity again = click(menu, R.id.line_union_hotel);
		TestSupport.waitFor(() -> again.bindSwitch.isChecked());
		// A fresh screen shows the stored binding with the chosen hotel's name.
		assertEquals("晴川客栈二店(青芒果)", text(again, R.id.tv_qmg_hotel_name));
	}

	@Test
	public void matchingQmgRoomTypesIsStored() throws Exception {
		start("1");
		UnionIndexActivity idx = index();
		UnionChooseActivity menu = click(idx, idx.qmgImage);
		UnionBindQmgFxActivity fx = click(menu, R.id.line_union_fangxing);
		// Two OTA room type names are the sign that the list has loaded. The first row is bound
		// and the second is not.
		TestSupport.waitFor(() -> fx.otaRoomTypeNames.length == 2);
		View big = fx.listContainer.getChildAt(0), twin = fx.listContainer.getChildAt(1);
		assertEquals("青芒果大床房", text(big, R.id.tv_qmg_hotel_name));
		assertTrue(((Switch) big.findViewById(R.id.swh_union_binder)).isChecked());
		Switch twinSwitch = (Switch) twin.findViewById(R.id.swh_union_binder);
		press(twinSwitch);
		// With no local room type chosen, the bind is refused and the switch is turned back off.
		toast("房型不能为空");
		assertFalse(twinSwitch.isChecked());
		twin.findViewById(R.id.tv_qmg_hotel_choose).performClick();
		pick(1);
		press(twinSwitch);
		toast("绑定成功");
		// Unbinding a room type needs no confirmation, unlike unbinding the hotel.
		press((Switch) big.findViewById(R.id.swh_union_binder));
		toast("解绑成功");

		UnionBindQmgFxActivity again = click(menu, R.id.line_union_fangxing);
		TestSupport.waitFor(() -> again.otaRoomTypeNames.length == 2);
		// Reopening shows the stored swap: the first row is unbound and the second is bound as
		// 青芒果双床房.
		assertFalse(((Switch) again.listContainer.getChildAt(0).findViewById(R.id.swh_union_binder)).isChecked());
		assertEquals("青芒果双床房", text(again.listContainer.getChildAt(1), R.id.tv_qmg_hotel_name));
		assertTrue(((Switch) again.listContainer.getChildAt(1).findViewById(R.id.swh_union_binder)).isChecked());
	}
}
