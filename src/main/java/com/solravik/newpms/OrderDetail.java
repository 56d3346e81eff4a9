/*
 * Holds one guest's stay on an order as read from JSON: room, dates, guest identity and status
 * fields. An object comes from raw JSON text, from a JSONObject, or empty for setters; the first
 * two run constructJson, which uses lenient opt getters. Dates, times, the order amount and the
 * guest count are kept as the received text and are never parsed here. Only ismain, isdeleted,
 * iszzj and isread are numbers.
 */
package com.solravik.newpms;

import com.solravik.newpms.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 入住的客户
 */
public class OrderDetail {
    private String orderid;
    private String roomtypeid;//房间类型ID
    private String roomno;//房间号
    private String createby;//入住人id
    private String createon;//入住时间
    private String hotelid;//酒店编号
    private String roomtypename;//房间类型名称
    /**
     * Kept as the text as sent, and nothing in this class checks that checkoutdate comes after
     * checkindate.
     */
    private String checkindate;//入住日期（自定义类型）
    private String checkoutdate;//离店日期（自定义类型）
    /**
     * Read as text, unlike the int amount in OrderAmount, so a value such as "128.50" keeps its
     * fraction.
     */
    private String orderamount;//订单总金额（订单总金额）
    private String checkintime;//入住时间
    private String checkouttime;//离店时间
    private String orderstatus;//状态
    private String orderstatuscode;//状态a,b
    /**
     * 0 when the key is absent, so a missing flag reads the same as an explicit 0.
     */
    private int ismain;
    private int isdeleted;
    private String guestname;
    private String guestmobile;
    /**
     * Read as text, so a count of 2 arrives as "2" and must be parsed before any arithmetic.
     */
    private String guestcount;
    private String guestcerno;
    private String guestcertype;
    private String remark;
    private int iszzj;
    private int isread;
    private String id;//订单id

    /**
     * 构造json
     * @param jo
     */
    public void constructJson(JSONObject jo) {
        // An absent key leaves only that field empty or 0, and the other fields are still read.
        // A null jo leaves every field unset.
        try {
            orderid = jo.optString("orderid");
            roomtypeid = jo.optString("roomtypeid");
            roomno = jo.optString("roomno");
            createby = jo.optString("createby");
            createon = jo.optString("createon");
            hotelid = jo.optString("hotelid");
            roomtypename = jo.optString("roomtypename");
            checkindate = jo.optString("checkindate");
            checkoutdate = jo.optString("checkoutdate");
            orderamount = jo.optString("orderamount");
            checkintime = jo.optString("checkintime");
            checkouttime = jo.optString("checkouttime");
            orderstatus = jo.optString("orderstatus");
            orderstatuscode = jo.optString("orderstatuscode");
            // ismain, isdeleted, iszzj and isread are read as ints; a boolean value such as true
            // is read as 0.
            ismain = jo.optInt("ismain");
            isdeleted = jo.optInt("isdeleted");
            guestname = jo.optString("guestname");
            guestmobile = jo.optString("guestmobile");
            guestcount = jo.optString("guestcount");
            guestcerno = jo.optString("guestcerno");
            guestcertype = jo.optString("guestcertype");
            remark = jo.optString("remark");
            iszzj = jo.optInt("iszzj");
            isread = jo.optInt("isread");
            id = jo.optString("id");
        } catch (Exception e) {
            // The opt getters do not throw on absent keys, so only a null jo reaches here; it is
            // logged under "OrderDetails".
            LogUtil.e("OrderDetails", e.toString());
        }
    }

    /**
     * Empty record: all strings are null and all flags 0 until the setters run.
     */
    public OrderDetail() {

    }

