/*
 * Android service at the center of the push SDK: onCreate builds the shared pieces in order,
 * onStart routes each start intent as a Command, and onDestroy tears them down. Upload and
 * business commands (608 and 613) go through MessageSender's queue so they wait for a ready
 * channel; every other command goes straight to the MessageChannel. MessageDispatcher handles
 * incoming push data on its own thread, and PushAlarmManager wakes the service for heartbeats and
 * checks. Other classes in the package read these fields directly.
 */
package com.sina.push.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.sina.push.channel.MessageChannel;
import com.sina.push.message.BusinessMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.Command;
import com.sina.push.packet.state.NetworkState;
import com.sina.push.packetprocess.ContextHolder;
import com.sina.push.packetprocess.ShowDialogBroadcastReceiver;
import com.sina.push.receiver.LangChangeReceiver;
import com.sina.push.service.request.BusinessMessageRequest;
import com.sina.push.service.request.UploadMessageRequest;
import com.sina.push.util.LogWriter;
import com.sina.push.util.Logger;
import com.sina.push.util.PushConfig;

import java.util.Random;

/**
 * 消息接收服务
 */
public class SinaPushService extends Service {
    public PushConfig pushConfig = null ;
    public MessageDispatcher messageDispatcher = null;
    public PushAlarmManager alarmManager;
    private MessageSender messageSender = null;
    MessageChannel messageRouter = null;
    /**
     * Read by DispatchTask and SendTask, which drop any request taken while this flag is true.
     */
    public boolean isShutDown = false ;

    /**
     * Created along with the service object, on the main thread, so anything posted to it runs
     * there.
     */
    public Handler mainHandler = new Handler();

    private Context appContext;
    private BroadcastReceiver langChangeReceiver;
    private BroadcastReceiver showDialogReceiver;
    ContextHolder contextHolder;
    public LogWriter statsReporter;

    /**
     * Returns null, so the service can only be started, not bound.
     */
    public IBinder onBind(Intent arg0) {
        return null;
    }

    public void onCreate() {
        appContext = getApplicationContext();

        pushConfig = PushConfig.getInstance( appContext );

        statsReporter = LogWriter.getInstance(appContext);
        Logger.setTag("1004");
        Logger.info("SinaPushService.onCreate: " +
                "[push="+pushConfig.getPushStatus()+
                ",gdid="+pushConfig.getGdid()+
                ",appid="+pushConfig.getAppId()+
                ",aid="+pushConfig.getAid()+
                ",uid="+pushConfig.getUid()+"]");
        statsReporter.writeLogAsync("12","SinaPushService.onCreate",
                String.valueOf(pushConfig.getAppId()),String.valueOf(pushConfig.getPushStatus()),pushConfig.getAid());

        Logger.info("初始化SinaPushService....");

        // Marked running before any worker starts; onDestroy clears both values again.
        pushConfig.setServiceRunning(true);
        pushConfig.setServiceState(1);

        this.contextHolder = new ContextHolder( this );

        langChangeReceiver = new LangChangeReceiver();
        registerReceiver(langChangeReceiver,new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

        showDialogReceiver=new ShowDialogBroadcastReceiver();
        registerReceiver(showDialogReceiver,new IntentFilter("com.sina.showdialog.action." + pushConfig.getAppId()));

        alarmManager = new PushAlarmManager(this);

        // The dispatcher and sender threads start before messageRouter exists, so SendTask's null
        // check on the router covers its first passes.
        messageDispatcher = new MessageDispatcher(this);
        messageDispatcher.start();

        messageSender = new MessageSender(this);
        messageSender.start();

        NetworkState.refreshStatus(getApplicationContext());
        // Created last, after the network status has been refreshed.
        messageRouter = new MessageChannel(this);

        startForeground(0,new Notification());
    }

    public void onDestroy() {
        Logger.info( "onDestroy! appid="+pushConfig.getAppId() );
        statsReporter.writeLogAsync("13",pushConfig.getAppId());

        if( this.langChangeReceiver != null )
            unregisterReceiver(langChangeReceiver);

        if( this.showDialogReceiver != null)
            unregisterReceiver(showDialogReceiver);

        try{
            if( alarmManager != null ){
                alarmManager.unregisterAction();
                alarmManager.cancelAllAlarms();
            }
        }catch( Exception e ){
            Logger.errorWithStack("SinaPushService PushAlarmManager error", e);
            e.printStackTrace();
        }

        // Command 501 goes out before the field is nulled. After that, onStart finds no channel
        // and drops the commands it would have forwarded.
        if( messageRouter != null ){
            Command cmd = new Command();
            cmd.cmdCode = 501;
            messageRouter.send(cmd);
            messageRouter = null;
        }

        // The dispatcher's stop also writes its cached push ids back to the database.
        if( messageDispatcher != null )
            messageDispatcher.stop();

        if( messageSender != null )
           messageSender.stop();

        pushConfig.setServiceRunning( false );

        pushConfig.setServiceState( 0 );

        super.onDestroy();
    }

    public void onStart(Intent intent, int startId) {
        Command message = new Command(intent);
        Logger.info(
                "SinaPushService onStart: " + message.toString()+",time:"+System.currentTimeMillis());
        statsReporter.writeLogAsync("SinaPushService onStart: " + message.toString());

        // 608: upload message, 613: business message
        if( message.cmdCode == 608 ||
                message.cmdCode == 613 ){

                // Only app id "1004" wraps a 608 as an UploadMessage; for other app ids a 608 is
                // handled like a 613 and wrapped as a BusinessMessage.
                if( "1004".equals( pushConfig.getAppId() ) && 608 == message.cmdCode ){
                    byte[] msg = message.byteArray;
                    int randomNumber = (int) (System.currentTimeMillis() / 1000);
                    Random random = new Random();
                    // nextInt(8999999) yields 0 to 8999998, so ranNum is a seven-digit value from
                    // 1000000 to 9999998. The id head is "mpc", then the current time in seconds,
                    // then these seven digits.
                    int ranNum = random.nextInt(8999999) + 1000000;
                    String msgIdHead = "mpc" + randomNumber + ranNum;
                    UploadMessage upMsg = new UploadMessage(msg , msgIdHead);
                    UploadMessageRequest msgSend = new UploadMessageRequest();
                    msgSend.appId = pushConfig.getAppId();
                    msgSend.message = upMsg;
                    // enqueue restarts the send thread if it has stopped after failed channel
                    // checks.
                    if( messageSender != null )
                        messageSender.enqueue(msgSend);
                }
                else {
                    byte[] msg = message.byteArray;
                    BusinessMessage upMsg = new BusinessMessage(msg);
                    BusinessMessageRequest msgSend = new BusinessMessageRequest();
                    msgSend.appId = pushConfig.getAppId();
                    msgSend.message = upMsg;

                    if (messageSender != null)
                        messageSender.enqueue(msgSend);
                }

        }else{
            // 推送到message channel中处理

            if( messageRouter!= null )
               messageRouter.send(message);
        }
        super.onStart(intent, startId);
    }
}
