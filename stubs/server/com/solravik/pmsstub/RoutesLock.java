/*
 * Stores lock and board data as JSON rows through Data, picks the current hotel's rows by hotelid
 * or by a lock's room, and answers with Req.ok or Req.fail. The board takes, for each room, its
 * not-deleted R or S orders that cover the day, prefers an S order as the shown stay, and uses one
 * flag array both for the COUNTS tallies and for the SortStatus filter. Single and batch password
 * setting share setPwd: a single call passes a fresh gateway set, so only a batch can hit the
 * gateway timeout. Adding, resending and deleting a password each record a lockevents row.
 */
package com.solravik.pmsstub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live status board (现在状态) and door locks (门锁). The board of a day is computed from the
 * current hotel's rooms and their stays ("orders" rows). Locks ("locks": a room's lock, its
 * gateway and their states), lock passwords ("lockpwds": "passwordid" is the lock platform's id
 * of the password, "id" the PMS's, sent back under the app's key "") and lock events
 * ("lockevents", newest first). A gateway passes one lock's command per batch: in
 * DoorLock/BatchSetPwd the further locks of a gateway time out (status 0) and are resent one by
 * one with DoorLock/SetPwd.
 */
public class RoutesLock {

    /** SortStatus values (the radio tags of now_status.xml): 0 all … 7 hourly, the eight counts. */
    static final String[] COUNTS = {"allroomcount", "emproomcount", "comeroomcount", "leaveroomcount",
            "checkinroomcount", "dirtyroomcount", "arrroomcount", "hourroomcount"};
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void register() {
        PmsServer.userRoute("roomstate/GetRoomState", RoutesLock::board);
        PmsServer.userRoute("RoomState/GetRoomTypeList", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject t : Data.findAll("roomtypes", "hotelid", r.hotelId))
                out.put(RoutesCore.json("roomtypename", t.optString("roomtypename"), "", t.optString("id")));
            return Req.ok(out);
        });
        PmsServer.userRoute("roomType/setDirty", RoutesLock::setDirty);
        PmsServer.userRoute("DoorLock/GetRoomList", RoutesLock::lockRooms);
        PmsServer.userRoute("DoorLock/SetPwd", r -> {
            JSONObject a = new JSONObject(r.params);
            String err = setPwd(r, a, new HashSet<>());
            return err == null ? Req.ok(true, "密码设置成功") : Req.fail(err);
        });
        PmsServer.userRoute("DoorLock/BatchSetPwd", RoutesLock::batch);
        PmsServer.userRoute("DoorLock/RefushPwd", RoutesLock::resend);
        PmsServer.userRoute("DoorLock/GetPMSLockAuthList", RoutesLock::pwds);
        PmsServer.userRoute("DoorLock/DeletePwd", RoutesLock::deletePwd);
        PmsServer.userRoute("DoorLock/GetLockEventsList", RoutesLock::events);
    }

    static List<String> ids(String commaList) {
        List<String> l = new ArrayList<>(Arrays.asList(commaList.split(",")));
        l.remove("");
        return l;
    }

    /** The board of begintime: each room (filtered by RoomTypeIds, Channels, SortStatus, sorted by SortTypes) and the counts. */
    static Object board(Req r) throws Exception {
        String day = r.p("begintime").isEmpty() ? Data.today() : r.p("begintime");
        try {
            LocalDate.parse(day);
        } catch (Exception e) {
            return Req.fail("日期格式错误");
        }
        List<String> types = ids(r.p("RoomTypeIds")), chans = ids(r.p("Channels"));
        String st = r.p("SortStatus");
        int[] n = new int[COUNTS.length];
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject room : Data.findAll("rooms", "hotelid", r.hotelId)) {
            if (!types.isEmpty() && !types.contains(room.optString("roomtypeid"))) continue;
            JSONObject stay = null;
            int count = 0;
            boolean hour = false;
            for (JSONObject o : Data.findAll("orders", "roomid", room.opt("id"))) {
                String code = o.optString("orderstatuscode"), in = Data.datePart(o.optString("checkindate"));
                String out = Data.datePart(o.optString("checkoutdate"));
                if (o.optInt("isdeleted") != 0 || !code.equals("R") && !code.equals("S") || in.compareTo(day) > 0
                        || out.compareTo(day) < 0 || out.equals(day) && code.equals("R") && !in.equals(day)) continue;
                count++;
                hour |= o.optInt("ordertype") == 1;
                if (stay == null || code.equals("S")) stay = o;
            }
            if (!chans.isEmpty() && (stay == null || !chans.contains(stay.optString("bizsource")))) continue;
            JSONObject type = Data.byId("roomtypes", room.opt("roomtypeid"));
            JSONObject e = new JSONObject();
            String code = "";
            boolean owes = false;
            if (stay != null) {
                e = RoutesStatus.order(stay, room, type).put("id", RoutesBooking.oid(stay)).put("remark", stay.optString("remark"));
                code = stay.optString("orderstatuscode");
                int[] sum = RoutesBooking.sums(RoutesBooking.rowsOf(r, RoutesBooking.oid(stay)));
                owes = sum[1] < sum[0];
            }
            e.put("roomid", room.optString("id")).put("roomno", room.optString("roomno")).put("roomtypeid", room.optString("roomtypeid"))
                    .put("roomtypename", type == null ? "" : type.optString("roomtypename"))
                    .put("isdirty", room.optInt("isdirty")).put("ordercount", count);
            boolean[] is = {true, !code.equals("S"), code.equals("R") && Data.datePart(stay.optString("checkindate")).equals(day),
                    code.equals("S") && Data.datePart(stay.optString("checkoutdate")).equals(day), code.equals("S"),
                    room.optInt("isdirty") == 1, code.equals("S") && owes, hour};
            for (int i = 0; i < n.length; i++) if (is[i]) n[i]++;
            if (st.isEmpty() || is[Integer.parseInt(st)]) list.add(e);
        }
        final boolean byType = r.p("SortTypes").equals("1");
        Collections.sort(list, (a, b) -> byType && !a.optString("roomtypename").equals(b.optString("roomtypename"))
                ? a.optString("roomtypename").compareTo(b.optString("roomtypename"))
                : a.optString("roomno").compareTo(b.optString("roomno")));
        JSONObject res = RoutesCore.json("listroomno", new JSONArray(list));
        for (int i = 0; i < n.length; i++) res.put(COUNTS[i], n[i]);
        return Req.ok(res);
    }

    static Object setDirty(Req r) throws Exception {
        JSONObject room = Data.byId("rooms", r.p(""));
        if (room == null || !Data.same(room.opt("hotelid"), r.hotelId)) return Req.fail("房间不存在");
        if (!r.p("isdirty").matches("[01]")) return Req.fail("脏房状态错误");
        room.put("isdirty", Integer.parseInt(r.p("isdirty")));
        return Req.ok(true, room.optInt("isdirty") == 1 ? "已设为脏房" : "已设为净房");
    }

    /** A lock of the current hotel by its id, with its room; null if none. */
    static JSONObject lock(Req r, Object id) {
        JSONObject l = Data.byId("locks", id);
        JSONObject room = l == null ? null : Data.byId("rooms", l.opt("roomid"));
        return room != null && Data.same(room.opt("hotelid"), r.hotelId) ? l : null;
    }

    static boolean online(JSONObject lock) {
        return lock.optString("lockstatus").equals("ONLINE") && lock.optString("gatestatus").equals("ONLINE");
    }

    static void event(Object lockId, String user, String type) throws Exception {
        Data.insert("lockevents", RoutesCore.json("lockid", lockId, "time", Data.now(), "username", user, "type", type));
    }

    static Object lockRooms(Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject room : Data.findAll("rooms", "hotelid", r.hotelId)) {
            JSONObject l = Data.find("locks", "roomid", room.opt("id"));
            if (l == null) l = new JSONObject();
            out.put(RoutesCore.json("roomno", room.optString("roomno"), "lockno", l.optString("lockno"), "lockid", l.optString("id"),
                    "gatewayno", l.optString("gatewayno"), "lockstatus", l.optString("lockstatus"), "gatestatus", l.optString("gatestatus")));
        }
        return Req.ok(out);
    }

    /** Checks and stores a password (keys of DoorLock/SetPwd); gateways already used by this batch time out. Null, or what is wrong. */
    static String setPwd(Req r, JSONObject a, Set<String> gateways) throws Exception {
        JSONObject l = lock(r, a.optString("lock_id"));
        if (l == null || !l.optString("lockno").equals(a.optString("lock_code"))) return "门锁不存在";
        String user = a.optString("lockAuth_username").trim(), pwd = a.optString("lockAuth_password");
        String from = a.optString("lockAuth_start_time"), to = a.optString("lockAuth_end_time");
        if (user.isEmpty()) return "使用者不能为空";
        if (!pwd.matches("\\d{6}")) return "密码应为6位数字";
        try {
            if (!LocalDateTime.parse(from, TIME).isBefore(LocalDateTime.parse(to, TIME))) return "结束时间应晚于起始时间";
        } catch (Exception e) {
            return "时间格式错误";
        }
        if (!online(l)) return "门锁离线";
        if (!gateways.add(l.optString("gatewayno"))) return "网关超时，请重发";
        Data.insert("lockpwds", RoutesCore.json("lockid", l.opt("id"), "passwordid", String.valueOf(9000 + Data.nextId("lockpwds")),
                "pwdtype", 0, "username", user, "password", pwd, "effectivetime", from, "invalidtime", to,
                "orderid", "", "orderdetailid", "", "userphone", "", "createon", Data.now()));
        event(l.opt("id"), user, "添加密码");
        return null;
    }

    static Object batch(Req r) throws Exception {
        JSONArray in = r.jsonArray(), out = new JSONArray();
        if (in == null || in.length() == 0) return Req.fail("请选择房间");
        Set<String> gateways = new HashSet<>();
        for (int i = 0; i < in.length(); i++) {
            JSONObject a = in.getJSONObject(i);
            out.put(RoutesCore.json("status", setPwd(r, a, gateways) == null ? 1 : 0, "roomno", a.optString("roomno"),
                    "lock_code", a.optString("lock_code"), "lock_id", a.optString("lock_id"),
                    "lockauth_password", a.optString("lockAuth_password"), "lockauth_username", a.optString("lockAuth_username"),
                    "lockauth_start_time", a.optString("lockAuth_start_time"), "lockauth_end_time", a.optString("lockAuth_end_time")));
        }
        return Req.ok(out);
    }

    /** An order's lock passwords, as order/getInfoById gives them ("locklist"). */
    static JSONArray lockList(String orderId) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject p : Data.findAll("lockpwds", "orderid", orderId)) {
            JSONObject l = Data.byId("locks", p.opt("lockid"));
            JSONObject room = l == null ? null : Data.byId("rooms", l.opt("roomid"));
            out.put(RoutesCore.json("username", p.optString("username"), "effectivetime", p.optString("effectivetime"),
                    "invalidtime", p.optString("invalidtime"), "createon", p.optString("createon"), "userphone", p.optString("userphone"),
                    "roomno", room == null ? "" : room.optString("roomno"), "password", p.optString("password"),
                    "orderid", p.optString("orderid"), "orderdetailid", p.optString("orderdetailid"), "", p.optString("lockid")));
        }
        return out;
    }

    static Object resend(Req r) throws Exception {
        JSONObject l = lock(r, r.p(""));
        JSONObject p = null;
        for (JSONObject o : Data.findAll("lockpwds", "orderid", r.p("OrderId")))
            if (l != null && Data.same(o.opt("lockid"), l.opt("id")) && o.optString("orderdetailid").equals(r.p("OrderDetailId"))) p = o;
        if (p == null) return Req.fail("门锁密码不存在");
        if (!r.p("Password").matches("\\d{6}")) return Req.fail("密码应为6位数字");
        if (!online(l)) return Req.fail("门锁离线");
        p.put("password", r.p("Password"));
        event(l.opt("id"), p.optString("username"), "重发密码");
        return Req.ok(true, "密码已发送到门锁");
    }

    static Object pwds(Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject l : Data.findAll("locks", "lockno", r.p("LockNo"))) {
            if (lock(r, l.opt("id")) == null) continue;
            for (JSONObject p : Data.findAll("lockpwds", "lockid", l.opt("id")))
                if (p.optString("pwdtype").equals(r.p("PwdTypes")))
                    out.put(RoutesCore.json("username", p.optString("username"), "password", p.optString("password"),
                            "effectivetime", p.optString("effectivetime"), "invalidtime", p.optString("invalidtime"),
                            "lockid", p.optString("lockid"), "passwordid", p.optString("passwordid"), "", p.optString("id")));
        }
        return Req.ok(out);
    }

    static Object deletePwd(Req r) throws Exception {
        JSONObject p = Data.byId("lockpwds", r.p(""));
        if (p == null || lock(r, p.opt("lockid")) == null || !p.optString("lockid").equals(r.p("lock_id"))
                || !p.optString("passwordid").equals(r.p("lockAuth_auth_id"))) return Req.fail("门锁密码不存在");
        Data.remove("lockpwds", p);
        event(p.opt("lockid"), p.optString("username"), "删除密码");
        return Req.ok(true, "密码已删除");
    }

    /** A lock's events, newest first, PageSize a page; last_page at least 1. */
    static Object events(Req r) throws Exception {
        if (lock(r, r.p("lock_id")) == null) return Req.fail("门锁不存在");
        List<JSONObject> l = Data.findAll("lockevents", "lockid", r.p("lock_id"));
        RoutesCore.newestFirst(l, "time");
        int size = Math.max(1, Integer.parseInt(r.p("PageSize"))), page = Math.max(1, Integer.parseInt(r.p("PageIndex")));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(l.size(), page * size); i++)
            data.put(RoutesCore.json("time", l.get(i).optString("time"), "username", l.get(i).optString("username"), "type", l.get(i).optString("type")));
        return Req.ok(RoutesCore.json("last_page", Math.max(1, (l.size() + size - 1) / size), "data", data));
    }
}
