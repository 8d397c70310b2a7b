/*
 * Runs on MessageSender's thread and forwards queued upload requests to the message channel, but
 * only while the channel reports itself ready. Each pass first asks the channel for its state with
 * command 611. It then either takes one request from the queue, or waits 3 seconds and counts a
 * failed check. After too many failures it stops the sender, which MessageSender.enqueue later
 * restarts. Taken requests of type 1003 become command 608 and those of type 1006 become command
 * 613, each carrying its message as extra.
 */
package com.sina.push.service;

import com.sina.push.channel.MessageChannel;
import com.sina.push.message.BusinessMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.Command;
import com.sina.push.packet.state.NetworkType;
import com.sina.push.service.request.BaseRequest;
import com.sina.push.service.request.BusinessMessageRequest;
import com.sina.push.service.request.UploadMessageRequest;
import com.sina.push.util.Logger;
import com.sina.push.util.PushConfig;

final class SendTask implements Runnable {
    final MessageSender sender;

    SendTask(MessageSender sender){
        this.sender = sender;
    }
    public final void run() {
        try {
            while (sender.isRunning) {
                Logger.debug("MessageSendHandler startHandle mIsRunning:" + sender.isRunning);
                handleSendMessage: {
                    Logger.debug("MessageSendHandler handleSendMessages...");
                    if ((sender.messageQueue != null)) {
                        while (sender.isRunning) {
                            Logger.debug("--MessageSendHandler("+ sender.messageQueue.size() +")--->handleMessages---waiting" );
                            BaseRequest request = null;

                            // query the channel state; the channel writes the result into param
                            Command message = new Command();
                            // No state query is sent while the network type is unknown, so param
                            // keeps the value the new Command started with, and the pass is
                            // treated as not ready unless that value is "1".
                            if( PushConfig.getInstance( sender.service ).getNetworkType() != NetworkType.UNKNOW ){
                                message.channelCode = 0;
                                message.cmdCode = 611;
                                MessageChannel router = sender.service.messageRouter;
                                if( router != null )
                                    router.send(message);
                            }

                            try
                            {
                                Logger.info("mMsgQueue mService channel state:"+message.param);

                                // The check happens before take, which then blocks; a channel that
                                // drops during the wait is not noticed until the next request has
                                // already been taken and sent.
                                if( "1".equals(message.param)){
                                    Logger.info( "able to acquire upload message");
                                    sender.retryCount = 0;
                                    request = (BaseRequest)sender.messageQueue.take();
                                }
                                else{
                                  try{
                                      Thread.sleep(3000L);
                                      Logger.info( "内部通道查询次数mCount=" + sender.retryCount);
                                      // The post-increment compares the old count. Failures 1 to
                                      // 11 pass, and the 12th, with the count at 11, stops the
                                      // sender after about 36 seconds of 3-second waits.
                                      if ((sender.retryCount++ > 10)) {
                                          Logger.debug("内部通道查询次数mCount:"+ sender.retryCount+"大于10:停止消息处理");
                                          sender.retryCount = 0;
                                          // stop clears isRunning and interrupts this same thread.
                                          // The inner loop then exits, and the 500 ms sleep below
                                          // throws at once, ending the task through the outer
                                          // catch.
                                          sender.stop();
                                     }
                                  } catch (Exception e) {
                                     e.printStackTrace();
                                  }
                                     if( PushConfig.getInstance( sender.service ).getNetworkType() != NetworkType.UNKNOW ){
                                        Logger.info( "unable to acquire upload message, because connection is not ready!");
                                     }
                                  }
                            }
                            catch (InterruptedException e){
                                Logger.debug("mMsgQueue take interrupt : " + e.getMessage());
                                // Only take can reach here; the outer loop then sleeps 500 ms and,
                                // if still running, starts a new pass.
                                break handleSendMessage;
                            }

                            // A request taken during shutdown is dropped.
                            if( sender.service.isShutDown  ){
                                Logger.warn( "ignore message when ShutDown" );
                                continue;
                            }

                            if (request != null) {
                                Logger.info("MessageSendHandler dispatch messages!");

                                // Requests of any other type are taken and discarded without being
                                // sent.
                                if ((request.type == 1003)){
                                    UploadMessageRequest msgSend = (UploadMessageRequest) request;
                                    UploadMessage msg = msgSend.message;
                                    message = new Command();
                                    message.channelCode = 0;
                                    message.cmdCode = 608;
                                    message.extra = msg;

                                    sender.service.messageRouter.send(message);

                                }else if( ( request.type == 1006)){
                                    BusinessMessageRequest msgSend = (BusinessMessageRequest)request;
                                    BusinessMessage  businessMessage = msgSend.message;
                                    Logger.debug("发送上传业务消息"+businessMessage.toString() );
                                    message = new Command();
                                    message.channelCode = 0;
                                    message.cmdCode = 613;
                                    message.extra = businessMessage ;
                                    sender.service.messageRouter.send(message);
                                }
                            }
                        }
                    }
                }

                Thread.sleep(500L);
            }
        }catch (InterruptedException err) {
            Logger.info("MessageSendHandler InterruptedException");
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("MessageSendHandler ex:" + ex.toString());
        } finally {
            sender.isRunning = false;
            Logger.info("finally mIsRunning"+sender.isRunning);
        }
    }
}
