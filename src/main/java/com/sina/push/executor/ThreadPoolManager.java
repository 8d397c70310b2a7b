/*
 * Runs submitted tasks on a small thread pool, shared through getInstance.
 */
package com.sina.push.executor;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolManager {
	
    ThreadPoolExecutor executor;
    
    public ThreadPoolManager()
    {
       // The pool keeps two core threads and allows at most five, with a queue of five. When all
       // five threads are busy and the queue is full, the oldest queued task is dropped to admit
       // the new one. A keep-alive of zero lets extra threads end as soon as they are idle.
       executor = new ThreadPoolExecutor(2, 5, 0, TimeUnit.SECONDS, 
    		   new ArrayBlockingQueue(5),new PoolThreadFactory(this), new ThreadPoolExecutor.DiscardOldestPolicy());
    }
    
    public static synchronized ThreadPoolManager getInstance()
    {
       return SingletonHolder.instance;
    }

    
   public final void execute(Runnable runnable)
    {
      this.executor.execute(runnable);
    }

   
}
