/*
 * Drives the push service end to end against the stub server held in push, under Robolectric. It
 * covers start-up, authentication, login and heartbeats, device registration with the gdid
 * broadcast, commands sent as intents carrying key.command codes, failure paths with back-off and
 * reconnection, and shutdown. Tests advance the main looper and fire scheduled alarms by hand.
 * They poll with await for conditions the service reaches asynchronously, each within a stated
 * timeout.
 */
package com.sina.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.sina.push.datacenter.ProviderClient;
import com.sina.push.datacenter.UriHelper;
import com.sina.push.util.PushConfig;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PushConnectionTest extends PushTestBase {

    /**
     * The heartbeat alarm is found by its action, whose suffix is the app id 1011 that the login
     * assertions also expect.
     */
    private ShadowAlarmManager.ScheduledAlarm heartBeatAlarm() {
        return alarm("com.sina.heartbeat.action.1011");
    }

    /**
     * Scans every alarm on the shadow AlarmManager and returns the first whose PendingIntent's
     * saved intent has this action, or null when none is scheduled. Tests use the null result to
     * check that an alarm was cancelled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void startsAuthenticatesLogsInAndReachesTheDataState() throws Exception {
        connectService();
        assertEquals(1, push.logins);
        assertEquals(1011, push.loginAppId);
        // Code 16 is the heartbeat message, expected within 5 s of reaching the data state.
        assertNotNull("first heartbeat", push.await(16, 5000));
    }

    @Test
    public void registersANewDeviceAndBroadcastsItsGdid() throws Exception {
        startService();
        await("gdid broadcast", 10000, () -> broadcast(10003) != null);
        // The stub records each gdid it hands out; after one registration there is exactly one,
        // and the broadcast, PushConfig and the provider must all hold it.
        String gdid = push.gdids.values().iterator().next();
        Bundle sent = broadcast(10003).getBundleExtra("KEY_MSG_GDID");
        assertEquals(gdid, sent.getString("key.gdid"));
        assertEquals("1011", sent.getString("appid"));
        assertEquals(gdid, PushConfig.getInstance(app).getGdid());
        assertEquals(gdid, new ProviderClient(app).getProviderValue(UriHelper.getGdidUri(app)));
        assertEquals("aid-1", PushConfig.getInstance(app).getAid());
    }

    @Test
    public void aKnownDeviceIsNotRegisteredAgainButItsGdidIsBroadcast() throws Exception {
        // A stored aid and gdid make the device known, so registration is skipped but the kept
        // gdid is still broadcast.
        PushConfig.getInstance(app).setAid("aid-7");
        PushConfig.getInstance(app).saveGdid("gdid-kept");
        startService();
        await("gdid broadcast", 10000, () -> broadcast(10003) != null);
        assertEquals("gdid-kept", broadcast(10003).getBundleExtra("KEY_MSG_GDID").getString("key.gdid"));
        await("data state", 10000, this::connected);
        assertTrue(push.registrations.isEmpty());
    }

    @Test
    public void heartbeatReplySetsTheIntervalAndTheAlarmSendsTheNext() throws Exception {
        // The stub answers heartbeats with an interval of 40 s, so the alarm must fire exactly
        // 40000 ms after the current elapsed realtime.
        push.heartbeatInterval = 40;
        connectService();
        assertNotNull(push.await(16, 5000));
        await("alarm at the server's interval", 5000, () -> heartBeatAlarm() != null
                && heartBeatAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime() == 40000);

        // Advancing the looper clock by 40 s makes the alarm due; sending its PendingIntent and
        // idling the looper lets the service send the next heartbeat.
        shadowOf(Looper.getMainLooper()).idleFor(40, TimeUnit.SECONDS);
        heartBeatAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("heartbeat sent on the alarm", push.await(16, 5000));
    }

    @Test
    public void anUnansweredHeartbeatClosesTheSocketAndTheRunnerReconnects() throws Exception {
        // A negative interval leaves heartbeats unanswered; after the 10 s timeout and the
        // back-off, a second login must happen within 25 s.
        push.heartbeatInterval = -1;
        connectService();
        await("reconnect after the 10 s heartbeat timeout and the back-off", 25000, () -> push.logins == 2);
        // Broadcast 10009 is the retry status the service sends on its way to reconnecting.
        assertNotNull("retry status broadcast", broadcast(10009));
        await("data state again", 10000, this::connected);
    }

    @Test
    public void resetCommandTakesTheNewIdsAndRestarts() throws Exception {
        connectService();
        // Command 603 carries a new app id and device id as its string-array params; the service
        // restarts and logs in again with 1012.
        Intent intent = new Intent(PushConfig.getInstance(app).getCommandAction());
        intent.putExtra("key.command", 603);
        intent.putExtra("key.command.params", new String[] {"1012", "device-9"});
        // startId 2 follows the service's first start.
        controller.withIntent(intent).startCommand(0, 2);
        await("login with the new app id", 15000, () -> push.logins == 2);
        assertEquals(1012, push.loginAppId);
        assertEquals("device-9", PushConfig.getDeviceId(app));
    }

    @Test
    public void logSwitchAndProxySwitchCommands() throws Exception {
        connectService();
        // Command 604 sets the log switch: "true" stores 1 and "no" stores 0 under
        // key.normal.loggable.
        command(604, "true");
        assertEquals(1, app.getSharedPreferences("sina_push_pref", 0).getInt("key.normal.loggable", -1));
        command(604, "no");
        assertEquals(0, app.getSharedPreferences("sina_push_pref", 0).getInt("key.normal.loggable", -1));

        // Command 607 with 1 turns the proxy on and forces a reconnect; sending the same value
        // again must not cause a third login.
        command(607, "1");
        assertTrue(PushConfig.getInstance(app).getIsProxy());
        await("reconnect after the proxy switch", 15000, () -> push.logins == 2);
        command(607, "1");
        await("data state", 10000, this::connected);
        assertEquals("same proxy setting: no restart", 2, push.logins);
    }

    @Test
    public void failedAuthStopsTheRunnerAndACheckStartsItAgain() throws Exception {
        // With authResult 1 authentication fails; after 1.5 s and an idle looper there has been no
        // login, and only command 605 starts the runner again.
        push.authResult = 1;
        startService();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(connected());
        assertEquals(0, push.logins);

        push.authResult = 0;
        command(605, null);
        await("data state after the check", 10000, this::connected);
    }

    @Test
    public void authAskingForANewRegistrationClearsTheIdAndRegisters() throws Exception {
        PushConfig.getInstance(app).setAid("aid-7");
        // Auth answer 17 asks for a fresh registration: the stored aid is cleared, the device
        // registers once, and the data state is not reached.
        push.authResult = 17;
        startService();
        await("registration", 10000, () -> broadcast(10003) != null);
        assertEquals(1, push.registrations.size());
        assertEquals("", PushConfig.getInstance(app).getAid());
        assertFalse(connected());
    }

    @Test
    public void unreachableGatewayBacksOffAndTheCheckAlarmWakesTheRunner() throws Exception {
        // With the stub stopped every attempt fails, and two retry broadcasts (10009) show the
        // back-off loop is running.
        push.stop();
        startService();
        await("second failed attempt", 10000, () -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getIntExtra("action", 0) == 10009).count() == 2);
        assertFalse(connected());

        push.start();
        // Firing the is-running check alarm by hand wakes the runner early, so it connects within
        // 5 s instead of waiting out the 10 s back-off.
        alarm("com.sina.pushtask.isruning.action.1011").operation.send();
        await("connected before the 10 s back-off ends", 5000, this::connected);
    }

    @Test
    public void stoppingTheServiceClosesTheChannelAndSavesTheSeenIds() throws Exception {
        connectService();
        // handle_by_app 1 hands the push to the app as broadcast 10001, and its id m-1 is recorded
        // as seen.
        push.push("m-1", "{\"mps\":{\"title\":\"t\",\"content\":\"c\",\"display\":\"1\"},\"app-id\":1011,"
                + "\"extra\":{\"handle_by_app\":\"1\"}}", false);
        await("push handed to the app", 5000, () -> broadcast(10001) != null);

        // Destroying the service must close the data socket, cancel the heartbeat alarm and leave
        // the seen id in the pushdata table of sinapush.db.
        controller.destroy();
        service = null;
        await("socket closed", 5000, () -> push.dataConnections() == 0);
        assertNull(heartBeatAlarm());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("sinapush.db").getPath(), null, 0);
        try (Cursor c = db.rawQuery("select msgid from pushdata", null)) {
            assertTrue(c.moveToNext());
            assertEquals("m-1", c.getString(0));
        }
        db.close();
    }

    @Test
    public void theRegistrationFormEndsWithItsClosingBoundary() throws Exception {
        startService();
        await("registration", 10000, () -> broadcast(10003) != null);
        // A multipart form ends with its opening boundary plus two trailing dashes, so after
        // splitting on CRLF the first and last lines must differ only by the dashes.
        String[] lines = push.registerForm.split("\r\n");
        assertEquals(lines[0] + "--", lines[lines.length - 1]);
    }
}
