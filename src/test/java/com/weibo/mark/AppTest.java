package com.weibo.mark;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.weibo.e.mark.atmark.R;
import com.weibo.mark.activities.MainActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.HttpStub;
import stub.api.MarkApi;

/** Starts the HTTP stand-in with the mark API for each test; helpers to drive the app as a user. */
public abstract class AppTest {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected HttpStub http;
    protected MarkApi api;

    @Before
    public void startStandIns() throws Exception {
        api = MarkApi.load();
        http = api.routes(new HttpStub(80));
        http.start();
    }

    @After
    public void stopStandIns() {
        http.stop();
    }

    protected void signedInAs(String token) {
        context.getSharedPreferences("weibo_sso_login", Context.MODE_PRIVATE).edit().putString("access_token", token).commit();
    }

    protected MainActivity startMain() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        return c.get();
    }

    /** Runs the main looper until the condition holds (the stand-in answers on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the app's latest toast (ToastHelper's or a plain one). */
    protected static String lastToast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        View v = t.getView();
        return v != null && v.findViewById(R.id.toast_textview) != null ? text(v, R.id.toast_textview) : ShadowToast.getTextOfLatestToast();
    }
}
