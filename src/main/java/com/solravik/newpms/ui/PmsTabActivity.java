/*
 * Builds the app's bottom tab bar: three tabs hosting home, message and settings activities, each
 * with an icon-and-label indicator inflated from one shared layout. init runs once from onCreate.
 * It adds the tabs with tags "1" to "3", picks the starting tab from an optional "tabid" extra,
 * and then installs a listener that restyles all three indicators whenever the selection changes.
 * The back key is intercepted to show an exit confirmation, and confirming it broadcasts an
 * "ExitApp" action before finishing. Analytics sessions are resumed and paused along with the
 * activity lifecycle.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.solravik.newpms.R;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.ScreenManager;
import com.umeng.analytics.MobclickAgent;

/**
 * Tab Activity
 */
@SuppressWarnings("deprecation")
public class PmsTabActivity extends TabActivity {
	private static final String TAG = "PmsTabActivity->";
	private TabHost tabHost;
	public TabWidget qTabWidget;

	/**
	 * Application context stored statically in init, so it is reachable without a reference to
	 * this activity.
	 */
	public static Context qContext;
	/**
	 * Set in init from the content layout; static so other code can reach it without holding this
	 * activity.
	 */
	public static LinearLayout line_tabs_home;

	private static final int TAB1 = 1;
	private static final int TAB2 = 2;
	private static final int TAB3 = 3;
	private static final int TAB4 = 4;

	private RelativeLayout userLayout, moreLayout;
	private RelativeLayout rlHome, rlCity, rlFind, rlMine;
	private RelativeLayout hotelLayout;

	private TextView txtHome, txtMsg, txtSet, txtMine;
	private ImageView imgHome, imgMsg, imgSet, imgMine;

