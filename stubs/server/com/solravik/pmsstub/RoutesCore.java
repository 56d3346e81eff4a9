/*
 * Serves a mobile hotel-management app's account and front-page calls from in-memory tables.
 * register() binds each path to a handler; handlers bound with userRoute read the caller from
 * r.user and r.hotelId. Each handler checks its request parameters, reads or changes rows through
 * Data, and answers through Req.ok or Req.fail. Calls must come in order, because verification
 * codes pass between handlers through Data.mem. verifyCode stores a captcha by id, which
 * isTrueTelephone and non-registration sendMessage then check. sendMessage stores a six-digit code
 * by phone, which register and findUserPwd require and remove once they succeed.
 */
package com.solravik.pmsstub;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Core calls: login (token), registration, SMS and captcha codes, password recovery, hotels of
 * a user and switching, home counts, messages, profile and password, income/expense entries,
 * and the update check.
 */
public class RoutesCore {

    private static final SecureRandom RND = new SecureRandom();
    private static final List<String> HOTEL_TYPES = Arrays.asList("客栈", "酒店", "情侣", "公寓");

    public static void register() {
        PmsServer.route("token", RoutesCore::token);
        PmsServer.route("common/verifyCode", RoutesCore::verifyCode);
        PmsServer.route("common/istureTephone", RoutesCore::isTrueTelephone);
        PmsServer.route("common/sendMessage", RoutesCore::sendMessage);
        PmsServer.route("common/register", RoutesCore::register);
        PmsServer.route("common/findUserPwd", RoutesCore::findUserPwd);
        PmsServer.route("PmsUpdate", RoutesCore::pmsUpdate);
        PmsServer.route("ad/*", RoutesCore::adPicture);
        PmsServer.userRoute("hotel/getUserHotelDrop", RoutesCore::userHotels);
        PmsServer.userRoute("hotel/changeHotel", RoutesCore::changeHotel);
        PmsServer.userRoute("roomstate/getOrderCount", RoutesCore::orderCount);
        PmsServer.userRoute("remind/GetMessageSystemList", RoutesCore::systemMessages);
        PmsServer.userRoute("crs/GetNoReadOrderList", RoutesCore::unreadOrders);
        PmsServer.userRoute("user/getByUserId", RoutesCore::getUser);
        PmsServer.userRoute("user/modifyUser", RoutesCore::modifyUser);
        PmsServer.userRoute("user/updateUserPwd", RoutesCore::updatePwd);
        PmsServer.userRoute("Pay/getListProjectByHotelId", RoutesCore::payProjects);
        PmsServer.userRoute("pay/getListPayMentByHotelId", RoutesCore::payments);
        PmsServer.userRoute("Account/insertFA", RoutesCore::insertFA);
    }

    /** The last SMS code sent to the phone and not yet used (null if none). For tests. */
    public static String lastSmsCode(String phone) {
        return PmsServer.control("sms", phone);
    }

    /** The current captcha code of the captcha id (null if none). For tests. */
    public static String captchaCode(String id) {
        return PmsServer.control("captcha", id);
    }

    // ---- helpers ----

    static boolean isMobile(String s) {
        return s.matches("1[34578]\\d{9}");
    }

