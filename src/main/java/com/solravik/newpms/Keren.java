/*
 * Holds one record of id, username, house_no and beizhu. constructJson fills it from a JSONObject,
 * or setters fill it after the empty constructor.
 */
package com.solravik.newpms;

import com.solravik.newpms.util.LogUtil;

import org.json.JSONObject;

public class Keren {
    private int id;
    private String username;
    private String house_no;
    private String beizhu;

    public void constructJson(JSONObject jo) {
        // The strict getters throw at the first absent or mistyped key, and the catch logs this
        // under "Rooms" and keeps what was already read. So a missing house_no leaves id and
        // username set, and house_no and beizhu null.
        try {
            id=jo.getInt("id");
            username=jo.getString("username");
            house_no=jo.getString("house_no");
            beizhu=jo.getString("beizhu");
        } catch (Exception e) {
            LogUtil.e("Rooms", e.toString());
        }
    }

    /**
     * No exception leaves this constructor, since constructJson catches everything, a null jo
     * included.
     */
    public Keren(JSONObject jo) {
            constructJson(jo);
    }

    public Keren() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getHouse_no() {
        return house_no;
    }

    public void setHouse_no(String house_no) {
        this.house_no = house_no;
    }

    public String getBeizhu() {
        return beizhu;
    }

    public void setBeizhu(String beizhu) {
        this.beizhu = beizhu;
    }
}
