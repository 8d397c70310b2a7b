/*
 * Exposes the gdid, gx_gdid and appid columns of the sinapush_preference table through three
 * content URIs. onCreate registers the paths under the authority from UriHelper as codes 1, 2 and
 * 3; query and update turn the code into the one column they touch. Insert, delete and getType do
 * nothing.
 */
package com.sina.push.datacenter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.sina.push.util.Logger;

public class PushProvider extends ContentProvider
{

	private PushDbHelper dbHelper = null;
	private UriMatcher uriMatcher;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public boolean onCreate()
	{
		dbHelper = new PushDbHelper(this.getContext());
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The authority must equal the one UriHelper builds into its URIs, or match returns
		// NO_MATCH and every call throws.
		uriMatcher.addURI(UriHelper.getAuthority(this.getContext()), "push/gdid", 1);
		uriMatcher.addURI(UriHelper.getAuthority(this.getContext()), "push/gx_gdid", 2);
		uriMatcher.addURI(UriHelper.getAuthority(this.getContext()), "push/appid", 3);
		Logger.verbose("matcher init");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String[] keys = null;
		// A URI outside the three paths throws IllegalArgumentException before the database is
		// opened.
		switch (uriMatcher.match(uri))
		{
			case 1:
				keys = new String[] { "gdid" };
				break;
			case 2:
				keys = new String[] { "gx_gdid" };
				break;
			case 3:
				keys = new String[] { "appid" };
				break;
			default:
				throw new IllegalArgumentException("Not support Uri:" + uri);
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("sinapush_preference");
		// Strict mode has the builder check the caller's selection before running the query.
		builder.setStrict(true);
		return builder.query(db, keys, selection, selectionArgs, null, null, null);
	}

	private String columnFor(Uri uri)
	{
		switch (uriMatcher.match(uri))
		{
			case 1:
				return "gdid";
			case 2:
				return "gx_gdid";
			case 3:
				return "appid";
			default:
				throw new IllegalArgumentException("Not support Uri:" + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		String key = columnFor(uri);
		// Only the column named by the URI is copied into the update; other keys are ignored, and
		// a missing key updates nothing and returns 0.
		if (values == null || !values.containsKey(key))
			return 0;
		ContentValues row = new ContentValues();
		row.put(key, values.getAsString(key));
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null selection, as ProviderClient passes, updates every row of the table.
		return db.update("sinapush_preference", row, selection, selectionArgs);
	}

}
