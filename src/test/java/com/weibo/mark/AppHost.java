/*
 * Runs the app's launcher activity under Robolectric in native graphics mode, against the HTTP
 * stub loaded with the mark API routes. It prints the text of every shown TextView on the first
 * screen and saves a PNG rendering of the window's decor view. The finally block stops the stub
 * even when starting the activity throws.
 */
package com.weibo.mark;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weibo.mark.activities.WelcomeActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.HttpStub;
import stub.api.MarkApi;

/**
 * The app's host (README: start command): brings up the stand-ins, runs the launcher activity under
 * Robolectric, prints the visible texts of its first screen and draws it to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void run() throws Exception {
        HttpStub http = MarkApi.load().routes(new HttpStub(80));
        http.start();
        try {
            Activity launcher = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            View root = launcher.getWindow().getDecorView();
            System.out.println("First screen (" + launcher.getClass().getSimpleName() + "):");
            printTexts(root);
            try {
                // The bitmap takes the laid-out decor view's size. Any failure while drawing or
                // writing only prints a message, so the run still passes with the texts printed.
                Bitmap png = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(png));
                try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
                    png.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Drawn to target/first-screen.png");
            } catch (Throwable e) {
                System.out.println("No PNG (native graphics unavailable here): " + e);
            }
        } finally {
            http.stop();
        }
    }

    /**
     * Walks the view tree depth first and prints each TextView whose isShown is true, which skips
     * views that are hidden themselves or sit inside a hidden parent.
     */
    private static void printTexts(View v) {
        if (v instanceof TextView && v.isShown()) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
