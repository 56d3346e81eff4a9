/*
 * Holds one room record read from four JSON keys, a numeric house_id and three strings; any failed
 * read is logged and leaves the remaining fields at their defaults.
 */
package com.solravik.newpms;

import com.solravik.newpms.util.LogUtil;

import org.json.JSONObject;

public class Rooms {
	/**
	 * Read with getInt, so a value that cannot be taken as an int aborts parsing before house_no
	 * and both fangxing fields are set.
	 */
	private int house_id;//house_no,fangxing_id,fangxing_name
	private String house_no;
	private String fangxing_id;
	private String fangxing_name;
	
	/**
	 * Keys are read in declaration order; the first missing or mistyped key stops the copy, is
	 * logged under "Rooms", and leaves later fields null.
	 */
	public void constructJson(JSONObject json) {
		try {
			house_id = json.getInt("house_id");

			house_no = json.getString("house_no");

			fangxing_id = json.getString("fangxing_id");
			fangxing_name = json.getString("fangxing_name");
		} catch (Exception ex) {
			LogUtil.e("Rooms", ex.toString());
		}
	}
	/**
	 * Leaves house_id 0 and the strings null until the setters are called.
	 */
	public Rooms()
	{}
	public Rooms(JSONObject json) {
		constructJson(json);
	}
	public int getHouse_id() {
		return house_id;
	}

	public void setHouse_id(int house_id) {
		this.house_id = house_id;
	}

	public String getHouse_no() {
		return house_no;
	}

	public void setHouse_no(String house_no) {
		this.house_no = house_no;
	}

	public String getFangxing_id() {
		return fangxing_id;
	}

	public void setFangxing_id(String fangxing_id) {
		this.fangxing_id = fangxing_id;
	}

	public String getFangxing_name() {
		return fangxing_name;
	}

	public void setFangxing_name(String fangxing_name) {
		this.fangxing_name = fangxing_name;
	}
}
