package com.solravik.pmsstub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-memory data of the stand-in PMS server, loaded from one JSON file (system property
 * {@code stub.data}, default {@code stubs/data.json}): an object of tables (arrays of objects).
 *
 * Dates in the file are relative to the day the server loads it: a string value
 * "today", "today+2", "today-1 14:30" or "today-1 14:30:00" becomes the real date
 * (yyyy-MM-dd plus the given time) at load time. Everything else is kept as written.
 *
 * Besides the tables there is runtime state that is not in the file (tokens, SMS codes,
 * captcha codes, ...): {@link #mem(String)} gives a named map; load() clears them all.
 * Callers hold PmsServer's lock (every request and reset() do).
 */
public class Data {

    static JSONObject db = new JSONObject();
    private static final Map<String, Map<String, Object>> MEM = new HashMap<>();
    private static final Pattern TODAY = Pattern.compile("^today([+-]\\d+)?( \\d{2}:\\d{2}(:\\d{2})?)?$");

    /** (Re)loads the data file and clears the runtime state. */
    public static void load() {
        String path = System.getProperty("stub.data", "stubs/data.json");
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            JSONObject o = new JSONObject(text);
            resolveDates(o);
            db = o;
            MEM.clear();
        } catch (Exception e) {
            throw new RuntimeException("cannot load stub data " + path + ": " + e, e);
        }
    }

    private static Object resolveDates(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) keys.add(it.next());
            for (String k : keys) o.put(k, resolveDates(o.get(k)));
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) a.put(i, resolveDates(a.get(i)));
        } else if (v instanceof String) {
            Matcher m = TODAY.matcher((String) v);
            if (m.matches()) {
                int days = m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", ""));
                String time = m.group(2) == null ? "" : m.group(2);
                return day(days) + time;
            }
        }
        return v;
    }

    /** A table; created empty if the file has none. */
    public static JSONArray table(String name) {
        JSONArray a = db.optJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            try { db.put(name, a); } catch (Exception e) { throw new RuntimeException(e); }
        }
        return a;
    }

    /** A single object entry of the file (e.g. "update"); created empty if missing. */
    public static JSONObject object(String name) {
        JSONObject o = db.optJSONObject(name);
        if (o == null) {
            o = new JSONObject();
            try { db.put(name, o); } catch (Exception e) { throw new RuntimeException(e); }
        }
        return o;
    }

    /** Rows of a table as a list. */
    public static List<JSONObject> rows(String table) {
        JSONArray a = table(table);
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    /** Values compare by their text, so 1 and "1" are the same id. */
    public static boolean same(Object a, Object b) {
        if (a == null || b == null || a == JSONObject.NULL || b == JSONObject.NULL) return false;
        return String.valueOf(a).equals(String.valueOf(b));
    }

    public static JSONObject find(String table, String key, Object value) {
        for (JSONObject o : rows(table)) if (same(o.opt(key), value)) return o;
        return null;
    }

    public static List<JSONObject> findAll(String table, String key, Object value) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : rows(table)) if (same(o.opt(key), value)) l.add(o);
        return l;
    }

    public static JSONObject byId(String table, Object id) {
        return find(table, "id", id);
    }

    public static int nextId(String table) {
        int max = 0;
        for (JSONObject o : rows(table)) max = Math.max(max, o.optInt("id", 0));
        return max + 1;
    }

    /** Appends obj, giving it the next id when it has none; returns obj. */
    public static JSONObject insert(String table, JSONObject obj) {
        try {
            if (!obj.has("id")) obj.put("id", nextId(table));
        } catch (Exception e) { throw new RuntimeException(e); }
        table(table).put(obj);
        return obj;
    }

    /** Removes the row (by identity); true if it was there. */
    public static boolean remove(String table, JSONObject obj) {
        JSONArray a = table(table);
        for (int i = 0; i < a.length(); i++) {
            if (a.opt(i) == obj) { a.remove(i); return true; }
        }
        return false;
    }

    /** Named runtime map (not in the file), cleared by load(). */
    public static synchronized Map<String, Object> mem(String name) {
        Map<String, Object> m = MEM.get(name);
        if (m == null) { m = new HashMap<>(); MEM.put(name, m); }
        return m;
    }

    /** Today plus days, yyyy-MM-dd. */
    public static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    public static String today() { return day(0); }

    /** Now as yyyy-MM-dd HH:mm:ss. */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The date part (first 10 characters) of a date or date-time text. */
    public static String datePart(String s) {
        return s == null || s.length() < 10 ? String.valueOf(s) : s.substring(0, 10);
    }
}
