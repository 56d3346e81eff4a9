/*
 * Holds one charge or payment line of a stay as read from JSON. It can be built from raw JSON
 * text, which is parsed and passed on, or from a JSONObject; both of these end in constructJson.
 * It can also be built empty and filled through setters. The lenient opt getters mean a partial
 * object still yields a record, with "" for absent text and 0 for absent numbers.
 */
package com.solravik.newpms;

import com.solravik.newpms.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 入住的客户账单
 */
public class OrderAmount {
    private String orderid;
    private String hotelid;//酒店编号
    private String amounttype;//消费类型
    private int fee;
    private String accounttypaname;
    private String paytypename;
    private int amount;//总金额
    private String createby;
    private String createon; //消费时间
    private String modifyby;
    private String modifyon;
    private String remark;
    private String paymode;//付款类型
    private String payno; //支付编号
    private String id;

    /**
     * 构造json
     * @param jo
     */
    public void constructJson(JSONObject jo) {
        // Reads keys in declaration order. An absent or mistyped key leaves only that field
        // empty or 0. A null jo is caught here and logged.
        try {
            orderid = jo.optString("orderid");
            hotelid = jo.optString("hotelid");
            amounttype = jo.optString("amounttype");
            // optInt truncates a fractional value, so a fee of 12.8 becomes 12; amount is read the
            // same way.
            fee = jo.optInt("fee");
            accounttypaname = jo.optString("accounttypaname");
            paytypename = jo.optString("paytypename");
            amount = jo.optInt("amount");
            createby = jo.optString("createby");
            createon = jo.optString("createon");
            modifyby = jo.optString("modifyby");
            modifyon = jo.optString("modifyon");
            remark = jo.optString("remark");
            paymode = jo.optString("paymode");
            payno = jo.optString("payno");
            // id is read like the other keys and is empty when absent.
            id = jo.optString("id");
        } catch (Exception e) {
            LogUtil.e("OrderAmount", e.toString());
        }
    }

    /**
     * Empty record for the setters; its strings are null, not "", until they are set.
     */
    public OrderAmount() {

    }

    /**
     * Malformed text throws before constructJson runs, so every string stays null and fee and
     * amount stay 0. Text of "{}" instead parses and gives "" for every string field.
     */
    public OrderAmount(String allResult){
        try {
            JSONObject jObjectss = new JSONObject(allResult);
            constructJson(jObjectss);
        } catch (JSONException e) {
            // The error is printed, not rethrown, so the caller always gets an object back.
            e.printStackTrace();
        }
    }

    /**
     * json实例化对象
     * @param jo
     */
    public OrderAmount(JSONObject jo) {
        // Same result as the String constructor after parsing; nothing is thrown out of it.
        constructJson(jo);
    }

    public String getHotelid() {
        return hotelid;
    }

    public void setHotelid(String hotelid) {
        this.hotelid = hotelid;
    }

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getAmounttype() {
        return amounttype;
    }

    public void setAmounttype(String amounttype) {
        this.amounttype = amounttype;
    }

    /**
     * Returns the stored whole value, or 0 when fee was absent or not numeric.
     */
    public int getFee() {
        return fee;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public String getAccounttypaname() {
        return accounttypaname;
    }

    public void setAccounttypaname(String accounttypaname) {
        this.accounttypaname = accounttypaname;
    }

    public String getPaytypename() {
        return paytypename;
    }

    public void setPaytypename(String paytypename) {
        this.paytypename = paytypename;
    }

    /**
     * Returns 0 when amount was absent. fee and amount are read independently, so neither is
     * derived from the other.
     */
    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getPaymode() {
        return paymode;
    }

    public void setPaymode(String paymode) {
        this.paymode = paymode;
    }

    public String getPayno() {
        return payno;
    }

    public void setPayno(String payno) {
        this.payno = payno;
    }

    /**
     * Returns "" for a record parsed without "id", but null for one made with the empty
     * constructor and never set.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
