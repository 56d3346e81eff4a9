/*
 * Collects static helpers for device identity, app and OS version strings, MD5 hex hashing, unit
 * conversion, and a set of get/save pairs over the private SharedPreferences file "QMANGOLIMITED".
 * The Save methods write with commit() and the Get methods read the same key, falling back to ""
 * ("0" for tips) when nothing was stored. The login result is kept as one JSON string that
 * GetUserId and GetDoorLockConfig parse on each call. Passwords go through AES.encrypt with a
 * fixed key before storage and AES.decrypt on the way back.
 */
package com.solravik.newpms.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class BaseFunction {
	/**
	 * Log tag prefix; some log calls append a suffix naming the method.
	 */
	private static String TAG = "BaseFunction";

	// 判断是否为正确的手机号码
	public static boolean isPhoneNum(String phoneNum) {
		// The regex requires a leading 1, then 3, 4, 5 or 8, then any digits, and matches() checks
		// the whole string; the length test then pins it to 11, so "13812345678" passes and
		// "17012345678" fails on its second digit. A null argument throws from matcher().
		Pattern p = Pattern.compile("[1]([3]|[4]|[5]|[8])[0-9]*");
		if (p.matcher(phoneNum).matches() && (phoneNum.length() == 11))
			return true;
		else
			return false;

	}

	/***
	 * 获取IMEI（通过IMEI生成的ID，识别设备）
	 * 
	 * @return
	 */
	public static String GetIMEI(Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Asks the PackageManager whether this app's own package holds READ_PHONE_STATE, so
		// getDeviceId is reached only when granted.
		boolean flag = PackageManager.PERMISSION_GRANTED == context
				.getPackageManager()
				.checkPermission(
						android.Manifest.permission.READ_PHONE_STATE,
						context.getPackageName());
		// Returns the MD5 hex of the device ID, or an empty string when READ_PHONE_STATE is not
		// granted or no device ID is available, so the telephony manager is not asked without the
		// permission.
		String DeviceId = flag && mTelephonyMgr.getDeviceId() != null ? BaseFunction.md5(mTelephonyMgr.getDeviceId())
				: "";
		return DeviceId;
	}

	/***
	 * 获取IMEI号
	 * 
	 * @return
	 */
	public static String GetDeviceID(Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		boolean flag = PackageManager.PERMISSION_GRANTED == context
				.getPackageManager()
				.checkPermission(
						android.Manifest.permission.READ_PHONE_STATE,
						context.getPackageName());
		// Unlike GetIMEI, the device ID is returned unhashed, and it can be null when the
		// permission is granted but the telephony manager reports no ID.
		String DeviceId = flag ? mTelephonyMgr.getDeviceId() : "";
		return DeviceId;
	}

	/***
	 * 获取设备型号与系统版本（型号-版本）
	 * 
	 * @return
	 */
	public static String GetDeviceInfo(Context context) {

		String modelString = android.os.Build.MODEL;
		String releaseString = android.os.Build.VERSION.RELEASE;
		// Trace for "4.4.2": the last dot is at index 3, so the padded "4.4.20000" is cut to
		// "4.4.2", and the dot at index 3 is dropped to give "4.42". For "4.4" the last dot is at
		// index 1, so the else branch cuts "4.44.40000" to "4.44".
		if (releaseString.lastIndexOf(".") > 1) {
			releaseString = (releaseString + "0000").substring(0, 5);
			releaseString = releaseString.substring(0, 3)
					+ releaseString.substring(4, 5);
		} else
			releaseString = (releaseString + releaseString + "0000").substring(
					0, 4);

		// The result has the form model, hyphen, the trimmed release.
		return modelString + "-" + releaseString;
	}

	/***
	 * 获取应用版本名
	 * 
	 * @return
	 */
	public static String GetVersionName(Context context) {
		StringBuilder sb = new StringBuilder();
		String versionName = "";
		try {
			// Any exception is swallowed and leaves "", including a missing package or a null
			// versionName, which fails on toString().
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName.toString();
		} catch (Exception e) {
		}
		sb.append(versionName);
		return sb.toString();
	}

	/***
	 * android版本
	 * 
	 * @return
	 */
	public static String GetRelease() {
		String releaseString = "";
		releaseString += android.os.Build.VERSION.RELEASE;
		return releaseString;
	}

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Each byte yields two lowercase hex digits, high nibble first, so the output is twice the
	 * input length and an empty array gives "". Masking with 0xf0 before the unsigned shift keeps
	 * negative bytes in range: byte -1 gives "ff".
	 */
	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * MD5 加密
	 * 
	 * @param str
	 * @return
	 */
	public static String md5(String str) {
		MessageDigest messageDigest = null;
		String NewPwd = "";
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII input hashes according to
			// that charset. A null str throws NullPointerException, which the catch below does not
			// handle.
			messageDigest.update(str.getBytes()); // 更新信息为要加密的信息
			byte[] btPwdBack = messageDigest.digest();
			// A 16-byte MD5 digest becomes a 32-character hex string; if MD5 is unavailable the
			// method returns "".
			NewPwd = BaseFunction.toHexString(btPwdBack);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return NewPwd;
	}

	public static String preferenceName() {
		String pName = "";
		try {
			// Returns the output of AES.encrypt on a fixed text with a fixed key, or "" if it
			// throws.
			pName = AES.encrypt("PLACEHOLDER_KEY", "loginParam");
		} catch (Exception e) {
			Log.e(TAG + "_preferenceName", e.toString());
		}
		return pName;
	}

	/** 新版本更新包的下载地址 */
	public static String GetUpdateUrl(Context context) {
		// Mode 0 opens the file as private to the app; every accessor below uses this same file
		// name, so keys share one namespace.
		String Str_updateurl = context.getSharedPreferences("QMANGOLIMITED", 0)
				.getString("updateurl_str", "");
		return Str_updateurl;
	}

	public static void SaveUpdateUrl(Context context, String ad) {
		SharedPreferences spuserID = context.getSharedPreferences(
				"QMANGOLIMITED", 0);
		// commit() writes synchronously on the calling thread, and its boolean result is ignored.
		spuserID.edit().putString("updateurl_str", ad).commit();
	}

	/** 获取是否显示广告 */
	public static String GetUpdateAd(Context context) {
		String Str_updatead = context.getSharedPreferences("QMANGOLIMITED", 0)
				.getString("updatead_str", "");
		return Str_updatead;
	}

	public static void SaveUpdateAd(Context context, String ad) {
		SharedPreferences spuserID = context.getSharedPreferences(
				"QMANGOLIMITED", 0);
		spuserID.edit().putString("updatead_str", ad).commit();
	}

	/** 新版本更新提示语 */
	public static String GetUpdateTips(Context context) {
		String Str_updatetips = context.getSharedPreferences("QMANGOLIMITED", 0)
				.getString("updatetips_str", "");
		return Str_updatetips;
	}

	public static void SaveUpdateTips(Context context, String ad) {
		SharedPreferences spuserID = context.getSharedPreferences(
				"QMANGOLIMITED", 0);
		spuserID.edit().putString("updatetips_str", ad).commit();
	}

	/**
	 * 获取上次更新的时间
	 * 
	 * @param context
	 * @return
	 */
	public static String GetUpdateTime(Context context) {
		String updateTime = context.getSharedPreferences("QMANGOLIMITED", 0)
				.getString("updatetime_str", "");
		return updateTime;
	}

	/**
	 * 保存当前的最新更新时间
	 * 
	 * @param context
	 * @param date
	 */
	public static void SaveUpdateTime(Context context, String date) {
		SharedPreferences spuserID = context.getSharedPreferences(
				"QMANGOLIMITED", 0);
		spuserID.edit().putString("updatetime_str", date).commit();
	}

	/**
	 * 保存到sharedPreferences 当前登录进来默认显示的酒店
	 * 
	 * @param context
	 * @param currentHotelId
	 */
	public static void SaveCurHotelId(Context context, String currentHotelId) {
		SharedPreferences spuserID = context.getSharedPreferences(
				"QMANGOLIMITED", 0);
		// Holds the hotel selected by default after login; GetCurHotelId reads it back.
		spuserID.edit().putString("currentHotelId", currentHotelId).commit();
	}

	/**
	 * 从sharedPreferences 获取当前登录进来显示的酒店
	 * 
	 * @param context
	 * @return
	 */
	public static String GetCurHotelId(Context context) {
		String CurHotelId = context.getSharedPreferences("QMANGOLIMITED", 0)
				.getString("currentHotelId", "");
		return CurHotelId;
	}

	public static void SaveCurHotelName(Context context, String currentHotelName) {
		SharedPreferences spuserID = context.getSharedPreferences(
				"QMANGOLIMITED", 0);
		spuserID.edit().putString("currentHotelName", currentHotelName)
				.commit();
	}

	public static String GetCurHotelName(Context context) {
		String CurHotelName = context.getSharedPreferences("QMANGOLIMITED", 0)
				.getString("currentHotelName", "");
		return CurHotelName;
	}

	public static void SaveCurHotelList(Context context, String hotelList) {
		SharedPreferences spuserID = context.getSharedPreferences(
				"QMANGOLIMITED", 0);
		// The hotel list is stored as a single opaque string; no parsing happens here.
		spuserID.edit().putString("hotelList", hotelList).commit();
	}

	public static String GetCurHotelList(Context context) {
		String HotelList = context.getSharedPreferences("QMANGOLIMITED", 0)
				.getString("hotelList", "");
		return HotelList;
	}

	public static void SaveToken(Context context, String access_token) {
		SharedPreferences spuserID = context.getSharedPreferences(
				"QMANGOLIMITED", 0);
		spuserID.edit().putString("access_token", access_token).commit();
	}

	public static String GetToken(Context context) {
		String Token = context.getSharedPreferences("QMANGOLIMITED", 0)
				.getString("access_token", "");
		return Token;
	}

	public static void SaveLoginResult(Context context, String loginResult) {
		SharedPreferences spuserID = context.getSharedPreferences(
				"QMANGOLIMITED", 0);
		spuserID.edit().putString("loginResult", loginResult).commit();
	}

	// 当前登录用户的ID（保存的登录结果中的 UserId），没有登录时为 null
	public static String GetUserId(Context context) {
		try {
			// An empty stored result is not valid JSON, and getString throws when UserId is
			// absent, so both cases fall into the catch and return null.
			return new JSONObject(GetLoginResult(context)).getString("UserId");
		} catch (Exception e) {
			return null;
		}
	}

	// 门锁功能配置（登录结果中的 DoorLockConfig），未开通时为 ""
	public static String GetDoorLockConfig(Context context) {
		try {
			// optString returns "" when DoorLockConfig is absent, so an existing login without it
			// and a missing login result both give "".
			return new JSONObject(GetLoginResult(context)).optString("DoorLockConfig");
		} catch (Exception e) {
			return "";
		}
	}

	public static String GetLoginResult(Context context) {
		String loginResult = context.getSharedPreferences("QMANGOLIMITED", 0)
				.getString("loginResult", "");
		return loginResult;
	}

	/** 保存当前正在使用的用户名 */
	public static void SaveNowUserName(Context context, String username) {
		SharedPreferences spuserID = context.getSharedPreferences(
				"QMANGOLIMITED", 0);
		spuserID.edit().putString("username", username).commit();
	}

	/** 保存当前正在使用的用户名 */
	public static void SaveNewNowUserName(Context context, String username) {
		SharedPreferences spuserID = context.getSharedPreferences(
				"QMANGOLIMITED", 0);
		// Uses the key "pms_username", a separate slot from "username"; the two pairs of methods
		// never read each other's value.
		spuserID.edit().putString("pms_username", username).commit();
	}

	/** 获取上次使用的用户名 */
	public static String GetNowUserName(Context context) {
		String username = context.getSharedPreferences("QMANGOLIMITED", 0)
				.getString("username", "");
		return username;
	}

	/** 获取上次使用的用户名 */
	public static String GetNewNowUserName(Context context) {
		String username = context.getSharedPreferences("QMANGOLIMITED", 0)
				.getString("pms_username", "");
		return username;
	}

	/**
	 * 保存当前正在使用的用户密码(AES加密后保存)
	 * 
	 * @param context
	 * @param psd
	 */
	public static void SaveNowUserPwdAES(Context context, String psd) {
		SharedPreferences spuserID = context.getSharedPreferences(
				"QMANGOLIMITED", 0);
		String passwordString = "";
		try {
			// If encryption throws, "" is stored, replacing any password saved earlier.
			passwordString = AES.encrypt("AES_PLACEHOLDER_", psd);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		spuserID.edit().putString("passwordAES", passwordString).commit();
	}

	/**
	 * 保存当前正在使用的用户密码(AES加密后保存)
	 * 
	 * @param context
	 * @param psd
	 */
	public static void SaveNewNowUserPwdAES(Context context, String psd) {
		SharedPreferences spuserID = context.getSharedPreferences(
				"QMANGOLIMITED", 0);
		String passwordString = "";
		try {
			passwordString = AES.encrypt("AES_PLACEHOLDER_", psd);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		// Stored under "pms_passwordAES", independent of the "passwordAES" slot written by
		// SaveNowUserPwdAES.
		spuserID.edit().putString("pms_passwordAES", passwordString).commit();
	}

	/** 获取上次使用的用户密码(AES加密的) */
	public static String GetNowUserPwdAES(Context context) {
		String psd = context.getSharedPreferences("QMANGOLIMITED", 0)
				.getString("passwordAES", "");
		// An empty value means nothing was saved, so decryption is skipped. If decryption throws,
		// the stored encrypted text is returned unchanged.
		if (!psd.equals("")) {
			try {
				psd = AES.decrypt("AES_PLACEHOLDER_", psd);
			} catch (Exception e) {
				Log.e(TAG + "_getpwdaes", e.toString());
			}
		}
		return psd;
	}

	/** 获取上次使用的用户密码(AES加密的) */
	public static String GetNewNowUserPwdAES(Context context) {
		String psd = context.getSharedPreferences("QMANGOLIMITED", 0)
				.getString("pms_passwordAES", "");
		// Same flow as GetNowUserPwdAES, but for the "pms_passwordAES" slot.
		if (!psd.equals("")) {
			try {
				psd = AES.decrypt("AES_PLACEHOLDER_", psd);
			} catch (Exception e) {
				Log.e(TAG + "_getpwdaes", e.toString());
			}
		}
		return psd;
	}

	/** 保存未读列表的数目 */
	public static void SaveTips(Context context, String tips) {
		SharedPreferences spuserID = context.getSharedPreferences(
				"QMANGOLIMITED", 0);
		spuserID.edit().putString("tips", tips).commit();
	}

	/** 获取未读列表的数目 */
	public static String GetTips(Context context) {
		// Defaults to "0" rather than "", so callers get a count-like value even before any save.
		String tips = context.getSharedPreferences("QMANGOLIMITED", 0)
				.getString("tips", "0");
		return tips;
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(float pxValue, Activity context) {
		// Density comes from the Activity's display metrics and is also printed to standard
		// output. Example: 45 px at density 2.0 gives 22.5 + 0.5 = 23.0, so 23.
		final float scale = context.getResources().getDisplayMetrics().density;
		System.out.println(scale);
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(float dipValue, float scale) {
		// Adding 0.5 before the int cast rounds half up for non-negative results, since the cast
		// truncates toward zero: 3 dp at scale 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dipValue * scale + 0.5f);
	}

	/** * 根据手机的分辨率从 px(像素) 的单位 转成为 sp */
	public static int px2sp(float pxValue, float fontScale) {
		// Divides by the font scale and rounds the same way: 30 px at font scale 1.5 gives 20.5,
		// which truncates to 20.
		return (int) (pxValue / fontScale + 0.5f);
	}

	/** * 根据手机的分辨率从 sp 的单位 转成为 px */
	public static int sp2px(float spValue, float fontScale) {
		// Inverse of px2sp with the same rounding: 14 sp at font scale 1.5 gives 21.5, which
		// truncates to 21.
		return (int) (spValue * fontScale + 0.5f);
	}

	/*
	 * 自己封装 dp转px
	 */
	@SuppressWarnings("unused")
	public static int dip2px(Context context, float dpValue) {
		// Same formula as dip2px(float, float), but the density is taken from the context's
		// display metrics instead of being passed in.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

}
