/*
 * Holds one day of the room status table, read from a JSON object with the keys orderdate and num.
 */
package com.solravik.newpms;

import com.solravik.newpms.util.LogUtil;

import org.json.JSONObject;

/**
 * 房态表的一天：日期（yyyy-MM-dd）和当天剩余房间数
 */
public class NewRoomDates {
    private String orderdate = "";//日期
    private int num;//剩余数量

    /**
     * 构造json
     * @param jo
     */
    public void constructJson(JSONObject jo) {
        // Both reads share one try, so a missing orderdate also skips num, leaving "" and 0; the
        // exception is only logged.
        try {
            orderdate = jo.getString("orderdate");
            num = jo.getInt("num");
        } catch (Exception e) {
            LogUtil.e("NewRoomDates", e.toString());
        }
    }

    public NewRoomDates(JSONObject jo) {
        constructJson(jo);
    }

    public String getOrderdate() {
        return orderdate;
    }

    public int getNum() {
        return num;
    }
}
