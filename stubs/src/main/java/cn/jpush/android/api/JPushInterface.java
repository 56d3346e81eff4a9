package cn.jpush.android.api;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the JPush push SDK (not served by any reachable registry): init gives this
 * install a registration id; no push service is reached.
 */
public class JPushInterface {

	private static boolean debugMode;
	private static String registrationId = "";

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		if (registrationId.isEmpty()) {
			registrationId = UUID.randomUUID().toString().replace("-", "");
		}
	}

	public static String getRegistrationID(Context context) {
		return registrationId;
	}
}
