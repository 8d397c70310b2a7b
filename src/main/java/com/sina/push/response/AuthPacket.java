/*
 * Decoded authentication reply: result, device id, flag, aid and port.
 */
package com.sina.push.response;

public final class AuthPacket extends BasePacket {
    public int result;
    public String deviceId;
    public int flag;
    public String aid;
    public int port;
}