	private TextView commentTxt, roomTxt, photoTxt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since window features cannot be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bottom_tab);
		ScreenManager.getScreenManager().pushActivity(this);
		LogUtil.d(TAG, "onCreate");

		init();
	}

	public void hideTabs()
	{
	}

	private void init() {
		qContext = getApplicationContext();

		line_tabs_home = (LinearLayout) findViewById(R.id.line_tabs_home);
		tabHost = getTabHost();
		qTabWidget = tabHost.getTabWidget();

		// Every indicator inflates the same item layout, so the icon and text views are looked up
		// on each inflated view, which keeps the three indicators' views apart.
		View ic_home = View.inflate(this, R.layout.home_bottom_item_menu, null);

		// The home tab reuses the launching intent, only retargeted at NewHomeActivity, so
		// whatever extras started this activity, including "tabid", also reach the home screen.
		Intent main_intent = getIntent();
		main_intent.setClass(this, NewHomeActivity.class);

		// Home starts in the selected style (sel icon, green text) because tab 0 is current by
		// default; the other two indicators start in the normal style.
		imgHome = (ImageView) ic_home.findViewById(R.id.img_tabs_icon);
		imgHome.setBackgroundResource(R.drawable.icon_tab_home_sel);
		txtHome = (TextView) ic_home.findViewById(R.id.item_text);
		txtHome.setText(getString(R.string.tabs_home));
		txtHome.setTextColor(getResources().getColor(R.color.green_new_home_txt));

		// The tags "1" to "3" are what the change listener parses to decide which indicator to
		// highlight.
		TabHost.TabSpec spec1 = tabHost.newTabSpec("1").setIndicator(ic_home)
				.setContent(main_intent);
		tabHost.addTab(spec1);

		View ic_msg = View.inflate(this, R.layout.home_bottom_item_menu, null);
		imgMsg = (ImageView) ic_msg.findViewById(R.id.img_tabs_icon);
		imgMsg.setBackgroundResource(R.drawable.icon_tab_msg_nor);
		txtMsg = (TextView) ic_msg.findViewById(R.id.item_text);
		txtMsg.setText(getString(R.string.tabs_msg));
		txtMsg.setTextColor(getResources().getColor(R.color.gray_new_home_txt));

		Intent msg_intent = new Intent(this, NewMsgActivity.class);
		TabHost.TabSpec spec2 = tabHost.newTabSpec("2").setIndicator(ic_msg)
				.setContent(msg_intent);
		tabHost.addTab(spec2);

		View ic_set = View.inflate(this, R.layout.home_bottom_item_menu, null);
		imgSet = (ImageView) ic_set.findViewById(R.id.img_tabs_icon);
		imgSet.setBackgroundResource(R.drawable.icon_tab_set_nor);
		txtSet = (TextView) ic_set.findViewById(R.id.item_text);
		txtSet.setText(getString(R.string.tabs_set));
		txtSet.setTextColor(getResources().getColor(R.color.gray_new_home_txt));

		Intent set_intent = new Intent(this, NewSetActivity.class);
		TabHost.TabSpec spec3 = tabHost.newTabSpec("3").setIndicator(ic_set)
				.setContent(set_intent);
		tabHost.addTab(spec3);

		// tabid is a zero-based index, not a tag: tabid 1 selects index 1, the tab tagged "2"
		// (messages). Without the extra, or if reading it throws, index 0 (home) is used.
		int int_index = 0;

		Intent mIntent = this.getIntent();

		try {
			if (mIntent != null) {
				Bundle bundle = mIntent.getExtras();
				if (bundle != null && bundle.containsKey("tabid")) {
					int_index = bundle.getInt("tabid");
				}
			}
		} catch (Exception e) {
			LogUtil.d(TAG, e.toString());
		}

		// The change listener is registered only after this call, so it does not run for the
		// starting tab and the indicator styles set above are left as they are.
		tabHost.setCurrentTab(int_index);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Parsing the tag yields 1 to 3 and picks the case. Each case gives the chosen tab
				// its sel drawable and green text and the other two their nor drawables and gray
				// text, so one indicator at a time looks selected.
				int tabIndex = Integer.parseInt(tabId);
				switch (tabIndex) {
				case 1: {
					tabHost.setCurrentTabByTag("1");
					imgHome.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.icon_tab_home_sel));
					imgMsg.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.icon_tab_msg_nor));
					imgSet.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.icon_tab_set_nor));

					txtHome.setTextColor(getResources().getColor(
							R.color.green_new_home_txt));
					txtMsg.setTextColor(getResources().getColor(
							R.color.gray_new_home_txt));
					txtSet.setTextColor(getResources().getColor(
							R.color.gray_new_home_txt));
					break;
				}
				case 2: {
					tabHost.setCurrentTabByTag("2");
					imgHome.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.icon_tab_home_nor));
					imgMsg.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.icon_tab_msg_sel));
					imgSet.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.icon_tab_set_nor));

					txtHome.setTextColor(getResources().getColor(
							R.color.gray_new_home_txt));
					txtMsg.setTextColor(getResources().getColor(
							R.color.green_new_home_txt));
					txtSet.setTextColor(getResources().getColor(
							R.color.gray_new_home_txt));
					break;
				}
				case 3: {
					tabHost.setCurrentTabByTag("3");
					imgHome.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.icon_tab_home_nor));
					imgMsg.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.icon_tab_msg_nor));
					imgSet.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.icon_tab_set_sel));

					txtHome.setTextColor(getResources().getColor(
							R.color.gray_new_home_txt));
					txtMsg.setTextColor(getResources().getColor(
							R.color.gray_new_home_txt));
					txtSet.setTextColor(getResources().getColor(
							R.color.green_new_home_txt));
					break;
				}

				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics agent can track how long this screen is
		// in the foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * GONE rather than INVISIBLE, so a hidden tab bar also gives up its space in the layout.
	 */
	public void setTabsShow(boolean bl) {
		if (bl) {
			qTabWidget.setVisibility(View.VISIBLE);
		} else {
			qTabWidget.setVisibility(View.GONE);
		}
	}

	/**
	 * 退出
	 */
	public void myExit() {
		// Any receiver registered for the "ExitApp" action gets this broadcast before this
		// activity finishes itself.
		Intent intent = new Intent();
		intent.setAction("ExitApp");
		sendBroadcast(intent);

		super.finish();
	}

	/**
	 * 创建退出对话框 *
	 */
	public void exitDialog(Context context, String msg, String title) {
		// The positive button carries the cancel label and, having no listener, only dismisses the
		// dialog; the negative button carries the sure label and is the one that exits through
		// myExit.
		AlertDialog.Builder isExit = new AlertDialog.Builder(context)
				.setMessage(msg);
		// 设置对话框标题
		isExit.setTitle(title);
		// 添加选择按钮并注册监听
		isExit.setPositiveButton(getString(R.string.cancel), null);
		isExit.setNegativeButton(getString(R.string.sure),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						myExit();
					}
				});
		// 对话框显示
		isExit.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Logs every key code before deciding how to handle it.
		Log.i("PmsTabActivity->_home_out", new StringBuilder().append(keyCode)
				.toString());
		// 按下的如果是BACK
		boolean flag = false;
		// Back never reaches super: it opens the exit dialog and the method returns false, and
		// failures while building the dialog are logged and swallowed. Other keys keep the default
		// handling and its result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				exitDialog(this, getString(R.string.exit_msg),
						getString(R.string.info));
			} catch (Exception e) {
				Log.e("PmsTabActivity->_exit", e.toString());
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
