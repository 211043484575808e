/*
 * Drives DatePickerActivity and OnboardingActivity through Robolectric, with Host.setUp run before
 * each test so billing, the calendar provider and the generator setting are in place. Host.start
 * builds each activity and drains the main looper, and tests then read started intents off the
 * activity's shadow. Several tests first pop the onboarding intent so that the next started
 * activity is the one their own action caused. The first test launches twice, checking that
 * onboarding appears only on the first launch and that the chosen page, kept in the app's
 * database, comes back on the second.
 */
package com.quabetor.whentomeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DatePickerActivityTest {

    /**
     * Gives the activity the same action and category as a launch from the home screen.
     */
    private final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** Onboarding once, the list's pages, the choice remembered, the ad for an unpaid user. */
    @Test
    public void launchShowsOnboardingOnceAndRemembersThePage() throws Exception {
        DatePickerActivity first = Host.start(DatePickerActivity.class, launcher);
        Intent onboarding = shadowOf(first).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());
        // The "extra" value picks the onboarding panel; the list screen's panel is 0 here, and the
        // last test passes 2 to show ob_elimination alone.
        assertEquals(0, onboarding.getIntExtra("extra", 0));
        // Three navigation items; selecting index 2 below loads 2.html, so the item index matches
        // the asset page number.
        assertEquals(3, first.getActionBar().getNavigationItemCount());
        WebView webView = first.findViewById(R.id.webview);
        assertEquals("file:///android_asset/0.html", shadowOf(webView).getLastLoadedUrl());
        // The ad is checked only after the queued AsyncTasks have run, since the purchase check
        // runs on them; billing owns nothing here, so the ad is visible.
        Host.afterBackgroundTasks();
        assertEquals(View.VISIBLE, first.findViewById(R.id.ad).getVisibility());

        first.getActionBar().setSelectedNavigationItem(2);
        // Lets the navigation listener run on the main looper before the loaded URL and stored
        // mode are read.
        Host.idle();
        assertEquals("file:///android_asset/2.html", shadowOf(webView).getLastLoadedUrl());
        // The mode is stored as text, so the selected index 2 reads back as "2".
        assertEquals("2", Host.stored("settings", "savedMode"));

        DatePickerActivity second = Host.start(DatePickerActivity.class, launcher);
        // Null means the second launch started nothing, so onboarding was not repeated.
        assertNull(shadowOf(second).getNextStartedActivity());
        assertEquals(2, second.getActionBar().getSelectedNavigationIndex());
        assertEquals("file:///android_asset/2.html",
                shadowOf((WebView) second.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** From scratch opens an empty list. */
    @Test
    public void scratchOpensAnEmptyList() {
        DatePickerActivity activity = Host.start(DatePickerActivity.class, launcher);
        // Discards the onboarding intent so the next one read is the one the scratch item starts.
        shadowOf(activity).getNextStartedActivity();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_scratch));
        // The intent the menu item started is handed to Host.start, so MainActivity gets exactly
        // the extras the picker sent.
        MainActivity main = Host.start(MainActivity.class, shadowOf(activity).getNextStartedActivity());
        assertEquals(0, ((ListView) main.findViewById(R.id.swipe_list)).getAdapter().getCount());
        // With no rows in the adapter, the empty view is the one shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
    }

    /** About's button opens the developer link. */
    @Test
    public void aboutOpensTheDeveloperLink() {
        DatePickerActivity activity = Host.start(DatePickerActivity.class, launcher);
        shadowOf(activity).getNextStartedActivity();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        // The About item's dialog is the most recently shown one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.about), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the button click queued on the main looper before the started intent is
        // read.
        Host.idle();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://developer.example/", link.getDataString());
    }

    /** An onboarding panel shows alone and OK closes it. */
    @Test
    public void onboardingShowsOnePanel() {
        // Starts onboarding directly with panel 2 instead of going through the launcher.
        OnboardingActivity activity = Host.start(OnboardingActivity.class,
                new Intent().putExtra("extra", 2));
        assertEquals(View.GONE, activity.findViewById(R.id.ob_date_picker).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ob_main).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ob_elimination).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ob_voting).getVisibility());
        activity.findViewById(R.id.ok).performClick();
        // OK ends the activity, so it reports itself as finishing.
        assertTrue(activity.isFinishing());
    }
}
