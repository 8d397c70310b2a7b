package com.weibo.e.mark.model;

import org.json.JSONArray;

/**
 * A search result row: type 1 is the "found in my marks" count row (count), type 3 the hot-list count row,
 * type 2 a marked post.
 */
public class SearchResultItem {
    public int type;
    /**
     * Only meaningful for the count rows, types 1 and 3.
     */
    public int count;
    public String weiboId = "";
    public String oriUid = "";
    public String oriNickname = "";
    public String oriFaceUrl = "";
    public String text = "";
    public JSONArray picInfo = new JSONArray();
    public String recType = "";
    public boolean marked;
}
