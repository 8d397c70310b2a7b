/*
 * Owns the SocketPushTask created for a push service and reports that task's connection status as
 * a small code.
 */
package com.sina.push.task;

import com.sina.push.service.SinaPushService;
import com.sina.push.task.state.DataState;

public final class PushTaskController
{
	
  public SocketPushTask task;
  public SinaPushService pushService;
  
  public PushTaskController(SinaPushService pushService)
  {
    this.pushService = pushService;
    task = new SocketPushTask(this);
  }
  
  /**
   * Returns 0 unless the runner is running with no retry attempts counted. In that case it returns
   * 1 when the task is in a DataState and 2 for any other state.
   */
  public final int getPushStatus()
  {
    int status = 0;
    if (task != null)
    {
      SocketPushTask pushTask = task;
      if ((pushTask.runner != null) && (pushTask.runner.running) && (pushTask.runner.attempts == 0L)) {
        if ((pushTask.state instanceof DataState)) {
          status = 1;
        } else {
          status = 2;
        }
      }
    }
    return status;	
  }
  
  public final SocketPushTask getTask()
  {
    if (task != null) {
      return task;
    }
    return null;
  }
  
}
