/*
 * Holds the five fields of an old API login, each set and read through its own accessor.
 */
package com.solravik.newpms;

/**
 * The user of the old API's login.
 */
public class User {
	/**
	 * Every field stays null until its setter runs; no constructor or parser fills them here.
	 */
	private String waibao_id;
	private String loupan_id;
	private String user_id;
	private String user_name;
	private String zhekou;

	public String getWaibao_id() {
		return waibao_id;
	}

	public void setWaibao_id(String waibao_id) {
		this.waibao_id = waibao_id;
	}

	public String getLoupan_id() {
		return loupan_id;
	}

	public void setLoupan_id(String loupan_id) {
		this.loupan_id = loupan_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getZhekou() {
		return zhekou;
	}

	public void setZhekou(String zhekou) {
		this.zhekou = zhekou;
	}
}
