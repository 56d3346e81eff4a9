/*
 * Checks an update endpoint over HTTP GET and reads the answer from response headers, not the
 * body, into public string fields. It compares them with the installed version, which the
 * constructor reads from the package manager. update() compares version names as strings, and
 * showUpdateDialog() uses the fields that update() filled. updateNew() compares integer version
 * codes and passes the tips, URL and ad text to BaseFunction save methods. Both checks reuse the
 * single hc connection field and disconnect it in finally.
 */
package com.solravik.newpms.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.LogUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class PmsUpdateNet {

	private static final String NET_URL = "https://update.example/PmsUpdate";
	private static final String TAG = "PmsUpdateNet";

	/**
	 * Shared by update() and updateNew(); each call replaces it with a new connection and
	 * disconnects it before returning.
	 */
	private HttpURLConnection hc = null;

	/**
	 * 当前activity.
	 */
	public Activity activity = null;

	/**
	 * 当前应用程序版本号.
	 */
	public int versionCode = 0;

	/**
	 * 当前应用程序版本名称.
	 */
	public String versionName = "1.0";

	/**
	 * Filled only by update() after a matching response code; they stay "" until then, and become
	 * null if a header is absent, since getHeaderField returns null.
	 */
	public String server_version = "";
	public String server_url = "";
	public String server_force = "";
	public String server_tips = "";

	/**
	 * Filled only by updateNew(), on the same conditions as the fields above.
	 */
	public String server_new_version = "";
	public String server_new_versioncode = "";
	public String server_new_url = "";
	public String server_new_force = "";
	public String server_new_tips = "";
	public String server_new_ad = "";

	/**
	 * 获得已安装版本号和名称.
	 */
	public void getCurrentVersion() {
		// If the lookup throws, the trace is printed and the defaults remain: versionCode 0 and
		// versionName "1.0".
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = activity.getPackageManager();
			// getPackageName()是当前应用的包名
			PackageInfo packInfo = packageManager.getPackageInfo(
					activity.getPackageName(), 0);
			this.versionCode = packInfo.versionCode;
			this.versionName = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 构造.
	 * 
	 * @param activity
	 *            activity.
	 */
	public PmsUpdateNet(Activity activity) {
		this.activity = activity;
		// Read here so both checks compare against the installed values without further calls.
		getCurrentVersion();
	}

	/**
	 * 检查是否需要更新.
	 * 
	 * @return 需要更新返回true,否则返回false.
	 */
	public boolean update() {
		boolean needsUpdate = false;
		try {
			URL url = new URL(NET_URL);
			hc = (HttpURLConnection) url.openConnection();
			hc.setRequestMethod("GET");
			hc.setConnectTimeout(App.CONNECT_TIMEOUT);
			hc.setRequestProperty("Connection", "Keep-Alive");
			hc.setRequestProperty("PmsUpdate-Action", "update");
			hc.connect();
			// Headers are read only when the code equals App.RESPONSE_CODE; otherwise the method
			// returns false and the fields keep their previous values.
			if (hc.getResponseCode() == App.RESPONSE_CODE) {
				server_version = hc.getHeaderField("version");
				server_url = hc.getHeaderField("url");
				server_force = hc.getHeaderField("force");
				// The tips header is URL-encoded: "+" becomes a space and %XX sequences become
				// UTF-8 bytes. A missing header makes decode throw, so the method logs and returns
				// false, although version, url and force are already set.
				server_tips = URLDecoder.decode(hc.getHeaderField("tips"),
						"UTF-8");

				// Any difference counts, not only a newer one: installed "1.2" against server
				// "1.1" also returns true.
				if (!versionName.equals(server_version)) {
					needsUpdate = true;
				}

			}
		} catch (Exception e) {
			// Only the message is logged, and the result stays false.
			LogUtil.e(TAG, e.getMessage());
		} finally {
			try {
				if (hc != null) {
					hc.disconnect();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
			}
		}
		return needsUpdate;
	}

	/**
	 * 显示更新提示.
	 */
	public void showUpdateDialog() {
		try {
			// The same string comparison as in update() decides whether the prompt appears.
			if (!versionName.equals(server_version)) {
				// 如果版本不一致，则提示更新
				new AlertDialog.Builder(activity)
						.setTitle(activity.getString(R.string.news_version))
						.setMessage(server_tips)
						// 设置内容
						.setPositiveButton(activity.getString(R.string.sure),// 设置确定按钮
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// 点击"确认"后的操作,开浏览器下载.
										Intent intent = new Intent();
										// A VIEW intent with the server URL lets whatever handles
										// that URI, such as a browser, open the download.
										intent.setAction("android.intent.action.VIEW");
										Uri content_url = Uri
												.parse(server_url);
										intent.setData(content_url);
										activity.startActivity(intent);

									}
								})
						.setNegativeButton(activity.getString(R.string.cancel),// 设置取消按钮
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// 点击"取消"后，若为强制更新则退出程序
										if (server_force.equals("yes")) {
											myExit();
										}
									}
								}).show();

			}

		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * 退出
	 */
	public void myExit() {
		// Sends the "ExitApp" action as a broadcast, then finishes the current activity.
		Intent intent = new Intent();
		intent.setAction("ExitApp");
		activity.sendBroadcast(intent);
		activity.finish();
	}

	/**
	 * 检查是否需要更新.
	 * <p>
	 * 从服务获取server_new_versioncode,server_new_version,server_new_url等等
	 * </p>
	 * 
	 * @return 需要更新返回true,否则返回false.
	 */
	public boolean updateNew() {
		// Unlike update(), this compares integer version codes: installed 12 with server "13"
		// returns true, and "12" or "11" returns false. The three save calls run before parsing,
		// so a non-numeric code still stores the tips, URL and ad, then returns false through the
		// catch.
		boolean needsUpdate = false;
		try {
			LogUtil.d(TAG, "0.1");
			URL url = new URL(NET_URL);
			hc = (HttpURLConnection) url.openConnection();
			hc.setRequestMethod("GET");
			hc.setConnectTimeout(App.CONNECT_TIMEOUT);
			hc.setRequestProperty("Connection", "Keep-Alive");
			hc.setRequestProperty("PmsUpdate-Action", "update");
			hc.connect();
			LogUtil.d(TAG, "code:" + hc.getResponseCode());
			if (hc.getResponseCode() == App.RESPONSE_CODE) {
				LogUtil.d(TAG, "1");
				server_new_version = hc.getHeaderField("newversion");
				server_new_versioncode = hc.getHeaderField("newversioncode");
				server_new_url = hc.getHeaderField("newurl");
				LogUtil.d(TAG, "2");
				server_new_force = hc.getHeaderField("newforce");
				server_new_tips = URLDecoder.decode(
						hc.getHeaderField("newtips"), "UTF-8");
				// If either header is missing, decode throws before anything is saved, and the
				// method returns false.
				server_new_ad = URLDecoder.decode(
						hc.getHeaderField("newhotelad"), "UTF-8");
				LogUtil.d(TAG, "3");
				BaseFunction.SaveUpdateTips(activity, server_new_tips);
				BaseFunction.SaveUpdateUrl(activity, server_new_url);
				BaseFunction.SaveUpdateAd(activity, server_new_ad);
				LogUtil.d(TAG, "5");
				int serverVersionCode = Integer.parseInt(server_new_versioncode);
				if (this.versionCode < serverVersionCode) {
					needsUpdate = true;
				}

			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage());
		} finally {
			try {
				if (hc != null) {
					hc.disconnect();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
			}
		}
		return needsUpdate;
	}
}
