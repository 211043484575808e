/*
 * Drives the settings screens under Robolectric and reads back through Host.stored what each
 * screen saves: calendar choices sent over the page's JavaScript bridge, per-day working hours,
 * the theme, and the timing bars and boxes. Tests act on views or call activity callbacks
 * directly, then check the stored values and what the views show. The calendar test then builds a
 * MainClass, whose free slots must reflect the saved ignore list.
 */
package com.quabetor.whentomeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** The page gets every calendar; its choices are saved and used by the next list. */
    @Test
    public void calendarChoicesAreSavedAndUsed() throws Exception {
        long tomorrow = System.currentTimeMillis() + 24 * 3600 * 1000L;
        long work = Host.calendar("Work", 1);
        long home = Host.calendar("Home & Garden", 1);
        // Work is busy 14:00–15:00 and Home 12:00–13:00 tomorrow.
        Host.event(work, tomorrow, 14, 15, 1);
        Host.event(home, tomorrow, 12, 13, 0);
        CalendarsActivity activity = Host.start(CalendarsActivity.class, new Intent());
        WebView webView = activity.findViewById(R.id.webview);
        // Each calendar is sent as id~name~a1~~, with the name form-encoded (Home & Garden becomes
        // Home+%26+Garden) and Home listed before Work.
        assertEquals("file:///android_asset/9.html?param=" + home + "~Home+%26+Garden~a1~~" + work + "~Work~a1~~",
                shadowOf(webView).getLastLoadedUrl());

        // showToast is called here as the page's script would call the bridge named Android.
        WebAppInterface page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        page.showToast("a" + home + "=i");
        page.showToast("b" + work + "=1");
        assertEquals("1", Host.stored("settings", "updateEditText"));
        // ignore holds calendar ids joined by commas.
        List<String> ignored = Arrays.asList(Host.stored("calendars", "ignore").split(","));
        assertTrue(ignored.contains(String.valueOf(home)));

        // Tomorrow to tomorrow: the default 9:00–17:00 minus Work's 14:00–15:00 leaves 9:00–14:00
        // and 15:00–17:00, paired by index across avaiStart and avaiEnd; Home's 12:00 event is
        // ignored and opens no gap.
        MainClass list = new MainClass(Host.day(tomorrow) + "." + Host.day(tomorrow), 0, false);
        assertEquals(List.of(Host.at(tomorrow, 9, 0), Host.at(tomorrow, 15, 0)), list.avaiStart);
        assertEquals(List.of(Host.at(tomorrow, 14, 0), Host.at(tomorrow, 17, 0)), list.avaiEnd);
    }

    /** A picked time is saved; a start not before the end is refused; copy to all. */
    @Test
    public void hoursAreSavedCheckedAndCopied() {
        HoursActivity activity = Host.start(HoursActivity.class, new Intent());
        Button monStart = activity.findViewById(R.id.button_Mo_start);
        // The stored 24-hour value 9:00 shows as 9:00 AM.
        assertEquals("9:00 AM", monStart.getText().toString());
        monStart.performClick();
        Host.idle();
        // The test then calls onDialogTimeSet itself instead of tapping the picker.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("time_dialog"));
        activity.onDialogTimeSet(0, 8, 30);
        assertEquals("8:30", Host.stored("hours", "Mo_start"));
        assertEquals("8:30 AM", monStart.getText().toString());

        activity.findViewById(R.id.button_Mo_end).performClick();
        // An end equal to the 8:30 start is refused with the hours_error toast, and 17:00 stays
        // stored.
        activity.onDialogTimeSet(0, 8, 30);
        assertEquals(activity.getString(R.string.hours_error), ShadowToast.getTextOfLatestToast());
        assertEquals("17:00", Host.stored("hours", "Mo_end"));

        activity.findViewById(R.id.button_Mo).performClick();
        // Confirming copies Monday's 8:30–17:00 to the other days, checked here on Saturday.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("8:30", Host.stored("hours", "Sa_start"));
        assertEquals("17:00", Host.stored("hours", "Sa_end"));

        // The phone turns while the picker is open; the time still goes to the tapped button.
        ActivityController<HoursActivity> turned = Robolectric.buildActivity(HoursActivity.class).setup();
        turned.get().findViewById(R.id.button_Tu_end).performClick();
        Host.idle();
        // recreate replaces the activity, so turned.get() below is a new instance that never
        // received the click.
        turned.recreate();
        // Hour 18 is stored as 18:00 and shown as 6:00 PM.
        turned.get().onDialogTimeSet(0, 18, 0);
        assertEquals("18:00", Host.stored("hours", "Tu_end"));
        assertEquals("6:00 PM", ((Button) turned.get().findViewById(R.id.button_Tu_end)).getText().toString());
    }

    /** A theme is saved and highlighted; Credits opens its link. */
    @Test
    public void themeIsSavedAndHighlighted() {
        ThemesActivity activity = Host.start(ThemesActivity.class, new Intent());
        activity.findViewById(R.id.t5).performClick();
        assertEquals("5", Host.stored("flags", "flag3"));
        // The chosen theme is drawn fully opaque (255), the others at half (128).
        assertEquals(255, activity.findViewById(R.id.t5).getBackground().getAlpha());
        assertEquals(128, activity.findViewById(R.id.t1).getBackground().getAlpha());
        activity.findViewById(R.id.credits).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** The seekbars save minutes, enabled only when paid; the boxes save their flags. */
    @Test
    public void timingIsSavedAndPaidOnly() throws Exception {
        TimingActivity activity = Host.start(TimingActivity.class, new Intent());
        Host.afterBackgroundTasks();
        SeekBar before = activity.findViewById(R.id.padding_before_seekbar);
        assertFalse(before.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.get_pro).getVisibility());
        // Progress set from code is saved even while the bar is disabled; progress 3 here stores
        // 15 minutes, yet progress 2 on the minimum-length bar stores 20, so the two bars use
        // different scales.
        before.setProgress(3);
        ((SeekBar) activity.findViewById(R.id.minimum_length_seekbar)).setProgress(2);
        assertEquals("15", Host.stored("settings", "paddingBefore"));
        assertEquals("20", Host.stored("settings", "minimumLength"));
        assertEquals("15 minutes", ((TextView) activity.findViewById(R.id.padding_before_meter)).getText().toString());

        CheckBox today = activity.findViewById(R.id.checkbox_today);
        // Today starts checked, so the click saves flag1 as 0; the British click saves flag2 as 1.
        assertTrue(today.isChecked());
        today.performClick();
        activity.findViewById(R.id.checkbox_british).performClick();
        assertEquals("0", Host.stored("flags", "flag1"));
        assertEquals("1", Host.stored("flags", "flag2"));

        // From now on the billing stub reports pro as purchased, so a newly started screen unlocks
        // the bars.
        Host.billing.setOwned("pro");
        TimingActivity paid = Host.start(TimingActivity.class, new Intent());
        Host.afterBackgroundTasks();
        assertTrue(paid.findViewById(R.id.padding_before_seekbar).isEnabled());
        assertEquals(View.GONE, paid.findViewById(R.id.get_pro).getVisibility());
    }
}
