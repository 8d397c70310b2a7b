/*
 * Runs on the dispatcher's thread and drains MessageDispatcher's queue of incoming requests until
 * isRunning goes false. The SDK shows push-data requests (type 1002) itself unless the packet's
 * extras ask for app handling; the display type picks a presenter, which runs on the shared thread
 * pool. Push data the SDK does not take over is rebroadcast to the app, and requests of other
 * types are dropped. The loop ends when MessageDispatcher.stop clears isRunning and interrupts the
 * thread, and finally marks the dispatcher stopped.
 */
package com.sina.push.service;

import android.content.Context;
import android.content.Intent;

import com.sina.push.executor.ThreadPoolManager;
import com.sina.push.packetprocess.ContextHolder;
import com.sina.push.packetprocess.NotificationAction;
import com.sina.push.packetprocess.NotificationProcess;
import com.sina.push.packetprocess.DialogPresenter;
import com.sina.push.packetprocess.ProcessRunnable;
import com.sina.push.packetprocess.SchemeProcess;
import com.sina.push.packetprocess.SimpleNotificationProcess;
import com.sina.push.packetprocess.SmsProcess;
import com.sina.push.response.PushDataPacket;
import com.sina.push.service.request.BaseRequest;
import com.sina.push.service.request.PushDataRequest;
import com.sina.push.util.Logger;

final class DispatchTask implements Runnable {
    final MessageDispatcher dispatcher;

    DispatchTask(MessageDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    final public void run() {
        BaseRequest message;
        boolean handled;
        try {
            // The outer loop restarts the inner drain after an interrupt, pausing 500 ms first, so
            // an interrupt only ends the task when isRunning is also false.
            while (dispatcher.isRunning) {
                Logger.info("MessageReceiverHandler startHandle mIsRunning=" + dispatcher.isRunning);
                handleMessages:
                {
                    Logger.debug("MessageReceiverHandler handleMessages...");
                    while (dispatcher.isRunning && dispatcher.messageQueue != null) {
                        Logger.debug( "--MessageReceiveHandler("+ dispatcher.messageQueue.size() +")->handleMessages---waiting" );
                        try {
                          // Blocks until a request arrives; this is where the interrupt from stop
                          // usually lands.
                          message = (BaseRequest) dispatcher.messageQueue.take();
                        }
                        catch (InterruptedException e) {
                            Logger.debug("mMsgQueue take interrupt : "
                                    + e.getMessage());
                            // Leaves the inner loop only; take has already cleared the interrupted
                            // status, so the 500 ms sleep below runs normally before isRunning is
                            // checked again.
                            break handleMessages;
                        }
                        Logger.debug("Handler dispatch ServiceMsg:[type=" + message.type + "]");

                        int type = message.type;
                        handled = false;

                        // A request taken while the service is shut down is discarded, not put
                        // back on the queue.
                        if (dispatcher.service.isShutDown) {
                            Logger.warn("ignore messages when ShutDown");
                           continue;
                        }

                        Logger.info("onHandle type=" + type);

                        // 1002: push data
                        if (type == 1002) {
                            PushDataRequest pushSrv = (PushDataRequest) message;

                            String cmdbyApp = pushSrv.packet.extras.getString("handle_by_app");
                            // Only the exact string "1" hands the packet to the app; a missing key
                            // or any other value lets the SDK present it.
                            boolean isHandledByApp = (cmdbyApp != null && cmdbyApp.equals("1"));

                            if (!isHandledByApp) {
                                //处理下行数据消息
                                PushDataPacket pdp = pushSrv.packet;

                                ContextHolder contextHolder = dispatcher.service.contextHolder;
                                try {
                                    Context context = contextHolder.context;

                                    NotificationAction processor = null;

                                    Integer display =Integer.valueOf(pdp.mps.displayType);
                                    Logger.info( "display==========="+ display);

                                    // Display types 1, 2, 3, 6 and 7 each get a presenter. Any
                                    // other value leaves processor null, so nothing is shown, yet
                                    // the message still counts as handled and is not rebroadcast.
                                    switch (display) {
                                        case 1:
                                            processor = new NotificationProcess(context,pdp);
                                            break;
                                        case 2:
                                            processor = new DialogPresenter(context,pdp);
                                            break;
                                        case 3:
                                            processor = new SmsProcess(context,pdp);
                                            break;
                                        case 6:
                                            processor = new SimpleNotificationProcess(context,pdp);
                                            break;
                                        case 7:
                                            processor = new SchemeProcess(context,pdp);
                                            break;
                                    }

                                    // Presentation runs off this thread, so a slow presenter does
                                    // not hold up the queue.
                                    if (processor != null)
                                        ThreadPoolManager.getInstance().execute(new ProcessRunnable(contextHolder, processor));
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }

                                // Set even when building the presenter threw, so a failed packet
                                // is not forwarded to the app either.
                                handled = true;
                                Logger.debug("SDK onHandle...serviceMsg [type=" + message.type + "]");
                            }
                        }
                        if (handled) {
                            Logger.info("SDK处理 一条下行消息完毕");
                            continue;
                        }

                        // 默认情况，转发消息到应用层
                        if (message instanceof PushDataRequest) {
                            Intent intent = new Intent();
                            intent.putExtra("action", 10001);
                            intent.putExtra("KEY_MSG_MPS_PUSH_DATA", ((PushDataRequest) message).packet);
                            intent.setAction("com.sina.push.msg.broadcast." + dispatcher.pushConfig.getAppId());
                            dispatcher.service.sendBroadcast(intent);
                        }
                    }
                }

                // Reached after an interrupt. If an interrupt arrives during this sleep instead,
                // the exception ends the task through the outer catch.
                Thread.sleep(500L);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("MessageReceiveHandler ex:" + e.toString());
        } finally{
            dispatcher.isRunning = false;
        }
    }


}
