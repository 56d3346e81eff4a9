/*
 * Holds one day's availability for a room: the date and weekday as text and allSurplus as an int.
 * constructJson fills them from a JSONObject, or setters fill them in.
 */
package com.solravik.newpms;

import com.solravik.newpms.util.LogUtil;

import org.json.JSONObject;

/**
 * 每一个房间的每一天预订状况
 */
public class RoomDates {
    private String date;//日期
    private int allSurplus;//当日剩余数量
    private String weekdayStr;//周几


    /**
     * 构造json
     *
     * @param jo
     */
    public void constructJson(JSONObject jo) {
        // The strict getters stop at the first absent or mistyped key and only log it under
        // "RoomDates". With "allSurplus" missing, date is set, allSurplus stays 0 and weekdayStr
        // stays null.
        try {
            date = jo.getString("date");
            allSurplus = jo.getInt("allSurplus");
            weekdayStr = jo.getString("weekdayStr");

        } catch (Exception e) {
            LogUtil.e("RoomDates", e.toString());
        }
    }

    /**
     * 构造函数，传入jsonobject实例化
     *
     * @param jo
     */
    public RoomDates(JSONObject jo) {
        constructJson(jo);
    }
    /**
     * Empty record: date and weekdayStr are null and allSurplus is 0 until the setters run.
     */
    public RoomDates() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getAllSurplus() {
        return allSurplus;
    }

    public void setAllSurplus(int allSurplus) {
        this.allSurplus = allSurplus;
    }

    public String getWeekdayStr() {
        return weekdayStr;
    }

    public void setWeekdayStr(String weekdayStr) {
        this.weekdayStr = weekdayStr;
    }
}
