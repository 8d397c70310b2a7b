package com.sina.push.response;

/** A packet the push server sent, as BinMessageParser decoded it. */
public class BasePacket {
    public String name;
    /**
     * Logged next to acks to tie them to the server packet.
     */
    public int sequence;

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [name=" + name + ", sequence=" + sequence + "]";
    }
}
