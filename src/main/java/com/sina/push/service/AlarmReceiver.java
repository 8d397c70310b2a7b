/*
 * Handles the broadcasts fired by PushAlarmManager's alarms. It holds a partial wake lock for the
 * whole callback and matches the intent action against action strings that end in the app id. Each
 * matched action becomes a Command with channel code 0, sent through the service's message
 * channel. The wake lock and its counter live on the owning PushAlarmManager, so the acquire here
 * and the releaseWakeLock call in finally must stay paired. The push-task check also cancels and
 * re-registers alarm 5, which is what makes that alarm repeat.
 */
package com.sina.push.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import com.sina.push.model.Command;
import com.sina.push.util.LogWriter;
import com.sina.push.util.Logger;

final class AlarmReceiver extends BroadcastReceiver {
    final PushAlarmManager owner;

    AlarmReceiver( PushAlarmManager owner ){
        this.owner = owner ;
    }

    public void onReceive(Context context, Intent intent) {
        try{
            // The wake lock is created on the first delivery and reused after that; it is partial,
            // so the CPU stays awake while commands are queued but the screen is not kept on.
            if( owner.wakeLock == null ){
                PowerManager pm = (PowerManager)owner.service.getSystemService(Context.POWER_SERVICE);
                owner.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"PushService");
            }
            if( !owner.wakeLock.isHeld() ){
               owner.wakeLock.acquire();
            }
            // Counted on every call, including those that return early below, because finally
            // always decrements it through releaseWakeLock.
            PushAlarmManager.wakeLockCount++;

            Logger.info("AlarmReceiver onReceive firstly, mWakeLockCount: " + PushAlarmManager.wakeLockCount);
            if( intent == null ){
                return;
            }
            String action = intent.getAction();
            String result_action = "com.sina.check.state.action."+ owner.pushConfig.getAppId();
            // The state-check action is accepted but does nothing beyond the log lines.
            if( result_action.equals( action )){
                
            }else if( ( "com.sina.heartbeat.action."+ owner.pushConfig.getAppId()).equals(action) ){
                 Logger.info("AlarmReceiver onReceive, HEART_BEAT_ACTION_PREFIX");
                 LogWriter.getInstance(context).writeLogInBackground("AlarmReceiver onReceive, HEART_BEAT_ACTION_PREFIX");

                 Command command = new Command();
                 command.channelCode = 0;
                 command.cmdCode = 600;
                 owner.service.messageRouter.send(command);

            }else if(("com.sina.log.event.check.action."+ owner.pushConfig.getAppId()).equals(action) ){
                 Logger.debug("检测Log设置接口" );
            }else if( ( "com.sina.pushtask.isruning.action."+ owner.pushConfig.getAppId()).equals( action ) ){
                 Logger.info("AlarmReceiver onReceive, PUSHTASK_ISRUNING_ACTION_PREFIX");
                 LogWriter.getInstance(context).writeLogInBackground("AlarmReceiver onReceive, PUSHTASK_ISRUNING_ACTION_PREFIX");

                 Command cmd = new Command();
                 cmd.channelCode = 0;
                 cmd.cmdCode = 602;
                 owner.service.messageRouter.send(cmd);
                 // Cancelling first drops the cached PendingIntent, so registerAlarm below builds
                 // it again for the same action and schedules it from now.
                 owner.cancelAlarm(5);

                 // re-arm the check in 10 minutes
                 long deltaMills = 10 * 60 * 1000L;
                 long triggerAtTime = SystemClock.elapsedRealtime()+deltaMills;
                 // With deltaMills = 600000, triggerAtTime is the elapsed-realtime clock plus ten
                 // minutes; registerAlarm sets it on that clock, so changes to wall-clock time do
                 // not shift it.
                 owner.registerAlarm( 5 , deltaMills , triggerAtTime );
            }else if( ( "com.sina.httppushtask.action."+ owner.pushConfig.getAppId()).equals( action ) ){
                Command cmd = new Command();
                cmd.channelCode = 0;
                cmd.cmdCode = 601;
                owner.service.messageRouter.send(cmd);
            }
            Logger.info("AlarmReceiver onReceive , action: " + intent.getAction());
        }catch (Exception e) {
                Logger.error("AlarmReceiver onReceive err:" + e.toString() +"action: "+intent.getAction());
        }finally{
            owner.releaseWakeLock();
            Logger.info("AlarmReceiver onReceive finally, mWakeLockCount: " + PushAlarmManager.wakeLockCount);
        }
    }
}
