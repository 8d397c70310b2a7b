/*
 * Schedules one-shot wakeup alarms by numeric code and routes them back to the service through a
 * single AlarmReceiver. registerAlarm maps a code to a broadcast action (2 for heartbeat, 5 for
 * the push-task check), caches the PendingIntent per code and sets it on the elapsed-realtime
 * clock. The receiver only hears those broadcasts after registerAction has registered it for the
 * action. cancelAlarm, cancelAllAlarms and containsAlarm read and change the same cache under its
 * lock, while AlarmReceiver drives the wake lock and its counter.
 */
package com.sina.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.sina.push.util.Logger;
import com.sina.push.util.PushConfig;

import java.util.Collection;
import java.util.HashMap;

/**
 * 定时器
 */
public final class  PushAlarmManager {
    private AlarmManager alarmManager;

    /**
     * Maps each alarm code to its PendingIntent and is also the lock guarding both maps. An entry
     * stays after its alarm fires, until it is cancelled, so containsAlarm keeps returning true
     * for a fired alarm.
     */
    private HashMap pendingAlarms = new HashMap();
    /**
     * Maps each alarm code to the interval passed to registerAlarm; it is stored and cleared
     * alongside pendingAlarms.
     */
    private SparseArray alarmTimes = new SparseArray();

    PowerManager.WakeLock wakeLock;

    PushConfig pushConfig = null;
    private AlarmReceiver alarmReceiver;
    final SinaPushService service;
    private boolean isRegistered = false;
    /**
     * Number of AlarmReceiver callbacks in progress; being static, it is shared by all instances.
     */
    static volatile int wakeLockCount = 0;

    public PushAlarmManager(SinaPushService service) {
        this.service = service;
        pushConfig = PushConfig.getInstance( service );
        alarmManager = ((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));
        alarmReceiver = new AlarmReceiver( this );
    }

    private void logAlarms() {
        StringBuffer alarmStr = new StringBuffer("Alarm:[all="+pendingAlarms.size()+";type=");

        Object[] keys = pendingAlarms.keySet().toArray();
        // Callers all hold the pendingAlarms lock, which keeps the key array and the map size in
        // agreement.
        for (int i = 0; i < pendingAlarms.size(); i++) {
            alarmStr.append(keys[i]+",").append(pendingAlarms.get(keys[i]));
        }
        alarmStr.append("]");

        Logger.info(alarmStr.toString());
    }

    void releaseWakeLock(){

        wakeLockCount--;
        // The lock is released only when the last overlapping callback finishes; any count at or
        // below zero releases it.
        if(wakeLock != null && wakeLock.isHeld() && wakeLockCount <= 0)
            wakeLock.release();
    }

    public void cancelAlarm(int alarm_code) {
        synchronized ( pendingAlarms ) {
            if(alarmTimes.get(alarm_code) != null)
                alarmTimes.remove(alarm_code);

            // The int code is boxed for the lookup, matching the Integer keys put by
            // registerAlarm.
            PendingIntent oldPi = (PendingIntent)pendingAlarms.get( alarm_code);
            if (oldPi != null) {
                pendingAlarms.remove(Integer.valueOf(alarm_code));
                alarmManager.cancel(oldPi);
                Logger.info("cancleAlarm type=" + alarm_code );
            } else {
                Logger.info("cancleAlarm[type=" + alarm_code + "] not get PendingIntent");
            }
            logAlarms();
        }
    }

    public void registerAlarm(int alarm_code , long delta , long time){
        synchronized( pendingAlarms ){
            alarmTimes.put(alarm_code,delta);

            PendingIntent alarmPending = (PendingIntent)pendingAlarms.get(alarm_code);
            if( alarmPending == null ){
                Intent intent = null;
                // Codes other than 2 and 5 have no action, so the method returns without
                // scheduling, although the interval was already stored above.
                switch ( alarm_code ){
                    // heartbeat alarm
                    case 2:
                        intent = new Intent("com.sina.heartbeat.action."+pushConfig.getAppId());
                        break;
                    // push task running check alarm
                    case 5:
                        intent = new Intent("com.sina.pushtask.isruning.action."+pushConfig.getAppId());
                        break;
                    default:
                }
                if( intent == null )
                    return;

                // Request code 0 and no flags; the two codes differ only by their action, which is
                // what keeps their PendingIntents distinct.
                alarmPending = PendingIntent.getBroadcast(service,0,intent,0);
                pendingAlarms.put(alarm_code, alarmPending);

                Logger.info("regisiter alarm = " + alarm_code + ", inteval=" + delta + ", triggerAtTime=" + time );

                logAlarms();
            }

            // Runs for new and cached intents alike. Setting an alarm with the same PendingIntent
            // replaces the earlier one, so re-registering a code reschedules it rather than adding
            // a second alarm.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP , time ,alarmPending );
        }
    }

    public void registerAction(String action) {
        Logger.info("PushAlarmManager.register: action=" + action);
        if (!TextUtils.isEmpty(action)) {
            // A single flag covers every action registered, so unregisterAction removes the
            // receiver once, however many actions were added.
            isRegistered = true;
            IntentFilter alarmFilter = new IntentFilter();
            alarmFilter.addAction(action);
            service.registerReceiver(this.alarmReceiver, alarmFilter);
        }
    }

    public void unregisterAction() {
        Logger.info("PushAlarmManager.unregister: isRegister=" + isRegistered);
        if ((alarmReceiver != null) && isRegistered) {
            isRegistered = false;
            service.unregisterReceiver(alarmReceiver);
        }
    }

    public boolean containsAlarm(int alarm_code){
        synchronized( pendingAlarms ){
            logAlarms();

            boolean result = false;
            if( pendingAlarms != null ){
                result = pendingAlarms.containsKey(alarm_code);
                Logger.info("containAlarm function is invoked! result:"+result);
            }else{
                Logger.info("containAlarm function is invoked! result:"+false);
            }

            return result ;
        }
    }

    public void cancelAllAlarms(){
        synchronized ( pendingAlarms ){
              for( PendingIntent pi : (Collection<PendingIntent>) pendingAlarms.values() ){
                  alarmManager.cancel( pi );
              }
            logAlarms();
            pendingAlarms.clear();
            alarmTimes.clear();
        }
    }

    public String toString() {
        synchronized (pendingAlarms) {
            StringBuffer alarmStr = new StringBuffer("Alarm:[all="+pendingAlarms.size()+";type=");

            Object[] keys = pendingAlarms.keySet().toArray();
            for (int i = 0; i < pendingAlarms.size(); i++) {
                alarmStr.append(keys[i]+",");
            }
            alarmStr.append("]");

            Logger.info(alarmStr.toString());

            return alarmStr.toString();
        }
    }

}
