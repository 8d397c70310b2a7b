package com.sina.push.message;

/** Acknowledges a server action (packet 28); mismatch is 1 when the value was not taken. */
public final class ActionMessage {
    /**
     * DataState writes each field as a 2-byte int, so values must fit in 16 bits.
     */
    public int type;
    public int value;
    public int mismatch;

    public ActionMessage(int type, int value, int mismatch) {
        this.type = type;
        this.value = value;
        this.mismatch = mismatch;
    }

    @Override
    public String toString() {
        return "ActionMessage [type=" + type + ", value=" + value + ", mismatch=" + mismatch + "]";
    }
}
