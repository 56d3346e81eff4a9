/*
 * Holds one cell of the room status table: the order fields read from JSON, plus display fields
 * (the add ones) that are filled in later through setters. Reads use opt methods, so each missing
 * key falls back on its own default ("" for text, 0 for numbers) without stopping the others. The
 * class is Serializable, so a cell and its nested list of hourly cells can go through Java
 * serialization. RoomAdapter builds one cell per room and sets the room number, type, type id and
 * head date on it.
 */
package com.solravik.newpms;

import com.solravik.newpms.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 房态表的一个格子：一个订单（或空格子），加上房态表为它记下的显示值（add开头）。
 * String 字段默认 ""，空格子和缺少的键都得到 ""。
 */
public class NewStatus implements Serializable {
    /**
     * The order fields below are set only by constructJson; they have getters but no setters, so
     * they change only by building a new NewStatus.
     */
    private String id = "";//订单号
    private String orderdetailid = "";//订单明细号
    private String checkindate = "";//入住时间
    private String checkoutdate = "";//离店时间
    /**
     * nightcount and the other int fields stay 0 when their key is absent or not a number.
     */
    private int nightcount;//住几晚
    private String guestname = "";//入住人
    private String guestmobile = "";//手机
    private String bizsource = "";//渠道
    private String orderstatuscode = "";//R预定 S入住 L离店
    private String ordertotelamount = "";//总金额
    private String orderdeposit = "";//押金
    private String orderconsumer = "";//消费
    private String orderamount = "";//订单金额
    private String roomno = "";
    private String roomtypename = "";
    private int ordercount;//共几单
    private int ordertype;//1钟点
    private String remark = "";
    private String roomid = "";//现在状态：房间id
    /**
     * Read through getDirtyState; RoomAdapter treats exactly 1 as dirty, and only when the order
     * code is neither S nor R.
     */
    private int isdirty;//1脏房

    //房态表显示用
    private String addHeadDate = "";
    /**
     * No add field is read from JSON; each keeps "" or 0 until its setter runs.
     */
    private String addBeiyongName = "";
    private String addBizsource = "";
    private String addStatuscode = "";
    private String addBgColorCode = "";
    private String addDeposit = "";
    private String addAmount = "";
    private String addConsumer = "";
    private String addRoomNo = "";
    private String addRoomTypename = "";
    private String addRoomTypeid = "";
    /**
     * These three counters start at 0 and change only through their setters.
     */
    private int addHasClock;//有钟点
    private int addKeruzhu;//可入住
    private int addClockNums;//钟点个数
    /**
     * Starts as an empty list and is null only if a caller sets null; each NewStatus it holds has
     * its own list.
     */
    private ArrayList<NewStatus> addArrlistClocks = new ArrayList<NewStatus>();

    /**
     * 构造json，每个键单独读取，缺少的键保持默认值
     * @param jo
     */
    public void constructJson(JSONObject jo) {
        // opt reads do not throw on absent keys, so the catch only takes failures such as a null
        // jo, after which every field keeps its default.
        try {
            id = jo.optString("id");
            orderdetailid = jo.optString("orderdetailid");
            checkindate = jo.optString("checkindate");
            checkoutdate = jo.optString("checkoutdate");
            nightcount = jo.optInt("nightcount");
            guestname = jo.optString("guestname");
            guestmobile = jo.optString("guestmobile");
            bizsource = jo.optString("bizsource");
            orderstatuscode = jo.optString("orderstatuscode");
            ordertotelamount = jo.optString("ordertotelamount");
            orderdeposit = jo.optString("orderdeposit");
            orderconsumer = jo.optString("orderconsumer");
            orderamount = jo.optString("orderamount");
            roomno = jo.optString("roomno");
            roomtypename = jo.optString("roomtypename");
            ordercount = jo.optInt("ordercount");
            ordertype = jo.optInt("ordertype");
            remark = jo.optString("remark");
            roomid = jo.optString("roomid");
            isdirty = jo.optInt("isdirty");
        } catch (Exception e) {
            LogUtil.e("NewStatus", e.toString());
        }
    }

    /**
     * "" 得到空格子，否则按json文本读取
     */
    public NewStatus(String allResult) {
        // An empty string gives a cell with all defaults; text that is not valid JSON is logged
        // and gives the same empty cell.
        if (!allResult.equals("")) {
            try {
                constructJson(new JSONObject(allResult));
            } catch (JSONException e) {
                LogUtil.e("NewStatus", e.toString());
            }
        }
    }

