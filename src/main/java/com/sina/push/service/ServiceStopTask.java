/*
 * Stops the push service, then unregisters its alarm receiver and cancels every pending alarm,
 * logging any failure from the alarm cleanup instead of letting it escape the runnable.
 */
package com.sina.push.service;

import com.sina.push.util.Logger;

public final class ServiceStopTask implements Runnable {
    final SinaPushService service;

    public ServiceStopTask(SinaPushService service){
          this.service = service;
    }
    public      void run(){
        this.service.stopSelf();
        try{
            if( this.service.alarmManager != null ){
                this.service.alarmManager.unregisterAction();
                this.service.alarmManager.cancelAllAlarms();
            }
             
        }catch( Exception e ){
            Logger.errorWithStack("SinaPushService PushAlarmManager error", e);
            e.printStackTrace();
        }
    }
}
