package com.weibo.e.mark.model;

/**
 * A user whose posts the user marked, with the newest post; valid is whether the marker is still on.
 */
public class MarkerItem {
    public String markUid = "";
    public String screenName = "";
    public String profileImageUrl = "";
    public String statusText = "";
    /**
     * Defaults to true until the data says otherwise.
     */
    public boolean valid = true;
}
