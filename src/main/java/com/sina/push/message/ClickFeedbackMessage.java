package com.sina.push.message;

/** Tells the server a push was opened (packet 22); the server answers 0x17 with the same id. */
public final class ClickFeedbackMessage {
    public String msgId;
    public String clientType;
    /**
     * Written as a 4-byte int. The msgId also keys the pending feedback kept until the server
     * answers.
     */
    public int timestamp;

    public ClickFeedbackMessage(String msgId, String clientType, int timestamp) {
        this.msgId = msgId;
        this.clientType = clientType;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "ClickFeedbackMessage [msgId=" + msgId + ", clientType=" + clientType + ", timestamp=" + timestamp + "]";
    }
}
