package com.solravik.pmsstub;

/**
 * One server call of the stand-in PMS server. The answer is a JSONObject, JSONArray or String
 * (sent as JSON text), or a byte[] (sent with {@link Req#contentType}, default image/png).
 */
public interface Route {
    Object handle(Req r) throws Exception;
}
