/*
 * Decoded heartbeat reply that carries a single integer interval value.
 */
package com.sina.push.response;

public final class HeartBeatPacket extends BasePacket {
    public int interval;
}
