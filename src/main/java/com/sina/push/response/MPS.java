/*
 * Holds the display settings parsed from a push. The titles and content-argument lists start empty
 * and are raw lists, and addTitle appends in call order; SmsProcess reads type, data and desc.
 */
package com.sina.push.response;

import java.util.ArrayList;
import java.util.List;

/** The "mps" part of a push: what to show and how. */
public final class MPS {
    public String badge;
    public String sound;
    public String icon;
    public String launchImage;
    public String displayType;
    public String actButton;
    public String titleKey;
    public List titles = new ArrayList();
    public String desc;
    public String data;
    public String tts;
    public int type;
    public String contentKey;
    public List contentArgs = new ArrayList();
    public int vibrate;

    public void addTitle(String title) {
        titles.add(title);
    }
}
