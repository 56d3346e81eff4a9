/*
 * Serves one form endpoint that checks an MD5 signature over the sorted request parameters plus
 * the fixed SALT, then dispatches on "action". Handlers raise Refuse for any refusal, and handle
 * turns it into {"type":false,"msg":…}. Logins, grids, bookings and checkouts read and change rows
 * held by Data directly, for example by setting state or deviceid on the stored object. Room
 * occupancy is never stored: it is worked out night by night from each order's ruzhu_time and
 * daynum.
 */
package com.solravik.pmsstub;

import static com.solravik.pmsstub.RoutesCore.json;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The old API: one form route, manage/mobilepms.jsp, dispatching on "action". Every request is
 * signed as HttpManager.getSign does (keys sorted, "sign" left out, "&k=v" with URL-encoded
 * values, salt, lower-case MD5); a wrong sign is refused. Replies {"type":bool,"msg":…} plus the
 * keys the old screens read. Data: the old_* tables (see "old_about" in data.json). Grids start
 * the day before datestr and have 14 days; a cell spans the days one order holds (an active one
 * before a left one).
 */
public class RoutesOld {

    static final String SALT = "SIGN_SALT_PLACEHOLDER";
    static final String[] WEEK = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    static final List<String> PAY = Arrays.asList("现金", "刷卡", "挂账", "合作伙伴");

    public static void register() {
        PmsServer.route("manage/mobilepms.jsp", RoutesOld::handle);
    }

    /** Answered as {"type":false,"msg":message}. */
    static class Refuse extends Exception {
        Refuse(String message) { super(message); }
    }

    static Object handle(Req r) throws Exception {
        try {
            if (!sign(r).equals(r.param("sign"))) throw new Refuse("签名错误");
            String a = r.p("action");
            switch (a) {
                case "login": return login(r);
                case "getFangtai": return grid(r, false);
                case "getFangtaiJiage": return grid(r, true);
                case "getDingdanJiage": return msg(fmt(fee(house(r, loupan(r, null)), day(r.p("ruzhu_time")), nights(r))));
                case "getOta": return list(r, "old_ota", "ota_name", null);
                case "getGuazhang": return list(r, "old_guazhang", "gongsiming", "暂无挂账单位");
                case "getHezuo": return list(r, "old_hezuo", "mingcheng", "暂无合作伙伴");
                case "yudingGet": return deposits(r);
                case "yudingAdd": case "dingdanRuzhu": case "yudingRuzhu": case "yudingEdit": return save(r, a);
                case "yudingQuxiao": return cancel(r);
                case "dingdanGet": return stay(r);
                case "dingdanJiezhang": return checkout(r);
                case "tipsGet": return msg(user(r).optString("tips"));
                case "tipsSet": return tips(r);
                case "zuixinXiaoxi": return summary(r);
                case "daodianLiebiao": return guests(r, "daodianArr", true);
                case "tuifangLiebiao": return guests(r, "tuifangArr", false);
                case "newsDetail": return news(r);
                default: throw new Refuse("未知操作: " + a);
            }
        } catch (Refuse e) {
            return new JSONObject().put("type", false).put("msg", e.getMessage());
        }
    }

