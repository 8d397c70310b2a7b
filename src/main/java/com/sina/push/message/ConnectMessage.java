/*
 * Holds the fields of a connection request as public mutable fields: account, device and app
 * identifiers, user agent, session id, user id and token. The constructor sets master to 0. The
 * class has no encoder of its own; toString only formats the fields for logging.
 */
package com.sina.push.message;

public final class ConnectMessage {

    public ConnectMessage(String aid, String gdid, String client_ua, int appid,
                          String gsid, long uid, String tokenid) {
        this.aid = aid;
        this.gdid = gdid;
        this.clientUa = client_ua;
        this.appid = appid;
        this.gsid = gsid;
        this.uid = uid;
        this.tokenid = tokenid;
        this.master = 0;
    }

    public String aid;
    public String gdid;
    public String clientUa;
    public int appid;
    public String gsid;
    public long uid;
    public String tokenid;
    public int master;

    @Override
    public final String toString() {
        // The label printed here is client_ua, while the field itself is named clientUa.
        return "ConnectMessage [aid=" + aid + ", gdid=" + gdid
                + ", client_ua=" + clientUa + ", appid=" + appid + ", gsid="
                + gsid + ", uid=" + uid + ", tokenid=" + tokenid + ", master="
                + master + "]";
    }

}
