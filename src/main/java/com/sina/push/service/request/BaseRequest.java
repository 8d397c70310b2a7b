/*
 * Shared request fields: a subclass-set type code, app id and parameter Bundle.
 */
package com.sina.push.service.request;

import android.os.Bundle;

public abstract class BaseRequest {
    public int type;

    public String appId;

    protected Bundle params = new Bundle();
}
