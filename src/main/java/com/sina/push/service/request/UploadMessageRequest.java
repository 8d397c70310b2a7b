/*
 * Request carrying an upload message, tagged with fixed type code 1003.
 */
package com.sina.push.service.request;

import com.sina.push.message.UploadMessage;

public final class UploadMessageRequest extends BaseRequest {
    public UploadMessageRequest() {
        type = 1003;
    }

    public UploadMessage message;
}
