/*
 * Decoded connect reply: result, status, flag, device id, heartbeat interval.
 */
package com.sina.push.response;

public final class ConnectPacket extends BasePacket {
    public int result;
    public int status;
    public int flag;
    public String deviceId;
    public int heartbeatInterval;
}
