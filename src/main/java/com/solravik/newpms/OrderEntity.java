/*
 * Holds one booking order as read from JSON: room, channel, company, member, prepayment, money
 * totals, audit stamps and status flags. An object is built from raw JSON text, from a JSONObject,
 * or empty for setters, and the first two run constructJson with lenient opt getters. Money fields
 * are whole ints, and codes, names, stamps and colors stay as the received text. Each value is
 * copied as it arrives, and no field is computed from another.
 */
package com.solravik.newpms;

import com.solravik.newpms.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单实体
 */
public class OrderEntity {
    private String hotelid;
    private String roomtypeid;
    private String roomno;
    /**
     * Int status code taken as received; this class does not define the values it may take.
     */
    private int surestaus;
    private String bizsource;//业务渠道编码
    private String companyid;//企业编码
    private int isdeleted;//是否删除
    private String memberno;//会员卡号
    private String membertype;//会员卡类型
    private String perbelong;//入住人归属
    private String ordernoota;
    /**
     * 0 when absent, the same as a sent 0. advanceamount is read separately and is not checked
     * against this flag.
     */
    private int isadvance;//是否预付
    private int advanceamount;//预付金额
    /**
     * Text as received, or "" when absent.
     */
    private String cancelreason;
    private String createby;//创建人编码
    private String createon;//创建日期
    private String modifyby;//修改人编码
    private String modifyon;//修改日期
    private String roomtypename;//房间类型名称
    private String companyname;//企业名称
    private String bizsourcecode;//业务渠道名称
    private int ordertype;
    /**
     * Deposit, consumption and total are three separate keys, and nothing here checks that the
     * total agrees with the other two.
     */
    private int orderdeposit;//订单押金
    private int orderconsumer;//订单消费
    private String remark;//订单备注
    private int ordertotelamount;//订单总金额
    /**
     * Kept as the received text; this class does no colour parsing.
     */
    private String colors;
    private int iszzj;
    private String id;

    /**
     * 构造json
     * @param jo
     */
    public void constructJson(JSONObject jo) {
        // Each key string must match the incoming spelling exactly, including "surestaus" and
        // "ordertotelamount"; an absent or misspelt key leaves only that field empty or 0, and
        // the other fields are still read. A null jo leaves
        // everything unset.
        try {
            hotelid = jo.optString("hotelid");
            roomtypeid = jo.optString("roomtypeid");
            roomno = jo.optString("roomno");
            surestaus = jo.optInt("surestaus");
            bizsource = jo.optString("bizsource");
            companyid = jo.optString("companyid");
            isdeleted = jo.optInt("isdeleted");
            memberno = jo.optString("memberno");
            membertype = jo.optString("membertype");
            perbelong = jo.optString("perbelong");
            ordernoota = jo.optString("ordernoota");
            isadvance = jo.optInt("isadvance");
            // Amounts read with optInt lose any fraction, so 99.9 becomes 99. orderdeposit,
            // orderconsumer and ordertotelamount are read the same way; a numeric string such as
            // "50" is still accepted.
            advanceamount = jo.optInt("advanceamount");
            cancelreason = jo.optString("cancelreason");

            createby = jo.optString("createby");
            createon = jo.optString("createon");
            modifyby = jo.optString("modifyby");
            modifyon = jo.optString("modifyon");

            roomtypename = jo.optString("roomtypename");
            companyname = jo.optString("companyname");
            bizsourcecode = jo.optString("bizsourcecode");
            ordertype = jo.optInt("ordertype");
            orderdeposit = jo.optInt("orderdeposit");
            orderconsumer = jo.optInt("orderconsumer");
            remark = jo.optString("remark");
            ordertotelamount = jo.optInt("ordertotelamount");
            colors = jo.optString("colors");
            iszzj = jo.optInt("iszzj");
            // id is read like the other keys and is empty when absent.
            id = jo.optString("id");
        } catch (Exception e) {
            // The opt getters do not throw, so only a null jo gets here. It is logged under
            // "OrderDetails", the same tag OrderDetail uses, so a search by that tag shows entries
            // from both classes.
            LogUtil.e("OrderDetails", e.toString());
        }
    }

    /**
     * Empty record: strings null and numbers 0 until the setters run.
     */
    public OrderEntity() {

    }

