/*
 * Collects static helpers used across the push code: byte and size arithmetic, intent resolution,
 * bitmap scaling and icon caching, network and device lookups, and string builders for request
 * bodies and JSON. The icon cache ties saveIcon, loadCachedIcon and loadIcon together: saveIcon
 * and loadCachedIcon both map a URL through sanitizeFileName to a file in the directory from
 * getIconCacheDir, which is null while external storage is not mounted. Uid checks read the shared
 * PushConfig singleton. Several helpers print or swallow failures and return null or an empty
 * value, while readStream rethrows I/O errors unchecked.
 */
package com.sina.push.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sina.push.packet.state.HttpUtil;
import com.sina.push.packet.state.NetworkType;
import com.sina.push.service.SinaPushService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public final class PushUtils {

	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	/**
	 * 将byte数组转换无符号的整型int
	 */
	public static int bytesToInt(byte[] bytes) {
		// Reads bytes big-endian, the last byte lowest. Example: {0x01, 0x02} gives 1 * 256 + 2 =
		// 258. With four bytes the first lands in the sign bit, so {0xFF, 0, 0, 0} is negative,
		// and from five bytes on the shift count wraps modulo 32.
		int iRet = 0;
		int maxLength = bytes.length;
		int tempValue = 0;
		for (int i = maxLength - 1; i >= 0; i--) {
			tempValue = (bytes[i] & 0x000000FF) << ((maxLength - i - 1) * 8);
			iRet += tempValue;
		}
		return iRet;
	}

	/**
	 * 获得目录大小，不是目录时返回-1
	 * 
	 * @param dir
	 * @return
	 */
	public static long getDirSize(File dir) {
		// Also -1 for a path that does not exist; otherwise file lengths are summed recursively,
		// so an empty directory gives 0.
		if (dir.isDirectory() == false) {
			return -1;
		}
		long dirSize = 0;
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				dirSize += getDirSize(files[i]);
			} else {
				dirSize += files[i].length();
			}
		}
		return dirSize;
	}

	/**
	 * 转化隐式推导
	 * 
	 * @param context
	 * @param implictIntent
	 * @return
	 */
	public static Intent getExplicitIntent(Context context, Intent implictIntent) {
		Logger.info("getExplicitIntent");
		PackageManager pm = context.getPackageManager();
		Intent serviceIntent = new Intent(implictIntent.getAction());
		// Only the action is matched; categories and data are left out of the query, though the
		// returned intent copies them from the original.
		List<ResolveInfo> resolveInfos = pm.queryIntentServices(serviceIntent, 0);// query service in manifest
		// 取第一个匹配的服务构造显式intent
		if (resolveInfos == null || resolveInfos.size() < 1) {
			Logger.info("resolveInfos == null || resolveInfos.size() < 1");

			// With no match, API 21 and later target SinaPushService in the caller's own package;
			// older APIs get the original intent back unchanged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Logger.info("SDK_INT >= 21 need Explicit intent to start service");
				implictIntent = new Intent(implictIntent);
				implictIntent.setClass(context, SinaPushService.class);
			}
		} else {
			// With several matches the first one returned by the package manager is taken.
			ResolveInfo servinceInfo = resolveInfos.get(0);
			String packageName = servinceInfo.serviceInfo.packageName;
			Logger.info("PackageName=" + packageName);
			String className = servinceInfo.serviceInfo.name;
			Logger.info("ComponentName=" + className);
			ComponentName component = new ComponentName(packageName, className);

			Intent explicitIntent = new Intent(implictIntent);
			explicitIntent.setComponent(component);
			implictIntent = explicitIntent;
		}

		return implictIntent;
	}

	/**
	 * 根据分辨率适配通知bar
	 * 
	 * @param context
	 * @param originalBitmap
	 */
	public static Bitmap scaleBitmap(Context context, Bitmap originalBitmap) {
		Bitmap scaleBitmap = null;
		float ratio = 0.0f;
		int bmWidth = originalBitmap.getWidth();
		int bmHeight = originalBitmap.getHeight();

		// 计算比例
		double heightRatio = context.getResources().getDisplayMetrics().heightPixels / 800.0 * 350 / bmHeight;
		double widthRatio = context.getResources().getDisplayMetrics().widthPixels / 480.0 * 350 / bmWidth;
		// The branches amount to min(heightRatio, widthRatio, 1): images are shrunk to fit but
		// never enlarged.
		if (heightRatio >= 1 && widthRatio >= 1) {
			ratio = 1.0f;
		} else {
			if (heightRatio >= 1 && widthRatio < 1) {
				ratio = (float) widthRatio;
			} else if (heightRatio < 1 && widthRatio >= 1) {
				ratio = (float) heightRatio;
			} else if( heightRatio < 1 && widthRatio < 1) {
				ratio = (float) (heightRatio < widthRatio ? heightRatio : widthRatio);
			}
		}

		// 根据比例缩放获得新的图片
		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);
		try {
			// Returns null when createBitmap throws an exception.
			scaleBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, bmWidth, bmHeight, matrix, true);
			Logger.verbose("bmWidth bmHeight ratio heightRatio widthRatio :" + bmWidth + " "
					+ bmHeight + " " + ratio + " " + heightRatio + " " + widthRatio + "   " + scaleBitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return scaleBitmap;
	}

	/**
	 * 加载icon
	 * 
	 * @param url
	 * @return
	 */
	public static Bitmap loadIcon(String url) {
		Bitmap bitmap = loadCachedIcon(url);
		// Downloaded icons are not cached here; the caller has to call saveIcon for that.
		if (bitmap == null) {
			bitmap = HttpUtil.downloadBitmap(url);
		}
		return bitmap;
	}

	public static String getLocalIp(Context context) {
		String localIp = "";
		NetworkType status = PushConfig.getInstance(context).getNetworkType();
		if (status == NetworkType.WIFI) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiinfo = wifiManager.getConnectionInfo();
			// The address is packed low byte first, so the lowest byte is the first octet:
			// 0x0101A8C0 gives 192.168.1.1.
			int ipAddress = wifiinfo.getIpAddress();

			localIp = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF)
					+ "." + ((ipAddress >> 16) & 0xFF) + "."
					+ (ipAddress >> 24 & 0xFF);
		} else {
			try {
				// Off Wi-Fi it scans every interface and keeps the last non-loopback address
				// found, which may be IPv6; with none it returns an empty string.
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							localIp = inetAddress.getHostAddress().toString();
						}
					}
				}
			} catch (SocketException ex) {
				ex.printStackTrace();
			}
		}

		return localIp;
	}

	/**
	 * 把Bundle参数转换成字符串
	 * 
	 * @param bundle
	 * @param boundary
	 * @return
	 */
	public static String buildMultipartBody(Bundle bundle, String boundary) {
		if (bundle == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (String key : bundle.keySet()) {
			Object obj = bundle.get(key);
			// byte[] values are left out of the text body.
			if (obj != null && obj instanceof byte[]) {
				continue;
			}
			// getString yields null for non-String values, so those parts get an empty value.
			String value = bundle.getString(key);
			if (value == null)
				value = "";

			StringBuilder sb = new StringBuilder();
			sb.append("Content-Disposition: form-data; name=\"");
			sb.append(URLEncoder.encode(key));
			sb.append("\"");
			sb.append("\r\n");
			sb.append("\r\n");
			sb.append(URLEncoder.encode(value));
			builder.append(sb.toString());

			// Each part ends with CRLF, --boundary and CRLF; no delimiter is written before the
			// first part, so the caller supplies the opening one.
			builder.append("\r\n--" + boundary + "\r\n");
		}
		return builder.toString();
	}

	/**
	 * HTTP获得返回值
	 * 
	 * @param is
	 * @return
	 */
	public static String readStream(InputStream is) {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuffer buffer = new StringBuffer();
		String line = "";
		try {
			// readLine drops line terminators, so a multi-line response comes back joined with no
			// newlines.
			while ((line = in.readLine()) != null) {
				buffer.append(line);
			}
			in.close();
		} catch (IOException e) {
			// The IOException escapes unchecked through rethrow, although the method declares no
			// throws.
			throw rethrow(e);
		}
		return buffer.toString();
	}

	/**
	 * list to json
	 * 
	 * @param values
	 * @return
	 */
	public static String listToJson(List<String> values) {
		StringBuffer json = new StringBuffer();
		json.append("{");
		// Elements are inserted as-is with no quoting or escaping, so each must already be a
		// key:value fragment; null or empty input gives {}.
		if (values != null && values.size() > 0) {
			for (int i = 0; i < values.size(); i++) {
				json.append(values.get(i));
				if (i < values.size() - 1)
					json.append(",");
			}
		}
		json.append("}");

		return json.toString();
	}

	/**
	 * array to json
	 * 
	 * @param values
	 * @return
	 */
	public static String arrayToJson(String[] values) {
		StringBuffer json = new StringBuffer();
		json.append("{");
		// Same joining as listToJson, for an array.
		if (values != null && values.length > 0) {
			for (int i = 0; i < values.length; i++) {
				json.append(values[i]);
				if (i < values.length - 1)
					json.append(",");
			}
		}
		json.append("}");

		return json.toString();
	}

	/**
	 * 保存bitmap
	 * 
	 * @param url
	 * @param bitmap
	 * @throws IOException
	 */
	public static void saveIcon(String url, Bitmap bitmap) throws IOException {
		String fileName = sanitizeFileName(url);

		String cacheDir = getIconCacheDir();
		// Nothing is saved while external storage is not mounted.
		if (cacheDir != null) {
			File file = new File(cacheDir);
			if (!file.exists())
				file.mkdirs();

			file = new File(cacheDir, fileName);
			FileOutputStream outputStream = new FileOutputStream(file);
			// The format comes from the URL text: a URL containing png in any case is saved as
			// PNG, anything else as JPEG, both at quality 100.
			if (url.toLowerCase().contains("png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			} else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			}
			outputStream.close();
		}
	}

	/**
	 * 16进制显示
	 * 
	 * @param hint
	 * @param bytes
	 */
	public static void logBytes(String hint, byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return;
		}

		StringBuilder sb = new StringBuilder(hint + ": ");
		for (byte b : bytes) {
			// The mask stops negative bytes printing as ffffffff; there is no zero padding, so
			// 0x0A prints as a.
			sb.append(Integer.toHexString(b & 0xff) + " ");
		}
		Logger.info(sb.toString());
	}

	/**
	 * SD卡是否mount
	 * 
	 * @return 如果SD卡已mount返回true
	 */
	public static boolean isExternalStorageMounted() {
		String stateString = Environment.getExternalStorageState();
		if (stateString.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * 从本地缓存加载icon
	 * 
	 * @param url
	 * @return
	 */
	private static Bitmap loadCachedIcon(String url) {
		Bitmap bitmap = null;
		FileInputStream inputStream = null;

		// An empty URL gives null, and loadIcon then tries the download.
		if (TextUtils.isEmpty(url))
			return bitmap;

		try {
			String cacheDir = getIconCacheDir();
			if (cacheDir != null) {
				// Uses the same name mapping as saveIcon, so an icon saved for a URL is found by
				// that URL.
				File file = new File(cacheDir, sanitizeFileName(url));
				if (file.exists()) {
					inputStream = new FileInputStream(file);
					// decodeStream returns null for a file it cannot decode, which also sends
					// loadIcon to the network.
					bitmap = BitmapFactory.decodeStream(inputStream);
				}
			}
		} catch (FileNotFoundException e) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}

		return bitmap;
	}

	/**
	 * Icon目录
	 * 
	 * @return
	 */
	private static String getIconCacheDir() {
		return Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState()) ? (Environment
				.getExternalStorageDirectory().toString() + "/sina/mps/icon/")
				: null;
	}

	/**
	 * 获取当前环境语言
	 * 
	 * @param context
	 * @return
	 */
	public static String getLanguage(Context context) {
		// Locale.toString is lowercased, so zh_CN becomes zh_cn; any English variant collapses to
		// en.
		String language = context.getResources().getConfiguration().locale
				.toString().toLowerCase();
		if (!TextUtils.isEmpty(language) && language.startsWith("en")) {
			language = "en";
		}
		return language;
	}

	/**
	 * 当前设备信息MD5
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviceHash(Context context) {
		String md5Hash = null;
		try {
			// 获得imei、imsi、mac
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = telephonyManager.getDeviceId();
			String imsi = telephonyManager.getSubscriberId();
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String mac = wifiInfo.getMacAddress();

			// md5
			String hash = imei + imsi + mac;
			Logger.verbose("deviceInfo : imei = " + imei + ",imsi = " + imsi
					+ ",mac = " + mac);
			md5Hash = Md5Util.md5(hash);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5Hash;
	}

	/**
	 * 字符转义
	 * 
	 * @param fileName
	 * @return
	 */
	private static String sanitizeFileName(String fileName) {
		if (fileName == null || "".equals(fileName.trim())) {
			return null;
		}

		return fileName.replace('/', '_').replace(':', '_');
	}

	/**
	 * MAC地址
	 * 
	 * @param context
	 * @return
	 */
	public static String getMacAddress(Context context) {
		String macAddress = null;
		try {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();
			Logger.verbose("device mac: " + macAddress);
		} catch (Exception e) {
		}
		return macAddress;
	}

	/**
	 * 生成ua
	 * 
	 * @param context
	 * @return
	 */
	public static String getUserAgent(Context context) {
		String versionName = "";
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			if (packageInfo != null) {
				versionName = packageInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		// Joins manufacturer and model, a fixed client label, the app's versionName and android
		// with double underscores; versionName stays empty if the package lookup fails.
		String ua = String.format("%s__%s__%s__%s", android.os.Build.MANUFACTURER
				+ " " + android.os.Build.MODEL, "sinaweibo", versionName, "android");
		return ua;
	}

	/**
	 * uid是否在20000~29999区间
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isInUidRange(Context context) {
		boolean isInRange = false;
		PushConfig pushConfig = PushConfig.getInstance(context);
		if (!TextUtils.isEmpty(pushConfig.getUid())) {
			// Bounds are inclusive, 20000 through 29999; a non-numeric uid throws
			// NumberFormatException to the caller.
			int uid = Integer.valueOf(pushConfig.getUid());
			isInRange = (uid > 19999 && uid < 30000);
		}
		return isInRange;
	}

	/**
	 * uid是否为1004
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isSpecialUid(Context context) {
		boolean isInRange = false;
		PushConfig pushConfig = PushConfig.getInstance(context);
		if (!TextUtils.isEmpty(pushConfig.getUid())) {
			int uid = Integer.valueOf(pushConfig.getUid()).intValue();
			// Same parsing as isInUidRange; only uid 1004 matches.
			isInRange = (uid == 1004);
		}
		return isInRange;
	}

	/**
	 * 不声明地抛出受检异常
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the checked exception is thrown without being declared; the
		// RuntimeException return type lets callers write throw rethrow(e) so the compiler sees
		// the path end.
		throw (T) thrown;
	}
}
