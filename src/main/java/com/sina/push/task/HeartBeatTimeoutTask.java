/*
 * A timer task that shuts down the given connection when it fires; SocketPushTask schedules it ten
 * seconds after arming a heartbeat, unless cancelHeartBeatTimer cancels it first.
 */
package com.sina.push.task;

import java.util.TimerTask;

import com.sina.push.packet.codec.SocketManager;
import com.sina.push.util.Logger;

final class HeartBeatTimeoutTask extends TimerTask
  {
	private SocketManager connection;
    final SocketPushTask task;
    
    public  HeartBeatTimeoutTask(SocketPushTask task , SocketManager connection)
    {
    	this.task = task;
    	this.connection = connection;
    }
    
    @Override
    public final void run()
    {
    	Logger.info("HeartBeat No Response, shut down Connection");
    	if(connection != null)
    		connection.shutDownConnection();
    }
  }
