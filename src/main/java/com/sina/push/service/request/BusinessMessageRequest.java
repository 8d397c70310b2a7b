/*
 * Request carrying a business message, tagged with fixed type code 1006.
 */
package com.sina.push.service.request;

import com.sina.push.message.BusinessMessage;

public final class BusinessMessageRequest extends BaseRequest {
    public BusinessMessageRequest() {
        type = 1006;
    }

    public BusinessMessage message;
}
