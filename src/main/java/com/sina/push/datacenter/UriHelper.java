package com.sina.push.datacenter;

import android.content.Context;
import android.net.Uri;

import com.sina.push.util.MetaDataUtils;

public final class UriHelper
{
	private static String authorityPrefix = "com.sina.push.pushprovider.";

	/**
	 * The authority is the prefix plus the integer metadata "sinapush_appid". For example, 1234
	 * gives "com.sina.push.pushprovider.1234". It must equal the authority the provider is
	 * declared with.
	 */
	public static String getAuthority(Context context)
	{
		return authorityPrefix + MetaDataUtils.getMetaDataInt(context, "sinapush_appid");
	}

	public static Uri getGdidUri(Context context)
	{
		return Uri.parse("content://" + getAuthority(context) + "/push/gdid");
	}

	public static Uri getGxGdidUri(Context context)
	{
		return Uri.parse("content://" + getAuthority(context) + "/push/gx_gdid");
	}

	public static Uri getAppIdUri(Context context)
	{
		return Uri.parse("content://" + getAuthority(context) + "/push/appid");
	}
}
