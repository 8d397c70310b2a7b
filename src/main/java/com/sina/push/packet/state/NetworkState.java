/*
 * Detects whether the device is on Wi-Fi, on mobile or on no network, and publishes the result
 * through static fields that HttpUtil.openConnection reads. refreshStatus also stores the type's
 * ordinal in the PushConfig settings and in a small file under an exclusive lock. On mobile it
 * also fetches the APN proxy credential from ApnProxy.
 */
package com.sina.push.packet.state;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sina.push.util.Logger;
import com.sina.push.util.PushConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public final class NetworkState {
	/**
	 * Shared static state read by openConnection; it stays UNKNOW until refreshStatus runs.
	 */
	public static NetworkType status = NetworkType.UNKNOW;
	/**
	 * openConnection sends this as the Proxy-Authorization value; null means the header is left
	 * out.
	 */
	public static String proxyAuth = null;

	/**
	 * 刷新网络状态
	 */
	public static void refreshStatus(Context context) {
		FileLock lock = null;
		FileChannel fc = null;
		FileOutputStream fos = null;

		status = detectNetworkType(context);

		PushConfig config = PushConfig.getInstance(context);
		config.settings.networkType = status.ordinal();
		Context configContext = config.context;
		try {
			String path = configContext.getFilesDir() + File.separator + "filelock";
			File file = new File(path);
			if (!file.exists())
				file.createNewFile();
			// Opening without append truncates the file, so after the write it holds one byte, the
			// low byte of the ordinal.
			fos = new FileOutputStream(file, false);
			fc = fos.getChannel();
			// lock() blocks until no other process holds a lock on the file.
			lock = fc.lock();// 独占锁
			if(null != lock)
				fos.write(status.ordinal());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The lock is released before the channel and stream that hold it are closed.
				if (lock != null)
					lock.release();
				if (fc != null) {
					fc.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		Logger.info("NetStatus : " + status);

		// On UNKNOW the previous proxyAuth is kept, which no request uses because openConnection
		// throws first.
		if (status != NetworkType.UNKNOW) {
			if (status == NetworkType.WIFI) {
				proxyAuth = null;
			} else {
				proxyAuth = ApnProxy.applyApnProxy(context);
			}
		}
	}

	/**
	 * 获取手机网络类型
	 * 
	 * @param context
	 * @return
	 */
	public static NetworkType detectNetworkType(Context context) {
		try {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connMgr.getActiveNetworkInfo();
			if ((info == null) || (!info.isAvailable())) {
				return NetworkType.UNKNOW;
			}
			// The Wi-Fi name is matched case-sensitively and the mobile names case-insensitively.
			// Any other type name falls through to UNKNOW.
			if (info.getTypeName().equals("WIFI")) {
				return NetworkType.WIFI;
			}
			if ((info.getTypeName().equalsIgnoreCase("MOBILE"))
					|| (info.getTypeName().equalsIgnoreCase("Cellular"))) {
				return NetworkType.MOBILE;
			}
		} catch (Exception e) {
			Logger.error("NetStatus.getActiveNetworkinfo error: "
					+ e.getMessage());
		}

		return NetworkType.UNKNOW;
	}
}