    /**
     * There is no parse step here; RoomAdapter passes each room's JSON row.
     */
    public NewStatus(JSONObject jo) {
        constructJson(jo);
    }

    public String getId() {
        return id;
    }

    public String getOrderdetailid() {
        return orderdetailid;
    }

    public String getCheckindate() {
        return checkindate;
    }

    public String getCheckoutdate() {
        return checkoutdate;
    }

    public int getNightcount() {
        return nightcount;
    }

    public String getGuestname() {
        return guestname;
    }

    public String getGuestmobile() {
        return guestmobile;
    }

    public String getBizsource() {
        return bizsource;
    }

    public String getOrderstatuscode() {
        return orderstatuscode;
    }

    public String getOrdertotelamount() {
        return ordertotelamount;
    }

    public String getOrderdeposit() {
        return orderdeposit;
    }

    public String getOrderconsumer() {
        return orderconsumer;
    }

    public String getOrderamount() {
        return orderamount;
    }

    public String getRoomno() {
        return roomno;
    }

    public String getRoomtypename() {
        return roomtypename;
    }

    public int getOrdercount() {
        return ordercount;
    }

    public int getOrdertype() {
        return ordertype;
    }

    public String getRemark() {
        return remark;
    }

    public String getRoomId() {
        return roomid;
    }

    /**
     * Returns isdirty.
     */
    public int getDirtyState() {
        return isdirty;
    }

    /**
     * RoomAdapter sets this to the first ten characters of checkindate, or to "" when that value
     * is shorter.
     */
    public String getAddHeadDate() {
        return addHeadDate;
    }

    public void setAddHeadDate(String addHeadDate) {
        this.addHeadDate = addHeadDate;
    }

    public String getAddBeiyongName() {
        return addBeiyongName;
    }

    public void setAddBeiyongName(String addBeiyongName) {
        this.addBeiyongName = addBeiyongName;
    }

    public String getAddBizsource() {
        return addBizsource;
    }

    public void setAddBizsource(String addBizsource) {
        this.addBizsource = addBizsource;
    }

    public String getAddStatuscode() {
        return addStatuscode;
    }

    public void setAddStatuscode(String addStatuscode) {
        this.addStatuscode = addStatuscode;
    }

    public String getAddBgColorCode() {
        return addBgColorCode;
    }

    public void setAddBgColorCode(String addBgColorCode) {
        this.addBgColorCode = addBgColorCode;
    }

    public String getAddDeposit() {
        return addDeposit;
    }

    public void setAddDeposit(String addDeposit) {
        this.addDeposit = addDeposit;
    }

    public String getAddAmount() {
        return addAmount;
    }

    public void setAddAmount(String addAmount) {
        this.addAmount = addAmount;
    }

    public String getAddConsumer() {
        return addConsumer;
    }

    public void setAddConsumer(String addConsumer) {
        this.addConsumer = addConsumer;
    }

    public String getAddRoomNo() {
        return addRoomNo;
    }

    public void setAddRoomNo(String addRoomNo) {
        this.addRoomNo = addRoomNo;
    }

    public String getAddRoomTypename() {
        return addRoomTypename;
    }

    public void setAddRoomTypename(String addRoomTypename) {
        this.addRoomTypename = addRoomTypename;
    }

    public String getAddRoomTypeid() {
        return addRoomTypeid;
    }

    public void setAddRoomTypeid(String addRoomTypeid) {
        this.addRoomTypeid = addRoomTypeid;
    }

    public int getAddHasClock() {
        return addHasClock;
    }

    public void setAddHasClock(int addHasClock) {
        this.addHasClock = addHasClock;
    }

    public int getAddKeruzhu() {
        return addKeruzhu;
    }

    public void setAddKeruzhu(int addKeruzhu) {
        this.addKeruzhu = addKeruzhu;
    }

    public int getAddClockNums() {
        return addClockNums;
    }

    public void setAddClockNums(int addClockNums) {
        this.addClockNums = addClockNums;
    }

    /**
     * Returns the stored list itself, so items added through it change this cell's list.
     */
    public ArrayList<NewStatus> getAddArrlistClocks() {
        return addArrlistClocks;
    }

    /**
     * Stores the caller's list by reference without copying, so later changes to that list show
     * here.
     */
    public void setAddArrlistClocks(ArrayList<NewStatus> addArrlistClocks) {
        this.addArrlistClocks = addArrlistClocks;
    }
}
