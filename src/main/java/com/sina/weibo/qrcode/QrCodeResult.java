/*
 * Serializable, mutable holder for a scanned code's action, url, description, qr text and unAlert
 * value, filled only through setters with no validation; string fields stay null until set.
 */
package com.sina.weibo.qrcode;

import java.io.Serializable;

public class QrCodeResult implements Serializable{
    
    private static final long serialVersionUID = -6540713902239285954L;

    private String action;
    private String url;
    private String des;
    private String qr;
    /**
     * Plain int, so a value that was never set reads as 0.
     */
    private int unAlert;
    
    public String getAction() {
        return action;
    }
    public String getDes() {
        return des;
    }
    public String getQr() {
        return qr;
    }
    public int getUnAlert() {
        return unAlert;
    }
    public String getUrl() {
        return url;
    }
    public void setAction(String action) {
        this.action = action;
    }
    public void setDes(String des) {
        this.des = des;
    }
    public void setQr(String qr) {
        this.qr = qr;
    }
    public void setUnAlert(int unAlert) {
        this.unAlert = unAlert;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    /**
     * Lists all five fields, printing null for unset strings, which suits logging a parsed result.
     */
    @Override
    public String toString() {
        return "QrCodeResult [action=" + action + ", url=" + url + ", des=" + des + ", qr=" + qr + ", unAlert=" + unAlert
                + "]";
    }
}
