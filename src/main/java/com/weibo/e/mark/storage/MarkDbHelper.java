/*
 * SQLiteOpenHelper for the marks database at schema version 1. When the file is first created, it
 * builds the mark_item table; MarkDao creates the statistics table on demand.
 */
package com.weibo.e.mark.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class MarkDbHelper extends SQLiteOpenHelper{

	private Context context = null;
	
	/**
	 * 构造函数
	 * @param context
	 * @param dbName
	 */
	public MarkDbHelper(Context context, String dbName) {

		// Uses version 1 with no cursor factory. Raising the version would send existing files
		// through onUpgrade, which makes no schema changes.
		super(context, dbName, null, 1);
		this.context = context;
		
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// This must match MarkDao.createItemTable, because either path may be the one that creates
		// mark_item.
		String sql = "CREATE TABLE IF NOT EXISTS `mark_item` (\n" +
				"\t`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
				"\t`mark_id`\tINTEGER NOT NULL,\n" +
				"\t`mark_time_ts`\tINTEGER NOT NULL,\n" +
				"\t`weibo_id`\tTEXT NOT NULL,\n" +
				"\t`name`\tTEXT NOT NULL,\n" +
				"\t`avatar`\tTEXT NOT NULL,\n" +
				"\t`create_time`\tTEXT NOT NULL,\n" +
				"\t`ori_content`\tTEXT NOT NULL,\n" +
				"\t`uid`\tTEXT NOT NULL,\n" +
				"\t`pic_info`\tTEXT NOT NULL\n" +
				");\n";
		
		db.execSQL(sql);
		
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		
		
	}

}
