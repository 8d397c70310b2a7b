package com.weibo.e.mark.model;

import org.json.JSONArray;

/**
 * One of the user's marks: the marked post, its author and when it was marked. An item stays marked until
 * the user unmarks it; the next successful load drops unmarked items.
 */
public class MarkItem {
    public String weiboId = "";
    public int markId;
    public int markTimeTs;
    public String name = "";
    public String avatar = "";
    public String uid = "";
    public String createTime = "";
    public String oriContent = "";
    public JSONArray picInfo = new JSONArray();
    /**
     * Starts true: a loaded item is one of the user's marks until they unmark it.
     */
    public boolean marked = true;
}
