package com.solravik.pmsstub;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Room-status grid (房态): app/GetRoomState, computed from the current hotel's room types, rooms
 * and orders for the asked dates. (hotel/changeHotel is in RoutesCore.)
 */
public class RoutesStatus {

    public static void register() {
        PmsServer.userRoute("app/GetRoomState", RoutesStatus::roomState);
    }

    /**
     * Per room type its rooms (dirty flag), per room its nightly orders ("orderlist") and hourly
     * orders ("hourorderlist", ordertype 1) whose dates touch BeginTime..EndTime; per date the
     * rooms left (rooms without a nightly order over that night).
     */
    static Object roomState(Req r) throws Exception {
        LocalDate begin, end;
        try {
            begin = LocalDate.parse(r.p("BeginTime"));
            end = LocalDate.parse(r.p("EndTime"));
        } catch (Exception e) {
            return Req.fail("日期格式错误");
        }
        if (end.isBefore(begin) || end.isAfter(begin.plusDays(62))) return Req.fail("日期范围错误");
        List<JSONObject> rooms = Data.findAll("rooms", "hotelid", r.hotelId), orders = new ArrayList<>();
        for (JSONObject o : Data.findAll("orders", "hotelid", r.hotelId))
            if (!o.optString("orderstatuscode").equals("D") && o.optInt("isdeleted") == 0) orders.add(o);
        JSONArray types = new JSONArray();
        for (JSONObject t : Data.findAll("roomtypes", "hotelid", r.hotelId)) {
            JSONArray list = new JSONArray();
            for (JSONObject room : rooms) {
                if (!Data.same(room.opt("roomtypeid"), t.opt("id"))) continue;
                JSONArray nightly = new JSONArray(), hourly = new JSONArray();
                for (JSONObject o : orders) {
                    if (!Data.same(o.opt("roomid"), room.opt("id")) || day(o, "checkindate").isAfter(end)
                            || day(o, "checkoutdate").isBefore(begin)) continue;
                    (o.optInt("ordertype") == 1 ? hourly : nightly).put(order(o, room, t));
                }
                list.put(RoutesCore.json("id", room.optString("id"), "roomtypeid", t.optString("id"),
                        "roomtypename", t.optString("roomtypename"), "roomno", room.optString("roomno"),
                        "isdirty", room.optInt("isdirty"), "orderlist", nightly, "hourorderlist", hourly));
            }
            types.put(RoutesCore.json("id", t.optString("id"), "roomtypename", t.optString("roomtypename"), "roomlist", list));
        }
        JSONArray left = new JSONArray();
        for (LocalDate d = begin; !d.isAfter(end); d = d.plusDays(1)) {
            int free = 0;
            for (JSONObject room : rooms) {
                boolean taken = false;
                for (JSONObject o : orders)
                    taken |= Data.same(o.opt("roomid"), room.opt("id")) && o.optInt("ordertype") != 1
                            && !day(o, "checkindate").isAfter(d) && day(o, "checkoutdate").isAfter(d);
                if (!taken) free++;
            }
            left.put(RoutesCore.json("orderdate", d.toString(), "num", free));
        }
        return Req.ok(RoutesCore.json("roomcountlist", left, "roomtypelist", types));
    }

    static LocalDate day(JSONObject o, String key) {
        return LocalDate.parse(Data.datePart(o.optString(key)));
    }

    /** A room stay as the grid reads it; order sums as in RoutesBooking (the order list and details). */
    static JSONObject order(JSONObject o, JSONObject room, JSONObject type) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject x : Data.findAll("orders", "hotelid", o.opt("hotelid")))
            if (RoutesBooking.oid(x).equals(RoutesBooking.oid(o))) rows.add(x);
        int[] sum = RoutesBooking.sums(rows);
        return RoutesCore.json("id", RoutesBooking.oid(o), "orderdetailid", o.optString("id"),
                "checkindate", o.optString("checkindate"), "checkoutdate", o.optString("checkoutdate"),
                "nightcount", (int) (day(o, "checkoutdate").toEpochDay() - day(o, "checkindate").toEpochDay()),
                "guestname", o.optString("guestname"), "guestmobile", o.optString("guestmobile"),
                "bizsource", o.optString("bizsource"), "orderstatuscode", o.optString("orderstatuscode"),
                "ordertotelamount", sum[0], "orderdeposit", sum[1], "orderconsumer", sum[2], "ordercount", sum[3],
                "orderamount", o.optString("orderamount"), "roomno", room.optString("roomno"),
                "roomtypename", type.optString("roomtypename"), "ordertype", o.optInt("ordertype"));
    }
}
