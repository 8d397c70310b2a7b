/*
 * SQLite access for saved marks and numeric statistics, backed by a MarkDbHelper on the file
 * atmark.db. getInstance creates a single instance lazily from the application context. Each data
 * method is synchronized and opens its own handle through getDatabase, closing it before it
 * returns. saveItem, updateItemTime and both statistic methods first create their table if it is
 * missing. Items are deduplicated by weibo_id on save and listed newest first in pages of five,
 * and statistic rows are summed per type over a half-open timestamp range.
 */
package com.weibo.e.mark.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import com.weibo.e.mark.model.MarkItem;

public final class MarkDao {

	private Context context = null;
	private MarkDbHelper helper = null;
	private static MarkDao instance = null;
	
	/**
	 * An instance built here has no context or helper, so getDatabase returns null and every
	 * operation does nothing: queryItems returns an empty list and sumStaticData returns zero.
	 */
	public MarkDao() {
		
	}
	
	private MarkDao(Context context) {
		
		this.context = context;
		this.helper = new MarkDbHelper(context, "atmark.db");
		
	}
	
	/**
	 * readable selects getReadableDatabase; otherwise it uses getWritableDatabase. It returns null
	 * when there is no context, and callers skip their work in that case.
	 */
	private synchronized SQLiteDatabase getDatabase(boolean readable) {
		SQLiteDatabase db = null;
		if (context == null) {
			return null;
		}
		if (readable) { 
			db = helper.getReadableDatabase();
		} else {
			db = helper.getWritableDatabase();
		}
		return db;
	}
	
