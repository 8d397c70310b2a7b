/*
 * Builds log entries and appends them to a size-capped file on external storage, gated by a
 * server-set level and a stored switch. Callers use writeLogAsync, writeLogInBackground or
 * logException; each checks loggable() and hands the arguments to a task on the thread pool. The
 * task calls getLogFile, which re-checks the level and also checks storage, directory size and
 * account fields, then calls writeLogToFile, which appends formatLog's text. The singleton shares
 * one config and one writeLock among all tasks, and caches the switch in
 * config.settings.normalLoggable, where -1 means not yet read.
 */
package com.sina.push.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.sina.push.executor.ThreadPoolManager;
import com.sina.push.packet.state.NetworkState;
import com.sina.push.packet.state.NetworkType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志写入
 * <p>
 * 日志以文件方式存储，文件名为：mps_push_log.txt，日志目录超过3M时不再写入
 * <p>
 * 日志格式：{"mpskey":"首个参数|session_id|其余参数|客户端本地时间|260"}，多条日志以“,”分隔
 */
public final class LogWriter {
	/**
	 * Monitor that both task classes synchronize on around the file lock and write, so entries
	 * from this process are appended one at a time.
	 */
	Object writeLock = new Object();

	public Context context;/* 上下文 */

	private static LogWriter instance;
	/**
	 * The log's switch: on at the server's level 1, and at level 2 when command 604 turned it on.
	 */
	private boolean loggable() {
		// -1 marks the switch as not yet loaded; it is read from preferences once, defaulting to 0
		// (off), and cached in the shared settings.
		if (config.settings.normalLoggable == -1) {
			config.settings.normalLoggable = config.preferences.getInt("key.normal.loggable", 0);
		}
		int level = config.getCommandLoggable();
		// && binds before ||, so level 1 logs regardless of the switch, and any level other than 1
		// or 2, such as 0, logs nothing.
		return level == 1 || level == 2 && config.settings.normalLoggable == 1;
	}
	private PushConfig config;

	private LogWriter(Context context) {
		this.context = context;
		this.config = PushConfig.getInstance(context);
	}

	/**
	 * 获得LogWriter实例
	 * 
	 * @param context
	 *            上下文
	 * @return
	 */
	public static synchronized LogWriter getInstance(Context context) {
		// The first caller's context is kept for the process; contexts passed on later calls are
		// ignored.
		if (instance == null) {
			instance = new LogWriter(context);
		}
		return instance;
	}

