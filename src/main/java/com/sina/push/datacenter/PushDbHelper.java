/*
 * Owns the SQLite database "sinapush.db" at schema version 7. A new database gets a
 * sinapush_preference table holding one row of empty gdid, gx_gdid and appid, plus an empty
 * pushdata table. Upgrades move the old preference table aside, rebuild both tables, and copy
 * older data into the new row and into the "sina_push_pref" SharedPreferences, with getValueByKey
 * reading the key/value rows of the old table.
 */
package com.sina.push.datacenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.sina.push.util.Logger;

public final class PushDbHelper extends SQLiteOpenHelper {
    private Context context;

    /**
     * Instantiates a new push db helper.
     *
     * @param context the context
     */
    public PushDbHelper(Context context) {
        // Raising this version number makes SQLiteOpenHelper call onUpgrade on existing databases.
        super(context, "sinapush.db", null, 7);
        this.context = context;
    }

    /**
     * Returns the "value" column of the row whose key column equals key, or "" when no row matches
     * or the query fails, for example because the table has no key column.
     */
    private static String getValueByKey(SQLiteDatabase db, String table, String key) {
        String value = "";
        Cursor cursor = null;
        try {
            cursor = db.query(table, null, "key=?", new String[]
                    {
                        key
                    }, null, null, null);
            if (cursor.getCount() == 0) {
                return value;
            } else {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(cursor.getColumnIndex("value"));
                } else {
                    value = "";
                }
            }
        } catch (Exception err) {
            Logger.error("getValueByKey: " + err.getMessage());
            value = "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.verbose("SinaPushDB->getValueByKey:[" + key + ", " + value + "]");
        return value;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.
     * sqlite.SQLiteDatabase)
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists sinapush_preference(gdid text,gx_gdid text,appid text);");
        // Seeds the one row that PushProvider reads and updates; without it updates match nothing
        // and queries return no row.
        db.execSQL("insert into sinapush_preference(gdid,gx_gdid,appid) values('','','');");
        db.execSQL("create table if not exists pushdata(" + "msgid text" + ");");
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite
     * .SQLiteDatabase, int, int)
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion <= oldVersion) {
            return;
        }
        try {
            db.beginTransaction();
            db.execSQL("DROP TABLE IF EXISTS pushdata");
            // The old table is kept as _temp so its contents can be copied once the new schema
            // exists; pushdata is simply dropped and recreated empty.
            db.execSQL("ALTER TABLE sinapush_preference RENAME TO _temp");
            db.execSQL("create table if not exists sinapush_preference(gdid text,gx_gdid text,appid text);");
            db.execSQL("create table if not exists pushdata(" + "msgid text" + ");");

            Logger.info("DataBase update, transfer data from version: " + oldVersion);
            SharedPreferences pref = this.context.getSharedPreferences("sina_push_pref", Context.MODE_PRIVATE);
            String appid;
            // Versions other than 2 through 6 copy nothing, so the new preference table is left
            // with no row.
            switch (oldVersion) {
                default:
                    break;

                // Versions 3 to 6 stored settings as key/value rows, so each field is fetched by
                // key; aid, gsid, uid and gdid also go to SharedPreferences, each only when
                // non-empty.
                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                case 6: // '\006'
                    appid = getValueByKey(db, "_temp", "key.appid");
                    String gdid = getValueByKey(db, "_temp", "key.gdid");
                    String gx_gdid = getValueByKey(db, "_temp", "key.gx.gdid");
                    String aid = getValueByKey(db, "_temp", "key.aid");
                    String gsid = getValueByKey(db, "_temp", "key.gsid");
                    String uid = getValueByKey(db, "_temp", "key.uid");
                    db.execSQL("insert into sinapush_preference(gdid,gx_gdid,appid) values(?,?,?);", new Object[] { gdid, gx_gdid, appid });
                    if (!TextUtils.isEmpty(aid)) {
                        pref.edit().putString("key.aid", aid).commit();
                    }
                    if (!TextUtils.isEmpty(gsid)) {
                        pref.edit().putString("key.gsid", gsid).commit();
                    }
                    if (!TextUtils.isEmpty(uid)) {
                        // A non-numeric uid throws NumberFormatException; the generic catch logs
                        // it and the transaction ends unmarked, so the database steps are rolled
                        // back.
                        long uidLong = Long.parseLong(uid);
                        pref.edit().putLong("key.uid.new", uidLong).commit();
                    }
                    if (!TextUtils.isEmpty(gdid)) {
                        pref.edit().putString("key.gwid", gdid).commit();
                    }
                    break;

                // Version 2 kept appid, gdid and uid in SharedPreferences and only aid in the
                // table; values move to their new keys, uid defaulting to 0 and gdid also stored
                // as key.gwid.
                case 2: // '\002'
                    String aid2 = getValueByKey(db, "_temp", "key.aid");
                    if (!TextUtils.isEmpty(aid2)) {
                        pref.edit().putString("key.aid", aid2).commit();
                    }
                    String appid2 = pref.getString("key.appid", "");
                    String gdid2 = pref.getString("key.gdid", "");
                    long uid2 = pref.getLong("key.uid", 0L);
                    pref.edit().putLong("key.uid.new", uid2).putString("key.gwid", gdid2).commit();
                    db.execSQL("insert into sinapush_preference(gdid,gx_gdid,appid) values(?,'',?);", new Object[] { gdid2, appid2 });
                    break;
            }
            db.execSQL("DROP TABLE IF EXISTS _temp");
            // Marked successful only after every step, so any failure above undoes the rename and
            // rebuild together in endTransaction.
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Logger.error("DB.onUpdate " + ex.getMessage());
        } catch (Exception e) {
            Logger.error(e.getMessage());
        } finally {
            db.endTransaction();
            Logger.debug("DB update finish!");
        }
    }

}
