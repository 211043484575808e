/*
 * Tests MainActivity's free-time list end to end. Each test first creates a Work and a Home
 * calendar with events tomorrow. It then reaches the activity either through pickTomorrow, which
 * sends a date range through the date page's JavaScript interface, or through reply, which opens
 * it with an ACTION_PICK intent carrying metadata. Helpers read the visible rows, long-press a row
 * to show its buttons and click the latest dialog, and each idles the main looper before
 * assertions. Metadata strings hold the starts joined by ".", then "|", then the ends, optionally
 * followed by "+" and voted end times.
 */
package com.quabetor.whentomeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.messenger.MessengerUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Holds the time returned by calendarsTomorrow, about 24 hours from now; Host.at builds exact
     * clock times on that day from it.
     */
    private long tomorrow;

    /** Tomorrow: Work is busy 10-11 and free 14-15, Home is busy 12-13; hours are 9-17. */
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        tomorrow = Host.calendarsTomorrow();
    }

    /** The date page sends tomorrow as a range, as its button does. */
    private MainActivity pickTomorrow() throws Exception {
        DatePickerActivity picker = Host.start(DatePickerActivity.class, new Intent());
        // Pops the onboarding intent so the next started activity is the one the date choice
        // causes.
        shadowOf(picker).getNextStartedActivity();
        String date = Host.day(tomorrow);
        WebView webView = picker.findViewById(R.id.webview);
        ((WebAppInterface) shadowOf(webView).getJavascriptInterface("Android")).showToast(date + "." + date);
        MainActivity main = Host.start(MainActivity.class, shadowOf(picker).getNextStartedActivity());
        // Lets the purchase check and any other queued AsyncTasks finish before the list is
        // examined.
        Host.afterBackgroundTasks();
        return main;
    }

    /** Messenger opens the app to reply to a thread. */
    private MainActivity reply(String metadata) throws Exception {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Null leaves the extra off entirely, which is the case that leads to the messenger_error
        // dialog.
        if (metadata != null) {
            intent.putExtra(MessengerUtils.EXTRA_METADATA, metadata);
        }
        MainActivity main = Host.start(MainActivity.class, intent);
        Host.afterBackgroundTasks();
        return main;
    }

    private static List<String> rows(MainActivity main) {
        ListView list = main.findViewById(R.id.swipe_list);
        List<String> rows = new ArrayList<>();
        // Walks the ListView's laid-out children, not the adapter, and reads each row's title
        // text.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return rows;
    }

    private static View row(MainActivity main, int position) {
        // Idling first lets the list lay out its latest change, so getChildAt returns the current
        // row.
        Host.idle();
        return ((ListView) main.findViewById(R.id.swipe_list)).getChildAt(position);
    }

    private static void tap(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.swipe_list);
        // The position is also passed as the row id.
        list.performItemClick(row(main, position), position, position);
        Host.idle();
    }

    /** Long-presses the row open and taps one of the buttons behind its front. */
    private static void press(MainActivity main, int position, int button) {
        ListView list = main.findViewById(R.id.swipe_list);
        View row = row(main, position);
        // Calls the long-click listener directly; child 1 of the row, its front, must become
        // INVISIBLE so the buttons behind it can be clicked.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        assertEquals(View.INVISIBLE, ((ViewGroup) row).getChildAt(1).getVisibility());
        row.findViewById(button).performClick();
        Host.idle();
    }

    private static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.idle();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The hours minus the busy events of the calendars, onboarding panel 1 once. */
    @Test
    public void pickedDatesListTheFreeTimes() throws Exception {
        MainActivity main = pickTomorrow();
        // Worked case: hours 9 to 17 minus Work's busy 10-11 and Home's busy 12-13 give 9-10,
        // 11-12 and 13-17. Work's 14-15 event has availability 1, so it does not cut the last
        // piece.
        assertEquals(List.of("9:00 AM to 10:00 AM", "11:00 AM to 12:00 PM", "1:00 PM to 5:00 PM"), rows(main));
        String subtitle = ((TextView) row(main, 2).findViewById(R.id.item_subtitle)).getText().toString();
        // The third row runs from 1:00 to 5:00 PM, so its subtitle starts with a length of 4
        // hours.
        assertTrue(subtitle, subtitle.startsWith("4 hr - "));
        Intent onboarding = shadowOf(main).getNextStartedActivity();
        // The list screen asks for onboarding panel 1.
        assertEquals(1, onboarding.getIntExtra("extra", 0));
        // A second visit to the list starts nothing, so panel 1 appears only once.
        assertNull(shadowOf(pickTomorrow()).getNextStartedActivity());
    }

    /** A date, a start and an end; the new time merges with the one it overlaps. */
    @Test
    public void addedTimeMergesAndBadEndIsRefused() throws Exception {
        MainActivity main = pickTomorrow();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        Host.idle();
        // Adding starts with the date picker fragment; the time dialog only follows once a date is
        // set.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("fragment_date_picker_name"));
        GregorianCalendar day = new GregorianCalendar();
        day.setTimeInMillis(tomorrow);
        main.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        Host.idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("time_dialog"));
        // After a date is set, the first time given is the start; 16:00 is accepted and a set_end
        // toast asks for the end.
        main.onDialogTimeSet(0, 16, 0);
        // The toast is checked only after the looper clock moves on 100 ms, so work posted with a
        // delay has run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(main.getString(R.string.set_end), ShadowToast.getTextOfLatestToast());
        // An end of 18:00 makes 16-18, which overlaps 13-17 and is merged into one row from 1:00
        // to 6:00 PM.
        main.onDialogTimeSet(0, 18, 0);
        Host.idle();
        assertEquals(List.of("9:00 AM to 10:00 AM", "11:00 AM to 12:00 PM", "1:00 PM to 6:00 PM"), rows(main));

        // Second entry: start 8:00 and end 7:00. An end before the start is refused with
        // hours_error, and the list keeps three rows.
        main.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        main.onDialogTimeSet(0, 8, 0);
        main.onDialogTimeSet(0, 7, 0);
        assertEquals(main.getString(R.string.hours_error), ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows(main).size());
    }

    /** Start or End opens the time picker; the keys set the time; start after end is refused. */
    @Test
    public void editedRowTakesThePickedTime() throws Exception {
        MainActivity main = pickTomorrow();
        // Opens the time picker for the first row's end, 10:00.
        press(main, 0, R.id.item_end);
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("time_dialog");
        View keys = picker.getView();
        // Each pair is a keypad row id and a key id from the picker's layout; together these four
        // presses enter the end that the assertion below expects.
        int[][] presses = {
                {com.doomonafireball.betterpickers.R.id.third, com.doomonafireball.betterpickers.R.id.key_right},
                {com.doomonafireball.betterpickers.R.id.first, com.doomonafireball.betterpickers.R.id.key_right},
                {com.doomonafireball.betterpickers.R.id.fourth, com.doomonafireball.betterpickers.R.id.key_middle},
                {com.doomonafireball.betterpickers.R.id.fourth, com.doomonafireball.betterpickers.R.id.key_left}};
        for (int[] key : presses) {
            keys.findViewById(key[0]).findViewById(key[1]).performClick();
        }
        // The set button confirms the entry, so row 0 changes from 9-10 to 9:00-9:30.
        keys.findViewById(com.doomonafireball.betterpickers.R.id.set_button).performClick();
        Host.idle();
        assertEquals("9:00 AM to 9:30 AM", rows(main).get(0));

        press(main, 1, R.id.item_start);
        // A start of 13:00 falls after the row's 12:00 end, so it is refused and the row stays
        // 11-12.
        main.onDialogTimeSet(0, 13, 0);
        assertEquals(main.getString(R.string.hours_error), ShadowToast.getTextOfLatestToast());
        assertEquals("11:00 AM to 12:00 PM", rows(main).get(1));
    }

    /** Remove takes rows away down to the empty state; Reset works them out again. */
    @Test
    public void removeThenReset() throws Exception {
        MainActivity main = pickTomorrow();
        // Always removes the top row; the count drops 2, 1, 0, and then the empty view appears.
        for (int left = 2; left >= 0; left--) {
            press(main, 0, R.id.item_remove);
            assertEquals(left, rows(main).size());
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
        // Reset works the free times out again from the calendars, giving the same three rows.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_reset));
        Host.idle();
        assertEquals(3, rows(main).size());
        assertEquals(View.GONE, main.findViewById(R.id.empty).getVisibility());
    }

    /** Send, the decide panel, then the generator's image goes to Messenger. */
    @Test
    public void sendSharesTheGeneratedImageToMessenger() throws Exception {
        MainActivity main = pickTomorrow();
        // The first Send opens the decide panel and the fab closes it; a second Send followed by
        // Voting chooses the voting flow.
        main.findViewById(R.id.send).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.decide).getVisibility());
        main.findViewById(R.id.fab).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.decide).getVisibility());
        main.findViewById(R.id.send).performClick();
        main.findViewById(R.id.voting).performClick();
        // The image is produced in the background, so the share intent is read only after the
        // queued tasks finish.
        Host.afterBackgroundTasks();

        // The share intent is started for a result, and its target package is checked.
        Intent share = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.orca", share.getPackage());
        String starts = Host.at(tomorrow, 9, 0) + "." + Host.at(tomorrow, 11, 0) + "." + Host.at(tomorrow, 13, 0);
        String ends = Host.at(tomorrow, 10, 0) + "." + Host.at(tomorrow, 12, 0) + "." + Host.at(tomorrow, 17, 0);
        // The metadata lists the three starts, then "|" and the three ends; the trailing "+" has
        // no votes after it.
        assertEquals(starts + "|" + ends + "+", share.getStringExtra(MessengerUtils.EXTRA_METADATA));
        byte[] gif = Files.readAllBytes(new File(main.getExternalCacheDir(), "output.gif").toPath());
        // The GIF header confirms that output.gif was written into the external cache directory.
        assertEquals("GIF89a", new String(gif, 0, 6));
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());

        // The "bypass" extra gives an empty list, so Send with elimination is refused with the
        // no_availabilities toast.
        MainActivity empty = Host.start(MainActivity.class, new Intent().putExtra("extra", "bypass"));
        empty.findViewById(R.id.send).performClick();
        empty.findViewById(R.id.elimination).performClick();
        assertEquals(empty.getString(R.string.no_availabilities), ShadowToast.getTextOfLatestToast());
    }

    /** I'm in clips the free times to the proposed windows and hands the image back. */
    @Test
    public void eliminationReplyClipsAndHandsBack() throws Exception {
        // Two windows, 8:00-9:30 and 10:30-16:00; the free times 9-10, 11-12 and 13-17 are clipped
        // to 9:00-9:30, 11-12 and 13-16.
        String windows = Host.at(tomorrow, 8, 0) + "." + Host.at(tomorrow, 10, 30) + "|"
                + Host.at(tomorrow, 9, 30) + "." + Host.at(tomorrow, 16, 0);
        MainActivity main = reply(windows);
        // The auto dialog offers to fit the free times to the windows, and the positive button
        // accepts.
        assertEquals(main.getString(R.string.auto), dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("9:00 AM to 9:30 AM", "11:00 AM to 12:00 PM", "1:00 PM to 4:00 PM"), rows(main));
        // Replying for elimination asks for onboarding panel 2.
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("extra", 0));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        // While replying, Add shows the caution1 toast.
        assertEquals(main.getString(R.string.caution1), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.send).performClick();
        Host.afterBackgroundTasks();
        // Sending a reply hands the image back: the activity finishes with a result intent instead
        // of starting a share.
        assertTrue(main.isFinishing());
        String sent = shadowOf(main).getResultIntent().getStringExtra(MessengerUtils.EXTRA_METADATA);
        // The result holds the clipped rows' starts, then "|" and their ends, with no vote part.
        assertEquals(Host.at(tomorrow, 9, 0) + "." + Host.at(tomorrow, 11, 0) + "." + Host.at(tomorrow, 13, 0) + "|"
                + Host.at(tomorrow, 9, 30) + "." + Host.at(tomorrow, 12, 0) + "." + Host.at(tomorrow, 16, 0), sent);

        // Two windows within one free time keep both; free time that meets no window goes.
        main = reply(Host.at(tomorrow, 13, 30) + "." + Host.at(tomorrow, 15, 0) + "|"
                + Host.at(tomorrow, 14, 0) + "." + Host.at(tomorrow, 16, 0));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Both windows, 13:30-14:00 and 15:00-16:00, fall inside the free time 13-17 and give two
        // rows; 9-10 and 11-12 meet no window and are dropped.
        assertEquals(List.of("1:30 PM to 2:00 PM", "3:00 PM to 4:00 PM"), rows(main));
    }

    /** No thanks keeps the windows; an edit that leaves them is undone; no metadata is an error. */
    @Test
    public void eliminationReplyKeepsTheWindows() throws Exception {
        // A single window from 8:00 to 9:30, which stays as the only row after No thanks.
        MainActivity main = reply(Host.at(tomorrow, 8, 0) + "|" + Host.at(tomorrow, 9, 30));
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("8:00 AM to 9:30 AM"), rows(main));
        press(main, 0, R.id.item_end);
        // Moving the end to 10:00 would leave the window, so the caution2 toast appears and the
        // row is unchanged.
        main.onDialogTimeSet(0, 10, 0);
        Host.idle();
        assertEquals(main.getString(R.string.caution2), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("8:00 AM to 9:30 AM"), rows(main));

        // Opens a new activity with no metadata; its latest dialog shows messenger_error, and main
        // is used only to look up the string.
        reply(null);
        assertEquals(main.getString(R.string.messenger_error), dialogMessage());
    }

    /** Stars, my star toggled, Appointment needs pro, Split, own rows can't be starred. */
    @Test
    public void votingReplyStarsSplitsAndSendsTheVote() throws Exception {
        long end1 = Host.at(tomorrow, 10, 0);
        long end2 = Host.at(tomorrow, 16, 0);
        // Two rows, 9-10 and 14-16; the "+end1" part carries one existing vote for the 9-10 row.
        MainActivity main = reply(Host.at(tomorrow, 9, 0) + "." + Host.at(tomorrow, 14, 0) + "|" + end1 + "." + end2 + "+" + end1);
        assertEquals(main.getString(R.string.auto_voting), dialogMessage());
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        // The incoming vote shows as one star on row 0.
        assertEquals("1", ((TextView) row(main, 0).findViewById(R.id.stars)).getText().toString());
        // Tapping row 1 adds my own star, so its count becomes 1 and the filled star shows.
        tap(main, 1);
        assertEquals("1", ((TextView) row(main, 1).findViewById(R.id.stars)).getText().toString());
        assertEquals(View.VISIBLE, row(main, 1).findViewById(R.id.star_filled).getVisibility());
        // Without pro, Appointment shows only pro_toast.
        press(main, 0, R.id.item_appointment);
        assertEquals(main.getString(R.string.pro_toast), ShadowToast.getTextOfLatestToast());

        press(main, 1, R.id.item_split);
        // A split at 14:00, the row's own start, is refused. A split at 15:00 turns 14-16 into two
        // rows, the first ending just before 15:00, which shows as 2:59 PM.
        main.onDialogTimeSet(0, 14, 0);
        assertEquals(main.getString(R.string.split_error), ShadowToast.getTextOfLatestToast());
        main.onDialogTimeSet(0, 15, 0);
        Host.idle();
        assertEquals(List.of("9:00 AM to 10:00 AM", "2:00 PM to 2:59 PM", "3:00 PM to 4:00 PM"), rows(main));

        // Adds my own row on 1 January 2030 from 9 to 10; tapping it at position 3 brings
        // star_error, and after the negative button three rows are listed.
        main.onDateSet(null, 2030, 0, 1);
        main.onDialogTimeSet(0, 9, 0);
        main.onDialogTimeSet(0, 10, 0);
        Host.idle();
        tap(main, 3);
        assertEquals(main.getString(R.string.star_error), dialogMessage());
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, rows(main).size());

        main.findViewById(R.id.send).performClick();
        Host.afterBackgroundTasks();
        String sent = shadowOf(main).getResultIntent().getStringExtra(MessengerUtils.EXTRA_METADATA);
        // The vote part carries end1 from the incoming vote and end2 from my star on the 14-16
        // row.
        assertTrue(sent, sent.endsWith("+" + end1 + "." + end2));
    }

    /** Unpaid gets the pro dialog and no purchase; paid gets the calendar insert. */
    @Test
    public void paidPartsNeedThePurchase() throws Exception {
        MainActivity main = pickTomorrow();
        // Clears earlier intents so the null check below concerns only this dialog's button.
        shadowOf(main).clearNextStartedActivities();
        tap(main, 0);
        assertEquals(main.getString(R.string.pro), dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // With nothing owned in billing, the positive button on the pro dialog starts no activity
        // for a result.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // Marks pro as owned before a new activity runs its purchase check.
        Host.billing.setOwned("pro");
        MainActivity paid = pickTomorrow();
        tap(paid, 0);
        // With pro, tapping row 0 starts a calendar insert carrying that row's 9-10 times.
        Intent insert = shadowOf(paid).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(Host.at(tomorrow, 9, 0), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(Host.at(tomorrow, 10, 0), insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    /** Share's button opens the store page. */
    @Test
    public void shareOpensTheStorePage() throws Exception {
        MainActivity main = pickTomorrow();
        shadowOf(main).getNextStartedActivity();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        assertEquals(main.getString(R.string.share), dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is opened through a view intent whose data holds a details?id= query.
        assertTrue(store.getDataString().contains("details?id="));
    }
}
