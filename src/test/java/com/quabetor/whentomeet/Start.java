package com.quabetor.whentomeet;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone would, under Robolectric: the host's services come up with two
 * calendars and a few events tomorrow, then the launcher activity opens. Prints what the screen
 * shows and saves a screenshot to target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host.setUp();
        Host.calendarsTomorrow();

        Activity activity = Host.start(DatePickerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Host.afterBackgroundTasks();

        ActionBar actionBar = activity.getActionBar();
        String[] entries = activity.getResources().getStringArray(R.array.action_list);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (int i = 0; i < entries.length; i++) {
            System.out.println((i == actionBar.getSelectedNavigationIndex() ? " [x] " : " [ ] ") + entries[i]);
        }
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Ad banner shown: " + (activity.findViewById(R.id.ad).getVisibility() == View.VISIBLE));
        Intent next = shadowOf(activity).peekNextStartedActivity();
        System.out.println("Opened over it: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
