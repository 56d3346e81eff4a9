package com.solravik.pmsstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Room types (weekday prices, room numbers), the recycle bin of removed rooms, hotels, hourly-room
 * prices and booking channels of the current hotel. Rooms taken off a room type go to the table
 * "roomrecycle" with the name of the type they had; recovering puts one back into a room type.
 */
public class RoutesFangxing {

    static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
    static final List<String> HOTEL_TYPES = Arrays.asList("客栈/民宿", "酒店", "青旅", "公寓");

    public static void register() {
        PmsServer.userRoute("roomType/getRoomTypeList", RoutesFangxing::roomTypes);
        PmsServer.userRoute("roomType/insert", r -> saveRoomType(r, true));
        PmsServer.userRoute("Roomtype/update", r -> saveRoomType(r, false));
        PmsServer.userRoute("roomType/delete", RoutesFangxing::deleteRoomType);
        PmsServer.userRoute("roomType/GetRoomTypeListIsDeleted", RoutesFangxing::recycleBin);
        PmsServer.userRoute("roomType/GetRoomTypeListIsDeletedDrop", RoutesFangxing::recoverTypes);
        PmsServer.userRoute("roomType/Recover", RoutesFangxing::recover);
        PmsServer.userRoute("hotel/getHotelInfo", RoutesFangxing::hotelInfo);
        PmsServer.userRoute("hotel/insert", r -> saveHotel(r, true));
        PmsServer.userRoute("hotel/update", r -> saveHotel(r, false));
        PmsServer.userRoute("hotel/delete", RoutesFangxing::deleteHotel);
        PmsServer.userRoute("roomprice/getColockListByHotelId", RoutesFangxing::clockPrices);
        PmsServer.userRoute("roomprice/getRoomTypeDrop", RoutesFangxing::clockTypes);
        PmsServer.userRoute("roomprice/insertColock", r -> saveClock(r, true));
        PmsServer.userRoute("roomprice/updateColock", r -> saveClock(r, false));
        PmsServer.userRoute("roomprice/deleteColock", RoutesFangxing::deleteClock);
        PmsServer.userRoute("pay/GetListByIsWeb", RoutesFangxing::channels);
        PmsServer.userRoute("pay/SortChannel", RoutesFangxing::sortChannel);
        PmsServer.userRoute("pay/InsertChannel", r -> saveChannel(r, true));
        PmsServer.userRoute("pay/updateChannel", r -> saveChannel(r, false));
        PmsServer.userRoute("pay/ColorsChannel", RoutesFangxing::channelColor);
        PmsServer.userRoute("pay/deleteChannel", RoutesFangxing::deleteChannel);
    }

    /** The row of the table with the id, if it belongs to the request's hotel. */
    static JSONObject own(Req r, String table, Object id) {
        JSONObject o = Data.byId(table, id);
        return o != null && Data.same(o.opt("hotelid"), r.hotelId) ? o : null;
    }

    /** A price text as a number (whole numbers stay whole), null if it is none. */
    static Object price(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return d < 0 ? null : d == Math.rint(d) ? (Object) (long) d : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean openOrders(JSONObject room) {
        for (JSONObject o : Data.findAll("orders", "roomid", room.opt("id")))
            if (o.optString("orderstatuscode").matches("[RS]")) return true;
        return false;
    }

    // ---- room types ----

    static Object roomTypes(Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject t : Data.findAll("roomtypes", "hotelid", r.hotelId)) {
            JSONArray rooms = new JSONArray();
            for (JSONObject room : Data.findAll("rooms", "roomtypeid", t.opt("id")))
                rooms.put(RoutesCore.json("roomno", room.optString("roomno")));
            JSONObject o = RoutesCore.json("id", t.opt("id"), "roomtypename", t.optString("roomtypename"), "price", t.opt("price"),
                    "roomcount", rooms.length(), "listroomno", rooms, "isdifferent", t.optInt("isdifferent"));
            for (String d : DAYS) o.put(d, t.opt(d) == null ? t.opt("price") : t.opt(d));
            out.put(o);
        }
        return Req.ok(out);
    }

