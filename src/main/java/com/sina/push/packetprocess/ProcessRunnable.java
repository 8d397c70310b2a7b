/*
 * Runs one notification action on a worker thread: prepare, then show, then it logs the elapsed
 * milliseconds.
 */
package com.sina.push.packetprocess;

import com.sina.push.util.Logger;

public final class ProcessRunnable implements Runnable {
    final ContextHolder holder;
    private final NotificationAction processor;

    public ProcessRunnable(ContextHolder holder, NotificationAction processor) {
        this.holder = holder;
        this.processor = processor;
    }

    @Override
    public final void run() {
        if (this.processor != null) {
            long current = System.currentTimeMillis();
            // An exception from prepare leaves this run, so show and the timing log are skipped.
            this.processor.prepare();
            this.processor.show();
            Logger.info("Push:[sdk handle=" + (System.currentTimeMillis() - current) + "]");
        }
    }
}
