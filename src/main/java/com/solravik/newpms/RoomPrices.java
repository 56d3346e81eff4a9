/*
 * Holds one price record, read from the "jiage" and "pNowDate" string keys of a JSON object.
 */
package com.solravik.newpms;

import com.solravik.newpms.util.LogUtil;

import org.json.JSONObject;

public class RoomPrices {
	private String jiage;
	private String pNowDate;

	/**
	 * Reads the two keys in order; a missing or non-string key throws, is logged, and leaves that
	 * field and any later one unset, so a missing "pNowDate" still keeps jiage.
	 */
	public void constructJson(JSONObject json) {
		try {
			jiage = json.getString("jiage");
			pNowDate = json.getString("pNowDate");
		} catch (Exception ex) {
			LogUtil.e("RoomPrices", ex.toString());
		}
	}

	public RoomPrices()
	{}
	/**
	 * Fills the fields at once from the JSON object; the no-argument constructor leaves both null
	 * for the setters to fill.
	 */
	public RoomPrices(JSONObject json) {
		constructJson(json);
	}

	public String getJiage() {
		return jiage;
	}

	public void setJiage(String jiage) {
		this.jiage = jiage;
	}

	public String getpNowDate() {
		return pNowDate;
	}

	public void setpNowDate(String pNowDate) {
		this.pNowDate = pNowDate;
	}
}
