package com.solravik.pmsstub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bookings and orders: card types, channels, employees, free rooms for a time, room prices per
 * type and date, order insert / change / check-in / check-out / delete, one order with its rooms,
 * guests and payments, deleting a payment, the order list, marking an order read.
 * (Pay/getListProjectByHotelId, pay/getListPayMentByHotelId, hotel/changeHotel: RoutesCore;
 * roomprice/getColockListByHotelId: RoutesFangxing.)
 * An order is one or more "orders" rows (room stays) sharing "orderid" (absent: the row's id);
 * its payments are "orderpays" rows. A date without time means noon (nightly check-in/out).
 */
public class RoutesBooking {

    static final List<String> CODES = Arrays.asList("R", "S", "L", "D");
    static final String[] STATUS = {"预订中", "已入住", "已离店", "已删除"};

    public static void register() {
        PmsServer.userRoute("system/getKeyValue", r -> list(Data.findAll("keyvalues", "keyword", r.p("Keyword")), "vname", "vcode"));
        PmsServer.userRoute("pay/GetListChannelByHotelId", r -> list(RoutesFangxing.hotelChannels(r), "id", "channelname", "colors"));
        PmsServer.userRoute("employee/getListByHotelId", r -> list(hotelRows(r, "employees"), "id", "empname"));
        PmsServer.userRoute("order/getRoomNoByTime", RoutesBooking::freeRooms);
        PmsServer.userRoute("roomprice/getListByRoomTypeId", RoutesBooking::prices);
        for (String[] p : new String[][] {{"order/insert", "insert"}, {"app/updateorder", "update"},
                {"app/CheckInOrder", "checkin"}, {"app/CheckOutOrder", "checkout"}, {"app/DeleteOrder", "delete"}})
            PmsServer.userRoute(p[0], r -> save(r, p[1]));
        PmsServer.userRoute("order/getInfoById", RoutesBooking::info);
        PmsServer.userRoute("Account/deletedorderfa", RoutesBooking::deletePay);
        PmsServer.userRoute("order/getListById", RoutesBooking::orders);
        PmsServer.userRoute("order/UpdateStatus", RoutesBooking::markRead);
    }

    // ---- helpers ----

    static Object list(List<JSONObject> rows, String... keys) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject o : rows) {
            JSONObject item = new JSONObject();
            for (String k : keys) item.put(k, o.optString(k));
            out.put(item);
        }
        return Req.ok(out);
    }

    static List<JSONObject> hotelRows(Req r, String table) {
        return Data.findAll(table, "hotelid", r.hotelId);
    }

    static String oid(JSONObject o) {
        return o.optString("orderid", o.optString("id"));
    }

    /** The rows (room stays) of an order of the current hotel, deleted ones too. */
    static List<JSONObject> rowsOf(Req r, String orderId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : hotelRows(r, "orders")) if (!orderId.isEmpty() && oid(o).equals(orderId)) l.add(o);
        return l;
    }

    static JSONObject main(List<JSONObject> rows) {
        for (JSONObject o : rows) if (oid(o).equals(o.optString("id"))) return o;
        return rows.get(0);
    }

    static String roomNo(JSONObject o) {
        JSONObject room = Data.byId("rooms", o.opt("roomid"));
        return room == null ? "" : room.optString("roomno");
    }

    static String typeName(Object typeId) {
        JSONObject t = Data.byId("roomtypes", typeId);
        return t == null ? "" : t.optString("roomtypename");
    }

    static LocalDateTime at(String s) {
        return s.length() < 16 ? LocalDate.parse(s.substring(0, 10)).atTime(12, 0)
                : LocalDateTime.parse(s.substring(0, 16).replace(' ', 'T'));
    }

    /** [check-in, check-out) of a stay; a same-day stay holds the room for an hour. */
    static LocalDateTime[] span(String in, String out) {
        LocalDateTime a = at(in), b = at(out);
        return new LocalDateTime[] {a, b.isAfter(a) ? b : a.plusHours(1)};
    }

    /** A reserved or in-house stay of the room over [a, b), not one of skip; null if none. */
    static JSONObject clash(Object roomId, LocalDateTime a, LocalDateTime b, List<JSONObject> skip) {
        for (JSONObject o : Data.findAll("orders", "roomid", roomId)) {
            String code = o.optString("orderstatuscode");
            if (skip.contains(o) || !code.equals("R") && !code.equals("S") || o.optInt("isdeleted") != 0) continue;
            LocalDateTime[] s = span(o.optString("checkindate"), o.optString("checkoutdate"));
            if (s[0].isBefore(b) && a.isBefore(s[1])) return o;
        }
        return null;
    }

    /** Paid (P, D, R amounts) and other charges (F fees) of the order, kept on its main row. */
    static void totals(JSONObject main) throws Exception {
        int paid = 0, fee = 0;
        for (JSONObject p : Data.findAll("orderpays", "orderid", oid(main))) {
            if (p.optString("amounttype").equals("F")) fee += p.optInt("fee");
            else paid += p.optInt("amount");
        }
        main.put("paidamount", paid).put("consumeamount", fee);
    }

    /** {total of live rooms + other charges, paid, other charges, live rooms}. */
    static int[] sums(List<JSONObject> rows) {
        JSONObject main = main(rows);
        int fee = (int) Math.round(main.optDouble("consumeamount", 0)), total = fee, live = 0;
        for (JSONObject o : rows)
            if (o.optInt("isdeleted") == 0 && !o.optString("orderstatuscode").equals("D")) {
                total += (int) Math.round(o.optDouble("orderamount", 0));
                live++;
            }
        return new int[] {total, (int) Math.round(main.optDouble("paidamount", 0)), fee, live};
    }

    // ---- lists and prices ----

    /** Rooms free at BeginTime (a date: that night; a date and time: that minute), keyword's room first. */
    static Object freeRooms(Req r) throws Exception {
        String begin = r.p("BeginTime");
        LocalDateTime a, night;
        try {
            a = at(begin);
            night = at(begin.substring(0, 10));
        } catch (Exception e) {
            return Req.fail("日期格式错误");
        }
        List<JSONObject> skip = Data.findAll("orders", "id", r.p("Id")), out = new ArrayList<>();
        for (JSONObject room : hotelRows(r, "rooms")) {
            Object id = room.opt("id");
            if (clash(id, a, begin.length() < 16 ? a.plusDays(1) : a.plusMinutes(1), skip) != null) continue;
            int days = 1;
            while (days < 30 && clash(id, night.plusDays(days), night.plusDays(days + 1), skip) == null) days++;
            out.add(room.optString("roomno").equals(r.p("keyword")) ? 0 : out.size(), RoutesCore.json("roomno", room.optString("roomno"),
                    "roomtypename", typeName(room.opt("roomtypeid")), "roomtypeid", room.optString("roomtypeid"), "regday", days));
        }
        return Req.ok(new JSONArray(out));
    }

    /** Nightly prices of a room type from BeginTime to endTime: the date's own price, else the weekday's, else the base price. */
    static Object prices(Req r) throws Exception {
        JSONObject t = Data.byId("roomtypes", r.p("Id"));
        if (t == null || !Data.same(t.opt("hotelid"), r.hotelId)) return Req.fail("房型不存在");
        LocalDate a, b;
        try {
            a = LocalDate.parse(r.p("BeginTime").substring(0, 10));
            b = LocalDate.parse(r.p("endTime").substring(0, 10));
        } catch (Exception e) {
            return Req.fail("日期格式错误");
        }
        if (b.isBefore(a) || b.isAfter(a.plusDays(90))) return Req.fail("日期范围错误");
        JSONArray days = new JSONArray();
        for (LocalDate d = a; !d.isAfter(b); d = d.plusDays(1)) {
            double price = t.optDouble("price", 0);
            String week = d.getDayOfWeek().name().toLowerCase();
            if (t.optInt("isdifferent") == 1) price = t.optDouble(week, price);
            for (JSONObject p : Data.findAll("roomprices", "roomtypeid", t.opt("id")))
                if (p.optString("pricedate").equals(d.toString())) price = p.optDouble("roomprice");
            days.put(RoutesCore.json("pricedate", d.toString(), "roomprice", (int) Math.round(price)));
        }
        return Req.ok(new JSONArray().put(RoutesCore.json("roomtypeid", t.optString("id"),
                "roomtypename", t.optString("roomtypename"), "roomtypeprice", days)));
    }

    // ---- orders ----

    /**
     * order/insert and the four app/ changes. Every detail is checked before anything changes:
     * it exists (new ones only for insert and update), its room is free, the status allows the step.
     */
    static Object save(Req r, String op) throws Exception {
        JSONObject body = r.jsonObject(), ent = body == null ? null : body.optJSONObject("orderentity");
        JSONArray dets = body == null ? null : body.optJSONArray("orderdetail");
        if (ent == null || dets == null || dets.length() == 0) return Req.fail("订单数据不完整");
        if (r.hotel() == null) return Req.fail("请先选择酒店");
        boolean insert = op.equals("insert"), full = !op.equals("checkout") && !op.equals("delete");
        String orderId = insert ? null : ent.optString("id");
        List<JSONObject> order = insert ? new ArrayList<>() : rowsOf(r, orderId), rows = new ArrayList<>(), vals = new ArrayList<>();
        if (!insert && order.isEmpty()) return Req.fail("订单不存在");
        for (int i = 0; i < dets.length(); i++) {
            JSONObject d = dets.optJSONObject(i), e = d == null ? null : d.optJSONObject("DetailEntity"), row = null;
            if (e == null) return Req.fail("订单明细数据错误");
            for (JSONObject o : order) if (o.optString("id").equals(e.optString("id"))) row = o;
            boolean fresh = insert || op.equals("update") && (e.optString("id").isEmpty() || e.optString("id").equals("0"));
            if (row == null && !fresh) return Req.fail("订单明细不存在");
            String code = row == null ? "" : row.optString("orderstatuscode"), no = row == null ? "" : roomNo(row);
            if (op.equals("checkin") && !code.equals("R")) return Req.fail("房间" + no + "不是预订状态");
            if (op.equals("checkout") && !code.equals("S")) return Req.fail("房间" + no + "未入住");
            rows.add(row);
            vals.add(full ? stay(r, e, d, op.equals("checkin") ? "S" : e.optString("OrderStatusCode"), ent.optString("OrderType")) : null);
            if (full && vals.get(i).has("error")) return Req.fail(vals.get(i).getString("error"));
        }
        List<LocalDateTime[]> spans = new ArrayList<>();
        for (int i = 0; full && i < vals.size(); i++) {
            JSONObject v = vals.get(i);
            LocalDateTime[] s = span(v.getString("checkindate"), v.getString("checkoutdate"));
            boolean taken = clash(v.get("roomid"), s[0], s[1], rows) != null;
            for (int j = 0; j < i; j++)
                taken |= Data.same(vals.get(j).get("roomid"), v.get("roomid")) && spans.get(j)[0].isBefore(s[1]) && s[0].isBefore(spans.get(j)[1]);
            if (taken) return Req.fail("房间" + Data.byId("rooms", v.get("roomid")).optString("roomno") + "在该时段已有订单");
            spans.add(s);
        }
        JSONArray pays = full ? body.optJSONArray("amountlist") : null;
        for (int i = 0; pays != null && i < pays.length(); i++) {
            JSONObject p = pays.optJSONObject(i);
            try {
                Integer.parseInt(p.optString("fee"));
                Integer.parseInt(p.optString("amount"));
            } catch (Exception e) {
                return Req.fail("款项金额错误");
            }
            if (!Arrays.asList("P", "D", "F", "R").contains(p.optString("amounttype"))) return Req.fail("款项类型错误");
        }
        String who = r.user.optString("username"), now = Data.now();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.get(i), v = vals.get(i);
            if (row == null) {
                row = Data.insert("orders", RoutesCore.json("hotelid", r.hotel().opt("id"), "createby", who, "createon", now,
                        "isread", 1, "isdeleted", 0, "paidamount", 0, "consumeamount", 0, "surestaus", 1));
                if (orderId == null) orderId = row.optString("id");
                row.put("orderid", orderId);
                order.add(row);
            }
            if (v != null) for (Iterator<String> k = v.keys(); k.hasNext(); ) {
                String key = k.next();
                row.put(key, v.get(key));
            }
            if (op.equals("checkin")) row.put("checkintime", now);
            if (op.equals("checkout")) row.put("orderstatuscode", "L").put("checkouttime", now);
            if (op.equals("delete")) row.put("orderstatuscode", "D").put("isdeleted", 1);
            row.put("modifyby", who).put("modifyon", now);
        }
        for (JSONObject o : full ? order : new ArrayList<JSONObject>())
            o.put("bizsource", ent.optString("BizSource")).put("bizsourcecode", ent.optString("BizSourceCode"))
                    .put("perbelong", ent.optString("PerBelong")).put("remark", ent.optString("Remark"))
                    .put("colors", ent.optString("Colors")).put("ordertype", ent.optString("OrderType").equals("1") ? 1 : 0);
        for (int i = 0; pays != null && i < pays.length(); i++) {
            JSONObject p = pays.getJSONObject(i);
            Data.insert("orderpays", RoutesCore.json("orderid", orderId, "hotelid", r.hotel().opt("id"),
                    "amounttype", p.optString("amounttype"), "fee", Integer.parseInt(p.optString("fee")),
                    "amount", Integer.parseInt(p.optString("amount")), "accounttypaname", p.optString("accounttypaname"),
                    "paytypename", p.optString("paytypename"), "remark", p.optString("remark"), "createby", who, "createon", now));
        }
        totals(main(order));
        String msg = insert ? "保存成功" : op.equals("update") ? "修改成功" : op.equals("checkin") ? "入住成功"
                : op.equals("checkout") ? "退房成功" : "删除成功";
        return Req.ok(insert ? orderId : (Object) true, msg);
    }

    /** The stored fields of a stay from a DetailEntity and its CustmoerList, or {"error"}. */
    static JSONObject stay(Req r, JSONObject e, JSONObject d, String code, String orderType) throws Exception {
        JSONObject room = null;
        for (JSONObject o : hotelRows(r, "rooms")) if (o.optString("roomno").equals(e.optString("RoomNo"))) room = o;
        if (room == null) return RoutesCore.json("error", "房间不存在：" + e.optString("RoomNo"));
        String in = e.optString("CheckInDate"), out = e.optString("CheckOutDate");
        int amount;
        try {
            amount = Integer.parseInt(e.optString("OrderAmount"));
            if (at(out).isBefore(at(in))) return RoutesCore.json("error", "离店时间不能早于入住时间");
        } catch (Exception x) {
            return RoutesCore.json("error", "入住时间或房价错误");
        }
        if (!code.equals("R") && !code.equals("S") && !code.equals("L")) return RoutesCore.json("error", "订单状态错误");
        if (code.equals("S") && at(in).toLocalDate().isAfter(LocalDate.now())) return RoutesCore.json("error", "未到入住日期，不能入住");
        JSONArray guests = d.optJSONArray("CustmoerList");
        JSONObject g = guests == null ? null : guests.optJSONObject(0);
        if (g == null || g.optString("GuestName").trim().isEmpty()) return RoutesCore.json("error", "入住人姓名不能为空");
        boolean hourly = orderType.equals("1");
        in = in.substring(0, Math.min(in.length(), hourly ? 16 : 10));
        out = out.substring(0, Math.min(out.length(), hourly ? 16 : 10));
        return RoutesCore.json("roomid", room.opt("id"), "roomtypeid", room.opt("roomtypeid"),
                "checkindate", in, "checkoutdate", out, "checkintime", e.optString("CheckInTime"), "orderamount", amount,
                "nightcount", hourly ? 0 : (int) (at(out).toLocalDate().toEpochDay() - at(in).toLocalDate().toEpochDay()),
                "orderstatuscode", code, "guests", guests, "guestname", g.optString("GuestName").trim(),
                "guestmobile", g.optString("Tephone"), "guestcerno", g.optString("CerNo"), "guestcertype", g.optString("CerType"),
                "guestcount", guests.length());
    }

    /** order/getInfoById: the order, its rooms with their guests, its payments; keys in the order the app reads them. */
    static Object info(Req r) throws Exception {
        List<JSONObject> rows = rowsOf(r, r.has("Id") ? r.p("Id") : r.p("")); // NowStatusActivity sends the id under ""
        if (rows.isEmpty()) return Req.fail("订单不存在");
        JSONObject main = main(rows);
        int[] sum = sums(rows);
        JSONArray det = new JSONArray(), pays = new JSONArray();
        for (JSONObject o : rows) {
            JSONArray guests = o.optJSONArray("guests");
            if (guests == null) guests = new JSONArray().put(RoutesCore.json("GuestName", o.optString("guestname"), "CerNo",
                    o.optString("guestcerno"), "CerType", o.optString("guestcertype", "0"), "Tephone", o.optString("guestmobile"), "IsMain", "1"));
            String code = o.optString("orderstatuscode");
            det.put(RoutesCore.json("isdeleted", o.optInt("isdeleted"), "detailentity", RoutesCore.json("orderid", oid(o),
                    "roomtypeid", o.optString("roomtypeid"), "roomno", roomNo(o), "createby", o.optString("createby"),
                    "createon", o.optString("createon"), "hotelid", o.optString("hotelid"), "roomtypename", typeName(o.opt("roomtypeid")),
                    "checkindate", o.optString("checkindate"), "checkoutdate", o.optString("checkoutdate"),
                    "orderamount", o.optString("orderamount"), "checkintime", o.optString("checkintime"),
                    "checkouttime", o.optString("checkouttime"), "orderstatus", CODES.contains(code) ? STATUS[CODES.indexOf(code)] : "",
                    "orderstatuscode", code, "ismain", o == main ? 1 : 0, "isdeleted", o.optInt("isdeleted"),
                    "guestname", o.optString("guestname"), "guestmobile", o.optString("guestmobile"),
                    "guestcount", o.optString("guestcount", "1"), "guestcerno", o.optString("guestcerno"),
                    "guestcertype", o.optString("guestcertype", "0"), "remark", o.optString("remark"), "iszzj", 0,
                    "isread", o.optInt("isread"), "id", o.optString("id")), "custmoerlist", guests));
        }
        for (JSONObject p : Data.findAll("orderpays", "orderid", oid(main)))
            pays.put(RoutesCore.json("orderid", p.optString("orderid"), "hotelid", p.optString("hotelid"),
                    "amounttype", p.optString("amounttype"), "fee", p.optInt("fee"), "accounttypaname", p.optString("accounttypaname"),
                    "paytypename", p.optString("paytypename"), "amount", p.optInt("amount"), "createby", p.optString("createby"),
                    "createon", p.optString("createon"), "modifyby", "", "modifyon", "", "remark", p.optString("remark"),
                    "paymode", "", "payno", "", "id", p.optString("id")));
        JSONObject ent = RoutesCore.json("hotelid", main.optString("hotelid"), "roomtypeid", main.optString("roomtypeid"),
                "roomno", roomNo(main), "surestaus", main.optInt("surestaus", 1), "bizsource", main.optString("bizsource"),
                "companyid", "", "isdeleted", sum[3] == 0 ? 1 : 0, "memberno", "", "membertype", "",
                "perbelong", main.optString("perbelong"), "ordernoota", "", "isadvance", 0, "advanceamount", 0, "cancelreason", "",
                "createby", main.optString("createby"), "createon", main.optString("createon"), "modifyby", main.optString("modifyby"),
                "modifyon", main.optString("modifyon"), "roomtypename", typeName(main.opt("roomtypeid")), "companyname", "",
                "bizsourcecode", main.optString("bizsourcecode"), "ordertype", main.optInt("ordertype"), "orderdeposit", sum[1],
                "orderconsumer", sum[2], "remark", main.optString("remark"), "ordertotelamount", sum[0],
                "colors", main.optString("colors"), "iszzj", 0, "id", oid(main));
        return Req.ok(RoutesCore.json("orderentity", ent, "orderdetail", det, "amountlist", pays, "locklist", RoutesLock.lockList(oid(main))));
    }

    static Object deletePay(Req r) throws Exception {
        JSONObject p = Data.byId("orderpays", r.p("id"));
        List<JSONObject> rows = rowsOf(r, r.p("orderid"));
        if (p == null || rows.isEmpty() || !Data.same(p.opt("orderid"), r.p("orderid"))) return Req.fail("款项不存在");
        Data.remove("orderpays", p);
        totals(main(rows));
        return Req.ok(true, "删除成功");
    }

    /**
     * The room stays of the hotel for BeginTime..EndTime: Types 3 arriving, 5 leaving, else staying
     * then (4 with OrderStatus S: in house); OrderStatus R/S/L, OrderChannel and Keyword narrow it.
     */
    static Object orders(Req r) throws Exception {
        LocalDate b, e;
        int page, size;
        try {
            b = LocalDate.parse(r.p("BeginTime"));
            e = LocalDate.parse(r.p("EndTime"));
            page = Integer.parseInt(r.p("PageIndex"));
            size = Integer.parseInt(r.p("PageSize"));
        } catch (Exception x) {
            return Req.fail("查询条件错误");
        }
        if (page < 1 || size < 1) return Req.fail("查询条件错误");
        String types = r.p("Types"), st = r.p("OrderStatus"), ch = r.p("OrderChannel"), kw = r.p("Keyword");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject o : hotelRows(r, "orders")) {
            String code = o.optString("orderstatuscode");
            if (code.equals("D") || o.optInt("isdeleted") != 0 || CODES.contains(st) && !code.equals(st)) continue;
            if (!ch.isEmpty() && !ch.equals("所有渠道") && !ch.equals(o.optString("bizsource"))) continue;
            LocalDate in = at(o.optString("checkindate")).toLocalDate(), out = at(o.optString("checkoutdate")).toLocalDate();
            LocalDate from = types.equals("5") ? out : in, to = types.equals("3") ? in : out;
            if (from.isAfter(e) || to.isBefore(b)) continue;
            if (!(o.optString("guestname") + "\n" + o.optString("guestmobile") + "\n" + roomNo(o) + "\n" + oid(o)).contains(kw)) continue;
            hits.add(o);
        }
        hits.sort((x, y) -> x.optString("checkindate").equals(y.optString("checkindate"))
                ? x.optInt("id") - y.optInt("id") : x.optString("checkindate").compareTo(y.optString("checkindate")));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < hits.size() && i < page * size; i++) {
            JSONObject o = hits.get(i);
            int[] sum = sums(rowsOf(r, oid(o)));
            data.put(RoutesCore.json("id", oid(o), "orderdetailid", o.optString("id"), "guestname", o.optString("guestname"),
                    "guestmobile", o.optString("guestmobile"), "roomno", roomNo(o), "roomtypename", typeName(o.opt("roomtypeid")),
                    "orderamount", o.optString("orderamount"), "bizsource", o.optString("bizsource"),
                    "checkindate", o.optString("checkindate"), "checkoutdate", o.optString("checkoutdate"),
                    "nightcount", o.optInt("nightcount"), "orderstatuscode", o.optString("orderstatuscode"),
                    "ordertotelamount", sum[0], "orderdeposit", sum[1], "orderconsumer", sum[2],
                    "ordercount", sum[3], "ordertype", o.optInt("ordertype")));
        }
        return Req.ok(RoutesCore.json("pagecount", Math.max(1, (hits.size() + size - 1) / size), "data", data));
    }

    /** order/UpdateStatus: the order-log message's room stay (form key "") is read. */
    static Object markRead(Req r) throws Exception {
        JSONObject o = Data.byId("orders", r.param(""));
        if (o == null || !Data.same(o.opt("hotelid"), r.hotelId)) return Req.fail("订单不存在");
        o.put("isread", 1);
        return Req.ok(true, "操作成功");
    }
}
