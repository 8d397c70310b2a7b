/*
 * Runs the worker loop of a SocketPushRunner, calling the owner's current state's execute and
 * acting on the returned code until the runner stops or a code ends the loop. Status 0 loops at
 * once, and resets attempts when connected. Status 48 backs off with growing random delays and may
 * start a heartbeat probe. Status 1 broadcasts status, 17 clears the aid and registers again, and
 * 33, 49 and 64 stop the loop. The finally block resets every runner field, so start can launch a
 * new thread.
 */
package com.sina.push.task;

import android.content.Intent;

import com.sina.push.packet.state.NetworkType;
import com.sina.push.packet.state.GdidRegistrar;
import com.sina.push.util.Logger;
import com.sina.push.util.PushConfig;

import java.util.Random;

final class SocketPushTaskThread extends Thread
{

  private String threadName;
  final SocketPushRunner runner;
  
  public SocketPushTaskThread(SocketPushRunner runner , String threadName)
  {
    this.runner = runner;
    this.threadName = threadName;
  }

  
  /**
   * Logs the running flag and getPushStatus, then broadcasts action 10009 for the app id; skipped
   * when the task has no controller.
   */
  private void broadcastStatus()
  {
    if (runner.task.manager != null)
    {
    	//判断线程状态
      boolean isRunning = false;
      int status = -1;
      SocketPushTask pushTask = runner.task.manager.getTask();
      if (pushTask != null && pushTask.runner != null)
        isRunning = pushTask.runner.running;
      Logger.info("长连接中死循環状态:" + isRunning);
      
      status = runner.task.manager.getPushStatus();
      switch (status)
      {
      case 0: 
        Logger.info("線程长连接連接狀態:不可用");
        break;
      case 1: 
        Logger.info("線程长连接連接狀態:可用");
        break;
      default: 
        Logger.info("線程长连接連接狀態:未知");
      }
      Logger.info("长连接重试次数:" + runner.attempts );
      
      Intent intent = new Intent();
      intent.putExtra("action", 10009);
      intent.setAction("com.sina.push.msg.broadcast." + runner.task.manager.pushService.pushConfig.getAppId());
      runner.task.manager.pushService.sendBroadcast(intent);
    }
  }
  
  @Override
  public final void run()
  {
    try {
      while (runner.running)
      {
        int status = 0;
        Logger.debug("SocketPushTaskThread mIsRunning"+runner.running);
        if(runner.owner != null)
        {
            // The state is read through owner while the other checks use task; SocketPushTask
            // passes itself as both.
            status = runner.owner.state.execute();
            if (status == 0)
            {
            	//状态为正常连接
              if (runner.task.state != null)
              {
                Logger.info("SocketPushTaskThread status: running. state"+runner.task.state);
                if (runner.task.state.equals(runner.task.connectedState))
                {
                  Logger.info("SocketPushTaskThread status: running. state is Datastate set attempts=0");
                  runner.attempts = 0L;
                }
              }
              continue;
            }
            if (status == 48)
            {
              Logger.debug("attempts ===" + runner.attempts);
              boolean isRetry = true;
              // An unknown network type stops retrying at once. The loop also stops once ten
              // back-offs have been counted, since attempts grows by one after each.
              if ((PushConfig.getInstance(runner.task.service).getNetworkType() == NetworkType.UNKNOW))
                isRetry = false;
              if (runner.attempts >= 10L || !isRetry)
              {
                Logger.info("无网络或者attempts>=10次 attempts=" + runner.attempts);
                return;
              }
              try
              {
                broadcastStatus();
                runner.retrying = true;
                // From the fifth attempt on, a heartbeat probe is started; its success interrupts
                // the sleep below.
                if (runner.attempts >= 4L)
                  runner.task.startHeartBeatThread();
                // Back off longer as the number of attempts grows
                long delay;
                // Attempt 0 waits 0 to 5 s, attempts 1 and 2 wait 10 to 20 s, attempts 3 to 6 wait
                // 120 to 150 s, and later attempts wait 600 to 660 s. For example, attempt 3 with
                // nextInt returning 10000 sleeps 130000 ms.
                if (runner.attempts == 0L)
                  delay = new Random().nextInt(5000);
                else if (runner.attempts <= 2L)
                  delay = new Random().nextInt(10000) + 10000;
                else if (runner.attempts <= 6L)
                  delay = 120000 + new Random().nextInt(30000);
                else
                  delay = 600000 + new Random().nextInt(60000);
                Logger.debug("socket will retry after " + delay + "ms");
                Thread.sleep(delay);
              }
              catch (InterruptedException e)
              {
                // An interrupt from restartSocketPush or the heartbeat probe ends the sleep early
                // and still counts as an attempt.
                Logger.info("SocketPushTaskThread Wake up ");
              }
              finally
              {
                runner.retrying = false;
                runner.attempts += 1L;
                Logger.info("sleepSometimeToConnect attempts=" + runner.attempts);
              }
            }
            else if ((status == 33) || (status == 49) || (status == 64))
            {
              Logger.warn("PushTaskRunner.stop result:" + status);
              return;
            }
            else if (status == 1)
            {
              Logger.info("因线程中断切换状态");
              broadcastStatus();
            }
            else if (status == 17)
            {
              String aid = "";
              String gdid = "";
              // The old aid and gdid are read before the stored aid is cleared and are then passed
              // to the registrar; the loop ends afterwards.
              aid = SocketPushTask.getConfig().getAid();
              gdid = SocketPushTask.getConfig().getGdid();
              Logger.debug("oaid = " + aid + ",ogdid = " + gdid);
              SocketPushTask.getConfig().setAid("");
              new GdidRegistrar(runner.task.service, SocketPushTask.getConfig().getDeviceKey(), SocketPushTask.getConfig().getAppId(), aid, gdid).register();
              return;
            }
            else if (status == 80)
              Logger.info("数据解析错误状态");
        } 
        }
    }
    catch (Exception e)
    {
      // Any exception ends the loop and is reported under code 14.
      Logger.error("PushTaskRunner ex: " + Logger.getStackTraceString(e));    
      runner.task.reporter.writeLogAsync("14", SocketPushTask.class.getName(), "startPush", e.getMessage());
    }
    finally
    {
      Logger.debug("resetThreadStatus");
      // The reset lets a later start or restartSocketPush see the runner stopped and launch a new
      // thread.
      runner.running = false;
      runner.retrying = false;
      runner.thread = null;
      runner.attempts = 0L;
    }
  }
}
