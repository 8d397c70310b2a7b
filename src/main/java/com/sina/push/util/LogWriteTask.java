/*
 * Runs the same locked append as LogWriteBackgroundTask; writeLogAsync submits this class and
 * writeLogInBackground the other. A null file from getLogFile means logging is off or its
 * preconditions failed, so nothing is written.
 */
package com.sina.push.util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

final class LogWriteTask implements Runnable {

	final LogWriter logger;
	private final String[] logArgs;

	LogWriteTask(LogWriter logger, String[] args) {
		this.logger = logger;
		this.logArgs = args;
	}

	@Override
	public final void run() {
		// Both task classes hold the same writeLock of the single LogWriter, so their file locks
		// and writes in this process never overlap.
		synchronized (logger.writeLock) {
			FileLock fileLock = null;
			try {
				File logFile = logger.getLogFile();
				if (logFile != null) {
					// This channel only carries the lock (closed with it); the write goes through a
					// second stream opened in writeLogToFile.
					FileChannel fileChannel = new FileOutputStream(logFile, true).getChannel();
					fileLock = fileChannel.lock();
					logger.writeLogToFile(logFile, logArgs);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fileLock != null) {
					try {
						fileLock.release();
						fileLock.channel().close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}
	}
}