	/**
	 * Only the first call with a non-null context creates the instance, and later contexts are
	 * ignored. A first call with null returns null. Using the application context keeps the
	 * singleton from holding on to a shorter-lived context.
	 */
	public static synchronized MarkDao getInstance(Context context) {
		if (null == instance && context!=null) {
			instance = new MarkDao(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * weibo_id不存在时才插入
	 * @param item
	 */
	public synchronized void saveItem (MarkItem item) {

		if (!this.tableExists("mark_item")) {
			this.createItemTable();
		}
		
		SQLiteDatabase db = null;
		// This readable handle is used only for the duplicate check; insertItem opens its own
		// writable handle.
		db = getDatabase(true);
		
		if (db != null) {
			
			String sql = "SELECT COUNT(`weibo_id`) " +
					"FROM `mark_item` " +
					"WHERE `weibo_id` = ?;";
			
			// COUNT always yields one row, and zero means this weibo_id is not yet stored, so a
			// duplicate is skipped without error.
			Cursor cursor = db.rawQuery(sql, new String[]{item.weiboId});
			if (null!=cursor) {
				if (cursor.moveToFirst()) {
					if (cursor.getInt(0) == 0) {
						this.insertItem(item, db);
					}
				}
				cursor.close();
				cursor = null;
			}
			db.close();
			db = null;
			
		}

	}
	
	/**
	 * 按标注时间倒序分页查询，每页5条
	 * @param page
	 * @return
	 */
	public synchronized List queryItems(int page) {
		SQLiteDatabase db = null;
		db = getDatabase(false);
		// This list is returned empty when the database cannot be opened or the page has no rows.
		List markItems = new ArrayList();
		
		if (db != null) {
			String sql = "SELECT `mark_id`," +
					"`mark_time_ts`," +
					"`weibo_id`," +
					"`name`," +
					"`avatar`," +
					"`create_time`," +
					"`ori_content`," +
					"`uid`," +
					"`pic_info` " +
					"FROM `mark_item` " +
					" ORDER BY `mark_time_ts` DESC " +
					"LIMIT ?, ?";
			
			// The offset is (page - 1) * 5; for example, page 1 reads rows 0 to 4 and page 3
			// starts at row 10.
			Cursor cursor = db.rawQuery(sql, new String[]{
					(page - 1) * 5 + "", 
					"5"
					});
			if (cursor != null) {
				
				if (cursor.getCount() > 0) {
				
					if (cursor.moveToFirst()) {
						do {
							MarkItem item = new MarkItem();
							item.markId = cursor.getInt(0);
							item.markTimeTs = cursor.getInt(1);
							item.weiboId = cursor.getString(2);
							item.name = cursor.getString(3);
							item.avatar = cursor.getString(4);
							item.createTime = cursor.getString(5);
							item.oriContent = cursor.getString(6);
							item.uid = cursor.getString(7);
							// When pic_info cannot be parsed, picInfo keeps its default and the
							// item is still added.
							try {
								item.picInfo = new JSONArray(cursor.getString(8));
							} catch (JSONException e) {

							}
							markItems.add(item);
						} while (cursor.moveToNext());
					}
					
				}
				
				cursor.close();
			}
			db.close();
		}
		
		return markItems;
		
	}
	
	public synchronized void deleteItem(String weiboId) {
		SQLiteDatabase db = null;
		db = getDatabase(false);
		if (db != null) {
			String sql = "DELETE FROM `mark_item` " +
					"WHERE `weibo_id` = ?;";
			// Removes every row with this weibo_id, and does nothing if none match.
			db.execSQL(sql, new String[]{
				weiboId
			});
			db.close();
		}
	}
	
	public synchronized void updateItemTime (String weibo_id, String mark_time_ts) {

		if (!this.tableExists("mark_item")) {
			this.createItemTable();
		}
		
		SQLiteDatabase db = null;
		db = getDatabase(false);
		
		if (db != null) {
			
			// Bind order matters: the first parameter is the new timestamp and the second is the
			// weibo_id, and every row with that id is updated.
			String sql = "UPDATE `mark_item` SET `mark_time_ts`= ? " +
					"WHERE `weibo_id`= ?;";
			
			db.execSQL(sql, new String[]{
					mark_time_ts,
					weibo_id
				});
			
			db.close();
			db = null;
			
		}

	}
	
	public synchronized void clearItems() {
		SQLiteDatabase db = null;
	
		db = getDatabase(false);
		
		if (db != null) {
			
			String sql = "DELETE FROM `mark_item`;";
			
			// Empties mark_item but keeps the table and the statistics rows.
			db.execSQL(sql);
			
			db.close();
			db = null;
			
		}
	}
	
	private synchronized void insertItem (MarkItem item, SQLiteDatabase db) {
		
		if (!this.tableExists("mark_item")) {
			this.createItemTable();
		}
		
		// A non-null handle passed in is replaced by a fresh writable one before the insert.
		if (db != null) {
			db = this.getDatabase(false);
		}
		
		if (db != null) {
			
			String sql = "INSERT INTO `mark_item`(" +
					"`mark_id`," +
					"`mark_time_ts`," +
					"`weibo_id`," +
					"`name`," +
					"`avatar`," +
					"`create_time`," +
					"`ori_content`," +
					"`uid`," +
					"`pic_info`" +
					") VALUES (?,?,?,?,?,?,?,?,?);";
			
			// Each value is turned into a string with +"", so a null field is stored as the text
			// null and still satisfies the NOT NULL columns.
			db.execSQL(sql, new String[]{
					item.markId+"",
					item.markTimeTs+"",
					item.weiboId+"",
					item.name+"",
					item.avatar+"",
					item.createTime+"",
					item.oriContent+"",
					item.uid+"",
					item.picInfo.toString()+""
				});
			
			db.close();
			db = null;
			
		}

	}
	

	/**
	 * 创建标注条目表
	 */
	private synchronized void createItemTable() {
		SQLiteDatabase db = null;
		db = getDatabase(false);
		if (db != null) {
			// This is the same schema as MarkDbHelper.onCreate, and the two must be changed
			// together. IF NOT EXISTS makes repeated calls harmless, and id is a local key
			// separate from mark_id.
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
			db.close();
		}
	}
	
	/**
	 * 判断表是否存在，无法打开数据库时视为存在
	 * @param table
	 * @return
	 */
	private synchronized boolean tableExists (String table) {
		SQLiteDatabase db = null;
		db = getDatabase(true);
		if (db != null) {
			// Counts matching rows in sqlite_master. The method returns false only for a count of
			// zero, and returns true when the database cannot be opened, so callers then skip
			// creating the table.
			String sql = "SELECT COUNT(*) FROM `sqlite_master` WHERE `type` = 'table' " +
					"AND `name` = ?;";
			Cursor cursor = db.rawQuery(sql, new String[] {table});
			StringBuilder sb = new StringBuilder();
			sb.append("SQL=>").
				append(sql).
				append(" DATA=>").
				append(table).
				append(" RESULT=>").
				append(cursor.getCount());
			if (cursor.moveToFirst()) {
				if (cursor.getInt(0) == 0) {
					cursor.close();
					db.close();
					return false;
				}
			}
			cursor.close();
			db.close();
			return true;
		}
		return true;
	}
	
	/**
	 * 创建统计数据表
	 */
	private synchronized void createStaticDataTable() {
		SQLiteDatabase db = null;
		db = getDatabase(false);
		if (db != null) {
			// type defaults to 1 and data_text to an empty string, so inserts only need to supply
			// type, ts and data_number.
			String sql = "CREATE TABLE IF NOT EXISTS `mark_static_data` (\n" +
					"\t`id`\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
					"\t`type`\tINTEGER NOT NULL DEFAULT 1,\n" +
					"\t`ts`\tINTEGER NOT NULL,\n" +
					"\t`data_text`\tTEXT NOT NULL DEFAULT \"\",\n" +
					"\t`data_number`\tNUMERIC DEFAULT 0\n" +
					");";
			db.execSQL(sql);
			db.close();
		}
	}
	
	/**
	 * 插入一条统计数据，ts为当前秒数
	 * @param type
	 * @param value
	 */
	public synchronized void insertStaticData(int type, BigDecimal value) {
		
		if (!this.tableExists("mark_static_data")) {
			this.createStaticDataTable();
		}
		
		SQLiteDatabase db = null;
		db = getDatabase(false);
		if (db != null) {
			String sql = "INSERT INTO `mark_static_data`(" +
					"`type`," +
					"`ts`," +
					"`data_number`" +
					") VALUES (?, ?, ?);";
			// ts is the current time in Unix seconds. The BigDecimal is bound as text, and the
			// NUMERIC column converts text that reads as a number.
			db.execSQL(sql, new String[]{
					type + "",
					System.currentTimeMillis()/1000 + "",
					value.toString() + ""
			});
			db.close();
		}
		
	}
	
	/**
	 * 统计指定类型的数据总和，ts范围为 (ts_from, ts_to]
	 * @param type
	 * @param ts_from
	 * @param ts_to
	 * @return
	 */
	public synchronized BigDecimal sumStaticData (int type, int ts_from, int ts_to) {
		
		if (!this.tableExists("mark_static_data")) {
			this.createStaticDataTable();
		}
		
		SQLiteDatabase db = null;
		db = getDatabase(false);
		BigDecimal bd = new BigDecimal(0);
		if (db != null) {
			// The range excludes ts_from and includes ts_to; for example, 100 and 200 count a row
			// at 200 but not one at 100.
			String sql = "SELECT SUM(`data_number`) AS `num` FROM `mark_static_data` WHERE " +
					"`type` = ? " +
					"AND `ts` > ? " +
					"AND `ts` <= ?;";
			Cursor cursor = db.rawQuery(sql, new String[] {
					type + "", 
					ts_from + "", 
					ts_to + ""
				});
			if (null != cursor && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					// SUM yields NULL when no row matches, and then bd stays zero.
					String num = cursor.getString(0);
					if (num != null) {
						// Building the BigDecimal from the string keeps the stored decimal
						// exactly, without going through a double.
						bd = new BigDecimal(num);
					}
					cursor.close();
				}
			}
			db.close();
		}
		return bd;
	}
	
}
