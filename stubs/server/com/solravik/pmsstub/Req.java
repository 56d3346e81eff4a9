package com.solravik.pmsstub;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.Headers;

/** One request to the stand-in PMS server, as the routes see it. */
public class Req {
    public final String method;
    /** Normalized path: repeated slashes collapsed, no leading slash, case as sent. */
    public final String path;
    /** Query string and form body (UTF-8) in one map; top-level scalars of a JSON object body too. */
    public final Map<String, String> params;
    /** JSON body (JSONObject or JSONArray), null if none. */
    public final Object json;
    public final byte[] body;
    public final Headers headers;
    /** The logged-in user (from "Authorization: bearer <token>"), null if missing or unknown. */
    public JSONObject user;
    public String token;
    /** Header "hotelid", else the user's current hotel; "" if neither. */
    public String hotelId = "";

    /** Extra response headers and the content type of a byte[] answer. */
    final Map<String, String> outHeaders = new LinkedHashMap<>();
    String contentType = "image/png";

    Req(String method, String path, Map<String, String> params, Object json, byte[] body, Headers headers) {
        this.method = method;
        this.path = path;
        this.params = params;
        this.json = json;
        this.body = body;
        this.headers = headers;
    }

    /** A parameter, "" when absent. */
    public String param(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    /** A parameter trimmed, "" when absent. */
    public String p(String key) {
        return param(key).trim();
    }

    public boolean has(String key) {
        return params.containsKey(key);
    }

    public String header(String name) {
        String v = headers.getFirst(name);
        return v == null ? "" : v;
    }

    public JSONObject jsonObject() {
        return json instanceof JSONObject ? (JSONObject) json : null;
    }

    public JSONArray jsonArray() {
        return json instanceof JSONArray ? (JSONArray) json : null;
    }

    /** Adds a response header. */
    public void setHeader(String name, String value) {
        outHeaders.put(name, value);
    }

    public void setContentType(String type) {
        contentType = type;
    }

    /** The current hotel row, or null. */
    public JSONObject hotel() {
        return Data.byId("hotels", hotelId);
    }

    /** Whether the logged-in user may work on the hotel. */
    public boolean userHasHotel(Object hotelId) {
        return user != null && hasHotel(user, hotelId);
    }

    static boolean hasHotel(JSONObject user, Object hotelId) {
        JSONArray hs = user.optJSONArray("hotels");
        for (int i = 0; hs != null && i < hs.length(); i++) if (Data.same(hs.opt(i), hotelId)) return true;
        return false;
    }

    /** New-API success: {"code":"0","message":"操作成功","result":result}. */
    public static JSONObject ok(Object result) {
        return ok(result, "操作成功");
    }

    public static JSONObject ok(Object result, String message) {
        return envelope("0", message, result == null ? "" : result);
    }

    /** New-API error: {"code":"1","message":message}. */
    public static JSONObject fail(String message) {
        return envelope("1", message, null);
    }

    static JSONObject envelope(String code, String message, Object result) {
        try {
            JSONObject o = new JSONObject();
            o.put("code", code);
            o.put("message", message);
            if (result != null) o.put("result", result);
            return o;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
