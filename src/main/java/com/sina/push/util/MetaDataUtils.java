/*
 * Reads values from the calling app's manifest meta-data bundle through the package manager.
 */
package com.sina.push.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class MetaDataUtils {

	public static int getMetaDataInt(Context context, String key) {
		// Unboxing null throws NullPointerException when the key is absent or the lookup failed,
		// and a non-Integer value throws ClassCastException.
		return (Integer) getMetaData(context, key);
	}

	private static Object getMetaData(Context context, String key) {
		Object obj = null;
		String packageName = context.getPackageName();
		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			Bundle metadata = app.metaData;
			// Null is returned when the package is not found or the app declares no meta-data.
			if (metadata != null) {
				obj = metadata.get(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return obj;
	}

}
