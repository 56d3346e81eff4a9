/*
 * Checks NewHomeActivity after logging in as demo: its tv_home_yudao and tv_home_lidian counts and
 * their reload on a hotel switch, and the target screen and extras of each shortcut. It also
 * covers the ID-card scan handed to a quick order, the update dialog, the ad that opens a web
 * page, and the statistics page whose URL carries the token and hotel id. openHome waits until the
 * first count reads 2, which marks the home data as loaded. next clicks a view and asserts the
 * class that the started intent targets.
 */
package com.solravik.newpms.ui;

import static com.solravik.newpms.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.newpms.icard.CameraActivity;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.ImageCycleView;
import com.solravik.pmsstub.Data;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Home counts, hotel switch, shortcuts, ID-card scan, update check, ad, statistics and web pages. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private NewHomeActivity home;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		TestSupport.login("demo", "123456");
	}

	private void openHome() throws Exception {
		home = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
		TestSupport.waitFor(() -> text(home, R.id.tv_home_yudao).equals("2"));
	}

	@Test
	public void countsThenSwitchingHotelReloadsThem() throws Exception {
		openHome();
		assertEquals("1", text(home, R.id.tv_home_lidian));
		home.findViewById(R.id.tv_home_hotelname).performClick();
		// The popup rows are laid out first, so child 1, the second hotel, can be clicked.
		ListView list = (ListView) shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_popup);
		shadowOf(list).populateItems();
		list.getChildAt(1).findViewById(R.id.tv_popup_item).performClick();
		TestSupport.waitFor(() -> text(home, R.id.tv_home_hotelname).equals("望湖酒店"));
		// For the second hotel the two counts are 1 and 0, where the first hotel's were 2 and 1.
		TestSupport.waitFor(() -> text(home, R.id.tv_home_yudao).equals("1") && text(home, R.id.tv_home_lidian).equals("0"));
		assertEquals("2", BaseFunction.GetCurHotelId(home));
	}

	@Test
	public void shortcutsOpenTheirScreens() throws Exception {
		openHome();
		assertEquals("yudao", next(R.id.line_home_yudao, OrderListActivity.class).getStringExtra("function"));
		assertEquals("lidian", next(R.id.line_home_lidian, OrderListActivity.class).getStringExtra("function"));
		assertEquals("zaidian", next(R.id.line_home_zaidian, OrderListActivity.class).getStringExtra("function"));
		assertEquals("home", next(R.id.line_home_quick, NewBusiActivity.class).getStringExtra("from"));
		next(R.id.line_home_fangtai, NewStatusActivity.class);
		next(R.id.line_home_fangxing, FangxingActivity.class);
		next(R.id.line_home_note, NoteActivity.class);
	}

	@Test
	public void scannedCardGoesToAQuickOrder() throws Exception {
		// The permission is granted before home is built, so the scan shortcut starts the camera
		// screen.
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(NewHomeActivity.PERMISSION);
		openHome();
		Intent toCamera = next(R.id.line_home_code, CameraActivity.class);
		assertEquals(2, toCamera.getIntExtra("nMainId", 0));
		// nextResult sets the text the camera screen returns. Its result is handed to home as the
		// answer to the camera intent, and home then starts the quick order with from set to
		// camera and the recognised text.
		CameraActivity.nextResult = "姓名:张三,公民身份号码:110101199001011234";
		Activity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
		shadowOf(home).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		Intent quick = shadowOf(home).getNextStartedActivity();
		assertEquals("camera", quick.getStringExtra("from"));
		assertTrue(quick.getStringExtra("recogResult").contains("110101199001011234"));
	}

	@Test
	public void newVersionAsksAndAdOpensItsPage() throws Exception {
		// A server version code of 2 makes home show the update dialog.
		Data.object("update").put("versioncode", 2);
		openHome();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_update_sure).performClick();
		Intent download = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// With no component the download is an implicit VIEW intent for the apk URL.
		assertNull(download.getComponent());
		assertEquals("http://update.example/download/pms.apk", download.getDataString());

		// The ad's first child is waited on until it holds a bitmap. Clicking it starts the web
		// screen with the page in webUrl.
		ImageView ad = (ImageView) ((ImageCycleView) home.findViewById(R.id.ad_view)).getChildAt(0);
		TestSupport.waitFor(() -> ad.getDrawable() instanceof BitmapDrawable); // the server's picture, not the placeholder
		ad.performClick();
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals("http://update.example/ad/1.html", page.getStringExtra("webUrl"));
		WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, page).setup().get();
		TestSupport.waitFor(() -> "http://update.example/ad/1.html".equals(
				shadowOf((WebView) web.findViewById(R.id.wbview_index_main)).getLastLoadedUrl()));
		assertEquals("新功能介绍", text(web, R.id.tv_head_title));
	}

	@Test
	public void statisticsPageCarriesTheLoginAndFollowsTheHotel() throws Exception {
		openHome();
		Intent intent = next(R.id.line_home_tongji, WebtopActivity.class);
		WebtopActivity top = Robolectric.buildActivity(WebtopActivity.class, intent).setup().get();
		WebView web = (WebView) top.findViewById(R.id.wbview_index_main);
		String token = BaseFunction.GetToken(top);
		// String.valueOf turns a null URL into text, so the wait keeps polling before any page has
		// loaded. The URL must end with the token and hotel id 1.
		TestSupport.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("?auth=" + token + "&hotelid=1"));
		top.findViewById(R.id.tv_home_hotelname).performClick();
		ListView list = (ListView) shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_popup);
		shadowOf(list).populateItems();
		list.getChildAt(1).findViewById(R.id.tv_popup_item).performClick();
		// After the switch the page is loaded again with hotel id 2.
		TestSupport.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("&hotelid=2"));
		assertEquals("望湖酒店", text(top, R.id.tv_home_hotelname));
	}

	private Intent next(int id, Class<?> screen) {
		home.findViewById(id).performClick();
		// The intent is taken from home, so each call must follow its own click.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

}
