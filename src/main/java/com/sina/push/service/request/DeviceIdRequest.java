/*
 * Request for a device id; toBundle writes the app id, type 1001 and gdid into the inherited
 * params Bundle and returns that same Bundle.
 */
package com.sina.push.service.request;

import android.os.Bundle;

public final class DeviceIdRequest extends BaseRequest {
    public DeviceIdRequest() {
        type = 1001;
    }

    public String gdid;

    public Bundle toBundle() {
        params.putString("appid", appId);
        params.putInt("type", type);
        params.putString("key.gdid", gdid);
        return params;
    }
}
