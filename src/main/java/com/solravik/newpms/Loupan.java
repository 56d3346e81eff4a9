/*
 * Holds a building's id and name, read from one JSON object as soon as it is constructed.
 */
package com.solravik.newpms;

import com.solravik.newpms.util.LogUtil;

import org.json.JSONObject;

/**
 * A building (loupan) of the old API, filled from one JSON object.
 */
public class Loupan {
    private String loupan_id;
    private String loupan_name;

    /**
     * getString throws when a key is missing, so a missing loupan_id skips the name too and both
     * stay null; the error is only logged.
     */
    public void constructJson(JSONObject jo) {
        try {
            loupan_id = jo.getString("loupan_id");
            loupan_name = jo.getString("loupan_name");
        } catch (Exception e) {
            LogUtil.e("Loupan", e.toString());
        }
    }

    public Loupan(JSONObject jo) {
        constructJson(jo);
    }

    public String getLoupan_id() {
        return loupan_id;
    }

    public String getLoupan_name() {
        return loupan_name;
    }
}
