/*
 * Tests MainClass directly. Its constructor takes a date string, a mode and a voting flag, then
 * fills avaiStart and avaiEnd from the hours, settings and calendar tables and the calendar
 * provider. Dates use "M-D": "a.b" lists every day in a range, "a|b" weekdays plus the first day,
 * and "a,b" single days. Default hours are 9 to 17. Tests change tables through db() before
 * building a MainClass, since its constructor reads them. "bypass" builds a list without working
 * anything out, so cleanUp and voting can be fed hand-made values.
 */
package com.quabetor.whentomeet;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/** The rules the free-time list rests on. */
@RunWith(RobolectricTestRunner.class)
public class MainClassTest {

    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Set when each test instance is created, so every test uses one fixed "tomorrow".
     */
    private final long tomorrow = System.currentTimeMillis() + DAY;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    private static SQLiteDatabase db() {
        // Each call opens a new helper; writes made through it are in place before the next
        // MainClass is built.
        return new MySQLiteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private static List<Integer> days(MainClass list, int field) {
        List<Integer> days = new ArrayList<>();
        // Turns each free-time start into one calendar field, such as the day of the week or of
        // the month.
        for (long start : list.avaiStart) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(start);
            days.add(calendar.get(field));
        }
        return days;
    }

    @Test
    public void dateFormsGiveEveryDayWeekdaysOrSingleDays() {
        String from = Host.day(tomorrow);
        String to = Host.day(tomorrow + 13 * DAY);
        // Fourteen days, tomorrow through tomorrow+13, with no events, give one free time per day.
        assertEquals(14, new MainClass(from + "." + to, 0, false).avaiStart.size());
        List<Integer> weekdays = days(new MainClass(from + "|" + to, 0, false), Calendar.DAY_OF_WEEK);
        // Fourteen days always hold ten weekdays; the first day is kept even on a weekend, which
        // adds one when it is a Saturday or Sunday.
        assertEquals(10 + (weekdays.get(0) == Calendar.SATURDAY || weekdays.get(0) == Calendar.SUNDAY ? 1 : 0),
                weekdays.size());
        // The "," form gives only the listed days, each starting at 9:00, and skips the day
        // between them.
        assertEquals(List.of(Host.at(tomorrow, 9, 0), Host.at(tomorrow + 2 * DAY, 9, 0)),
                new MainClass(from + "," + Host.day(tomorrow + 2 * DAY), 0, false).avaiStart);
    }

