/*
 * Holds the inputs for one gdid registration and, unless PushUtils.isInUidRange returns true, runs
 * RegisterTask on a new named thread so the network calls stay off the caller's thread.
 */
package com.sina.push.packet.state;

import android.content.Context;

import com.sina.push.util.PushConfig;
import com.sina.push.util.PushUtils;

public class GdidRegistrar
{
	Context context;

	PushConfig config;

	String deviceKey;

	String appId;
	String oaid;
	String gdid;

	public GdidRegistrar(Context context, String deviceKey, String appId, String oaid, String gdid)
	{
		this.context = context;
		this.config = PushConfig.getInstance(context);
		this.deviceKey = deviceKey;
		this.appId = appId;
		this.oaid = oaid;
		this.gdid = gdid;
	}

	public final void register()
	{
		if (!PushUtils.isInUidRange(this.context))
		{
			Thread thread = new Thread(new RegisterTask(this));
			thread.setName("RegisterGdid thread");
			thread.start();
		}
	}
}
