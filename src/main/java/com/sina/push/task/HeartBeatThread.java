/*
 * A background probe opens a plain socket to the task's aid and port and sends one byte of urgent
 * data. It broadcasts each outcome through sendBroadcastResult: 0 for success, -1 for a failed
 * send and -2 for a failed connect. On success it interrupts the runner thread, so a sleeping
 * retry wakes early. After failures it waits 30 seconds before trying again and gives up after
 * about 72, then clears task.heartBeatThread so a new probe can be started.
 */
package com.sina.push.task;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import com.sina.push.util.Logger;

/**
 * 发心跳包
 */
final class HeartBeatThread extends Thread
{
  final SocketPushTask task;
  private Socket socket = null;
  private long retryDelay = 30000L;
  HeartBeatThread(SocketPushTask socketPushTask)
  {
    this.task = socketPushTask;
  }
  
  /**
   * An interrupt ends the wait early and is only logged, so the loop retries at once.
   */
  private void waitBeforeRetry()
  {
    try
    {
      Thread.sleep(retryDelay);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
      Logger.errorWithStack("HBThread", e);
    }
  }
  
  @Override
  public final void run()
  {  
   try{	
	int reTryTimes = 0;
    while (true)
    {
      Logger.debug("HBThread 死循环");
      // The socket is null at first and after every pass, because the finally block below closes
      // and clears it, so each pass reconnects.
      if (socket == null)
        try
        {
          socket = new Socket(task.aid, task.port);
          socket.setKeepAlive(true);
          socket.setSoTimeout(20000);//超时时间
        }
        catch (UnknownHostException unknownHostException)
        {
          Logger.error("create socket failed");
          break;
        }
        catch (IOException connectException)
        {
          Logger.info("establish socket failed");
          reTryTimes++;
          // Connect failures up to the 71st broadcast -2 and wait 30 seconds; the 72nd ends the
          // thread. The counter is shared with send failures.
          if (reTryTimes < 72)
          {
        	  task.sendBroadcastResult(-2);
        	  waitBeforeRetry();
              continue;
          }
          Logger.info("bad network and break");
          break;
          
        }
      try
      {
    	  // Success breaks out after interrupting the runner thread, which cuts short its back-off
    	  // sleep in SocketPushTaskThread.
    	  socket.sendUrgentData(255);
    	  reTryTimes = 0;
    	  Logger.info("send HB sussess");
    	  task.sendBroadcastResult(0);
    	  task.runner.interrupt();
    	  break;
      }
      catch (IOException sendException)
      {
    	  reTryTimes++;
    	  // Send failures stop once the shared counter passes 72; until then -1 is broadcast and
    	  // the thread waits before reconnecting.
    	  if (reTryTimes > 72){
    		  Logger.info("not retry send HB");
    		  break;
    	  }
    	  Logger.info("bad network---->send HB failed");
    	  task.sendBroadcastResult(-1);
    	  waitBeforeRetry();
      }
      finally
      {
    	if (socket != null)
    	{
    		try
    		{
    			socket.close();
    		}
    		catch (IOException closeException)
    		{
    			closeException.printStackTrace();
    		}
    		socket = null;
    	}
      }
    }
    // Clearing the field lets startHeartBeatThread create a fresh probe later; this step is
    // skipped if an exception reaches the outer catch.
    task.heartBeatThread = null;
   }catch (Exception e){
	   Logger.report("HB Thread error");
   }
  }
}
