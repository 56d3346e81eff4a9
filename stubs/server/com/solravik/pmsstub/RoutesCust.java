package com.solravik.pmsstub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Customers and finance settings: the hotel's customers (its customer rows and the guests
 * of its orders) with what they spent (their in-house and left orders), customer details, SMS templates, and the changes to payment methods
 * and income / expense / other-consumption projects (their lists are RoutesCore's).
 */
public class RoutesCust {

    public static void register() {
        PmsServer.userRoute("customer/getCustomerListByHotelId", RoutesCust::customers);
        PmsServer.userRoute("customer/getInfoCustomerByName", RoutesCust::customer);
        PmsServer.userRoute("message/getMessageModelByHotel", RoutesCust::msgModels);
        PmsServer.userRoute("pay/sortPayMent", RoutesCust::sortPayment);
        PmsServer.userRoute("pay/insertPayMent", r -> savePayment(r, true));
        PmsServer.userRoute("pay/updatePayMent", r -> savePayment(r, false));
        PmsServer.userRoute("pay/deletePayMent", RoutesCust::deletePayment);
        PmsServer.userRoute("pay/insertProject", r -> saveProject(r, true));
        PmsServer.userRoute("pay/updateProject", r -> saveProject(r, false));
        PmsServer.userRoute("pay/deleteProject", RoutesCust::deleteProject);
    }

    /** What the customer spent: the amounts of the hotel's in-house (S) and left (L) orders in the guest's name and phone. */
    static Object spent(JSONObject c) {
        double sum = 0;
        for (JSONObject o : Data.findAll("orders", "hotelid", c.opt("hotelid")))
            if (o.optString("guestname").equals(c.optString("guestname")) && o.optString("guestmobile").equals(c.optString("tephone"))
                    && o.optString("orderstatuscode").matches("[SL]")) sum += o.optDouble("orderamount", 0);
        return sum == Math.rint(sum) ? (Object) (long) sum : sum;
    }

    /** The hotel's customers: its customer rows, then the guests of its orders that have none (not kept). */
    static List<JSONObject> hotelCustomers(String hotelId) throws Exception {
        List<JSONObject> l = Data.findAll("customers", "hotelid", hotelId);
        for (JSONObject o : Data.findAll("orders", "hotelid", hotelId)) {
            JSONObject c = RoutesCore.json("hotelid", o.opt("hotelid"), "guestname", o.optString("guestname"), "tephone", o.optString("guestmobile"),
                    "certype", o.optString("guestcertype"), "cerno", o.optString("guestcerno"));
            boolean known = false;
            for (JSONObject k : l) known |= k.optString("guestname").equals(c.optString("guestname")) && k.optString("tephone").equals(c.optString("tephone"));
            if (!known && !o.optString("guestname").isEmpty() && !"D".equals(o.optString("orderstatuscode"))) l.add(c);
        }
        return l;
    }

    /** keyword in name or phone; pages of PageSize (25 if not a number), pagecount = pages of the matches (0 if none). */
    static Object customers(Req r) throws Exception {
        String kw = r.p("keyword");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject c : hotelCustomers(r.hotelId))
            if (c.optString("guestname").contains(kw) || c.optString("tephone").contains(kw)) l.add(c);
        int size = Math.max(1, r.p("PageSize").matches("\\d+") ? Integer.parseInt(r.p("PageSize")) : 25);
        int page = Math.max(1, r.p("PageIndex").matches("\\d+") ? Integer.parseInt(r.p("PageIndex")) : 1);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(l.size(), page * size); i++) {
            JSONObject c = l.get(i);
            data.put(RoutesCore.json("guestname", c.optString("guestname"), "tephone", c.optString("tephone"), "orderamount", spent(c)));
        }
        return Req.ok(RoutesCore.json("pagecount", (l.size() + size - 1) / size, "data", data));
    }

    /** The customer of the name (and phone, when sent); the sex goes under the key "" that the app reads. */
    static Object customer(Req r) throws Exception {
        for (JSONObject c : hotelCustomers(r.hotelId))
            if (c.optString("guestname").equals(r.p("guestname")) && (r.p("tephone").isEmpty() || c.optString("tephone").equals(r.p("tephone"))))
                return Req.ok(RoutesCore.json("guestname", c.optString("guestname"), "tephone", c.optString("tephone"), "", c.optInt("sex"),
                        "certype", c.optString("certype"), "cerno", c.optString("cerno"),
                        "birthday", c.optString("birthday").isEmpty() ? JSONObject.NULL : c.optString("birthday"), "remark", c.optString("remark")));
        return Req.fail("客户不存在");
    }

    /** The hotel's SMS templates; keyword in name or text, begintime / endtime bound the creation day. */
    static Object msgModels(Req r) throws Exception {
        String kw = r.p("keyword"), from = r.p("begintime"), to = r.p("endtime");
        JSONArray out = new JSONArray();
        for (JSONObject m : Data.findAll("msgmodels", "hotelid", r.hotelId)) {
            String day = Data.datePart(m.optString("createon"));
            if ((m.optString("modelname").contains(kw) || m.optString("contents").contains(kw))
                    && (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0))
                out.put(RoutesCore.json("id", m.opt("id"), "modelname", m.optString("modelname"), "contents", m.optString("contents"), "createon", m.optString("createon")));
        }
        return Req.ok(out);
    }

    /** A name of 1 to 20 characters not used by another row of the list; null when fine. */
    static String badName(String name, List<JSONObject> list, String key, JSONObject self) {
        if (name.isEmpty()) return "名称不能为空";
        if (name.length() > 20) return "名称长度超限";
        for (JSONObject o : list) if (o != self && o.optString(key).equals(name)) return "名称已存在";
        return null;
    }

    static JSONObject row(List<JSONObject> list, String id) {
        for (JSONObject o : list) if (Data.same(o.opt("id"), id)) return o;
        return null;
    }

    /** Payment methods a hotel adds get isdeleted 1: they may be renamed and deleted; the 0 ones are fixed. */
    static Object savePayment(Req r, boolean insert) throws Exception {
        if (r.hotel() == null) return Req.fail("请先选择酒店");
        List<JSONObject> l = RoutesCore.hotelPayments(r.hotelId);
        JSONObject p = insert ? null : row(l, r.p("id"));
        if (!insert && p == null) return Req.fail("支付方式不存在");
        if (p != null && p.optInt("isdeleted") == 0) return Req.fail("系统支付方式不能修改");
        String bad = badName(r.p("payname"), l, "payname", p);
        if (bad != null) return Req.fail(bad);
        if (insert) p = Data.insert("payments", RoutesCore.json("hotelid", r.hotel().opt("id"), "payname", r.p("payname"), "isdeleted", 1));
        else p.put("payname", r.p("payname"));
        return Req.ok(p.opt("id"), insert ? "添加成功" : "修改成功");
    }

    static Object deletePayment(Req r) throws Exception {
        JSONObject p = row(RoutesCore.hotelPayments(r.hotelId), r.p("id"));
        if (p == null) return Req.fail("支付方式不存在");
        if (p.optInt("isdeleted") == 0) return Req.fail("系统支付方式不能删除");
        Data.remove("payments", p);
        return Req.ok(true, "删除成功");
    }

    /** Moves the payment method in front of the one that had the index sort (past the end: last) and numbers them again. */
    static Object sortPayment(Req r) throws Exception {
        List<JSONObject> l = RoutesCore.hotelPayments(r.hotelId);
        JSONObject p = row(l, r.p("id"));
        if (p == null) return Req.fail("支付方式不存在");
        if (!r.p("sort").matches("\\d+")) return Req.fail("排序参数错误");
        int s = Integer.parseInt(r.p("sort"));
        JSONObject before = s < l.size() ? l.get(s) : null;
        if (before != p) {
            l.remove(p);
            l.add(before == null ? l.size() : l.indexOf(before), p);
        }
        for (int i = 0; i < l.size(); i++) l.get(i).put("sort", i + 1);
        return Req.ok(true, "排序成功");
    }

    /** types: "0" income, "1" expense, "2" other consumption; a name is unique within its types. */
    static Object saveProject(Req r, boolean insert) throws Exception {
        if (r.hotel() == null) return Req.fail("请先选择酒店");
        String types = r.p("types");
        if (!types.matches("[012]")) return Req.fail("项目类型错误");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : Data.findAll("payprojects", "hotelid", r.hotelId)) if (types.equals(o.optString("types"))) l.add(o);
        JSONObject p = insert ? null : row(l, r.p("id"));
        if (!insert && p == null) return Req.fail("项目不存在");
        String bad = badName(r.p("projectname"), l, "projectname", p);
        if (bad != null) return Req.fail(bad);
        if (insert) p = Data.insert("payprojects", RoutesCore.json("hotelid", r.hotel().opt("id"), "projectname", r.p("projectname"), "types", types));
        else p.put("projectname", r.p("projectname"));
        return Req.ok(p.opt("id"), insert ? "添加成功" : "修改成功");
    }

    static Object deleteProject(Req r) throws Exception {
        JSONObject p = row(Data.findAll("payprojects", "hotelid", r.hotelId), r.p("id"));
        if (p == null) return Req.fail("项目不存在");
        Data.remove("payprojects", p);
        return Req.ok(true, "删除成功");
    }
}
