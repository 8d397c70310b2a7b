package com.weibo.mark;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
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
        // The app's singletons outlive a test's application: start each test from a fresh install.
        for (Class<?> c : new Class<?>[]{com.weibo.e.mark.storage.MarkDao.class, com.weibo.e.mark.image.ImagePreloader.class}) {
            // The field must be named "instance" in both classes, or this throws
            // NoSuchFieldException before any test runs.
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The image loader's singleton keeps the configuration of the previous application.
        // Destroying it lets the app initialise it again.
        if (com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited()) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
        }
        api = MarkApi.load();
        // A new stub on port 80 for each test, stopped in stopStandIns.
        http = api.routes(new HttpStub(80));
        http.start();
    }

    @After
    public void stopStandIns() {
        http.stop();
    }

    protected void signedInAs(String token) {
        // commit writes synchronously, so the token is stored before the activity reads it. The
        // file and key must match what the app reads.
        context.getSharedPreferences("weibo_sso_login", Context.MODE_PRIVATE).edit().putString("access_token", token).commit();
    }

    protected MainActivity startMain() {
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        return c.get();
    }

    /**
     * Runs the main looper until the condition holds (the stand-in answers on other threads), a frame of
     * clock time at a time (the pull-to-refresh scroller re-posts itself until the clock moves on).
     */
    protected static void waitFor(BooleanSupplier condition) {
        org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The loop gives up after about 1000 frames, roughly 16 s of clock time and 10 s of real
        // waiting.
        for (int frame = 0; !condition.getAsBoolean(); frame++) {
            if (frame > 1000) {
                throw new AssertionError("timed out");
            }
            // At most 200 tasks per frame, so a task that keeps re-posting itself cannot hold the
            // loop. The clock then moves on.
            for (int i = 0; i < 200 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
            try {
                // Real time for the stub's threads to answer before the next check.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** On the explore tab, the entry with this id (what the explore entries and the empty tips send). */
    protected static void openFromExplore(MainActivity main, int id) {
        main.findViewById(R.id.btnExplore).performClick();
        // A bare view that carries only the id. onClick is expected to act on the id alone.
        View open = new View(main);
        open.setId(id);
        main.onClick(open);
    }

    /** Opens the hot list from the explore tab and waits for its first page (six posts and the footer). */
    protected static ListView openHotList(MainActivity main) {
        openFromExplore(main, R.id.exploreBtnOpenHotList);
        waitFor(() -> main.findViewById(R.id.markHotList) != null
                && ((ListView) main.findViewById(R.id.markHotList)).getCount() == 7);
        return main.findViewById(R.id.markHotList);
    }

    /** A finger drag over the view from (x, y0) to (x, y1). */
    protected static void drag(View v, float x, float y0, float y1) {
        // All events share down time t and are stamped 20 ms apart: ten moves, then the up at 240
        // ms.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 240, android.view.MotionEvent.ACTION_UP, x, y1, 0));
    }

    /** Another client calls the API (the stand-in's state changes under the app). */
    protected static String callApi(String pathAndQuery) throws java.io.IOException {
        // A plain http URL goes to port 80, where the stub listens. The whole body is read as
        // UTF-8.
        try (java.io.InputStream in = new java.net.URL("http://api.weibo.cn/atmark/" + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Lets the looper run a few frames. */
    protected static void settle() {
        int[] frames = {0};
        // The counter sits in an array so the lambda can change it. The condition holds on its
        // seventh check, after six frames have run.
        waitFor(() -> frames[0]++ > 5);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the app's latest toast (ToastHelper's or a plain one). */
    protected static String lastToast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        View v = t.getView();
        // A toast with a custom view carries its text in toast_textview. A plain toast's text
        // comes from the shadow.
        return v != null && v.findViewById(R.id.toast_textview) != null ? text(v, R.id.toast_textview) : ShadowToast.getTextOfLatestToast();
    }
}
