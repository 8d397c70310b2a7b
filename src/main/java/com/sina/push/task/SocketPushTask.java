/*
 * Holds the state of the socket push connection: the connection itself, three task states
 * (connection, login and data) and the runner whose thread calls the current state's execute.
 * Heartbeats and click feedback are sent only while the task is in the connected state. Each
 * heartbeat arms a ten-second timeout that drops the connection unless it is cancelled first.
 * config and proxyEnabled are static, so the static helpers read whatever the most recently built
 * task stored.
 */
package com.sina.push.task;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sina.push.message.ClickFeedbackMessage;
import com.sina.push.message.HeartBeatMessage;
import com.sina.push.model.ActionResult;
import com.sina.push.packet.codec.SocketManager;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.task.state.ConnectionState;
import com.sina.push.task.state.DataState;
import com.sina.push.task.state.TaskState;
import com.sina.push.task.state.LoginState;
import com.sina.push.util.LogWriter;
import com.sina.push.util.Logger;
import com.sina.push.util.PushConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;

public class SocketPushTask
{
	
  public SinaPushService service;
  /**
   * Overwritten by each constructor; the static methods below need a task to have been built first
   * or they fail on null.
   */
  public static PushConfig config;
  private static boolean proxyEnabled;
  public PushTaskController manager;
  public TaskState connectingState, connectedState, idleState;
  public TaskState state;
  public SocketManager connection = null; 
  public LogWriter reporter;
  public PushAlarmManager alarmScheduler;
  public SocketPushRunner runner;
  public boolean running;
  public String aid;
  public int port;
  public NetworkInfo networkState;

  /**
   * Null while no heartbeat probe runs; HeartBeatThread clears it when it ends.
   */
  HeartBeatThread heartBeatThread;
  public HeartBeatMessage heartBeatMessage;
  public long lastHeartBeatTime;
  public long heartBeatInterval;
  private Timer heartBeatTimer;
  
  /**
   * Click feedback messages keyed by msgId; each id is stored once.
   */
  public HashMap pendingMessages;
  
