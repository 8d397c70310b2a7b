/*
 * Covers data moving both ways on a connected push channel: business and wesync uploads sent as
 * commands carrying byte arrays, and close-wait and action frames sent by the server. It also
 * checks that the statistics log is written only while the log switch is on. Each test connects
 * first and then waits on the stub for client frames by their numeric code.
 */
package com.sina.push.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.sina.push.model.ControlInfo;
import com.sina.push.model.WesyncData;
import com.sina.push.util.Md5Util;
import com.sina.push.util.PushConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.push.PushStub;
import stub.push.PushStub.Body;

@RunWith(RobolectricTestRunner.class)
public class PushDataTest extends PushTestBase {

    /**
     * Sends a command intent whose payload is a raw byte array under key.command.byteArray,
     * delivered as start id 3.
     */
    private void upload(int code, byte[] data) {
        Intent intent = new Intent(PushConfig.getInstance(app).getCommandAction());
        intent.putExtra("key.command", code);
        intent.putExtra("key.command.byteArray", data);
        controller.withIntent(intent).startCommand(0, 3);
    }

    @Test
    public void businessDataGoesUpOnceTheChannelIsConnected() throws Exception {
        connectService();
        upload(613, "order=42".getBytes());
        // Code 31 is the business upload frame, and its raw body must be exactly the bytes given
        // to command 613.
        assertArrayEquals("order=42".getBytes(), push.await(31, 10000).reader().raw());
    }

    @Test
    public void anUploadThatCannotBeSentIsReportedToTheApp() throws Exception {
        connectService();
        upload(613, "first".getBytes());
        push.await(31, 10000);
        // the device is told to wait 5 s before it closes; meanwhile the server goes away
        push.send(0x14, new Body().num(0, 1).num(5, 2).num(1, 2).bytes());
        Thread.sleep(1000);
        // Dropping the stub's connections during that wait leaves no usable channel, so the second
        // upload cannot go out and broadcast 10010 reports it.
        push.resetConnections();
        Thread.sleep(300);
        upload(613, "second".getBytes());
        await("upload error broadcast", 5000, () -> broadcast(10010) != null);
    }

    @Test
    public void wesyncDataGoesUpAndComesDown() throws Exception {
        // Wesync traffic uses app id 1004, and the downlink broadcast is addressed to that id.
        PushConfig.getInstance(app).setAppId("1004");
        connectService();
        upload(608, "sync-up".getBytes());
        PushStub.Reader up = push.await(25, 10000).reader();
        // The wesync upload frame (25) opens with a string beginning with mpc, followed by the raw
        // bytes.
        assertTrue(up.str().startsWith("mpc"));
        assertArrayEquals("sync-up".getBytes(), up.raw());

        // Frame 0x18 carries the downlink bytes and a log string; the app receives them as a
        // WesyncData in broadcast 10005.
        push.send(0x18, new Body().raw("sync-down".getBytes(), true).str("log-1").bytes());
        await("wesync broadcast", 5000, () -> broadcast("1004", 10005) != null);
        WesyncData down = broadcast("1004", 10005).getParcelableExtra("KEY_MSG_WESYNC_DATA");
        assertArrayEquals("sync-down".getBytes(), down.data);
    }

    @Test
    public void serverActionsAreAckedOrHandedToTheApp() throws Exception {
        connectService();
        // An action of type 1 and value 1 is handled by the SDK itself: it sets
        // key.command.loggable to 1 and acks with code 28, echoing type and value plus a third
        // field of 0.
        push.send(0x1b, new Body().num(1, 2).num(1, 2).bytes());
        PushStub.Reader ack = push.await(28, 5000).reader();
        assertEquals(1, ack.num(2));
        assertEquals(1, ack.num(2));
        assertEquals("taken", 0, ack.num(2));
        assertEquals(1, app.getSharedPreferences("sina_push_pref", 0).getInt("key.command.loggable", -1));

        // Type 200 is not taken by the SDK, so it is passed to the app as a ControlInfo in
        // broadcast 10004.
        push.send(0x1b, new Body().num(200, 2).num(5, 2).bytes());
        await("control broadcast", 5000, () -> broadcast(10004) != null);
        ControlInfo control = broadcast(10004).getParcelableExtra("KEY_MSG_COMMAND_INFO");
        assertEquals(200, control.type);
        assertEquals(5, control.value);
    }

    @Test
    public void closeWaitDisconnectsWaitsAndReconnects() throws Exception {
        connectService();
        // A close-wait of 1 s: the socket drops, then the runner logs in a second time and reaches
        // the data state.
        push.send(0x14, new Body().num(0, 1).num(1, 2).num(1, 2).bytes());
        await("disconnected", 5000, () -> push.dataConnections() == 0);
        await("reconnected", 10000, () -> push.logins == 2 && connected());
    }

    @Test
    public void theStatisticsLogIsWrittenOnlyWhileItsSwitchIsOn() throws Exception {
        // The log lives under external storage, in a directory named by the MD5 of the app id
        // 1011.
        File log = new File(Environment.getExternalStorageDirectory(),
                "sina/weibo/.log/" + Md5Util.md5("1011") + "/mps_push_log.txt");
        connectService();
        push.push("l-1", "{}", false);
        Thread.sleep(300);
        // The 300 ms pause gives the service time to write if it were going to.
        assertTrue("switch off: nothing written", !log.exists());

        command(604, "true");
        push.push("l-2", "{}", false);
        await("log written", 5000, () -> log.exists() && log.length() > 0);
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("{\"mpskey\":\"weibo://mps.example/"));

        command(604, "false");
        Thread.sleep(300);
        // The size is taken once the switch is off, so a later push must leave the file exactly as
        // long.
        long size = log.length();
        push.push("l-3", "{}", false);
        Thread.sleep(300);
        assertEquals(size, log.length());
    }
}
