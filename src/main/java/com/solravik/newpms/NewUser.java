/*
 * Keeps the fields of a token login reply, read from its JSON text or set one by one.
 */
package com.solravik.newpms;

import org.json.JSONObject;

/**
 * The user of the token login (the reply of /token, kept whole as the login result).
 */
public class NewUser {
	private String access_token;
	private String token_type;
	private String expires_in;
	private String UserId;
	private String UserName;
	private String UserMobile;
	private String UserContact;
	private String HotelId;
	private String HotelName;
	private String Roles;
	private String IsAdmin;
	private String issued;
	private String expires;

	/**
	 * Leaves every field null, unlike the JSON constructor, which gives "" for any missing key.
	 */
	public NewUser() {
	}

	/** Reads a stored login reply; a key it lacks reads as "". */
	public NewUser(String loginJson) throws Exception {
		// Malformed text makes the JSONObject constructor throw, and the exception goes to the
		// caller before any field is set.
		JSONObject jo = new JSONObject(loginJson);
		access_token = jo.optString("access_token");
		token_type = jo.optString("token_type");
		expires_in = jo.optString("expires_in");
		UserId = jo.optString("UserId");
		UserName = jo.optString("UserName");
		UserMobile = jo.optString("UserMobile");
		UserContact = jo.optString("UserContact");
		HotelId = jo.optString("HotelId");
		HotelName = jo.optString("HotelName");
		Roles = jo.optString("Roles");
		IsAdmin = jo.optString("IsAdmin");
		// The reply's keys for these two fields carry a leading dot, so the dotted names are read.
		issued = jo.optString(".issued");
		expires = jo.optString(".expires");
	}

	/**
	 * access_token, token_type, expires_in, HotelId, HotelName, Roles, IsAdmin, issued and expires
	 * have setters here but no getters.
	 */
	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public void setToken_type(String token_type) {
		this.token_type = token_type;
	}

	public void setExpires_in(String expires_in) {
		this.expires_in = expires_in;
	}

	public String getUserId() {
		return UserId;
	}

	public void setUserId(String UserId) {
		this.UserId = UserId;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String UserName) {
		this.UserName = UserName;
	}

	public String getUserMobile() {
		return UserMobile;
	}

	public void setUserMobile(String UserMobile) {
		this.UserMobile = UserMobile;
	}

	/**
	 * UserContact has a getter but no setter, so only the JSON constructor sets it.
	 */
	public String getUserContact() {
		return UserContact;
	}

	public void setHotelId(String HotelId) {
		this.HotelId = HotelId;
	}

	public void setHotelName(String HotelName) {
		this.HotelName = HotelName;
	}

	public void setRoles(String Roles) {
		this.Roles = Roles;
	}

	public void setIsAdmin(String IsAdmin) {
		this.IsAdmin = IsAdmin;
	}

	public void setIssued(String issued) {
		this.issued = issued;
	}

	public void setExpires(String expires) {
		this.expires = expires;
	}
}
