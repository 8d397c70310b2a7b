/*
 * Owns the incoming-request queue that DispatchTask drains, plus a list of recent push message ids
 * that survives service restarts through the pushdata table. The ids are loaded and the table
 * emptied at construction, kept in memory while running, and written back by stop. The table
 * therefore only holds ids between a stop and the next construction.
 */
package com.sina.push.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.sina.push.datacenter.PushDbHelper;
import com.sina.push.util.Logger;
import com.sina.push.util.PushConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 推送消息处理
 */
public final class MessageDispatcher {
	public LinkedBlockingQueue messageQueue = new LinkedBlockingQueue();
	SinaPushService service = null;
	public volatile boolean isRunning = false;
    private Thread dispatchThread = null ;
    PushConfig pushConfig;
    /**
     * Recent message ids, oldest first; addPushId keeps the list near 100 entries.
     */
    public List pushIds = new ArrayList();
    private PushDbHelper dbHelper;

    public MessageDispatcher(SinaPushService service ){
		    this.service = service;
        this.dbHelper = new PushDbHelper(this.service);
        this.pushConfig = PushConfig.getInstance( this.service );
        initPushList();
        Logger.debug("Cached Push list.size=" + this.pushIds.size());

    }

    private void initPushList(){
        Cursor cursor =null;
        try{
            cursor = dbHelper.getReadableDatabase().query(
                    "pushdata",
                    new String[]{"msgid" },
                    null,
                    null, null, null,null);
            while( cursor.moveToNext() ){
                String msgid = cursor.getString(0);
                Logger.info("initPushList msgid=" + msgid);
                pushIds.add(msgid);
            }
            // Emptied after loading so that the rows written by the next stop are not added on top
            // of these.
            dbHelper.getWritableDatabase().delete("pushdata",null,null);
        }catch( Exception e ){
            Logger.errorWithStack("initPushList",e);
        }finally{
            if( cursor != null )
                cursor.close();
        }
    }

    public final void start() {
        isRunning = true;
		dispatchThread = new Thread(new DispatchTask(this));
        dispatchThread.setName("Dispatch-message");
        dispatchThread.start();
    }

    /**
     * With 100 ids held, adding one gives 100 + 1 > 100, so the loop removes one entry, the
     * oldest, and the list ends at 100 again. Empty or null ids are ignored.
     */
    public synchronized final void addPushId(String id){
        if( TextUtils.isEmpty(id))
            return;

        try{
            int limitCount = 100;
            if( pushIds.size() +1 > limitCount ){
               for( int i=0; i<( pushIds.size() -limitCount +1 );i++ )
                   pushIds.remove(0);
            }
            pushIds.add(id);
        }catch( Exception e ){
        }
    }

	final public void stop() {
        isRunning = false;
		// dispatchThread is set only in start, so start must have run first. isRunning is cleared
		// before the interrupt so that DispatchTask's outer loop exits instead of restarting the
		// drain.
		dispatchThread.interrupt();
        for( int i=0; i< pushIds.size();i++){
            ContentValues cv = new ContentValues();
            cv.put("msgid",(String)pushIds.get(i));
            dbHelper.getWritableDatabase().insert( "pushdata",null,cv );
        }
    }
}
