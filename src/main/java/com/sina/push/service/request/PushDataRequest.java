/*
 * Request carrying a push data packet and its message id, with type code 1002.
 */
package com.sina.push.service.request;

import com.sina.push.response.PushDataPacket;

public final class PushDataRequest extends BaseRequest {

    public PushDataRequest() {
        type = 1002;
    }

    public PushDataPacket packet;

    public String msgId;
}