	/**
	 * 获取日志文件，根据日志级别及后台日志开关决定是否写日志，不满足条件时返回null
	 * 
	 * @return
	 */
	File getLogFile() {
		File logFile = null;
		try {
			/* 程序日志级别 */
			int levelQualifier = config.getCommandLoggable();

			/* 获取后台日志开关，未缓存时从配置中读取 */
			if (config.settings.normalLoggable == -1) {
				config.settings.normalLoggable = config.preferences.getInt("key.normal.loggable", 0);
			}
			boolean normalLoggable = (config.settings.normalLoggable == 1);

			/* 0：不写日志，1：写日志，2：由后台日志开关决定 */
			boolean shouldLog;
			// Same rule as loggable(), evaluated again on the pool thread, so a level change
			// between queuing and running still stops the write.
			switch (levelQualifier) {
			case 0:
				shouldLog = false;
				break;
			case 1:
				shouldLog = true;
				break;
			case 2:
				shouldLog = normalLoggable;
				break;
			default:
				shouldLog = false;
				break;
			}

			if (shouldLog && PushUtils.isExternalStorageMounted()) {
				
				//外部目录
				String storageDir = null;
				// A non-numeric app id makes parseInt throw; the catch below then leaves logFile
				// null, so nothing is written.
				if (Integer.parseInt(config.getAppId()) > 0) {
					storageDir = "/sina/weibo/.log/"
							+ Md5Util.md5(String.valueOf(config.getAppId()))
							+ "/";
				}
				
				// 日志目录
				File logDir = new File(storageDir == null ? null	: (Environment.getExternalStorageDirectory().toString() + storageDir));
				if (!logDir.exists()) {
					boolean result = logDir.mkdirs();
					Logger.warn("logDir 不存在 ，新建 result =  " + result);
				}

				// 限制日志目录大小，最多3M
				if (PushUtils.getDirSize(logDir) > 3 * 1024 * 1024) {
					Logger.warn("logFile overload!");
				} else if (config.getUid() != null
						&& !TextUtils.isEmpty(config.getSessionId())
						&& Integer.parseInt(config.getAppId()) != 0) {
					logFile	= new File(logDir, "mps_push_log.txt");
					
					Logger.verbose("Prepare logFile: " + logFile.getAbsolutePath() + File.separator + logFile.getName());

				} else {
					Logger.warn("Parameter missing, can't write log!");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return logFile;
	}

	/**
	 * 写入日志到磁盘
	 * 
	 * @param logFile
	 *            日志文件
	 * @param args
	 *            日志参数
	 */
	void writeLogToFile(File logFile, String... args) {
		FileOutputStream outputStream = null;
		try {
			// Opened in append mode, so earlier entries are kept.
			outputStream = new FileOutputStream(logFile, true);

			// 文件头部已有其它日志存在，则在其后添加一个分隔标识”,”，以存放多条日志
			if (logFile.length() > 0)
				outputStream.write(",".getBytes());

			// 写入日志内容
			outputStream.write(formatLog(args).getBytes("UTF-8"));
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			if (null != outputStream) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 将传入的日志参数按照指定格式进行转换
	 * <p>
	 * 日志格式：{"mpskey":"首个参数|session_id|其余参数|客户端本地时间|260"}
	 * 
	 * @param strings
	 * @return
	 */
	final String formatLog(String... strings) {
		String translateString = "";
		// Null or empty input yields an empty string.
		if (strings == null || strings.length == 0)
			return translateString;

		StringBuffer buffer = new StringBuffer();
		String content = "", clientTime = ""/* 客户端时间 */;
		SimpleDateFormat sdf;

		String sessionId = config.getSessionId();

		// 获取日志内容
		StringBuffer paramList = new StringBuffer();
		// The first argument becomes the head field; the rest are joined with commas, the last
		// without one. Example: ("9", "timeout", "WIFI") gives
		// {"mpskey":"9|<session>|timeout,WIFI|<time>|260"}; a single argument leaves the middle
		// field empty, as in 9|<session>||<time>|260.
		if (strings != null && strings.length > 0) {
			int logLength = strings.length;
			for (int i = 0; i < logLength; i++) {
				if (i == 0) {
					// 日志内容为第一个参数
					content = strings[0];
				} else if (i == logLength - 1) {
					paramList.append(strings[logLength - 1]);
				} else {
					paramList.append(strings[i]).append(",");
				}
			}
		}

		// 获取客户端本地时间
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		clientTime = sdf.format(new Date());

		buffer.append("{\"mpskey\":\"").append(content).append("|");
		buffer.append(sessionId).append("|");
		buffer.append(paramList.toString());
		buffer.append("|");
		buffer.append(clientTime);
		buffer.append("|260\"}");

		Logger.verbose("writeLog: " + buffer.toString());

		translateString = buffer.toString();
		return translateString;
	} 


	/**
	 * 记录HTTP请求异常
	 * <p>
	 * 网络状态未知时直接放弃
	 * 
	 * @param e
	 * @param url
	 */
	public final void logException(IOException e, String url) {
		// Also skipped while the network state is unknown or no context is set, before any work is
		// queued.
		if (!loggable() || NetworkState.status == NetworkType.UNKNOW || context == null) {
			return;
		} else {
			// Entry layout: type 9, then the exception message, network name, local IP and URL as
			// the comma-joined middle field.
			writeLogAsync("9", /* 类型：http失败 */
					e.getMessage(), /* 错误信息 */
					NetworkState.status.name(), /* 当前网络状态 */
					PushUtils.getLocalIp(context), /* 本机ip */
					url
			);
		}
	}

	/**
	 * 特殊用户时将HTTP请求的URL写入微博网络日志
	 * 
	 * @param url
	 */
	public final void logUrl(String url) {
		// Gated only by the uid check, not by loggable(), and done synchronously on the caller's
		// thread through a content provider insert.
		if (PushUtils.isSpecialUid(context)) {
			ContentValues values = new ContentValues();
			values.put("type", "mps");
			values.put("url", url);

			context.getContentResolver().insert(Uri.parse("content://com.sina.weibo.userlog/netlog"), values);
		}
	}

	/**
	 * 日志写入
	 * 
	 * @param args
	 */
	public final void writeLogAsync(String... args) {
		// The switch is checked here before queuing and again in getLogFile when the task runs.
		if (loggable()) {
			ThreadPoolManager.getInstance().execute(new LogWriteTask(this, args));
		}
	}

	/**
	 * 后台线程写入日志
	 * 
	 * @param args
	 */
	public final void writeLogInBackground(String... args) {
		// Same check and queue as writeLogAsync; only the Runnable class differs, and both run the
		// same locked append.
		if (loggable()) {
			ThreadPoolManager.getInstance().execute(new LogWriteBackgroundTask(this, args));
		}
	}
}
