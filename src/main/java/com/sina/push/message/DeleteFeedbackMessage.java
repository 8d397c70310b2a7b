/*
 * Holds a dismissed notification's message id, client type and integer timestamp as public fields;
 * the constructor only assigns them, and toString prints all three for logging.
 */
package com.sina.push.message;

/** Tells the server a push notification was dismissed (packet 29). */
public final class DeleteFeedbackMessage {
    public String messageId;
    public String clientType;
    public int timestamp;

    public DeleteFeedbackMessage(String messageId, String clientType, int timestamp) {
        this.messageId = messageId;
        this.clientType = clientType;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "DeleteFeedbackMessage [messageId=" + messageId + ", clientType=" + clientType + ", timestamp=" + timestamp + "]";
    }
}