  /**
   * Set by restartSocketPush and consumed by broadcastChannelState, which reports SwitchUser once
   * and then clears the flag.
   */
  public boolean switchUser;//是否为切换账户登陆
  public long attemptTime; 
  /**
   * Reads the service's config, stats reporter and alarm manager, so these must be set up before
   * the controller is built. The task starts idle, with a 270-second heartbeat interval and the
   * last heartbeat time set to now.
   */
  public SocketPushTask(PushTaskController manager)
  {
	 this.lastHeartBeatTime = SystemClock.elapsedRealtime();
	 this.heartBeatInterval = 270000L;
	 this.pendingMessages = new HashMap();
	 this.running = true;
	 this.service = manager.pushService;
	 this.manager = manager;
	 config = service.pushConfig;
	 this.reporter = service.statsReporter;
	 this.alarmScheduler = service.alarmManager;
	 this.idleState = new ConnectionState(this);
	 this.connectingState = new LoginState(this);
	 this.connectedState = new DataState(this);
	 this.state = this.idleState;
	 this.runner = new SocketPushRunner(this, this);
	 // Captures the network active at construction; this is null when no network is connected.
	 this.networkState = ((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	 
  }
  
  public final void sendHeartBeat()
  {
    try
    {
      
      if (this.state.equals(connectedState))
      {
        Logger.info("PushTask.DataState.sendHeartBeat");
        // A non-numeric app id throws NumberFormatException, which the handler below treats like a
        // failed send.
        this.heartBeatMessage = new HeartBeatMessage(config.getAid(), Integer.parseInt(config.getAppId()));
        // The timeout timer is armed before sending, so it still fires in 10 seconds if the send
        // blocks; it is cancelled by cancelHeartBeatTimer, here the previous heartbeat's first.
        cancelHeartBeatTimer();
        heartBeatTimer = createTimeoutTimer();
        connection.sendMessageOnly(heartBeatMessage);
        Logger.info("socket->send: " + heartBeatMessage+" size="+this.heartBeatMessage.encode());
        final String tmpUrl = "weibo://" + aid + "/" + heartBeatMessage.encode();
        Logger.info("记录发送心跳包数据-->" + tmpUrl);
        reporter.logUrl(tmpUrl);
      }
    }
    catch (IOException e)
    {
      // A failed send shuts the connection and returns the task to the idle state; the timeout
      // timer armed above stays scheduled.
      Logger.errorWithStack("PushTask.DataState.sendHeartBeat IOException", e);
      reporter.logException(e, "sendHeartbeat");
      connection.shutDownConnection();
      state = idleState;
    }
    catch (NumberFormatException e)
    {
      Logger.info("PushTask.DataState.sendHeartBeat NumberFormatException");
      reporter.writeLogAsync("14", SocketPushTask.class.getName(), "sendHeartBeat", e.getMessage());
      connection.shutDownConnection();
      state = idleState;
    }
  }
  
  
  /**
   * Moves heartbeat alarm 2 to one interval after the new time. For example, a last heartbeat at
   * 1,000,000 ms with a 270,000 ms interval gives a next trigger of 1,270,000. Nothing is
   * registered when no such alarm exists.
   */
  public final void updateHeartBeatAlarm(long newLastHbTime)
  {
    lastHeartBeatTime = newLastHbTime;
    long newInterval = heartBeatInterval;
    Logger.debug("updateHeartBeatAlarm");
    if (alarmScheduler.containsAlarm(2))
    {
      alarmScheduler.cancelAlarm(2);
      long newNextTriggerAt = lastHeartBeatTime + newInterval;
      alarmScheduler.registerAlarm(2, newInterval, newNextTriggerAt);
    }
  }
  
  public final void sendClickFeedback(ClickFeedbackMessage clickFeedbackMessage)
  {
    try
    {
      // Feedback is skipped silently when the task is not connected. A send IOException is only
      // reported; the connection is kept.
      if (state.equals(connectedState))
      {
        Logger.verbose("PushTask.DataState.sendClickFeedBack");
        // The first message per msgId is kept; a later message with the same msgId is sent but not
        // stored.
        if (!pendingMessages.containsKey(clickFeedbackMessage.msgId)) {
          pendingMessages.put(clickFeedbackMessage.msgId, clickFeedbackMessage);
        }
        connection.sendMessageOnly(clickFeedbackMessage);
        Logger.debug("socket->send: " + clickFeedbackMessage);
      }
    }
    catch (IOException e)
    {
      reporter.logException(e, "sendClickFeedBack");
    }
  }
  
  
  /**
   * The cancelled timer stays in the field; calling cancel again on it has no further effect.
   */
  public final void cancelHeartBeatTimer()
  {
	  if(heartBeatTimer != null )
	  {
		  Logger.info("HeartBeat cancel Timer");
		  heartBeatTimer.cancel();
	  }
  }

  /**
   * Returns true, meaning a transfer is needed, when the stored aid is empty or differs from oaid.
   * When they match, it stores the same value again and returns false.
   */
  public static boolean checkAid(String oaid)
  {
    if (TextUtils.isEmpty(config.getAid()))
      Logger.debug("Aid is empty, need Transfer");
    else if(!config.getAid().equals(oaid))
    { 	
    	Logger.debug("aid is update, need Transfer");
    }else{
    	config.setAid(oaid);
    	return false;
    }
    return true;
  }
  
  /**
   * The gdid is checked only for emptiness. Once it is set, the result depends on comparing the
   * stored aid with oaid, exactly as in checkAid.
   */
  public static boolean checkGdid(String oaid)
  {
    if (TextUtils.isEmpty(config.getGdid()))
      Logger.debug("Gdid is empty, need Register");
    else if(!config.getAid().equals(oaid))
    {
    	Logger.debug("aid is update, need Register");
    }else{
    	config.setAid(oaid);
    	return false;
    }
    return true;
  }
  
  /**
   * Marks the next channel broadcast as a user switch. If the runner is running with a thread, it
   * interrupts that thread and resets the connection to idle. If the runner is stopped, or flagged
   * running without a thread, it starts the runner.
   */
  public final void restartSocketPush()
  {
	  
	    if (runner != null)
	    {
	    	Logger.debug("restartSocketPush setSwitchUser xy");
	    	switchUser = true;
	      if (runner.running)
	      {
	    	  Logger.debug("restartSocketPush. status: running. action: restart");
	        if (runner.thread != null)
	        {
	          runner.thread.interrupt();
	          if (runner.owner != null)
	            runner.owner.resetConnection();
	        }
	        else
	        {
	          runner.start();
	        }
	      }
	      else
	      {
	    	  Logger.debug("restartSocketPush. status: not running. action: start");
	        runner.start();
	      }
	    }
  }
  
  /**
   * Broadcasts action 10008 with result code 1 to receivers of this app id, naming the action
   * SwitchUser right after a restart and openChannel otherwise.
   */
  public final void broadcastChannelState()
	 {
		  
	      ActionResult actionResult = new ActionResult();
	      if(switchUser){
	    	  actionResult.action = "SwitchUser";
	    	  switchUser = false;
	      }else{
	    	  actionResult.action = "openChannel";
	      }
	     
	      actionResult.resultCode = 1;
	      Intent intent = new Intent();
	      intent.putExtra("action", 10008);
	      intent.putExtra("KEY_MSG_ACTION_SWITCH_CHANNEL", actionResult);
	      intent.setAction("com.sina.push.msg.broadcast." + config.getAppId());
	      service.sendBroadcast(intent);
	 }
	
  /**
   * Refreshes the cached flag from config when config exists; before any task is built it returns
   * the last cached value, which is false at first.
   */
  public static boolean isProxy()
  {
	if (config != null){
		SocketPushTask.proxyEnabled = config.getIsProxy();
	}
	else{
		Logger.info("SocketPushTask没有被初始化");
	}
	  return proxyEnabled;
  }

  
  /**
   * Before any task exists the value is ignored and only logged.
   */
  public static void setProxy(boolean isProxy)
  {
	if (config != null){
		SocketPushTask.proxyEnabled = isProxy;
		config.setIsProxy(SocketPushTask.proxyEnabled);
	}
	else{
		Logger.info("SocketPushTask没有被初始化");
	}
  }
  
  public static PushConfig getConfig()
  {
	 return config;
  }
  
   /**
    * Schedules the timeout ten seconds out on a new Timer, which has its own thread. Returns null
    * if scheduling fails; cancelHeartBeatTimer handles a null timer.
    */
   private Timer createTimeoutTimer()
   { 
   	Logger.verbose("HeartBeat gettimeOutTimer");
   	Timer timer = null;
   	try{
   		  timer = new Timer(); 
   		  timer.schedule(new HeartBeatTimeoutTask(this, connection),10*1000);
   	}
       catch (Exception e)
      {
        Logger.error(e.getMessage());
        reporter.writeLogAsync("14", SocketPushTask.class.getName(), "getHBTimeOutTimer", e.getMessage());
        timer = null;
      }
      return timer;
   }
	  
 
  /**
   * The null check reads service.alarmManager while the cancel uses alarmScheduler, the copy taken
   * at construction.
   */
  public final void resetConnection()
  {
    if (connection != null)
      connection.shutDownConnection();
    state = idleState;
    if (service.alarmManager != null)
      alarmScheduler.cancelAlarm(2);
  }

   
  /**
   * Broadcasts a probe result on com.sina.push.hb: 0 for success, -1 for a failed send and -2 for
   * a failed connect, as HeartBeatThread uses them.
   */
  protected final void sendBroadcastResult(int status)
  {
    Intent intent = new Intent("com.sina.push.hb");
    intent.putExtra("sussess", status);
    service.sendBroadcast(intent);
  }
  
  // Starts a heartbeat thread unless one is already running
  final void startHeartBeatThread()
  {
    // Nothing starts when running is false; the probe thread clears heartBeatThread itself when it
    // finishes.
    if (running)
    {
      if (heartBeatThread == null)
      {
        Logger.info("心跳线程为空 启动一个新线程");
        heartBeatThread = new HeartBeatThread(this);
        heartBeatThread.start();
      }
      else
      {
        Logger.info("心跳线程不为空 不需要启动一个新线程");
      }
    }
  }
  
}
