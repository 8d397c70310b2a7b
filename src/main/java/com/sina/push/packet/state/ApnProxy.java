/*
 * Reads the preferred APN row from the telephony content provider and, when that row names a
 * proxy, sets the JVM-wide HTTP proxy system properties to it. It also builds a Basic proxy
 * credential from the row's user and password columns. NetworkState.refreshStatus stores the
 * returned string, and openConnection sends it as the Proxy-Authorization header.
 */
package com.sina.push.packet.state;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sina.push.util.Base64Util;

import java.util.Properties;

/**
 * Apn代理认证
 */
final class ApnProxy {
	private static Uri preferApnUri = Uri
			.parse("content://telephony/carriers/preferapn");

	public static String applyApnProxy(Context context) {
		String Proxy_Auth = null;

		Cursor mCursor = null;

		try {
			mCursor = context.getContentResolver().query(preferApnUri, null,
					null, null, null);

			// Only the first row is read. A null cursor, no rows, an empty proxy or any exception
			// leaves the result null.
			if (mCursor != null && mCursor.getCount() != 0) {
				mCursor.moveToFirst();

				String proxy = mCursor.getString(mCursor
						.getColumnIndex("proxy"));

				if (!"".equals(proxy) && proxy != null) {
					Properties prop = System.getProperties();
					System.getProperties().put("proxySet", "true");

					prop.setProperty("http.proxyHost", mCursor
							.getString(mCursor.getColumnIndex("proxy")));
					prop.setProperty("http.proxyPort", mCursor
							.getString(mCursor.getColumnIndex("port")));

					String username = mCursor.getString(mCursor
							.getColumnIndex("user"))
							+ ":"
							+ mCursor.getString(mCursor
									.getColumnIndex("password"));

					// The user:password pair is turned into bytes with the platform default
					// charset before encoding.
					Proxy_Auth = new String(Base64Util.encode(username
							.getBytes()));
					Proxy_Auth = " " + "Basic" + " " + Proxy_Auth;
				}
			}
		} catch (Exception e) {
		} finally {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		}

		return Proxy_Auth;
	}
}
