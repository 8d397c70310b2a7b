/*
 * Holds the outgoing-request queue that SendTask drains on its own thread, and restarts that
 * thread when a request arrives after the task has stopped.
 */
package com.sina.push.service;

import com.sina.push.service.request.BaseRequest;
import com.sina.push.util.Logger;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 消息发送处理
 */
public final class MessageSender {
    LinkedBlockingQueue messageQueue = new LinkedBlockingQueue();
    SinaPushService service = null;

    volatile boolean isRunning = false;
    private Thread sendThread = null;
    /**
     * Consecutive failed channel-state checks, counted and reset by SendTask.
     */
    int retryCount = 0;

    public MessageSender(SinaPushService service) {
        this.service = service;
    }

    public final void start() {
        isRunning = true;
        sendThread = new Thread(new SendTask(this));
        sendThread.setName("Dispatch-message");
        sendThread.start();
    }

    final void enqueue(BaseRequest message) {
        Logger.debug("--MessageSendHandler->insertMessage---");

        if ((messageQueue != null)) {
            // SendTask clears isRunning when it gives up after failed checks, so the next enqueue
            // revives it.
            if (!isRunning) {
                start();
            }

            messageQueue.add(message);
        }
    }

    final public void stop() {
        isRunning = false;
        sendThread.interrupt();
    }

}
