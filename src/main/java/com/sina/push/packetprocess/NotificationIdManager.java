/*
 * Hands out random notification ids and caps how many of them stay tracked. A single process-wide
 * instance keeps the most recent ids in a FIFO queue. When the queue already holds MAX ids,
 * nextNotifyId removes the oldest and cancels its notification before queuing the new one. The
 * context from the first getInstance call is kept for all later ones.
 */
package com.sina.push.packetprocess;

import android.app.NotificationManager;
import android.content.Context;

import com.sina.push.util.Logger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

public final class NotificationIdManager {

    private static NotificationIdManager nidManager = null;
    private Queue idQueue = null;
    private Context context = null;// context
    private NotificationManager nManager = null;
    /**
     * Capacity of the id queue, and so the most ids tracked at once before the oldest notification
     * is cancelled.
     */
    private final static int MAX = 5;

    private NotificationIdManager(Context ctx) {
        this.context = ctx;
        this.idQueue = new LinkedList();
        this.nManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized NotificationIdManager getInstance(Context ctx) {

        if (nidManager == null) {
            nidManager = new NotificationIdManager(ctx);
        }

        return nidManager;
    }

    /**
     * @param notifyId
     * @return boolean
     * @description 判断队列里是否有相同的id
     */
    private boolean containsId(int notifyId) {
        boolean contains = false;

        if (this.idQueue == null) {
            this.idQueue = new LinkedList();
            contains = false;
        } else {
            try {
                contains = idQueue.contains(new Integer(notifyId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return contains;
    }

    /**
     * @return void
     * @description log 队列内容
     */
    private void logQueue() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Queue:");
        Object[] logarray = idQueue.toArray();
        for (int i = 0; i < logarray.length; i++) {
            buffer.append("->" + ((Integer) logarray[i]).intValue());
        }
        Logger.debug(buffer.toString());
    }


    public final int nextNotifyId() {
        int notifyId = 0;
        Random random = new Random();
        // Ids range from 0 to 9999; redrawing until the id is not queued keeps the tracked ids
        // distinct.
        notifyId = random.nextInt(10000);
        while (this.containsId(notifyId)) {
            Logger.debug("Queue: notifyId exist.");
            notifyId = random.nextInt(10000);
        }
        if (this.idQueue == null) {
            this.idQueue = new LinkedList();
        }
        try {
            // Example: with ids [a, b, c, d, e] queued, a is polled and cancelled, leaving [b, c,
            // d, e, new].
            if (this.idQueue.size() >= MAX) {
                Object id = this.idQueue.poll();
                try {
                    if (this.nManager == null) {
                        nManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                    }

                    nManager.cancel(((Integer) id).intValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            this.idQueue.offer(new Integer(notifyId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.logQueue();
        return notifyId;
    }

}
