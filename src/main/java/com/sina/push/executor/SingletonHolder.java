/*
 * Holds the one shared ThreadPoolManager, which is created when this class is first loaded.
 */
package com.sina.push.executor;

final class SingletonHolder
{
   static final ThreadPoolManager instance =  new ThreadPoolManager();
}
