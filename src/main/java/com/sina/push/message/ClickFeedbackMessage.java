package com.sina.push.message;

/** Tells the server a push was opened (packet 22); the server answers 0x17 with the same id. */
public final class ClickFeedbackMessage {
    public String aid;
    public String clientType;
    public int timestamp;

    public ClickFeedbackMessage(String msgId, String clientType, int timestamp) {
        this.aid = msgId;
        this.clientType = clientType;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "ClickFeedbackMessage [msgId=" + aid + ", clientType=" + clientType + ", timestamp=" + timestamp + "]";
    }
}
