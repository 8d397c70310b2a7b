/*
 * Supplies plain new threads to the pool built in ThreadPoolManager; newThread does not read the
 * stored manager reference.
 */
package com.sina.push.executor;

import java.util.concurrent.ThreadFactory;

final class PoolThreadFactory implements ThreadFactory
{
    final ThreadPoolManager manager;
    PoolThreadFactory(ThreadPoolManager threadPoolManager)
    {
       this.manager = threadPoolManager;
    }
    @Override
    public final Thread newThread(Runnable runnable)
    {
      return new Thread(runnable);
    }
}
