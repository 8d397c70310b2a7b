/*
 * Decoded close notice: a reason and separate close and reconnect waits.
 */
package com.sina.push.response;

public final class CloseWaitPacket extends BasePacket {
    public int reason;
    public int closeWait;
    public int reconnectWait;
}
