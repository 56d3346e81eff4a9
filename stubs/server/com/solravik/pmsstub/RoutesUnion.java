package com.solravik.pmsstub;

import static com.solravik.pmsstub.RoutesCore.json;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OTA channel links (青芒果, 携程, 爱彼迎): the hotel's channel accounts (otalinks), bound OTA hotels
 * (otamaps) and room-type matches (otaroommaps). The channels' own sites are outside services;
 * their accounts, hotels, rooms and Airbnb listings (otaaccounts) stand in for them here, with
 * Airbnb's authorisation page (Airbnb/Authorize), which sends back a code GetToken accepts.
 * Replies carry both "code" and a boolean "result" where screens read one or the other.
 */
public class RoutesUnion {

    public static void register() {
        PmsServer.userRoute("OtaCon/GetEbookAmount", r -> Req.envelope("0", "操作成功", linkInfo(r, r.p("id"))));
        PmsServer.userRoute("CrawlerNew/GetInfoEbookId", r -> Req.envelope("0", "操作成功", linkInfo(r, ota("ctrip"))));
        PmsServer.userRoute("OtaCon/InsertEbookKey", RoutesUnion::insertKey);
        PmsServer.userRoute("CtripNew/LoginEbook", r -> login(r, ota("ctrip")));
        PmsServer.userRoute("OtaCon/GetBindHotel", RoutesUnion::boundHotel);
        PmsServer.userRoute("ota/GetOtaHotelList", RoutesUnion::otaHotels);
        PmsServer.userRoute("OtaCon/InsertOTABindHotel", RoutesUnion::bind);
        PmsServer.userRoute("OtaCon/UnInsertOTABindHotel", RoutesUnion::unbindHotel);
        PmsServer.userRoute("OtaCon/GetBindPmsRoomType", RoutesUnion::pmsRoomTypes);
        PmsServer.userRoute("OtaCon/GetEbookPmsRoomType", RoutesUnion::otaRoomTypes);
        PmsServer.userRoute("OtaCon/CloseRoomtype", RoutesUnion::closeRoomType);
        PmsServer.userRoute("CtripNew/GetCtripHotelList", RoutesUnion::ctripHotels);
        PmsServer.userRoute("CrawlerNew/GetListMapHotel", RoutesUnion::ctripHotelMaps);
        PmsServer.userRoute("CtripNew/InsertMapHotel", RoutesUnion::mapCtripHotel);
        PmsServer.userRoute("CtripNew/UnMapHotel", RoutesUnion::unmapCtripHotel);
        PmsServer.userRoute("CrawlerNew/GetListMapRoomTypeNew", RoutesUnion::ctripRoomMaps);
        PmsServer.userRoute("CtripNew/GetCtripRoomTypeList", RoutesUnion::ctripRooms);
        PmsServer.userRoute("CtripNew/InsertMapRoomType", r -> mapCtripRooms(r, true));
        PmsServer.userRoute("CtripNew/UnMapRoomType", r -> mapCtripRooms(r, false));
        PmsServer.route("Airbnb/Authorize", RoutesUnion::authorize);
        PmsServer.userRoute("Airbnb/GetToken", RoutesUnion::token);
        PmsServer.userRoute("Airbnb/GetList", RoutesUnion::listings);
        PmsServer.userRoute("Airbnb/SetListings", RoutesUnion::setListing);
        PmsServer.userRoute("Airbnb/GetRule", r -> getPart(r, r.p("Id"), "availability_rule"));
        PmsServer.userRoute("Airbnb/SetRule", RoutesUnion::setRule);
        PmsServer.userRoute("Airbnb/GetResRequire", r -> getPart(r, r.p("Id"), "booking_setting"));
        PmsServer.userRoute("Airbnb/SetResRequire", RoutesUnion::setRequire);
        PmsServer.userRoute("Airbnb/GetPrice", r -> getPart(r, r.p("Id"), "pricing_setting"));
        PmsServer.userRoute("Airbnb/SetPrice", RoutesUnion::setPrice);
    }

    // ---- helpers ----

