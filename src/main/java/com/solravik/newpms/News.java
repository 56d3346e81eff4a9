/*
 * Holds one news item's id, title and creation time. constructJson reads them from a JSONObject,
 * or setters fill them in. createtime stays the text as received and is not parsed.
 */
package com.solravik.newpms;

import com.solravik.newpms.util.LogUtil;

import org.json.JSONObject;

public class News {
    private int id;
    private String newstitle;
    private String createtime;


    /**
     * 构造json
     * @param jo
     */
    public void constructJson(JSONObject jo) {
        // A missing or mistyped key stops the read. Without "newstitle", id is set but newstitle
        // and createtime stay null, and the error is only logged under "News".
        try {
            id = jo.getInt("id");
            newstitle = jo.getString("newstitle");
            createtime = jo.getString("createtime");

        } catch (Exception e) {
            LogUtil.e("News", e.toString());
        }
    }

    /**
     * 构造函数，传入jsonobject实例化
     * @param jo
     */
    public News(JSONObject jo) {
        constructJson(jo);
    }

    /**
     * Fields stay null or 0 until they are set.
     */
    public News() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNewstitle() {
        return newstitle;
    }

    public void setNewstitle(String newstitle) {
        this.newstitle = newstitle;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }
}