    /**
     * Malformed text prints a stack trace and leaves every string null and every flag 0, while
     * "{}" parses and gives "" strings. In both cases no exception reaches the caller.
     */
    public OrderDetail(String allResult){
        try {
            JSONObject jObjectss = new JSONObject(allResult);
            constructJson(jObjectss);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 构造函数，传入jsonobject实例化
     * @param jo
     */
    public OrderDetail(JSONObject jo) {
        // Same path as the String constructor after parsing, and it never throws.
        constructJson(jo);
    }

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getRoomtypeid() {
        return roomtypeid;
    }

    public void setRoomtypeid(String roomtypeid) {
        this.roomtypeid = roomtypeid;
    }

    public String getRoomno() {
        return roomno;
    }

    public void setRoomno(String roomno) {
        this.roomno = roomno;
    }

    public String getCreateby() {
        return createby;
    }

    public void setCreateby(String createby) {
        this.createby = createby;
    }

    public String getCreateon() {
        return createon;
    }

    public void setCreateon(String createon) {
        this.createon = createon;
    }

    public String getHotelid() {
        return hotelid;
    }

    public void setHotelid(String hotelid) {
        this.hotelid = hotelid;
    }

    public String getRoomtypename() {
        return roomtypename;
    }

    public void setRoomtypename(String roomtypename) {
        this.roomtypename = roomtypename;
    }

    public String getCheckindate() {
        return checkindate;
    }

    public void setCheckindate(String checkindate) {
        this.checkindate = checkindate;
    }

    public String getCheckoutdate() {
        return checkoutdate;
    }

    public void setCheckoutdate(String checkoutdate) {
        this.checkoutdate = checkoutdate;
    }

    /**
     * Returns the amount as the received text: "" when the key was absent after parsing, and null
     * only for an object never filled.
     */
    public String getOrderamount() {
        return orderamount;
    }

    public void setOrderamount(String orderamount) {
        this.orderamount = orderamount;
    }

    public String getCheckintime() {
        return checkintime;
    }

    public void setCheckintime(String checkintime) {
        this.checkintime = checkintime;
    }

    public String getCheckouttime() {
        return checkouttime;
    }

    public void setCheckouttime(String checkouttime) {
        this.checkouttime = checkouttime;
    }

    public String getOrderstatus() {
        return orderstatus;
    }

    public void setOrderstatus(String orderstatus) {
        this.orderstatus = orderstatus;
    }

    public String getOrderstatuscode() {
        return orderstatuscode;
    }

    public void setOrderstatuscode(String orderstatuscode) {
        this.orderstatuscode = orderstatuscode;
    }

    /**
     * 0 either when the key was absent or when its value was not numeric.
     */
    public int getIsmain() {
        return ismain;
    }

    public void setIsmain(int ismain) {
        this.ismain = ismain;
    }

    public int getIsdeleted() {
        return isdeleted;
    }

    public void setIsdeleted(int isdeleted) {
        this.isdeleted = isdeleted;
    }

    public String getGuestname() {
        return guestname;
    }

    public void setGuestname(String guestname) {
        this.guestname = guestname;
    }

    public String getGuestmobile() {
        return guestmobile;
    }

    public void setGuestmobile(String guestmobile) {
        this.guestmobile = guestmobile;
    }

    /**
     * Returns text, so callers compare or add counts only after parsing them.
     */
    public String getGuestcount() {
        return guestcount;
    }

    public void setGuestcount(String guestcount) {
        this.guestcount = guestcount;
    }

    public String getGuestcerno() {
        return guestcerno;
    }

    public void setGuestcerno(String guestcerno) {
        this.guestcerno = guestcerno;
    }

    public String getGuestcertype() {
        return guestcertype;
    }

    public void setGuestcertype(String guestcertype) {
        this.guestcertype = guestcertype;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getIszzj() {
        return iszzj;
    }

    public void setIszzj(int iszzj) {
        this.iszzj = iszzj;
    }

    /**
     * Read like ismain: 0 when absent, a boolean or not numeric.
     */
    public int getIsread() {
        return isread;
    }

    public void setIsread(int isread) {
        this.isread = isread;
    }

    /**
     * Returns "" for a parsed record without "id", but null for one made with the empty
     * constructor.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
