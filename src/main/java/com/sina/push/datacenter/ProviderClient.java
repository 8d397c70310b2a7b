/*
 * Reads and writes single values of a content provider through the app's ContentResolver.
 * getProviderValue returns the first column of the first row, or an empty string when there is no
 * row or the query throws; setProviderValue writes one value under the column named by the URI
 * path.
 */
package com.sina.push.datacenter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sina.push.util.Logger;

public final class ProviderClient
{
	private ContentResolver resolver;

	public ProviderClient(Context context)
	{
		resolver = context.getContentResolver();
	}

	public final String getProviderValue(Uri uri)
	{
		Cursor cursor = null;
		String result = "";
		try
		{
			cursor = resolver.query(uri, null, null, null, null);
			// Only the first row is read; a null cursor and an empty result both give "".
			if (cursor != null && cursor.moveToNext())
				result = cursor.getString(0);
			else
				result = "";
		}
		catch (Exception err)
		{
			Logger.error("getProviderValue: " + uri + ", excep:" + err.getMessage());
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		Logger.verbose("getProviderValue:[" + uri + "," + result + "]");
		return result;
	}

	public final void setProviderValue(Uri uri, String value)
	{
		Logger.verbose("setProviderValue:[" + uri + "," + value + "]");
		// Empty values are never written, so a stored value cannot be cleared through this method.
		if (TextUtils.isEmpty(value) || uri == null)
			return;
		try
		{
			// The column comes from the third path segment: "/push/gdid" splits into "", "push",
			// "gdid", so index 2 is "gdid"; a shorter path throws and is only logged.
			String keyReq = uri.getPath().split("/")[2];
			ContentValues values = new ContentValues();
			values.put(keyReq, value);
			resolver.update(uri, values, null, null);
		}
		catch (Exception err)
		{
			Logger.error("setProviderValue: " + uri + ", excep:" + err.getMessage());
		}
	}
}
