/*
 * Holds one room-status record built from a JSON object, plus fields the JSON does not supply.
 * constructJson copies fourteen keys into fields in a fixed order, catches any failure and logs it
 * rather than throwing. oBeiyongName and oFangxingName are cleared to empty strings by
 * constructJson and are meant to be set afterwards through their setters. rsPosition is never read
 * from JSON and stays 0 until setRsPosition is called. Every other member is a plain getter or
 * setter.
 */
package com.solravik.newpms;

import com.solravik.newpms.util.LogUtil;

import org.json.JSONObject;

public class RoomStatus {
	// oType,oNowDate,oStartTime,oEndTime,oId,oXiaofeiWupinId,oXiaofeiBianma,
	// oGuanlian,oDingName,oColspan,oBeizhu,oMobile,oFeiyong,oYishou,
	private String oType;
	private String oNowDate;
	private String oStartTime;
	private String oEndTime;
	private String oId;
	private String oXiaofeiWupinId;
	private String oXiaofeiBianma;
	private String oGuanlian;
	private String oDingName;
	/**
	 * The only int read from JSON apart from rsPosition; the value under "oColspan" must be
	 * readable as an int, or constructJson stops at this key.
	 */
	private int oColspan;
	private String oBeizhu;
	private String oMobile;
	private String oFeiyong;
	private String oYishou;

	/**
	 * Not present in the JSON; set to "" only when parsing reaches the end, otherwise left null.
	 */
	private String oBeiyongName;
	private String oFangxingName;

	/**
	 * Set only through setRsPosition; defaults to 0 for objects built from JSON or from the empty
	 * constructor.
	 */
	private int rsPosition;// 行标记

	/**
	 * Each get call throws when its key is missing or of the wrong type; the first failure skips
	 * all later assignments. For example, a missing "oBeizhu" leaves oBeizhu, oMobile, oFeiyong,
	 * oYishou, oBeiyongName and oFangxingName null, while earlier fields keep their values.
	 */
	public void constructJson(JSONObject json) {
		try {
			oType = json.getString("oType");
			oNowDate = json.getString("oNowDate");
			oStartTime = json.getString("oStartTime");
			oEndTime = json.getString("oEndTime");
			oId = json.getString("oId");
			oXiaofeiWupinId = json.getString("oXiaofeiWupinId");
			oXiaofeiBianma = json.getString("oXiaofeiBianma");
			oGuanlian = json.getString("oGuanlian");
			oDingName = json.getString("oDingName");
			oColspan = json.getInt("oColspan");
			oBeizhu = json.getString("oBeizhu");
			oMobile = json.getString("oMobile");
			oFeiyong = json.getString("oFeiyong");
			oYishou = json.getString("oYishou");

			// Reached only when every key above was read, so these two stay null if parsing failed
			// part way.
			oBeiyongName = "";
			oFangxingName = "";
		} catch (Exception ex) {
			// The failure is logged and swallowed, so callers get a partly filled object instead
			// of an exception.
			LogUtil.e("RoomStatus", ex.toString());
		}
	}

	public RoomStatus(JSONObject json) {
		constructJson(json);
	}
	/**
	 * Leaves every String null and every int 0 until the setters are used.
	 */
	public RoomStatus()
	{}
	public String getoType() {
		return oType;
	}

	public void setoType(String oType) {
		this.oType = oType;
	}

	public String getoNowDate() {
		return oNowDate;
	}

	public void setoNowDate(String oNowDate) {
		this.oNowDate = oNowDate;
	}

	public String getoStartTime() {
		return oStartTime;
	}

	public void setoStartTime(String oStartTime) {
		this.oStartTime = oStartTime;
	}

	public String getoEndTime() {
		return oEndTime;
	}

	public void setoEndTime(String oEndTime) {
		this.oEndTime = oEndTime;
	}

	public String getoId() {
		return oId;
	}

	public void setoId(String oId) {
		this.oId = oId;
	}

	public String getoXiaofeiWupinId() {
		return oXiaofeiWupinId;
	}

	public void setoXiaofeiWupinId(String oXiaofeiWupinId) {
		this.oXiaofeiWupinId = oXiaofeiWupinId;
	}

	public String getoXiaofeiBianma() {
		return oXiaofeiBianma;
	}

	public void setoXiaofeiBianma(String oXiaofeiBianma) {
		this.oXiaofeiBianma = oXiaofeiBianma;
	}

	public String getoGuanlian() {
		return oGuanlian;
	}

	public void setoGuanlian(String oGuanlian) {
		this.oGuanlian = oGuanlian;
	}

	public String getoDingName() {
		return oDingName;
	}

	public void setoDingName(String oDingName) {
		this.oDingName = oDingName;
	}

	public int getoColspan() {
		return oColspan;
	}

	public void setoColspan(int oColspan) {
		this.oColspan = oColspan;
	}

	public String getoBeizhu() {
		return oBeizhu;
	}

	public void setoBeizhu(String oBeizhu) {
		this.oBeizhu = oBeizhu;
	}

	public String getoMobile() {
		return oMobile;
	}

	public void setoMobile(String oMobile) {
		this.oMobile = oMobile;
	}

	public String getoFeiyong() {
		return oFeiyong;
	}

	public void setoFeiyong(String oFeiyong) {
		this.oFeiyong = oFeiyong;
	}

	public String getoYishou() {
		return oYishou;
	}

	public void setoYishou(String oYishou) {
		this.oYishou = oYishou;
	}

	public String getoBeiyongName() {
		return oBeiyongName;
	}

	public void setoBeiyongName(String oBeiyongName) {
		this.oBeiyongName = oBeiyongName;
	}

	public String getoFangxingName() {
		return oFangxingName;
	}

	public void setoFangxingName(String oFangxingName) {
		this.oFangxingName = oFangxingName;
	}

	public int getRsPosition() {
		return rsPosition;
	}

	public void setRsPosition(int rsPosition) {
		this.rsPosition = rsPosition;
	}
}
