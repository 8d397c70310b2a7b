/*
 * Registers the device with the push server and stores the gdid it returns. run builds the request
 * parameters once from the registrar and PushConfig, then posts them up to ten times with growing
 * pauses between failures. A successful reply saves the gdid and broadcasts it under the app's
 * push message action; when attempts run out, or anything else throws, it asks the push service to
 * restart with command 603.
 */
package com.sina.push.packet.state;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.push.error.PushException;
import com.sina.push.error.ServerErrorException;
import com.sina.push.parse.ResponseParser;
import com.sina.push.response.ResultInfo;
import com.sina.push.response.StringPair;
import com.sina.push.service.request.DeviceIdRequest;
import com.sina.push.util.LogWriter;
import com.sina.push.util.Logger;
import com.sina.push.util.PushConfig;
import com.sina.push.util.PushUtils;

import java.io.IOException;
import java.util.UUID;

final class RegisterTask implements Runnable
{
	final GdidRegistrar registrar;

	/**
	 * Counts failed attempts; it sets both the loop limit and the pause length.
	 */
	int retryCount;

	RegisterTask(GdidRegistrar registrar)
	{
		this.registrar = registrar;
		retryCount = 0;
	}

	@Override
	public final void run()
	{
		try
		{
			Logger.debug("RegisterGdid Start");
			Bundle params = new Bundle();
			params.putString("app_id", registrar.appId);
			params.putString("device_serial", registrar.config.getDeviceSerial());
			params.putString("device_id", PushConfig.getDeviceId(registrar.context));
			// MAC address is looked up lazily and cached in the settings
			if (registrar.config.settings.macText == null)
				registrar.config.settings.macText = PushUtils.getMacAddress(registrar.config.context);
			params.putString("mac", registrar.config.settings.macText);
			params.putString("txt", UUID.randomUUID().toString());
			params.putString("device_key", registrar.deviceKey);
			// can_push is read from the preferences once and cached in the settings
			if (registrar.config.settings.canPush == -1)
				registrar.config.settings.canPush = registrar.config.preferences.getInt("key.can_push", 0);
			params.putString("can_push", String.valueOf(registrar.config.settings.canPush));
			params.putString("lang", registrar.config.getLanguage());
			params.putString("ua", registrar.config.getUserAgent());
			params.putString("oaid", registrar.oaid);
			params.putString("gdid", registrar.gdid);
			while (retryCount < 10)
			{
				Logger.debug("RegisterGdid mRetryTimes :" + retryCount);
				try
				{
					String responseJson = HttpUtil.postMultipart("http://api.weibo.cn/2/push/register", params);
					// Only replies with "errno" after their first character are parsed as errors;
					// a non-empty code or reason becomes a ServerErrorException and counts as a
					// failed attempt.
					if (!TextUtils.isEmpty(responseJson) && responseJson.indexOf("errno") > 0)
					{
						StringPair error = ResponseParser.parseError(responseJson);
						if (!TextUtils.isEmpty(error.value) || !TextUtils.isEmpty(error.key))
							throw new ServerErrorException(error);
					}
					ResultInfo resultInfo = ResponseParser.parseSessionResult(responseJson);
					Logger.debug("RegisterGdid result: " + resultInfo.toString());
					LogWriter.getInstance(registrar.context).logUrl("http://api.weibo.cn/2/push/register");
					String gdid;
					// The gdid field wins and connType is the fallback; when both are empty gdid
					// is null and nothing is saved.
					if (!TextUtils.isEmpty(resultInfo.gdid))
						gdid = resultInfo.gdid;
					else if (!TextUtils.isEmpty(resultInfo.connType))
						gdid = resultInfo.connType;
					else
						gdid = null;
					LogWriter.getInstance(registrar.context).writeLogAsync("1", gdid);
					if (!(registrar.config.getGdid().equals(gdid)))
						Logger.warn("gdid changed!");
					else
						Logger.warn("gdid not changed!");
					if (gdid != null && gdid.length() > 0)
					{
						Logger.verbose("mpsChannel.operate:params=" + gdid);
						Logger.info("onCatchGdid gdid:" + gdid);
						if (gdid != null && gdid.length() > 0)
						{
							// Saved before the broadcast so the config already holds the new gdid;
							// the broadcast carries action 10003 and the gdid bundle under an
							// action ending with the app id.
							registrar.config.saveGdid(gdid);
							Logger.debug("onCatchGdid gdid config success");
							DeviceIdRequest msgServiceInfo = new DeviceIdRequest();
							msgServiceInfo.appId = registrar.config.getAppId();
							msgServiceInfo.gdid = gdid;
							Logger.debug("onCatchGdid gdid config a service message");
							Intent intentToManager = new Intent();
							intentToManager.putExtra("action", 10003);
							intentToManager.putExtra("KEY_MSG_GDID", msgServiceInfo.toBundle());
							intentToManager.setAction("com.sina.push.msg.broadcast." + registrar.config.getAppId());
							registrar.context.sendBroadcast(intentToManager);
							Logger.debug("send gdid msg broadcast!");
						}
					}
					// Any parsed reply ends the loop, even one without a gdid; only exceptions
					// lead to a retry.
					break;
				}
				catch (IOException e)
				{
					retryCount++;
					// The tenth failure is rethrown to the outer catch, which restarts push
					// instead of pausing again.
					if (retryCount >= 10)
						throw e;
					LogWriter.getInstance(registrar.context).logException(e, "http://api.weibo.cn/2/push/register");
					Logger.errorWithStack("get gdid err", e);
				}
				catch (PushException e)
				{
					retryCount++;
					if (retryCount >= 10)
						throw e;
					LogWriter.getInstance(registrar.context).writeLogAsync("14", GdidRegistrar.class.getName(), "RegisterGdid", e.toString());
					Logger.errorWithStack("get gdid err", e);
				}
				catch (ServerErrorException e)
				{
					retryCount++;
					if (retryCount >= 10)
						throw e;
					LogWriter.getInstance(registrar.context).writeLogAsync("14", GdidRegistrar.class.getName(), "RegisterGdid", e.toString());
					Logger.errorWithStack("get gdid err", e);
				}//end try catch
				// Backoff doubles per failure: after failure 1 it is 2^1*10000 = 20000 ms, after 5
				// it is 320000 ms, and after 6 the 640000 ms result is capped to 600000 ms.
				long sleepTime = (long) (Math.pow(2.0, retryCount) * 10000.0);
				if (sleepTime > 600000L)
					sleepTime = 600000L;
				// An interrupt here also lands in the outer catch and restarts push.
				Thread.sleep(sleepTime);
			}//end while
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Logger.warn("Gdid Register failed! ReStart Push!");
			// The restart goes to the service as an explicit intent carrying command 603 and the
			// configured channel.
			Intent intentToManager = new Intent(registrar.config.getCommandAction());
			intentToManager.putExtra("key.command.channel", registrar.config.getChannel());
			intentToManager.putExtra("key.command", 603);
			registrar.context.startService(PushUtils.getExplicitIntent(registrar.context, intentToManager));
		}
	}
}