    /**
     * JSON body {Id, RoomTypeName, Price, IsDifferent, Monday..Sunday, listRoomNo[{RoomNo}]}. Rooms not in
     * the list go to the recycle bin (not while they have a reserved or in-house order); new numbers
     * become rooms. A weekday price left empty, or all of them when IsDifferent is not "1", is the base price.
     */
    static Object saveRoomType(Req r, boolean insert) throws Exception {
        JSONObject b = r.jsonObject();
        if (b == null || r.hotel() == null) return Req.fail("参数错误");
        JSONObject t = insert ? new JSONObject() : own(r, "roomtypes", b.optString("Id"));
        if (t == null) return Req.fail("房型不存在");
        String name = b.optString("RoomTypeName").trim();
        if (name.isEmpty()) return Req.fail("房型名称不能为空");
        for (JSONObject o : Data.findAll("roomtypes", "hotelid", r.hotelId))
            if (o != t && o.optString("roomtypename").equals(name)) return Req.fail("房型名称已存在");
        Object base = price(b.optString("Price"));
        if (base == null) return Req.fail("请输入正确的门市价");
        boolean diff = b.optString("IsDifferent").equals("1");
        Object[] days = new Object[7];
        for (int i = 0; i < 7; i++) {
            String v = b.optString(DAYS[i].substring(0, 1).toUpperCase() + DAYS[i].substring(1)).trim();
            days[i] = !diff || v.isEmpty() ? base : price(v);
            if (days[i] == null) return Req.fail("请输入正确的价格");
        }
        JSONArray list = b.optJSONArray("listRoomNo");
        Set<String> nos = new HashSet<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            String no = list.getJSONObject(i).optString("RoomNo").trim();
            if (!nos.add(no)) return Req.fail("房间号" + no + "重复");
            for (JSONObject room : Data.findAll("rooms", "hotelid", r.hotelId))
                if (room.optString("roomno").equals(no) && !Data.same(room.opt("roomtypeid"), t.opt("id")))
                    return Req.fail("房间号" + no + "已存在");
        }
        List<JSONObject> gone = new ArrayList<>();
        for (JSONObject room : insert ? new ArrayList<JSONObject>() : Data.findAll("rooms", "roomtypeid", t.opt("id"))) {
            if (nos.remove(room.optString("roomno"))) continue;
            if (openOrders(room)) return Req.fail("房间" + room.optString("roomno") + "有未完成的订单，不能删除");
            gone.add(room);
        }
        for (JSONObject room : gone) {
            Data.remove("rooms", room);
            Data.insert("roomrecycle", room.put("roomtypename", t.optString("roomtypename")));
        }
        t.put("hotelid", r.hotel().opt("id")).put("roomtypename", name).put("price", base).put("isdifferent", diff ? 1 : 0);
        for (int i = 0; i < 7; i++) t.put(DAYS[i], days[i]);
        if (insert) Data.insert("roomtypes", t);
        for (String no : nos)
            Data.insert("rooms", RoutesCore.json("id", Math.max(Data.nextId("rooms"), Data.nextId("roomrecycle")),
                    "hotelid", t.opt("hotelid"), "roomtypeid", t.opt("id"), "roomno", no, "isdirty", 0));
        return Req.ok(true, insert ? "添加成功" : "修改成功");
    }

    static Object deleteRoomType(Req r) throws Exception {
        JSONObject t = own(r, "roomtypes", r.p("Id"));
        if (t == null) return Req.fail("房型不存在");
        if (!Data.findAll("rooms", "roomtypeid", t.opt("id")).isEmpty()) return Req.fail("请先删除该房型下的所有房间");
        for (JSONObject c : Data.findAll("clockprices", "roomtypeid", t.opt("id"))) Data.remove("clockprices", c);
        Data.remove("roomtypes", t);
        return Req.ok(true, "删除成功");
    }

    /** The recycle bin; the app reads the entry's id under the key "". */
    static Object recycleBin(Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject o : Data.findAll("roomrecycle", "hotelid", r.hotelId))
            out.put(RoutesCore.json("", o.optString("id"), "id", o.optString("id"), "roomno", o.optString("roomno"),
                    "roomtypename", o.optString("roomtypename")));
        return Req.ok(out);
    }

    /** Room types of the hotel named by HotelId to recover into; the app reads the id under the key "". */
    static Object recoverTypes(Req r) throws Exception {
        if (!r.userHasHotel(r.p("HotelId"))) return Req.fail("无权访问该酒店");
        JSONArray out = new JSONArray();
        for (JSONObject t : Data.findAll("roomtypes", "hotelid", r.p("HotelId")))
            out.put(RoutesCore.json("", t.optString("id"), "id", t.optString("id"), "roomtypename", t.optString("roomtypename")));
        return Req.ok(out);
    }

    /** "" is the recycle-bin entry, roomtypeid the room type the room goes back into. */
    static Object recover(Req r) throws Exception {
        JSONObject room = own(r, "roomrecycle", r.p(""));
        JSONObject t = own(r, "roomtypes", r.p("roomtypeid"));
        if (room == null || t == null) return Req.fail(room == null ? "该房间已不在回收站" : "请选择房型");
        for (JSONObject o : Data.findAll("rooms", "hotelid", r.hotelId))
            if (o.optString("roomno").equals(room.optString("roomno"))) return Req.fail("房间号" + o.optString("roomno") + "已存在");
        Data.remove("roomrecycle", room);
        room.remove("roomtypename");
        Data.insert("rooms", room.put("roomtypeid", t.opt("id")));
        return Req.ok(true, "恢复成功");
    }

    // ---- hotels ----

    /** The hotel's type: its number (HOTEL_TYPES, from 1) and name; hotels made at registration keep only a name. */
    static Object hotelInfo(Req r) throws Exception {
        JSONObject h = r.hotel();
        if (h == null) return Req.fail("请先选择酒店");
        String type = h.optString("hoteltype"), code = h.optString("hoteltypeid");
        for (int i = 0; code.isEmpty() && i < HOTEL_TYPES.size(); i++) if (HOTEL_TYPES.get(i).contains(type)) code = "" + (i + 1);
        return Req.ok(RoutesCore.json("id", h.optString("id"), "hotelname", h.optString("hotelname"),
                "hoteltypename", type, "hoteltype", code));
    }

    /** HotelName, HotelType "1".."4" (insert: a new hotel of the user; update: the current one). */
    static Object saveHotel(Req r, boolean insert) throws Exception {
        JSONObject h = insert ? new JSONObject() : r.hotel();
        if (h == null) return Req.fail("请先选择酒店");
        String name = r.p("HotelName"), type = r.p("HotelType");
        if (name.isEmpty()) return Req.fail("客栈名称不能为空");
        if (!type.matches("[1-4]")) return Req.fail("客栈类型不能为空");
        JSONArray mine = r.user.optJSONArray("hotels");
        for (int i = 0; i < mine.length(); i++) {
            JSONObject o = Data.byId("hotels", mine.opt(i));
            if (o != null && o != h && o.optString("hotelname").equals(name)) return Req.fail("已有同名客栈");
        }
        h.put("hotelname", name).put("hoteltype", HOTEL_TYPES.get(Integer.parseInt(type) - 1)).put("hoteltypeid", type);
        if (insert) {
            Data.insert("hotels", h.put("owner", r.user.opt("id")));
            mine.put(h.opt("id"));
        }
        return Req.ok(true, insert ? "添加成功" : "修改成功");
    }

    /**
     * Deletes the current hotel (its creator only; a user keeps one hotel at least). The users'
     * current hotel moves to their first one. The id stays, last, in the users' lists: the app asks
     * for the hotel list with the deleted hotel still in its hotelid header; the list skips it.
     */
    static Object deleteHotel(Req r) throws Exception {
        JSONObject h = r.hotel();
        if (h == null) return Req.fail("请先选择酒店");
        if (!Data.same(h.opt("owner"), r.user.opt("id"))) return Req.fail("只有创建者可以删除客栈");
        JSONArray mine = ((JSONObject) RoutesCore.userHotels(r)).optJSONArray("result");
        if (mine == null || mine.length() < 2) return Req.fail("至少要保留一个客栈");
        Data.remove("hotels", h);
        for (JSONObject u : Data.rows("users")) {
            JSONArray hs = u.optJSONArray("hotels");
            for (int i = hs == null ? -1 : hs.length() - 1; i >= 0; i--)
                if (Data.same(hs.opt(i), h.opt("id"))) hs.put(hs.remove(i));
            JSONObject first = RoutesCore.firstHotel(u);
            if (Data.same(u.opt("curhotel"), h.opt("id"))) u.put("curhotel", first == null ? "" : first.optString("id"));
        }
        return Req.ok(true, "删除成功");
    }

    // ---- hourly-room prices ----

    static Object clockPrices(Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject c : Data.findAll("clockprices", "hotelid", r.hotelId)) {
            JSONObject t = Data.byId("roomtypes", c.opt("roomtypeid"));
            out.put(RoutesCore.json("id", c.optString("id"), "roomtypeid", c.optString("roomtypeid"),
                    "roomtypename", t == null ? "" : t.optString("roomtypename"), "roomprice", c.opt("roomprice")));
        }
        return Req.ok(out);
    }

    /** Room types without an hourly price yet. */
    static Object clockTypes(Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject t : Data.findAll("roomtypes", "hotelid", r.hotelId))
            if (Data.find("clockprices", "roomtypeid", t.opt("id")) == null)
                out.put(RoutesCore.json("id", t.optString("id"), "roomtypename", t.optString("roomtypename")));
        return Req.ok(out);
    }

    static Object saveClock(Req r, boolean insert) throws Exception {
        JSONObject c = insert ? new JSONObject() : own(r, "clockprices", r.p("id"));
        if (c == null) return Req.fail("钟点房价格不存在");
        JSONObject t = own(r, "roomtypes", r.p("roomtypeid"));
        if (t == null) return Req.fail("房型名称不能为空");
        JSONObject same = Data.find("clockprices", "roomtypeid", t.opt("id"));
        if (same != null && same != c) return Req.fail("该房型已设置钟点房价格");
        Object p = price(r.p("roomprice"));
        if (p == null) return Req.fail("请输入正确的价格");
        c.put("hotelid", t.opt("hotelid")).put("roomtypeid", t.opt("id")).put("roomprice", p);
        if (insert) Data.insert("clockprices", c);
        return Req.ok(true, insert ? "添加成功" : "修改成功");
    }

    static Object deleteClock(Req r) throws Exception {
        JSONObject c = own(r, "clockprices", r.p("id"));
        if (c == null) return Req.fail("钟点房价格不存在");
        Data.remove("clockprices", c);
        return Req.ok(true, "删除成功");
    }

    // ---- booking channels ----

    /** The hotel's channels in their order (sort). */
    static List<JSONObject> hotelChannels(Req r) {
        List<JSONObject> l = Data.findAll("channels", "hotelid", r.hotelId);
        Collections.sort(l, (a, b) -> a.optInt("sort") - b.optInt("sort"));
        return l;
    }

    /** The channel the app names under the key "". */
    static JSONObject channel(Req r) {
        return own(r, "channels", r.p(""));
    }

    /** The app reads the id under the key "" (edit screen) and "id" (the list's rows). */
    static Object channels(Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject c : hotelChannels(r))
            out.put(RoutesCore.json("", c.optString("id"), "id", c.optString("id"), "channelname", c.optString("channelname"),
                    "colors", c.optString("colors"), "isallowdelete", c.optInt("isallowdelete"), "sort", c.optInt("sort")));
        return Req.ok(out);
    }

    /** Moves the channel in front of the one that had the index sort (past the end: last) and numbers them again. */
    static Object sortChannel(Req r) throws Exception {
        List<JSONObject> l = hotelChannels(r);
        JSONObject c = own(r, "channels", r.p("id"));
        if (c == null || !r.p("sort").matches("\\d+")) return Req.fail("渠道不存在");
        int s = Integer.parseInt(r.p("sort"));
        JSONObject before = s < l.size() ? l.get(s) : null;
        if (before != c) {
            l.remove(c);
            l.add(before == null ? l.size() : l.indexOf(before), c);
        }
        for (int i = 0; i < l.size(); i++) l.get(i).put("sort", i + 1);
        return Req.ok(true, "排序成功");
    }

    /** ChannelName (1 to 20 characters, unique in the hotel); a channel the hotel may not delete keeps its name. */
    static Object saveChannel(Req r, boolean insert) throws Exception {
        JSONObject c = insert ? null : channel(r);
        if (!insert && c == null) return Req.fail("渠道不存在");
        String name = r.p("ChannelName");
        if (name.isEmpty() || name.length() > 20) return Req.fail("渠道名称应为1-20个字");
        for (JSONObject o : hotelChannels(r))
            if (o != c && o.optString("channelname").equals(name)) return Req.fail("渠道名称已存在");
        if (insert) {
            List<JSONObject> l = hotelChannels(r);
            c = Data.insert("channels", RoutesCore.json("hotelid", r.hotel().opt("id"), "colors", r.p("Colors"),
                    "isallowdelete", 1, "sort", l.isEmpty() ? 1 : l.get(l.size() - 1).optInt("sort") + 1));
        } else if (c.optInt("isallowdelete") != 1 && !name.equals(c.optString("channelname"))) {
            return Req.fail("系统渠道不能改名");
        }
        c.put("channelname", name);
        return Req.ok(true, insert ? "添加成功" : "修改成功");
    }

    static Object channelColor(Req r) throws Exception {
        JSONObject c = channel(r);
        if (c == null) return Req.fail("渠道不存在");
        c.put("colors", r.p("Colors"));
        return Req.ok(true, "修改成功");
    }

    static Object deleteChannel(Req r) throws Exception {
        JSONObject c = channel(r);
        if (c == null) return Req.fail("渠道不存在");
        if (c.optInt("isallowdelete") != 1) return Req.fail("系统渠道不能删除");
        Data.remove("channels", c);
        return Req.ok(true, "删除成功");
    }
}
