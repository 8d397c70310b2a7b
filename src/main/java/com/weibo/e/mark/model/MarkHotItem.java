package com.weibo.e.mark.model;

import org.json.JSONArray;

/**
 * A post on the hot list. isMarked is the server's word on whether the user marked it; marked is the
 * star's state on screen.
 */
public class MarkHotItem {
    public String weiboId = "";
    public String oriUid = "";
    public String oriNickname = "";
    public String oriFaceUrl = "";
    public String content = "";
    public String recType = "";
    /**
     * Defaults to an empty array, so readers never get null from an unset item.
     */
    public JSONArray picInfo = new JSONArray();
    public boolean marked;
    public int isMarked;
}