    /** The clocks go back in the first week of November in New York, of April in Sydney. */
    @Test
    public void rangesStepByDayAcrossTheClockChange() {
        TimeZone zone = TimeZone.getDefault();
        // Picks the zone so that the tested month is never the current one: New York's November,
        // or Sydney's April during November.
        boolean november = new GregorianCalendar().get(Calendar.MONTH) == Calendar.NOVEMBER;
        TimeZone.setDefault(TimeZone.getTimeZone(november ? "Australia/Sydney" : "America/New_York"));
        try {
            String month = november ? "4-" : "11-";
            MainClass every = new MainClass(month + "1." + month + "10", 0, false);
            // Days 1 to 10 each appear once, even though one of them is 25 hours long.
            assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), days(every, Calendar.DAY_OF_MONTH));
            // Day 1 is always expected, as in the weekday count above; later days count only when
            // they are not weekends.
            List<Integer> weekdays = new ArrayList<>(List.of(1));
            GregorianCalendar day = new GregorianCalendar();
            day.setTimeInMillis(every.avaiStart.get(0));
            for (int date = 2; date <= 10; date++) {
                // Sets each date on the first start's calendar to get its weekday in the changed
                // zone.
                day.set(Calendar.DAY_OF_MONTH, date);
                if (day.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && day.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                    weekdays.add(date);
                }
            }
            assertEquals(weekdays, days(new MainClass(month + "1|" + month + "10", 0, false), Calendar.DAY_OF_MONTH));
        } finally {
            // Restores the default zone so that later tests are unaffected.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void monthBeforeTheCurrentOneIsNextYear() {
        GregorianCalendar now = new GregorianCalendar();
        int month = now.get(Calendar.MONTH) + 1;
        // Worked case: month is 1-based and (month + 10) % 12 is the 0-based index of the previous
        // month. In March that gives index 1, the string "2-15", and next year's February. In
        // January it gives index 11, "12-15", and this year's December.
        GregorianCalendar expected = new GregorianCalendar(now.get(Calendar.YEAR) + (month == 1 ? 0 : 1),
                (month + 10) % 12, 15, 9, 0);
        MainClass list = new MainClass(((month + 10) % 12 + 1) + "-15", 0, false);
        assertEquals(List.of(expected.getTimeInMillis()), list.avaiStart);
    }

    @Test
    public void eachDayTakesItsOwnHours() {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(tomorrow);
        String[] columns = {"Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"};
        // Column index is DAY_OF_WEEK - 1 because Sunday is 1; tomorrow then starts at 10:15,
        // while the following day keeps 9:00.
        db().execSQL("UPDATE hours SET " + columns[calendar.get(Calendar.DAY_OF_WEEK) - 1] + "_start = '10:15'");
        MainClass list = new MainClass(Host.day(tomorrow) + "." + Host.day(tomorrow + DAY), 0, false);
        assertEquals(List.of(Host.at(tomorrow, 10, 15), Host.at(tomorrow + DAY, 9, 0)), list.avaiStart);
    }

    /** Busy events block; free ones only on a notJustBusy calendar; hidden, ignored and all-day don't. */
    @Test
    public void calendarsAndEventsThatBlockTime() {
        long shown = Host.calendar("Shown", 1);
        long hidden = Host.calendar("Hidden", 0);
        long considered = Host.calendar("Considered", 0);
        Host.event(shown, tomorrow, 10, 11, 0);
        Host.event(shown, tomorrow, 12, 13, 1);
        Host.event(hidden, tomorrow, 14, 15, 0);
        Host.event(considered, tomorrow, 16, 17, 0);
        // The consider column takes the calendar id as text, so the hidden but considered
        // calendar's busy 16-17 event blocks time. The hidden calendar's event and the shown
        // calendar's free event do not.
        db().execSQL("UPDATE calendars SET consider = ?", new Object[]{String.valueOf(considered)});
        String date = Host.day(tomorrow) + "." + Host.day(tomorrow);
        MainClass list = new MainClass(date, 0, false);
        // Result: 9-10 and 11-16.
        assertEquals(List.of(Host.at(tomorrow, 9, 0), Host.at(tomorrow, 11, 0)), list.avaiStart);
        assertEquals(List.of(Host.at(tomorrow, 10, 0), Host.at(tomorrow, 16, 0)), list.avaiEnd);

        // notJustBusy makes the shown calendar's free 12-13 event block as well, and ignore drops
        // the considered calendar's 16-17 event, giving 9-10, 11-12 and 13-17.
        db().execSQL("UPDATE calendars SET notJustBusy = ?, ignore = ?", new Object[]{shown + "", considered + ""});
        list = new MainClass(date, 0, false);
        assertEquals(List.of(Host.at(tomorrow, 9, 0), Host.at(tomorrow, 11, 0), Host.at(tomorrow, 13, 0)), list.avaiStart);
        assertEquals(List.of(Host.at(tomorrow, 10, 0), Host.at(tomorrow, 12, 0), Host.at(tomorrow, 17, 0)), list.avaiEnd);
    }

    @Test
    public void paddingWidensEventsAndShortPiecesAreDropped() {
        long work = Host.calendar("Work", 1);
        Host.event(work, tomorrow, 10, 11, 0);
        Host.event(work, tomorrow, 16, 17, 0);
        // Worked case: 15 minutes before and 30 after widen 10-11 to 9:45-11:30 and 16-17 to
        // 15:45-17:30. The 45-minute piece from 9:00 to 9:45 is under the 50-minute minimum and is
        // dropped, leaving 11:30-15:45.
        db().execSQL("UPDATE settings SET paddingBefore = 15, paddingAfter = 30, minimumLength = 50");
        MainClass list = new MainClass(Host.day(tomorrow) + "." + Host.day(tomorrow), 0, false);
        assertEquals(List.of(Host.at(tomorrow, 11, 30)), list.avaiStart);
        assertEquals(List.of(Host.at(tomorrow, 15, 45)), list.avaiEnd);
    }

    @Test
    public void cleanUpMergesOverlapsAndVotingSplitsThem() {
        MainClass list = new MainClass("bypass", 0, false);
        // Unsorted, overlapping values: 120-130 lies inside 100-200, which overlaps 150-300.
        list.avaiStart = new ArrayList<>(List.of(100L, 150L, 120L, 400L));
        list.avaiEnd = new ArrayList<>(List.of(200L, 300L, 130L, 500L));
        list.cleanUp(false);
        // The three overlapping pieces merge into 100-300, and 400-500 stays apart.
        assertEquals(List.of(100L, 400L), list.avaiStart);
        assertEquals(List.of(300L, 500L), list.avaiEnd);

        MainClass vote = new MainClass("bypass", 0, true);
        vote.avaiStart = new ArrayList<>(List.of(100L, 150L));
        vote.avaiEnd = new ArrayList<>(List.of(200L, 300L));
        vote.cleanUp(true);
        // Voting splits the overlap instead: 100-149 and 201-300 lie on either side of 150-200,
        // each ending one unit before the next starts. The shared piece is recorded in my by its
        // end, 200.
        assertEquals(List.of(100L, 201L, 150L), vote.avaiStart);
        assertEquals(List.of(149L, 300L, 200L), vote.avaiEnd);
        assertEquals(List.of(200L), vote.my);
    }

    /** Mode 2 voting: my free time and the window are cut into pieces; the one both cover is mine. */
    @Test
    public void votingReplyJoinsMyFreeTimeToTheWindows() {
        String windows = Host.at(tomorrow, 8, 0) + "|" + Host.at(tomorrow, 12, 0);
        // Mode 2 with voting and the window 8-12, while my free time tomorrow is 9-17. The pieces
        // are 8:00 up to just before 9:00, 9:00-12:00 covered by both and kept in my, and just
        // after 12:00 up to 17:00.
        MainClass list = new MainClass(windows, 2, true);
        list.sort();
        assertEquals(List.of(Host.at(tomorrow, 8, 0), Host.at(tomorrow, 9, 0), Host.at(tomorrow, 12, 0) + 1),
                list.avaiStart);
        assertEquals(List.of(Host.at(tomorrow, 9, 0) - 1, Host.at(tomorrow, 12, 0), Host.at(tomorrow, 17, 0)),
                list.avaiEnd);
        assertEquals(List.of(Host.at(tomorrow, 12, 0)), list.my);
    }
}
