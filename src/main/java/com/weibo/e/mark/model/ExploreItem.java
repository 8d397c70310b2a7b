package com.weibo.e.mark.model;

/**
 * One entry of the explore sections; schema is the atmark:// address a tap opens.
 */
public class ExploreItem {
    public String iconUrl = "";
    public String title = "";
    public String schema = "";
    public int channelId;
    public int channelType;
    /**
     * A count of 0 or less shows no number in the explore row.
     */
    public int count;
}