    /**
     * Malformed text prints a stack trace and leaves strings null and numbers 0, while "{}" parses
     * and gives "" strings. No exception reaches the caller.
     */
    public OrderEntity(String allResult){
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
    public OrderEntity(JSONObject jo) {
        // Same path as the String constructor after parsing, and it never throws.
        constructJson(jo);
    }

    public String getHotelid() {
        return hotelid;
    }

    public void setHotelid(String hotelid) {
        this.hotelid = hotelid;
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

    /**
     * Returns 0 when surestaus was absent or not numeric.
     */
    public int getSurestaus() {
        return surestaus;
    }

    public void setSurestaus(int surestaus) {
        this.surestaus = surestaus;
    }

    public String getBizsource() {
        return bizsource;
    }

    public void setBizsource(String bizsource) {
        this.bizsource = bizsource;
    }

    public String getCompanyid() {
        return companyid;
    }

    public void setCompanyid(String companyid) {
        this.companyid = companyid;
    }

    public int getIsdeleted() {
        return isdeleted;
    }

    public void setIsdeleted(int isdeleted) {
        this.isdeleted = isdeleted;
    }

    public String getMemberno() {
        return memberno;
    }

    public void setMemberno(String memberno) {
        this.memberno = memberno;
    }

    public String getMembertype() {
        return membertype;
    }

    public void setMembertype(String membertype) {
        this.membertype = membertype;
    }

    public String getPerbelong() {
        return perbelong;
    }

    public void setPerbelong(String perbelong) {
        this.perbelong = perbelong;
    }

    public String getOrdernoota() {
        return ordernoota;
    }

    public void setOrdernoota(String ordernoota) {
        this.ordernoota = ordernoota;
    }

    public int getIsadvance() {
        return isadvance;
    }

    public void setIsadvance(int isadvance) {
        this.isadvance = isadvance;
    }

    /**
     * Returns the whole-number prepayment, or 0 when absent, whatever isadvance holds.
     */
    public int getAdvanceamount() {
        return advanceamount;
    }

    public void setAdvanceamount(int advanceamount) {
        this.advanceamount = advanceamount;
    }

    public String getCancelreason() {
        return cancelreason;
    }

    public void setCancelreason(String cancelreason) {
        this.cancelreason = cancelreason;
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

    public String getModifyby() {
        return modifyby;
    }

    public void setModifyby(String modifyby) {
        this.modifyby = modifyby;
    }

    public String getModifyon() {
        return modifyon;
    }

    public void setModifyon(String modifyon) {
        this.modifyon = modifyon;
    }

    public String getRoomtypename() {
        return roomtypename;
    }

    public void setRoomtypename(String roomtypename) {
        this.roomtypename = roomtypename;
    }

    public String getCompanyname() {
        return companyname;
    }

    public void setCompanyname(String companyname) {
        this.companyname = companyname;
    }

    public String getBizsourcecode() {
        return bizsourcecode;
    }

    public void setBizsourcecode(String bizsourcecode) {
        this.bizsourcecode = bizsourcecode;
    }

    public int getOrdertype() {
        return ordertype;
    }

    public void setOrdertype(int ordertype) {
        this.ordertype = ordertype;
    }

    public int getOrderdeposit() {
        return orderdeposit;
    }

    public void setOrderdeposit(int orderdeposit) {
        this.orderdeposit = orderdeposit;
    }

    public int getOrderconsumer() {
        return orderconsumer;
    }

    public void setOrderconsumer(int orderconsumer) {
        this.orderconsumer = orderconsumer;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Returns the total as received. For example, a deposit of 200 and a consumption of 150 may
     * arrive with any total, because none is derived here.
     */
    public int getOrdertotelamount() {
        return ordertotelamount;
    }

    public void setOrdertotelamount(int ordertotelamount) {
        this.ordertotelamount = ordertotelamount;
    }

    public String getColors() {
        return colors;
    }

    public void setColors(String colors) {
        this.colors = colors;
    }

    public int getIszzj() {
        return iszzj;
    }

    public void setIszzj(int iszzj) {
        this.iszzj = iszzj;
    }

    /**
     * Returns "" for a parsed record without "id", or null for one made with the empty constructor
     * and never set.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
