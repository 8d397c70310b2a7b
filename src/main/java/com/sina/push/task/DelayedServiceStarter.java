/*
 * When run, starts the push service through an explicit intent built from the configured start
 * action, passing the command under key.command; PushServiceStarter posts it with a delay.
 */
package com.sina.push.task;

import android.content.Context;
import android.content.Intent;

import com.sina.push.util.Logger;
import com.sina.push.util.PushConfig;
import com.sina.push.util.PushUtils;

final class DelayedServiceStarter implements Runnable
{
  private final Context context;
  private final int command;

  DelayedServiceStarter(Context context, int command)
  {
    this.context = context;
    this.command = command;
  }

  @Override
  public final void run()
  {
    try
    {
      String startServiceAction = PushConfig.getInstance(context).getStartServiceAction();
      Logger.debug("startServiceDelayed"+startServiceAction);
      // A null or empty action starts nothing. Any exception, including one from startService, is
      // only printed, so the posting handler never sees it.
      if (startServiceAction != null && !startServiceAction.equals(""))
      {
        Intent intent = new Intent(startServiceAction);
        intent.putExtra("key.command", command);
        context.startService(PushUtils.getExplicitIntent(context, intent));
        Logger.info("ServiceUtil启动service");
        return;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
