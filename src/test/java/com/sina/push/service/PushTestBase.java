/*
 * Base class for push-service tests. Before each test it fakes a connected Wi-Fi network and
 * mounted external storage, clears the log writer's cached instance, gives the app a launcher
 * activity if it has none, and starts the HTTP and push stubs. A subclass calls startService, or
 * connectService, which also waits for the data state, before it uses command, connected or
 * broadcast, because those read the controller and service that startService sets. await runs the
 * main looper between polls, so work posted from other threads can land. stopAll destroys the
 * service only if one was started, then stops both stubs.
 */
package com.sina.push.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.sina.push.model.Command;
import com.sina.push.task.PushServiceStarter;
import com.sina.push.util.LogWriter;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.HttpStub;
import stub.push.PushStub;

/** Starts the HTTP and push stand-ins and the push service from its real start. */
public abstract class PushTestBase {

    protected Application app;
    protected HttpStub http;
    protected PushStub push;
    /**
     * Set only by startService, so both stay null in tests that never start the service.
     */
    protected ServiceController<SinaPushService> controller;
    protected SinaPushService service;

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the device is on Wi-Fi
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Gives the network info the type name WIFI as well as the TYPE_WIFI type, by writing the
        // private field directly.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Makes that info the active network, so connectivity queries through this app's
        // ConnectivityManager see a connected Wi-Fi link.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the log writer keeps the first context it is given: give it this test's
        ReflectionHelpers.setStaticField(LogWriter.class, "instance", null);
        // the app's launcher, which pushes without acts open
        PackageManager pm = app.getPackageManager();
        // Adds a launcher only when the package resolves none, so a launcher declared by the app
        // is left in place; the MAIN plus LAUNCHER filter is what lets getLaunchIntentForPackage
        // find the added one.
        if (pm.getLaunchIntentForPackage(app.getPackageName()) == null) {
            ComponentName launcher = new ComponentName(app.getPackageName(), app.getPackageName() + ".Launcher");
            shadowOf(pm).addActivityIfNotPresent(launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(launcher, filter);
        }
        // The push stub is built on the HTTP stub, and both are started for every test whether or
        // not a service is started later.
        http = new HttpStub(80);
        push = new PushStub(http);
        push.start();
        http.start();
    }

    @After
    public void stopAll() {
        // Skips the destroy in tests that never reached startService.
        if (controller != null && service != null) {
            controller.destroy();
        }
        push.stop();
        http.stop();
    }

    /** checkAndStart → the delayed start → SinaPushService started with the intent it sent. */
    protected SinaPushService startService() {
        PushServiceStarter.checkAndStart(app);
        // Advances the main looper's clock by three seconds so the start that checkAndStart
        // scheduled runs; the shadow application records the requested service intent instead of
        // creating the service.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Intent started = shadowOf(app).getNextStartedService();
        // Creates the service from exactly that recorded intent and delivers it with start id 1;
        // later commands use start id 2.
        controller = Robolectric.buildService(SinaPushService.class, started).create().startCommand(0, 1);
        service = controller.get();
        return service;
    }

    protected void connectService() throws Exception {
        startService();
        // Polls for at most 10 seconds of wall-clock time until the state query reports the data
        // state.
        await("data state", 10000, this::connected);
    }

    /** Sends a command as an intent to the running service. */
    protected void command(int code, String param) {
        // A command is an intent with this app's command action, carrying the code and parameter
        // as extras.
        Intent intent = new Intent(com.sina.push.util.PushConfig.getInstance(app).getCommandAction());
        intent.putExtra("key.command", code);
        intent.putExtra("key.command.param", param);
        controller.withIntent(intent).startCommand(0, 2);
    }

    /** The channel's state query (611): true when the connection is in its data state. */
    protected boolean connected() {
        Command query = new Command();
        query.cmdCode = 611;
        // The router fills query.param during send. Only "1" counts as connected; any other value,
        // including null, gives false.
        service.messageRouter.send(query);
        return "1".equals(query.param);
    }

    protected Intent broadcast(int action) {
        // Defaults the app id to 1011.
        return broadcast("1011", action);
    }

    protected Intent broadcast(String appId, int action) {
        // Returns the first recorded broadcast, in send order, whose action ends in the app id and
        // whose "action" extra matches. A missing extra reads as 0, so asking for action 0 also
        // matches intents without one. Returns null when none matches.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (("com.sina.push.msg.broadcast." + appId).equals(intent.getAction())
                    && intent.getIntExtra("action", 0) == action) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the main looper and polls until the condition holds, failing after the timeout. */
    protected static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
        // The timeout is in real milliseconds, unlike idleFor in startService, which moves only
        // the looper's clock.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.call()) {
                    return;
                }
            } catch (java.util.ConcurrentModificationException e) {
                // a background thread was recording a broadcast: look again
            }
            // Waits 25 ms between polls so other threads can make progress; a 10000 ms timeout
            // allows about 400 polls.
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
