/*
 * Holds the message id and aid for acknowledging a push; the constructor assigns both, and
 * toString prints them.
 */
package com.sina.push.message;

/** Acknowledges a push (packet 18). */
public final class PushAckMessage {
    public String msgId;
    public String aid;

    public PushAckMessage(String msgId, String aid) {
        this.msgId = msgId;
        this.aid = aid;
    }

    @Override
    public String toString() {
        return "PushAckMessage [msgId=" + msgId + ", aid=" + aid + "]";
    }
}
