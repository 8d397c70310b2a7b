/*
 * Schedules a delayed start of the push service when push is enabled, with a random delay of one
 * to three seconds. The static Handler is bound to the looper of whichever thread first loads this
 * class.
 */
package com.sina.push.task;

import android.content.Context;
import android.os.Handler;

import com.sina.push.util.Logger;
import com.sina.push.util.PushConfig;

public final class PushServiceStarter
{
  private static Handler handler  = new Handler();
  
  public static void checkAndStart(Context context)
  {
    if (PushConfig.getInstance(context).isEnabled())
    {
      // Uses command 605 with trigger 1, which is logged as a screen change.
      scheduleSocketCheck(context, 605,1);
    }
  }
  
  public static void scheduleSocketCheck(Context context, int command, int trigger)
  {
    DelayedServiceStarter starter = new DelayedServiceStarter(context, command);
    long delay = 1000;
  	// The delay is 1000 ms plus a random value below 2000; for example, Math.random() of 0.5 gives
  	// 2000 ms.
  	delay = (long)(delay + Math.random() * 2000);
    // The trigger only selects the log text: 0 is a network change, 1 is a screen change, and any
    // other value is boot completed.
    if (trigger == 0)
      Logger.info("Network changed, start service and ckeck socket after: " + delay + "ms,current time"+System.currentTimeMillis());
    else if (trigger == 1)
      Logger.info("Screen changed, start service and ckeck socket after: " + delay + "ms,current time"+System.currentTimeMillis());
    else
      Logger.info("boot complete, start service and ckeck socket after: " + delay + "ms,current time"+System.currentTimeMillis());
    handler.postDelayed(starter, delay);
  }
}
