/*
 * Checks, under Robolectric, that ProviderClient reads and writes the gdid, gx gdid and app id
 * values through their UriHelper URIs. It also checks what happens when sinapush.db already exists
 * at version 5 or version 2: the old settings are moved into the provider and into the
 * sina_push_pref preferences. Each upgrade test builds the old database by hand and closes it
 * before any ProviderClient is created, so the first client opens a database that needs upgrading.
 */
package com.sina.push.datacenter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesAndReturnsValuesThroughTheRegisteredProvider() {
        ProviderClient client = new ProviderClient(context);
        // A value that was never set reads back as the empty string, not null.
        assertEquals("", client.getProviderValue(UriHelper.getGdidUri(context)));

        client.setProviderValue(UriHelper.getGdidUri(context), "gdid-42");
        client.setProviderValue(UriHelper.getAppIdUri(context), "1011");

        assertEquals("gdid-42", client.getProviderValue(UriHelper.getGdidUri(context)));
        assertEquals("1011", client.getProviderValue(UriHelper.getAppIdUri(context)));
        // Writing gdid and app id leaves the gx gdid untouched, so it is still empty.
        assertEquals("", client.getProviderValue(UriHelper.getGxGdidUri(context)));
    }

    @Test
    public void upgradeFromVersion5MovesOldKeysIntoPreferencesAndTable() {
        SQLiteDatabase old = oldDatabase(5);
        old.execSQL("create table sinapush_preference(key text, value text)");
        // Six old rows: gdid, gx gdid and app id end up as provider values, aid and gsid as
        // preference strings, and uid as a long.
        String[][] rows = {{"key.appid", "7"}, {"key.gdid", "g1"}, {"key.gx.gdid", "gx1"},
                {"key.aid", "aid1"}, {"key.gsid", "gsid1"}, {"key.uid", "12345"}};
        for (String[] row : rows) {
            old.execSQL("insert into sinapush_preference(key, value) values(?, ?)", row);
        }
        old.close();

        ProviderClient client = new ProviderClient(context);
        assertEquals("g1", client.getProviderValue(UriHelper.getGdidUri(context)));
        assertEquals("gx1", client.getProviderValue(UriHelper.getGxGdidUri(context)));
        assertEquals("7", client.getProviderValue(UriHelper.getAppIdUri(context)));
        SharedPreferences pref = context.getSharedPreferences("sina_push_pref", 0);
        assertEquals("aid1", pref.getString("key.aid", null));
        assertEquals("gsid1", pref.getString("key.gsid", null));
        // The uid stored as the string 12345 comes back as a long under the new key name
        // key.uid.new.
        assertEquals(12345L, pref.getLong("key.uid.new", 0));
        // key.gwid receives a copy of the old gdid.
        assertEquals("g1", pref.getString("key.gwid", null));
    }

    @Test
    public void upgradeFromVersion2TakesGdidAndAppIdFromPreferences() {
        // At version 2, gdid, app id and uid already live in the preferences, and only aid sits in
        // the old table.
        context.getSharedPreferences("sina_push_pref", 0).edit()
                .putString("key.appid", "9").putString("key.gdid", "g2").putLong("key.uid", 77).commit();
        SQLiteDatabase old = oldDatabase(2);
        old.execSQL("create table sinapush_preference(key text, value text)");
        old.execSQL("insert into sinapush_preference(key, value) values('key.aid', 'aid2')");
        old.close();

        ProviderClient client = new ProviderClient(context);
        assertEquals("g2", client.getProviderValue(UriHelper.getGdidUri(context)));
        assertEquals("9", client.getProviderValue(UriHelper.getAppIdUri(context)));
        SharedPreferences pref = context.getSharedPreferences("sina_push_pref", 0);
        assertEquals("aid2", pref.getString("key.aid", null));
        // uid moves from key.uid to key.uid.new as the same long, 77.
        assertEquals(77L, pref.getLong("key.uid.new", 0));
        assertEquals("g2", pref.getString("key.gwid", null));
    }

    private SQLiteDatabase oldDatabase(int version) {
        java.io.File file = context.getDatabasePath("sinapush.db");
        // The databases directory may not exist yet in a fresh test environment, and
        // openOrCreateDatabase fails without it.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The stored version number is what decides which upgrade path is taken when
        // ProviderClient later opens the same file.
        db.setVersion(version);
        return db;
    }
}