    /** The id of the channel with the code (qmg, ctrip, airbnb). */
    static String ota(String code) {
        return Data.find("otas", "code", code).optString("id");
    }

    /** {code, message, result: ok} */
    static JSONObject res(boolean ok, String message) {
        return Req.envelope(ok ? "0" : "1", message, ok);
    }

    /** Rows of the table for the request's hotel and the channel. */
    static List<JSONObject> of(String table, Req r, String otaId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : Data.findAll(table, "hotelid", r.hotelId)) if (Data.same(o.opt("otaid"), otaId)) l.add(o);
        return l;
    }

    /** The first row of the list whose key has the value, or null. */
    static JSONObject first(List<JSONObject> l, String key, Object value) {
        for (JSONObject o : l) if (key == null || Data.same(o.opt(key), value)) return o;
        return null;
    }

    /** An OTA account's hotel list; with none, a null result, which the screens answer with "无酒店". */
    static JSONObject hotelList(JSONArray hotels) {
        return Req.ok(hotels.length() == 0 ? JSONObject.NULL : hotels);
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    /** The channel account the hotel is linked to, or null. */
    static JSONObject account(Req r, String otaId) {
        JSONObject link = first(of("otalinks", r, otaId), null, null);
        if (link == null) return null;
        for (JSONObject a : Data.findAll("otaaccounts", "otaid", otaId))
            if (a.optString("ebookingid").equals(link.optString("ebookingid"))) return a;
        return null;
    }

    /** The PMS room type of the request's hotel, or null. */
    static JSONObject roomType(Req r, String id) {
        JSONObject t = Data.byId("roomtypes", id);
        return t != null && Data.same(t.opt("hotelid"), r.hotelId) ? t : null;
    }

    static void removeAll(String table, List<JSONObject> rows) {
        for (JSONObject o : rows) Data.remove(table, o);
    }

    // ---- accounts ----

    /** GetEbookAmount / GetInfoEbookId: the link state, null when the hotel has no account there. */
    static Object linkInfo(Req r, String otaId) throws Exception {
        JSONObject link = first(of("otalinks", r, otaId), null, null);
        if (link == null) return JSONObject.NULL;
        JSONObject map = first(of("otamaps", r, otaId), null, null);
        return json("otaid", otaId, "ebookingid", link.optString("ebookingid"),
                "otahotelid", map == null ? "" : map.optString("otahotelid"),
                "otahotelname", map == null ? "" : map.optString("otahotelname"));
    }

    /** 青芒果 with account and password; Airbnb (OtaId only) with the account GetToken authorised. */
    static Object insertKey(Req r) throws Exception {
        String otaId = r.p("OtaId");
        if (r.has("EbookingId")) return login(r, otaId);
        Object account = Data.mem("abyauth").get(r.hotelId);
        if (account == null || !otaId.equals(ota("airbnb"))) return res(false, "请先授权爱彼迎账号");
        return link(r, otaId, account.toString());
    }

    static Object login(Req r, String otaId) throws Exception {
        for (JSONObject a : Data.findAll("otaaccounts", "otaid", otaId))
            if (a.optString("ebookingid").equals(r.p("EbookingId")) && a.optString("password").equals(r.param("EbookingPwd")))
                return link(r, otaId, a.optString("ebookingid"));
        return res(false, "账号或密码错误");
    }

    static Object link(Req r, String otaId, String account) throws Exception {
        JSONObject link = first(of("otalinks", r, otaId), null, null);
        if (link == null) link = Data.insert("otalinks", json("hotelid", r.hotel().opt("id"), "otaid", Integer.valueOf(otaId)));
        link.put("ebookingid", account);
        return res(true, "验证成功");
    }

    // ---- 青芒果 hotel and room types (the Airbnb listing matches share them) ----

    static Object boundHotel(Req r) throws Exception {
        JSONObject m = first(of("otamaps", r, r.p("id")), null, null);
        return Req.envelope("0", "操作成功", m == null ? JSONObject.NULL
                : json("otahotelid", m.optString("otahotelid"), "otahotelname", m.optString("otahotelname")));
    }

    static Object otaHotels(Req r) throws Exception {
        JSONObject a = account(r, r.p("Id"));
        if (a == null) return Req.envelope("0", "未绑定账号", JSONObject.NULL);
        JSONArray out = new JSONArray();
        for (JSONObject h : list(a.optJSONArray("hotels")))
            out.put(json("otahotelid", h.optString("otahotelid"), "otahotelname", h.optString("otahotelname")));
        return hotelList(out);
    }

    /** InsertOTABindHotel: Types 0 binds a hotel; Types 1 matches a room type (青芒果 room or Airbnb listing). */
    static Object bind(Req r) throws Exception {
        String otaId = r.p("OtaId");
        JSONObject a = account(r, otaId);
        if (a == null) return res(false, "请先绑定账号");
        if (r.p("Types").equals("0")) {
            JSONObject h = first(list(a.optJSONArray("hotels")), "otahotelid", r.p("OtaHotelId"));
            if (h == null) return res(false, "酒店不存在");
            removeAll("otamaps", of("otamaps", r, otaId));
            Data.insert("otamaps", json("hotelid", r.hotel().opt("id"), "otaid", Integer.valueOf(otaId),
                    "otahotelid", h.optString("otahotelid"), "otahotelidnew", "", "otahotelname", h.optString("otahotelname")));
            return res(true, "绑定成功");
        }
        JSONObject type = roomType(r, r.p("RoomTypeId"));
        if (type == null) return res(false, "房型不存在");
        String otaRoom = r.p("OtaRoomTypeId"), name;
        if (otaId.equals(ota("airbnb"))) {
            JSONObject l = first(list(a.optJSONArray("listings")), "id", otaRoom);
            if (l == null) return res(false, "房源不存在");
            name = l.optString("name");
        } else {
            JSONObject m = first(of("otamaps", r, otaId), "otahotelid", r.p("OtaHotelId"));
            if (m == null || !m.optString("otahotelname").equals(r.p("OtaHotelName")))
                return res(false, "酒店信息不符，请先绑定酒店");
            JSONObject h = first(list(a.optJSONArray("hotels")), "otahotelid", r.p("OtaHotelId"));
            JSONObject room = first(list(h.optJSONArray("rooms")), "otaroomtypeid", otaRoom);
            if (room == null) return res(false, "房型不存在");
            name = room.optString("otaroomtypename");
        }
        List<JSONObject> old = new ArrayList<>();
        for (JSONObject m : of("otaroommaps", r, otaId))
            if (Data.same(m.opt("roomtypeid"), type.opt("id")) || m.optString("otaroomtypeid").equals(otaRoom)) old.add(m);
        removeAll("otaroommaps", old);
        Data.insert("otaroommaps", json("hotelid", type.opt("hotelid"), "otaid", Integer.valueOf(otaId), "roomtypeid", type.opt("id"),
                "otahotelid", r.p("OtaHotelId"), "otahotelname", r.p("OtaHotelName"), "otaroomtypeid", otaRoom, "otaroomtypename", name));
        return res(true, "绑定成功");
    }

    /** Unbinding a hotel clears the room-type matches made under it. */
    static Object unbindHotel(Req r) throws Exception {
        String otaId = r.p("OtaId");
        JSONObject m = first(of("otamaps", r, otaId), "otahotelid", r.p("OtaHotelId"));
        if (m == null) return res(false, "未绑定该酒店");
        Data.remove("otamaps", m);
        removeAll("otaroommaps", of("otaroommaps", r, otaId));
        return res(true, "解绑成功");
    }

    /** The hotel's room types with their match on the channel ("Id" from 青芒果, "id" from Airbnb). */
    static Object pmsRoomTypes(Req r) throws Exception {
        String otaId = r.has("Id") ? r.p("Id") : r.p("id");
        if (account(r, otaId) == null) return Req.envelope("0", "未绑定账号", JSONObject.NULL);
        JSONArray out = new JSONArray();
        for (JSONObject t : Data.findAll("roomtypes", "hotelid", r.hotelId)) {
            JSONObject m = first(of("otaroommaps", r, otaId), "roomtypeid", t.opt("id"));
            out.put(json("id", m == null ? "0" : m.optString("id"), "roomtypeid", t.optString("id"),
                    "roomtypename", t.optString("roomtypename"), "otaroomtypeid", m == null ? "" : m.optString("otaroomtypeid"),
                    "otaroomtypename", m == null ? "" : m.optString("otaroomtypename")));
        }
        return Req.ok(out);
    }

    /** The rooms of the 青芒果 hotel (Keyword, else the bound one). */
    static Object otaRoomTypes(Req r) throws Exception {
        String otaId = r.p("Id"), hotel = r.p("Keyword");
        JSONObject a = account(r, otaId), m = first(of("otamaps", r, otaId), null, null);
        if (hotel.isEmpty() && m != null) hotel = m.optString("otahotelid");
        JSONObject h = a == null ? null : first(list(a.optJSONArray("hotels")), "otahotelid", hotel);
        if (h == null) return Req.envelope("0", "未绑定酒店", JSONObject.NULL);
        JSONArray out = new JSONArray();
        for (JSONObject room : list(h.optJSONArray("rooms")))
            out.put(json("otaroomtypeid", room.optString("otaroomtypeid"), "otaroomtypename", room.optString("otaroomtypename")));
        return Req.ok(out);
    }

    static Object closeRoomType(Req r) throws Exception {
        JSONObject m = first(of("otaroommaps", r, r.p("OtaId")), "roomtypeid", r.p("RoomTypeId"));
        if (m == null) return res(false, "该房型未匹配");
        Data.remove("otaroommaps", m);
        return res(true, "解绑成功");
    }

    // ---- Ctrip ----

    static Object ctripHotels(Req r) throws Exception {
        JSONObject a = account(r, ota("ctrip"));
        if (a == null) return Req.envelope("0", "未绑定账号", JSONObject.NULL);
        JSONArray out = new JSONArray();
        for (JSONObject h : list(a.optJSONArray("hotels")))
            out.put(json("types", h.optInt("types"), "otahotelid", h.optString("otahotelid"),
                    "otahotelidnew", h.optString("otahotelidnew"), "otahotelname", h.optString("otahotelname")));
        return hotelList(out);
    }

    /** The account's hotels; otahotelidnew is "0" for those not bound. */
    static Object ctripHotelMaps(Req r) throws Exception {
        String ctrip = ota("ctrip");
        JSONObject a = account(r, ctrip);
        if (a == null) return Req.envelope("0", "未绑定账号", JSONObject.NULL);
        JSONArray out = new JSONArray();
        for (JSONObject h : list(a.optJSONArray("hotels"))) {
            JSONObject m = first(of("otamaps", r, ctrip), "otahotelid", h.optString("otahotelid"));
            out.put(json("otahotelid", h.optString("otahotelid"), "otahotelidnew", m == null ? "0" : m.optString("otahotelidnew")));
        }
        return hotelList(out);
    }

    static Object mapCtripHotel(Req r) throws Exception {
        String ctrip = ota("ctrip");
        JSONObject a = account(r, ctrip);
        JSONObject h = a == null ? null : first(list(a.optJSONArray("hotels")), "otahotelid", r.p("OtaHotelId"));
        if (h == null) return res(false, "酒店不存在");
        removeAll("otamaps", Arrays.asList(first(of("otamaps", r, ctrip), "otahotelid", h.optString("otahotelid"))));
        Data.insert("otamaps", json("hotelid", r.hotel().opt("id"), "otaid", Integer.valueOf(ctrip), "otahotelid", h.optString("otahotelid"),
                "otahotelidnew", h.optString("otahotelidnew"), "otahotelname", h.optString("otahotelname")));
        return res(true, "酒店绑定成功");
    }

    static Object unmapCtripHotel(Req r) throws Exception {
        String ctrip = ota("ctrip"), hotel = r.p("OtaHotelId");
        JSONObject m = first(of("otamaps", r, ctrip), "otahotelid", hotel);
        if (m == null) return res(false, "未绑定该酒店");
        Data.remove("otamaps", m);
        List<JSONObject> rooms = new ArrayList<>();
        for (JSONObject o : of("otaroommaps", r, ctrip)) if (o.optString("otahotelid").equals(hotel)) rooms.add(o);
        removeAll("otaroommaps", rooms);
        return res(true, "酒店解绑成功");
    }

    /** One row per Ctrip match of each room type (otaid = Ctrip), and one (otaid "") per room type with none. */
    static Object ctripRoomMaps(Req r) throws Exception {
        String ctrip = ota("ctrip");
        if (account(r, ctrip) == null) return Req.envelope("0", "未绑定账号", JSONObject.NULL);
        JSONArray out = new JSONArray();
        for (JSONObject t : Data.findAll("roomtypes", "hotelid", r.hotelId)) {
            List<JSONObject> ms = new ArrayList<>();
            for (JSONObject m : of("otaroommaps", r, ctrip)) if (Data.same(m.opt("roomtypeid"), t.opt("id"))) ms.add(m);
            if (ms.isEmpty()) ms.add(json("otaid", "", "otahotelname", r.hotel().optString("hotelname")));
            for (JSONObject m : ms)
                out.put(json("otaid", m.optString("otaid"), "roomtypeid", t.optString("id"), "roomtypename", t.optString("roomtypename"),
                        "otaroomtypeid", m.optString("otaroomtypeid"), "issync", m.optString("issync"), "remark", m.optString("remark"),
                        "otahotelname", m.optString("otahotelname"), "otatypes", "0"));
        }
        return Req.ok(out);
    }

    /** The rooms of the Ctrip hotels bound to this hotel. */
    static Object ctripRooms(Req r) throws Exception {
        String ctrip = ota("ctrip");
        JSONObject a = account(r, ctrip);
        if (a == null) return Req.envelope("0", "未绑定账号", JSONObject.NULL);
        JSONArray out = new JSONArray();
        for (JSONObject h : list(a.optJSONArray("hotels"))) {
            if (first(of("otamaps", r, ctrip), "otahotelid", h.optString("otahotelid")) == null) continue;
            for (JSONObject room : list(h.optJSONArray("rooms")))
                out.put(json("paytype", room.optInt("paytype"), "roomname", room.optString("roomname"), "otaroomid", room.optString("otaroomid"),
                        "otamasterroomid", room.optString("otamasterroomid"), "otahotelid", h.optString("otahotelid"),
                        "otaparenthotelid", h.optString("otahotelidnew")));
        }
        return Req.ok(out);
    }

    /** InsertMapRoomType / UnMapRoomType: a JSON array of matches, all checked before any is stored. */
    static Object mapCtripRooms(Req r, boolean insert) throws Exception {
        String ctrip = ota("ctrip");
        JSONObject a = account(r, ctrip);
        List<JSONObject> items = list(r.jsonArray());
        if (a == null || items.isEmpty()) return res(false, "请先绑定携程账号");
        List<JSONObject> add = new ArrayList<>(), remove = new ArrayList<>();
        for (JSONObject i : items) {
            String hotel = i.optString("OtaHotelId"), room = i.optString("OtaRoomTypeId");
            JSONObject match = null;
            for (JSONObject m : of("otaroommaps", r, ctrip)) if (m.optString("otaroomtypeid").equals(room)) match = m;
            if (!insert) {
                if (match == null || !Data.same(match.opt("roomtypeid"), i.optString("RoomTypeId"))) return res(false, "该房型未匹配");
                remove.add(match);
                continue;
            }
            JSONObject m = first(of("otamaps", r, ctrip), "otahotelid", hotel);
            JSONObject h = first(list(a.optJSONArray("hotels")), "otahotelid", hotel);
            JSONObject cr = m == null ? null : first(list(h.optJSONArray("rooms")), "otaroomid", room);
            if (cr == null) return res(false, "请先绑定酒店");
            if (match != null) return res(false, "该房型已匹配");
            JSONObject type = roomType(r, i.optString("RoomTypeId"));
            if (type == null) return res(false, "房型不存在");
            add.add(json("hotelid", type.opt("hotelid"), "otaid", Integer.valueOf(ctrip), "roomtypeid", type.opt("id"), "otahotelid", hotel,
                    "otahotelname", h.optString("otahotelname"), "otaroomtypeid", room, "otaroomtypename", cr.optString("roomname"),
                    "issync", "0", "remark", ""));
        }
        removeAll("otaroommaps", remove);
        for (JSONObject o : add) Data.insert("otaroommaps", o);
        return res(true, insert ? "匹配成功，等待携程审核" : "解绑成功");
    }

    // ---- Airbnb ----

    /** Airbnb's sign-in and consent page: a form, then a link back to redirect_uri with a code. */
    static Object authorize(Req r) throws Exception {
        String back = r.p("redirect_uri"), body = "";
        for (JSONObject a : Data.findAll("otaaccounts", "otaid", ota("airbnb")))
            if (a.optString("ebookingid").equals(r.p("account")) && a.optString("password").equals(r.param("password"))) {
                String code = UUID.randomUUID().toString().replace("-", "");
                Data.mem("abycode").put(code, a.optString("ebookingid"));
                body = "<p>允许 PMS 管理 " + a.optString("ebookingid") + " 的房源？</p><a id=\"allow\" href=\"" + back + "?code=" + code + "&state=pms\">同意授权</a>";
            }
        if (body.isEmpty())
            body = (r.has("account") ? "<p>账号或密码错误</p>" : "") + "<form><input type=\"hidden\" name=\"redirect_uri\" value=\"" + back
                    + "\"><input name=\"account\"><input name=\"password\" type=\"password\"><button>登录爱彼迎</button></form>";
        r.setContentType("text/html; charset=utf-8");
        return ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    static Object token(Req r) throws Exception {
        Object account = Data.mem("abycode").remove(r.p("keyword"));
        if (account == null) return res(false, "授权码无效或已使用");
        Data.mem("abyauth").put(r.hotelId, account);
        return res(true, "授权成功");
    }

    /** The linked account's listings, the first PageSize of them. */
    static Object listings(Req r) throws Exception {
        JSONObject a = account(r, ota("airbnb"));
        if (a == null) return Req.envelope("0", "未授权爱彼迎", JSONObject.NULL);
        int size = r.p("PageSize").matches("\\d+") ? Integer.parseInt(r.p("PageSize")) : Integer.MAX_VALUE;
        JSONArray out = new JSONArray();
        for (JSONObject l : list(a.optJSONArray("listings")))
            if (out.length() < size) out.put(json("id", l.optString("id"), "name", l.optString("name")));
        return Req.ok(json("listings", out));
    }

    /** The linked account's listing with the id, or null. */
    static JSONObject listing(Req r, String id) {
        JSONObject a = account(r, ota("airbnb"));
        return a == null ? null : first(list(a.optJSONArray("listings")), "id", id);
    }

    /** SetListings: Types 0 syncs the listing with the room type (Keyword), 1 stops. */
    static Object setListing(Req r) throws Exception {
        JSONObject l = listing(r, r.p("Id"));
        if (l == null) return res(false, "房源不存在");
        boolean on = r.p("Types").equals("0");
        l.put("synced", on ? 1 : 0);
        l.put("roomtypeid", on ? r.p("Keyword") : "");
        return res(true, on ? "房源已同步" : "房源已停止同步");
    }

    static Object getPart(Req r, String id, String part) throws Exception {
        JSONObject l = listing(r, id);
        JSONObject p = l == null ? null : l.optJSONObject(part);
        if (p == null) return Req.envelope("0", "暂无数据", JSONObject.NULL);
        p.put("listing_id", l.optString("id"));
        return Req.ok(json(part, p));
    }

    /** Stores the part after the check passed (message null), else an error without result. */
    static Object setPart(Req r, String part, JSONObject value, String error) throws Exception {
        String id = r.jsonObject() == null ? "" : r.jsonObject().optString("listing_id");
        JSONObject l = listing(r, id);
        if (l == null) return Req.fail("房源不存在");
        if (error != null) return Req.fail(error);
        l.put(part, value);
        return getPart(r, id, part);
    }

    static Object setRule(Req r) throws Exception {
        JSONObject b = r.jsonObject();
        int min = num(b, "default_min_nights"), max = num(b, "default_max_nights");
        int hours = b == null ? -9 : num(b.optJSONObject("booking_lead_time"), "hours");
        int days = b == null ? -9 : num(b.optJSONObject("max_days_notice"), "days");
        String error = min < 1 || max < min ? "入住晚数有误"
                : !Arrays.asList(0, 24, 48, 72, 168).contains(hours) || !Arrays.asList(0, 90, 180, 270, 365, -1).contains(days) ? "请选择提前预订时间" : null;
        return setPart(r, "availability_rule", json("default_min_nights", min, "default_max_nights", max,
                "booking_lead_time", json("hours", hours), "max_days_notice", json("days", days)), error);
    }

    static Object setRequire(Req r) throws Exception {
        JSONObject b = r.jsonObject() == null ? new JSONObject() : r.jsonObject();
        String start = b.optString("check_in_time_start"), end = b.optString("check_in_time_end"), out = b.optString("check_out_time");
        boolean ok = hour(start, 8, 25) && hour(end, 9, 26) && hour(out, 1, 23) && !out.equals("FLEXIBLE")
                && (!start.matches("\\d+") || !end.matches("\\d+") || Integer.parseInt(end) > Integer.parseInt(start));
        return setPart(r, "booking_setting", json("check_in_time_start", start, "check_in_time_end", end, "check_out_time", out),
                ok ? null : "入住时间有误");
    }

    /** A whole hour from..to, or FLEXIBLE / NOT_SELECTED. */
    static boolean hour(String v, int from, int to) {
        if (v.equals("FLEXIBLE") || v.equals("NOT_SELECTED")) return true;
        return v.matches("\\d+") && Integer.parseInt(v) >= from && Integer.parseInt(v) <= to;
    }

    /** An integer value of the object, -1 when absent or not a number. */
    static int num(JSONObject o, String key) {
        try {
            return Integer.parseInt(o.optString(key).trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * SetPrice: prices within Airbnb's range; the factors are sent as percentages (85 = 0.85); the
     * fees as percentages. Data out of range answers listing_id "0".
     */
    static Object setPrice(Req r) throws Exception {
        JSONObject b = r.jsonObject() == null ? new JSONObject() : r.jsonObject();
        JSONObject l = listing(r, b.optString("listing_id"));
        if (l == null) return Req.fail("房源不存在");
        int daily = num(b, "default_daily_price"), weekend = num(b, "weekend_price"), guests = num(b, "guests_included");
        int monthly = num(b, "monthly_price_factor"), weekly = num(b, "weekly_price_factor");
        int extra = num(b, "price_per_extra_person"), cleaning = num(b, "cleaning_fee"), deposit = num(b, "security_deposit");
        JSONArray fees = new JSONArray();
        boolean ok = daily >= 10 && daily <= 25000 && weekend >= 0 && weekend <= 25000 && guests >= 1 && guests <= 16
                && monthly >= 0 && monthly <= 100 && weekly >= 0 && weekly <= 100 && extra >= 0 && cleaning >= 0 && deposit >= 0;
        for (JSONObject f : list(b.optJSONArray("standard_fees"))) {
            int amount = num(f, "amount");
            ok &= amount >= 0 && amount <= 100;
            fees.put(json("fee_type", f.optString("fee_type"), "amount_type", f.optString("amount_type"), "amount", amount));
        }
        if (!ok) return Req.envelope("1", "数据超出爱彼迎范围", json("pricing_setting", json("listing_id", "0")));
        l.put("pricing_setting", json("default_daily_price", daily, "weekend_price", weekend, "guests_included", guests,
                "monthly_price_factor", monthly / 100.0, "weekly_price_factor", weekly / 100.0, "price_per_extra_person", extra,
                "cleaning_fee", cleaning, "security_deposit", deposit, "standard_fees", fees));
        return getPart(r, l.optString("id"), "pricing_setting");
    }
}