    static String sign(Req r) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String k : new TreeMap<>(r.params).keySet())
            if (!k.equals("sign")) b.append('&').append(k).append('=').append(URLEncoder.encode(r.param(k), "UTF-8"));
        byte[] d = MessageDigest.getInstance("MD5").digest((b + SALT).getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte x : d) hex.append(String.format("%02x", x));
        return hex.toString();
    }

    // ---- helpers ----

    static JSONObject ok() throws Exception {
        return new JSONObject().put("type", true);
    }

    static JSONObject msg(Object m) throws Exception {
        return ok().put("msg", m);
    }

    static String fmt(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(Math.round(d * 100) / 100.0);
    }

    static JSONObject user(Req r) throws Refuse {
        JSONObject u = Data.byId("old_users", r.p("user_id"));
        if (u == null) throw new Refuse("用户不存在，请重新登录");
        return u;
    }

    static boolean mine(JSONObject u, Object loupanId) {
        JSONArray ls = u.optJSONArray("loupans");
        for (int i = 0; ls != null && i < ls.length(); i++) if (Data.same(ls.opt(i), loupanId)) return true;
        return false;
    }

    /** The building of "loupan_id"; with a user, one of the user's. */
    static JSONObject loupan(Req r, JSONObject u) throws Refuse {
        JSONObject l = Data.byId("old_loupans", r.p("loupan_id"));
        if (l == null || u != null && !mine(u, l.opt("id"))) throw new Refuse("楼盘不存在");
        return l;
    }

    /** A row of the table with the id that belongs to the building. */
    static JSONObject in(String table, String id, JSONObject l, String missing) throws Refuse {
        JSONObject o = Data.byId(table, id);
        if (o == null || !Data.same(o.opt("loupan_id"), l.opt("id"))) throw new Refuse(missing);
        return o;
    }

    static JSONObject house(Req r, JSONObject l) throws Refuse {
        return in("old_houses", r.p("house_id"), l, "房间不存在");
    }

    static LocalDate day(String s) throws Refuse {
        try {
            return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s);
        } catch (Exception e) {
            throw new Refuse("日期错误: " + s);
        }
    }

    static int nights(Req r) throws Refuse {
        try {
            int n = Integer.parseInt(r.p("daynum"));
            if (n >= 1 && n <= 90) return n;
        } catch (NumberFormatException e) { /* refused below */ }
        throw new Refuse("入住天数错误");
    }

    static double price(JSONObject house, LocalDate d) {
        for (JSONObject p : Data.findAll("old_prices", "fangxing_id", house.opt("fangxing_id")))
            if (p.optString("date").equals(d.toString())) return p.optDouble("jiage");
        return Data.byId("old_fangxing", house.opt("fangxing_id")).optDouble("price");
    }

    static double fee(JSONObject house, LocalDate start, int n) {
        double s = 0;
        for (int i = 0; i < n; i++) s += price(house, start.plusDays(i));
        return s;
    }

    static double paid(JSONObject o) {
        double s = 0;
        for (JSONObject p : Data.findAll("old_payments", "order_id", o.opt("id"))) s += p.optDouble("money") * p.optInt("money_in");
        return s;
    }

    static LocalDate start(JSONObject o) {
        return LocalDate.parse(Data.datePart(o.optString("ruzhu_time")));
    }

    static LocalDate end(JSONObject o) {
        return start(o).plusDays(o.optInt("daynum"));
    }

    static boolean active(JSONObject o) {
        return o.optString("state").equals("yuding") || o.optString("state").equals("zaizhu");
    }

    /** The order holding the room on the night of d: an active one, else (unless activeOnly) a left one. */
    static JSONObject holder(JSONObject house, LocalDate d, boolean activeOnly) {
        JSONObject left = null;
        for (JSONObject o : Data.findAll("old_orders", "house_id", house.opt("id"))) {
            if (d.isBefore(start(o)) || !d.isBefore(end(o))) continue;
            if (active(o)) return o;
            if (o.optString("state").equals("lishi")) left = o;
        }
        return activeOnly ? null : left;
    }

    // ---- login and grids ----

    static Object login(Req r) throws Exception {
        JSONObject u = Data.find("old_users", "username", r.p("username"));
        if (u == null || !u.optString("password").equals(r.param("password"))) throw new Refuse("用户名或密码错误");
        u.put("deviceid", r.p("deviceid"));
        return ok().put("waibao_id", u.optString("waibao_id")).put("loupan_id", u.optString("loupan_id"))
                .put("user_id", u.optString("id")).put("user_name", u.optString("user_name")).put("zhekou", u.optString("zhekou"));
    }

    static Object grid(Req r, boolean prices) throws Exception {
        JSONObject u = prices ? null : user(r), l = loupan(r, u);
        LocalDate d0 = day(r.p("datestr")).minusDays(1);
        List<JSONObject> hs = new ArrayList<>();
        for (JSONObject h : Data.findAll("old_houses", "loupan_id", l.opt("id")))
            if (r.p("fangxing_id").isEmpty() || Data.same(h.opt("fangxing_id"), r.p("fangxing_id"))) hs.add(h);
        JSONArray dates = new JSONArray(), rows = new JSONArray();
        for (int i = 0; i < 14; i++) {
            LocalDate d = d0.plusDays(i);
            int free = 0;
            for (JSONObject h : hs) if (holder(h, d, true) == null) free++;
            dates.put(json("date", d.toString(), "allSurplus", free, "weekdayStr", WEEK[d.getDayOfWeek().getValue() % 7]));
        }
        for (JSONObject h : hs) {
            JSONObject t = Data.byId("old_fangxing", h.opt("fangxing_id"));
            JSONArray cells = new JSONArray();
            for (int i = 0; i < 14; ) {
                LocalDate d = d0.plusDays(i);
                if (prices) {
                    cells.put(json("jiage", fmt(price(h, d)), "pNowDate", d.toString()));
                    i++;
                    continue;
                }
                JSONObject o = holder(h, d, false);
                int span = 1;
                while (o != null && i + span < 14 && holder(h, d.plusDays(span), false) == o) span++;
                cells.put(cell(o, h, d, span));
                i += span;
            }
            rows.put(json("house_id", h.optInt("id"), "house_no", h.optString("house_no"), "fangxing_id", t.optString("id"),
                    "fangxing_name", t.optString("fangxing"), prices ? "housePriceDateArr" : "houseOrderDateArr", cells));
        }
        JSONObject out = ok().put("loupan_id", l.optInt("id")).put("alldate", dates).put(prices ? "housePriceArr" : "houseOrderArr", rows);
        if (!prices) {
            JSONArray ls = new JSONArray();
            for (JSONObject x : Data.rows("old_loupans"))
                if (mine(u, x.opt("id"))) ls.put(json("loupan_id", x.optString("id"), "loupan_name", x.optString("loupan_name")));
            out.put("loupanArr", ls);
        }
        return out;
    }

    /** A grid cell: the order holding the room from d for span days, or an empty day ("脏" today when dirty). */
    static JSONObject cell(JSONObject o, JSONObject h, LocalDate d, int span) throws Exception {
        boolean dirty = o == null && h.optInt("zang") == 1 && d.equals(LocalDate.now());
        return json("oType", o == null ? "" : o.optString("state"), "oNowDate", d.toString(),
                "oStartTime", o == null ? "" : start(o).toString(), "oEndTime", o == null ? "" : end(o).toString(),
                "oId", o == null ? "" : o.optString("id"), "oXiaofeiWupinId", "", "oXiaofeiBianma", "", "oGuanlian", "",
                "oDingName", o == null ? (dirty ? "脏" : "") : o.optString("ding_username"), "oColspan", o == null ? 0 : span,
                "oBeizhu", o == null ? "" : o.optString("beizhu"), "oMobile", o == null ? "" : o.optString("ding_mobile"),
                "oFeiyong", o == null ? "" : fmt(o.optDouble("fangfei")), "oYishou", o == null ? "" : fmt(paid(o)));
    }

    // ---- lists ----

    /** The building's rows of the table as {id, name key}; empty: refused with "empty" when given. */
    static Object list(Req r, String table, String name, String empty) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject x : Data.findAll(table, "loupan_id", loupan(r, null).opt("id")))
            a.put(json("id", x.optString("id"), name, x.optString(name)));
        if (a.length() == 0 && empty != null) throw new Refuse(empty);
        return msg(a);
    }

    static Object deposits(Req r) throws Exception {
        JSONObject o = in("old_orders", r.p("id"), loupan(r, null), "订单不存在");
        JSONArray a = new JSONArray();
        for (JSONObject p : Data.findAll("old_payments", "order_id", o.opt("id")))
            a.put(json("money", fmt(p.optDouble("money") * p.optInt("money_in"))));
        return ok().put("yfArray", a);
    }

    // ---- orders ----

    /** An order of one of the user's buildings, in the given state. */
    static JSONObject order(Req r, JSONObject u, String state) throws Refuse {
        JSONObject o = Data.byId("old_orders", r.p("id"));
        if (o == null || !mine(u, o.opt("loupan_id"))) throw new Refuse("订单不存在");
        if (!o.optString("state").equals(state)) throw new Refuse("订单状态已变化，请刷新房态");
        return o;
    }

    /** The paid amount ("money", "" = 0) after checking the payment type and its account or partner. */
    static double money(Req r, Object loupanId) throws Refuse {
        String type = r.p("money_leixing"), who = r.p("pingzheng");
        if (!PAY.contains(type)) throw new Refuse("付款方式错误");
        if (type.equals("挂账") && !named("old_guazhang", "gongsiming", who, loupanId)) throw new Refuse("请选择挂账单位");
        if (type.equals("合作伙伴") && !named("old_hezuo", "mingcheng", who, loupanId)) throw new Refuse("请选择合作伙伴");
        try {
            double m = r.p("money").isEmpty() ? 0 : Double.parseDouble(r.p("money"));
            if (m >= 0) return m;
        } catch (NumberFormatException e) { /* refused below */ }
        throw new Refuse("金额错误");
    }

    static boolean named(String table, String key, String name, Object loupanId) {
        for (JSONObject x : Data.findAll(table, key, name)) if (Data.same(x.opt("loupan_id"), loupanId)) return true;
        return false;
    }

    static void pay(Req r, JSONObject o, double m, int in) throws Exception {
        String type = r.p("money_leixing");
        if (m > 0) Data.insert("old_payments", json("order_id", o.opt("id"), "money", m, "money_in", in, "money_leixing", type,
                "pingzheng", type.equals("挂账") || type.equals("合作伙伴") ? r.p("pingzheng") : "", "user_id", r.p("user_id"), "time", Data.now()));
    }

    /** yudingAdd (reserve), dingdanRuzhu (check in now), yudingRuzhu (check a reservation in), yudingEdit. */
    static Object save(Req r, String a) throws Exception {
        JSONObject u = user(r), l = loupan(r, u), h = house(r, l);
        JSONObject o = a.equals("yudingEdit") || a.equals("yudingRuzhu") ? order(r, u, "yuding") : null;
        LocalDate start = day(r.p("ruzhu_time")), today = LocalDate.now();
        int n = nights(r);
        if (a.equals("dingdanRuzhu") && !start.equals(today)) throw new Refuse("只能办理今天的入住");
        if (a.equals("yudingRuzhu") && start.isAfter(today)) throw new Refuse("未到入住日期");
        if (!a.endsWith("Ruzhu") && start.isBefore(today)) throw new Refuse("不能预订今天以前的日期");
        if (r.p("ding_username").isEmpty()) throw new Refuse("请填写客人姓名");
        if (!r.p("ding_mobile").matches("1\\d{10}")) throw new Refuse("手机号错误");
        String ota = r.p("otaid");
        if (!ota.equals("0") && !ota.isEmpty()) in("old_ota", ota, l, "渠道不存在");
        for (int i = 0; i < n; i++) {
            JSONObject x = holder(h, start.plusDays(i), true);
            if (x != null && x != o) throw new Refuse("该房间" + start.plusDays(i) + "已有订单");
        }
        double m = money(r, l.opt("id"));
        if (o == null) o = Data.insert("old_orders", json("loupan_id", l.opt("id"), "created", Data.now()));
        o.put("house_id", h.opt("id")).put("ding_username", r.p("ding_username")).put("ding_mobile", r.p("ding_mobile"))
                .put("ding_idcard_type", r.p("ding_idcard_type")).put("ding_idcard", r.p("ding_idcard")).put("otaid", ota)
                .put("ruzhu_time", start.toString()).put("daynum", n).put("fangfei", fee(h, start, n)).put("beizhu", r.param("beizhu"))
                .put("state", a.endsWith("Ruzhu") ? "zaizhu" : "yuding");
        pay(r, o, m, 1);
        return msg(a.equals("yudingAdd") ? "预订成功" : a.equals("yudingEdit") ? "修改成功" : "入住成功");
    }

    static Object cancel(Req r) throws Exception {
        order(r, user(r), "yuding").put("state", "quxiao");
        return msg("取消成功");
    }

    static Object stay(Req r) throws Exception {
        JSONObject o = Data.byId("old_orders", r.p("id"));
        if (o == null || !Data.same(o.opt("house_id"), r.p("house_id"))) throw new Refuse("订单不存在");
        return ok().put("ding_username", o.optString("ding_username")).put("ding_mobile", o.optString("ding_mobile"))
                .put("ruzhu_time", start(o).toString()).put("daynum", o.optInt("daynum"))
                .put("feiyong", fmt(o.optDouble("fangfei"))).put("yishoukuan", fmt(paid(o)));
    }

    /** Takes the paid or refunded amount and checks the guest out; the msg tells what is still open. */
    static Object checkout(Req r) throws Exception {
        JSONObject o = order(r, user(r), "zaizhu");
        double m = money(r, o.opt("loupan_id"));
        String in = r.p("money_in");
        if (!in.equals("1") && !in.equals("-1")) throw new Refuse("收支类型错误");
        pay(r, o, m, Integer.parseInt(in));
        o.put("state", "lishi");
        double rest = o.optDouble("fangfei") - paid(o);
        return msg("退房成功" + (Math.abs(rest) < 0.005 ? "" : rest > 0 ? "，尚欠" + fmt(rest) + "元" : "，多收" + fmt(-rest) + "元"));
    }

    // ---- push setting, summary and news ----

    static Object tips(Req r) throws Exception {
        JSONObject u = user(r);
        String t = r.p("tips");
        if (!t.equals("0") && !t.equals("1")) throw new Refuse("设置错误");
        u.put("tips", t);
        return msg(t.equals("0") ? "已开启消息推送" : "已关闭消息推送");
    }

    /** Today's arrivals (reservations starting today) or check-outs (guests in house due today or earlier). */
    static List<JSONObject> due(JSONObject l, boolean arrivals) {
        List<JSONObject> out = new ArrayList<>();
        LocalDate today = LocalDate.now();
        for (JSONObject o : Data.findAll("old_orders", "loupan_id", l.opt("id")))
            if (arrivals ? o.optString("state").equals("yuding") && start(o).equals(today)
                    : o.optString("state").equals("zaizhu") && !end(o).isAfter(today)) out.add(o);
        return out;
    }

    static Object summary(Req r) throws Exception {
        JSONObject l = loupan(r, user(r));
        List<JSONObject> ns = Data.rows("old_news");
        RoutesCore.newestFirst(ns, "createtime");
        JSONArray a = new JSONArray();
        for (JSONObject n : ns) a.put(json("id", n.optInt("id"), "newstitle", n.optString("newstitle"), "createtime", n.optString("createtime")));
        return ok().put("newsArr", a).put("tuiFangShu", due(l, false).size()).put("ruzhuShu", due(l, true).size())
                .put("nowdate", LocalDate.now().toString());
    }

    static Object guests(Req r, String key, boolean arrivals) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject o : due(loupan(r, null), arrivals))
            a.put(json("id", o.optInt("id"), "username", o.optString("ding_username"),
                    "house_no", Data.byId("old_houses", o.opt("house_id")).optString("house_no"), "beizhu", o.optString("beizhu")));
        return ok().put(key, a);
    }

    static Object news(Req r) throws Exception {
        user(r);
        JSONObject n = Data.byId("old_news", r.p("id"));
        if (n == null) throw new Refuse("消息不存在");
        return ok().put("newstitle", n.optString("newstitle")).put("content", n.optString("content"));
    }
}
