/*
 * Holds one room as read from JSON: four string fields, the isdirty flag as an int, and the room's
 * orderlist kept as an unparsed JSONArray for callers to walk. constructJson fills the fields when
 * called from the JSONObject constructor, or the empty constructor leaves them for the setters.
 */
package com.solravik.newpms;

import com.solravik.newpms.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRooms {
    private String id;
    private String roomtypeid;
    private String roomtypename;
    private String roomno;
    private int isdirty;
    private JSONArray orderlist;

    /**
     * 构造json
     * @param jo
     */
    public void constructJson(JSONObject jo) {
        // Keys are read in this order with strict getters, so the first absent or mistyped key
        // ends the read. With "roomno" missing, id, roomtypeid and roomtypename are set, while
        // roomno and orderlist stay null and isdirty stays 0. The failure is only logged, under
        // "NewRooms".
        try {
            id = jo.getString("id");
            roomtypeid = jo.getString("roomtypeid");
            roomtypename = jo.getString("roomtypename");
            roomno = jo.getString("roomno");
            // getInt also accepts a numeric string such as "1", but a boolean value throws and
            // ends the read here.
            isdirty = jo.getInt("isdirty");
            // An absent orderlist, or one that is not an array, leaves the field null, so callers
            // must check it before iterating.
            orderlist = jo.getJSONArray("orderlist");
        } catch (Exception e) {
            LogUtil.e("NewRooms", e.toString());
        }
    }

    /**
     * 新房间间构造函数，传入jsonobject实例化NewRooms
     * @param jo
     */
    public NewRooms(JSONObject jo) {
            constructJson(jo);
    }

    /**
     * Leaves every field null or 0 until the setters run.
     */
    public NewRooms() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoomtypeid() {
        return roomtypeid;
    }

    public void setRoomtypeid(String roomtypeid) {
        this.roomtypeid = roomtypeid;
    }

    public String getRoomtypename() {
        return roomtypename;
    }

    public void setRoomtypename(String roomtypename) {
        this.roomtypename = roomtypename;
    }

    public String getRoomno() {
        return roomno;
    }

    public void setRoomno(String roomno) {
        this.roomno = roomno;
    }

    public int getIsdirty() {
        return isdirty;
    }

    public void setIsdirty(int isdirty) {
        this.isdirty = isdirty;
    }

    public JSONArray getOrderlist() {
        return orderlist;
    }

    public void setOrderlist(JSONArray orderlist) {
        this.orderlist = orderlist;
    }
}
