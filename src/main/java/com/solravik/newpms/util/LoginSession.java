package com.solravik.newpms.util;

import com.solravik.newpms.http.HttpManager;

/**
 * The OTA channels' ids on the server and the Airbnb authorisation page the link screens use.
 */
public class LoginSession {

	/** 青芒果 */
	public static String otaId = "1";
	/** 携程 */
	public static String ctripOtaId = "2";
	/** 爱彼迎 */
	public static String abyOtaId = "3";

	/** Airbnb sends the authorisation code back to this address, as "?code=...". */
	public static String redirectUrlPrefix = HttpManager.NEW_BASE_URL + "Airbnb/Callback";
	public static String abyWebUrl = HttpManager.NEW_BASE_URL + "Airbnb/Authorize?redirect_uri=" + redirectUrlPrefix;
}
