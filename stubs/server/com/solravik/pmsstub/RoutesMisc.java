package com.solravik.pmsstub;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SMS top-up, about and feedback: the hotel's free SMS count and the SMS products, an
 * Alipay app-pay order for a product (kept unpaid: nothing pays it here), whether the hotel
 * follows the WeChat account and the QR code to follow it, and the feedback upload (multipart:
 * type, remark and up to six pictures).
 */
public class RoutesMisc {

    private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILE = Pattern.compile("filename=\"([^\"]*)\"");

    public static void register() {
        PmsServer.userRoute("message/getMessageByHotel", RoutesMisc::smsAccount);
        PmsServer.userRoute("message/GetMessageProductList", RoutesMisc::smsProducts);
        PmsServer.userRoute("alipay/CreateAliAppPayOrder", RoutesMisc::createOrder);
        PmsServer.userRoute("system/GetWeChatInfo", RoutesMisc::weChatInfo);
        PmsServer.userRoute("system/getqrcode", RoutesMisc::qrCode);
        PmsServer.route("system/qrimage", RoutesMisc::qrImage);
        PmsServer.userRoute("FeedBack/UploadFileFeedBack", RoutesMisc::feedback);
    }

    /** {freecount} of the hotel; null when it has no SMS account. */
    static Object smsAccount(Req r) throws Exception {
        JSONObject a = Data.find("smsaccounts", "hotelid", r.hotelId);
        return Req.ok(a == null ? JSONObject.NULL : RoutesCore.json("freecount", a.optInt("freecount")));
    }

    static Object smsProducts(Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject p : Data.rows("smsproducts"))
            out.put(RoutesCore.json("id", p.optInt("id"), "amount", p.opt("amount"), "avgamount", p.opt("avgamount")));
        return Req.ok(out);
    }

    /**
     * An unpaid order: total_amount (yuan, 2 decimals at most) must be the product's amount, or
     * above 0 for the custom product (id 0). Answers the signed app-pay order string.
     */
    static Object createOrder(Req r) throws Exception {
        JSONObject p = Data.byId("smsproducts", r.p("product_id"));
        if (p == null) return Req.fail("充值产品不存在");
        BigDecimal amount;
        try {
            amount = new BigDecimal(r.p("total_amount"));
        } catch (NumberFormatException e) {
            return Req.fail("请输入正确的充值金额");
        }
        if (amount.signum() <= 0 || amount.scale() > 2) return Req.fail("请输入正确的充值金额");
        if (p.optInt("id") != 0 && amount.compareTo(new BigDecimal(p.optString("amount"))) != 0)
            return Req.fail("充值金额与产品不符");
        String no = "SMS" + System.currentTimeMillis() + Data.nextId("payorders"), total = amount.setScale(2).toPlainString();
        Data.insert("payorders", RoutesCore.json("out_trade_no", no, "hotelid", r.hotelId, "productid", p.opt("id"),
                "total_amount", total, "subject", r.p("subject"), "status", "WAIT_BUYER_PAY", "createon", Data.now()));
        JSONObject ali = Data.object("alipay");
        Map<String, String> f = new TreeMap<>();
        f.put("app_id", ali.optString("app_id"));
        f.put("biz_content", RoutesCore.json("out_trade_no", no, "total_amount", total, "subject", r.p("subject"),
                "product_code", "QUICK_MSECURITY_PAY").toString());
        f.put("charset", "utf-8");
        f.put("method", "alipay.trade.app.pay");
        f.put("notify_url", ali.optString("notify_url"));
        f.put("sign_type", "RSA2");
        f.put("timestamp", Data.now());
        f.put("version", "1.0");
        StringBuilder plain = new StringBuilder(), order = new StringBuilder();
        for (Map.Entry<String, String> e : f.entrySet()) {
            plain.append(plain.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            order.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
        }
        byte[] sign = MessageDigest.getInstance("SHA-256").digest((plain + ali.optString("key")).getBytes(StandardCharsets.UTF_8));
        return Req.ok(order + "sign=" + URLEncoder.encode(Base64.getEncoder().encodeToString(sign), "UTF-8"));
    }

    /** The hotel's WeChat follower record; null when it does not follow the account. */
    static Object weChatInfo(Req r) throws Exception {
        JSONObject w = Data.find("wechat", "hotelid", r.hotelId);
        return Req.ok(w == null ? JSONObject.NULL : RoutesCore.json("nickname", w.optString("nickname"), "openid", w.optString("openid")));
    }

    /** The URL of the hotel's QR code image for following the account from url. */
    static Object qrCode(Req r) throws Exception {
        if (r.p("url").isEmpty()) return Req.fail("缺少url");
        return Req.ok("http://" + r.header("Host") + "/system/qrimage?hotelid=" + r.hotelId + "&url=" + URLEncoder.encode(r.p("url"), "UTF-8"));
    }

    /** The QR code image (a PNG with the hotel's number: no QR encoder here). */
    static Object qrImage(Req r) throws Exception {
        if (Data.byId("hotels", r.p("hotelid")) == null) return Req.fail("酒店不存在");
        return Png.digits(r.p("hotelid"));
    }

    /** Multipart: types, contents, remark, imageurl and the pictures f_file[]; stores the text and the pictures' names and sizes. */
    static Object feedback(Req r) throws Exception {
        String ct = r.header("Content-Type");
        int b = ct.indexOf("boundary=");
        if (b < 0) return Req.fail("请以multipart/form-data提交");
        Map<String, String> text = new HashMap<>();
        JSONArray files = new JSONArray();
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + ct.substring(b + 9).trim()))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part), file = FILE.matcher(part);
            if (end < 0 || !name.find() || name.start() > end) continue;
            String value = part.substring(end + 4, part.length() - 2);
            if (file.find() && file.start() < end) {
                if (name.group(1).equals("f_file[]")) files.put(RoutesCore.json("name", utf8(file.group(1)), "size", value.length()));
            } else {
                text.put(name.group(1), utf8(value));
            }
        }
        String remark = String.valueOf(text.get("remark")), contents = String.valueOf(text.get("contents"));
        if (remark.equals("null") || remark.trim().isEmpty()) return Req.fail("请填写意见");
        if (contents.equals("null") || contents.isEmpty()) return Req.fail("请选择一个类型");
        if (files.length() > 6) return Req.fail("上传图片不能大于6张");
        Data.insert("feedbacks", RoutesCore.json("hotelid", r.hotelId, "userid", r.user.opt("id"), "types", text.get("types"),
                "contents", contents, "remark", remark, "imageurl", String.valueOf(text.get("imageurl")), "files", files, "createon", Data.now()));
        return Req.ok("", "提交成功，感谢您的反馈");
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