    static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(RND.nextInt(10));
        return b.toString();
    }

    /** A user by account name, else by mobile. */
    static JSONObject userByAccount(String account) {
        JSONObject u = Data.find("users", "username", account);
        return u != null ? u : Data.find("users", "mobile", account);
    }

    static boolean captchaOk(String id, String code) {
        Object c = Data.mem("captcha").get(id);
        return c != null && !code.isEmpty() && c.toString().equalsIgnoreCase(code.trim());
    }

    static boolean smsOk(String phone, String code) {
        Object c = Data.mem("sms").get(phone);
        return c != null && c.toString().equals(code.trim());
    }

    static JSONObject json(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject firstHotel(JSONObject user) {
        JSONArray hs = user.optJSONArray("hotels");
        return hs == null || hs.length() == 0 ? null : Data.byId("hotels", hs.opt(0));
    }

    /** Sorts newest first by a date-time text field. */
    static void newestFirst(List<JSONObject> l, final String key) {
        Collections.sort(l, (a, b) -> b.optString(key).compareTo(a.optString(key)));
    }

    // ---- login and registration ----

    static Object token(Req r) throws Exception {
        String account = r.p("UserName");
        int at = account.lastIndexOf('@');
        if (at > 0) account = account.substring(0, at);
        if (!"password".equals(r.p("grant_type")))
            return json("error", "unsupported_grant_type", "Message", "不支持的授权类型");
        JSONObject u = userByAccount(account);
        if (u == null || !u.optString("password").equals(r.param("password")))
            return json("error", "invalid_grant", "Message", "用户名或密码错误");
        JSONObject h = firstHotel(u);
        u.put("curhotel", h == null ? "" : h.optString("id"));
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        long now = System.currentTimeMillis(), life = 86400L * 14;
        return json("access_token", PmsServer.issueToken(u), "token_type", "bearer",
                "expires_in", String.valueOf(life), "UserId", u.optString("id"),
                "UserName", u.optString("username"), "UserMobile", u.optString("mobile"),
                "HotelId", h == null ? "" : h.optString("id"), "HotelName", h == null ? "" : h.optString("hotelname"),
                "Roles", u.optString("roles"), "IsAdmin", u.optString("isadmin"), "DoorLockConfig", u.optString("doorlock"),
                ".issued", f.format(new Date(now)), ".expires", f.format(new Date(now + life * 1000)));
    }

    static Object verifyCode(Req r) throws Exception {
        String code = digits(4);
        Data.mem("captcha").put(r.p("id"), code);
        r.setContentType("image/png");
        return Png.digits(code);
    }

    static Object isTrueTelephone(Req r) throws Exception {
        String phone = r.p("telphone");
        if (!isMobile(phone)) return Req.fail("请输入正确的手机号");
        if (!captchaOk(r.p("codeid"), r.p("code"))) return Req.fail("图形验证码错误");
        if (Data.find("users", "mobile", phone) == null) return Req.fail("该手机号未注册");
        return Req.ok("", "验证通过");
    }

    static Object sendMessage(Req r) throws Exception {
        String phone = r.p("telphone");
        if (!isMobile(phone)) return Req.fail("请输入正确的手机号");
        boolean registered = Data.find("users", "mobile", phone) != null || Data.find("users", "username", phone) != null;
        if ("reg".equals(r.p("type"))) {
            if (registered) return Req.fail("该手机号已注册");
        } else {
            if (!captchaOk(r.p("codeid"), r.p("ecode"))) return Req.fail("图形验证码错误");
            if (!registered) return Req.fail("该手机号未注册");
        }
        String code = digits(6);
        Data.mem("sms").put(phone, code);
        System.out.println("SMS to " + phone + ": 您的验证码是" + code + "，10分钟内有效，请勿告诉他人。");
        return Req.ok("", "验证码已发送");
    }

    static Object register(Req r) throws Exception {
        String mobile = r.p("UserMobile"), pwd = r.param("UserPwd"), name = r.p("UserName");
        String hotelName = r.p("HotelName"), hotelType = r.p("HotelType");
        if (!isMobile(mobile)) return Req.fail("请输入正确的手机号");
        if (pwd.length() < 6 || pwd.length() > 20) return Req.fail("密码长度应为6-20位");
        if (name.isEmpty()) return Req.fail("请输入姓名");
        if (hotelName.isEmpty()) return Req.fail("请输入酒店名称");
        if (!HOTEL_TYPES.contains(hotelType)) return Req.fail("请选择物业类型");
        if (Data.find("users", "mobile", mobile) != null || Data.find("users", "username", mobile) != null)
            return Req.fail("该手机号已注册");
        if (!smsOk(mobile, r.p("VCode"))) return Req.fail("验证码错误");
        int uid = Data.nextId("users"), hid = Data.nextId("hotels");
        Data.insert("hotels", json("id", hid, "hotelname", hotelName, "hoteltype", hotelType, "owner", uid));
        Data.insert("users", json("id", uid, "username", mobile, "password", pwd, "mobile", mobile,
                "contact", name, "roles", "店长", "isadmin", "1", "hotels", new JSONArray().put(hid)));
        JSONObject defaults = Data.object("defaults");
        for (String t : new String[] {"payprojects", "payments"}) {
            JSONArray rows = defaults.optJSONArray(t);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = new JSONObject(rows.getJSONObject(i).toString());
                row.put("hotelid", hid);
                Data.insert(t, row);
            }
        }
        Data.mem("sms").remove(mobile);
        return Req.ok(json("UserId", String.valueOf(uid), "HotelId", String.valueOf(hid)), "注册成功");
    }

    static Object findUserPwd(Req r) throws Exception {
        String mobile = r.p("UserMobile"), pwd = r.param("UserNewPwd");
        JSONObject u = Data.find("users", "mobile", mobile);
        if (u == null) return Req.fail("该手机号未注册");
        if (!smsOk(mobile, r.p("VCode"))) return Req.fail("验证码错误");
        if (pwd.length() < 6 || pwd.length() > 20) return Req.fail("密码长度应为6-20位");
        u.put("password", pwd);
        Data.mem("sms").remove(mobile);
        return Req.ok("", "密码重置成功，请重新登录");
    }

    /** The picture an ad names (ad/N.png): its number drawn as the captcha is. */
    static Object adPicture(Req r) throws Exception {
        r.setContentType("image/png");
        return Png.digits(r.path.replaceAll(".*/", "").replaceAll("\\D", ""));
    }

    static Object pmsUpdate(Req r) throws Exception {
        JSONObject u = Data.object("update");
        String tips = URLEncoder.encode(u.optString("tips"), "UTF-8");
        JSONArray ads = u.optJSONArray("hotelad");
        String ad = URLEncoder.encode(json("result", ads == null ? new JSONArray() : ads).toString(), "UTF-8");
        r.setHeader("newversion", u.optString("version"));
        r.setHeader("newversioncode", u.optString("versioncode"));
        r.setHeader("newurl", u.optString("url"));
        r.setHeader("newforce", u.optString("force"));
        r.setHeader("newtips", tips);
        r.setHeader("newhotelad", ad);
        r.setHeader("version", u.optString("version"));
        r.setHeader("url", u.optString("url"));
        r.setHeader("force", u.optString("force"));
        r.setHeader("tips", tips);
        return Req.ok(json("version", u.optString("version"), "versioncode", u.optString("versioncode")));
    }

    // ---- hotels and home ----

    static Object userHotels(Req r) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray hs = r.user.optJSONArray("hotels");
        for (int i = 0; hs != null && i < hs.length(); i++) {
            JSONObject h = Data.byId("hotels", hs.opt(i));
            if (h != null) out.put(json("id", h.optString("id"), "hotelname", h.optString("hotelname")));
        }
        return out.length() == 0 ? Req.fail("该用户没有酒店") : Req.ok(out);
    }

    static Object changeHotel(Req r) throws Exception {
        String id = r.p("HotelId");
        JSONObject h = Data.byId("hotels", id);
        if (h == null || !r.userHasHotel(id)) return Req.ok(false, "无权切换到该酒店");
        r.user.put("curhotel", h.optString("id"));
        return Req.ok(true, "已切换到" + h.optString("hotelname"));
    }

    static Object orderCount(Req r) throws Exception {
        String today = Data.today();
        int arrive = 0, inHouse = 0, leave = 0;
        for (JSONObject o : Data.findAll("orders", "hotelid", r.hotelId)) {
            String st = o.optString("orderstatuscode");
            if (st.equals("R") && Data.datePart(o.optString("checkindate")).equals(today)) arrive++;
            if (st.equals("S")) inHouse++;
            if ((st.equals("S") || st.equals("L")) && Data.datePart(o.optString("checkoutdate")).equals(today)) leave++;
        }
        return Req.ok(new JSONArray().put(json("ordernum", arrive, "registernum", inHouse, "leavenum", leave)));
    }

    static Object systemMessages(Req r) throws Exception {
        List<JSONObject> l = Data.findAll("messages", "hotelid", r.hotelId);
        newestFirst(l, "createon");
        JSONArray out = new JSONArray();
        for (JSONObject m : l) out.put(json("id", m.opt("id"), "createon", m.optString("createon"), "message", m.optString("message")));
        return Req.ok(out);
    }

    static Object unreadOrders(Req r) throws Exception {
        String types = r.p("Types");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : Data.findAll("orders", "hotelid", r.hotelId))
            if (!types.equals("0") || o.optInt("isread") == 0) l.add(o);
        newestFirst(l, "createon");
        JSONArray out = new JSONArray();
        for (JSONObject o : l) {
            JSONObject room = Data.byId("rooms", o.opt("roomid"));
            Object typeId = o.has("roomtypeid") ? o.opt("roomtypeid") : room == null ? null : room.opt("roomtypeid");
            JSONObject type = Data.byId("roomtypes", typeId);
            out.put(json("id", o.opt("id"), "bizsource", o.optString("bizsource"), "createon", o.optString("createon"),
                    "guestname", o.optString("guestname"), "guestmobile", o.optString("guestmobile"),
                    "checkindate", o.optString("checkindate"), "checkoutdate", o.optString("checkoutdate"),
                    "roomno", room == null ? "" : room.optString("roomno"),
                    "roomtypename", type == null ? "" : type.optString("roomtypename"),
                    "orderstatuscode", o.optString("orderstatuscode")));
        }
        return Req.ok(out);
    }

    // ---- profile ----

    /** The user with the id if it is the caller or shares a hotel with the caller. */
    static JSONObject visibleUser(Req r, String id) {
        JSONObject u = Data.byId("users", id);
        if (u == null) return null;
        if (Data.same(u.opt("id"), r.user.opt("id"))) return u;
        JSONArray hs = u.optJSONArray("hotels");
        for (int i = 0; hs != null && i < hs.length(); i++) if (r.userHasHotel(hs.opt(i))) return u;
        return null;
    }

    static Object getUser(Req r) throws Exception {
        JSONObject u = visibleUser(r, r.p("Id"));
        if (u == null) return Req.fail("用户不存在");
        return Req.ok(json("id", u.optString("id"), "username", u.optString("username"),
                "usermobile", u.optString("mobile"), "usercontact", u.optString("contact")));
    }

    static Object modifyUser(Req r) throws Exception {
        JSONObject u = Data.byId("users", r.p("Id"));
        if (u == null) return Req.fail("用户不存在");
        if (u != r.user) return Req.fail("只能修改自己的资料");
        if (r.has("UserName")) {
            String v = r.p("UserName");
            if (v.isEmpty()) return Req.fail("请输入用户名");
            JSONObject other = userByAccount(v);
            if (other != null && other != u) return Req.fail("该用户名已存在");
            u.put("username", v);
        } else if (r.has("UserMobile")) {
            String v = r.p("UserMobile");
            if (!isMobile(v)) return Req.fail("请输入正确手机号码");
            JSONObject other = userByAccount(v);
            if (other != null && other != u) return Req.fail("该手机号已被使用");
            u.put("mobile", v);
        } else if (r.has("UserContact")) {
            String v = r.p("UserContact");
            if (v.isEmpty()) return Req.fail("请输入联系人");
            u.put("contact", v);
        } else {
            return Req.fail("没有要修改的内容");
        }
        return Req.ok(true, "修改成功");
    }

    /** UserMobile is sent too but not checked: after a mobile change the app still sends the old one. */
    static Object updatePwd(Req r) throws Exception {
        JSONObject u = Data.byId("users", r.p("Id"));
        if (u == null || u != r.user) return Req.fail("用户不存在");
        if (!u.optString("password").equals(r.param("UserPwd"))) return Req.fail("原密码错误");
        String pwd = r.param("UserNewPwd");
        if (pwd.length() < 6 || pwd.length() > 20) return Req.fail("新密码长度应为6-20位");
        u.put("password", pwd);
        return Req.ok(true, "密码修改成功");
    }

    // ---- income and expense ----

    static Object payProjects(Req r) throws Exception {
        String types = r.has("Types") ? r.p("Types") : r.p("types"); // NoteActivity: Types, FinanceListActivity: types
        JSONArray out = new JSONArray();
        for (JSONObject p : Data.findAll("payprojects", "hotelid", r.hotelId))
            if (types.isEmpty() || types.equals(p.optString("types")))
                out.put(json("id", p.optString("id"), "projectname", p.optString("projectname"), "types", p.optString("types")));
        return Req.ok(out);
    }

    static Object payments(Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject p : hotelPayments(r.hotelId))
            out.put(json("id", p.optString("id"), "payname", p.optString("payname"), "isdeleted", p.optInt("isdeleted")));
        return Req.ok(out);
    }

    /** The hotel's payment methods in their order (sort, else id); isdeleted 1 marks the ones the hotel added. */
    static List<JSONObject> hotelPayments(String hotelId) {
        List<JSONObject> l = Data.findAll("payments", "hotelid", hotelId);
        Collections.sort(l, (a, b) -> a.optInt("sort", a.optInt("id")) - b.optInt("sort", b.optInt("id")));
        return l;
    }

    static Object insertFA(Req r) throws Exception {
        if (r.hotelId.isEmpty()) return Req.fail("请先选择酒店");
        String project = r.p("AccountTypaName"), type = r.p("AmountType");
        if (project.isEmpty()) return Req.fail("请选择项目");
        if (!type.equals("F") && !type.equals("I")) return Req.fail("收支类型错误");
        double amount;
        try {
            amount = Double.parseDouble(r.p("Amount"));
        } catch (NumberFormatException e) {
            return Req.fail("请输入正确的金额");
        }
        String createon = r.p("createon");
        Data.insert("finance", json("hotelid", r.hotel().opt("id"), "accounttypename", project, "amounttype", type,
                "amount", amount, "fee", r.p("Fee"), "paytypename", r.p("PayTypeName"), "remark", r.p("Remark"),
                "createon", createon.isEmpty() ? Data.now() : createon, "createby", r.user.opt("id")));
        return Req.ok(true, "保存成功");
    }
}
