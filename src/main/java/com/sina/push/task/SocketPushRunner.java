/*
 * Holds the run flags, attempt counter and worker thread of the push loop. SocketPushTaskThread
 * clears these fields when it ends, so start can run again.
 */
package com.sina.push.task;

public final class SocketPushRunner
{
  /**
   * These flags are volatile because the worker thread writes them while other threads read them.
   */
  public volatile boolean running;
  public volatile boolean retrying;
  public Thread thread;
  public long attempts;
  final SocketPushTask task;
  public SocketPushTask owner;
  
  public SocketPushRunner(SocketPushTask task , SocketPushTask owner)
  {
	this.task= task;  
	running = false;
	retrying = false;
	thread = null;
	this.owner = owner;
  }
  
  /**
   * Marks the runner running and resets the owner to its idle state before the new thread starts
   * calling the state's execute.
   */
  public final void start()
  {
	running = true;
	owner.state = owner.idleState;
	thread = new SocketPushTaskThread(this, "SocketPushTask-Runner");
    thread.start();
  }
  
  /**
   * Wakes the worker from a sleep or a blocking wait such as a retry back-off; does nothing when
   * no thread is set.
   */
  public final void interrupt()
  {
    if (thread != null)
      thread.interrupt();
  }

}
