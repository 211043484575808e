/*
 * Computes free time slots from the device calendars, either for a set of days or for proposed
 * windows described by a text parameter; in voting it combines them with those windows. The
 * constructor stores the parameter, mode and voting flag and calls reset. reset parses the
 * parameter and reads the stored calendar choices, daily hours and padding settings from a local
 * SQLite database. It then subtracts calendar events from each day's hours and clips or merges
 * what is left. Results sit in the parallel lists avaiStart and avaiEnd, which sort, cleanUp and
 * the caller read and replace. Mode 1 only parses the parameter and reads no calendar.
 */
package com.quabetor.whentomeet;

import android.content.ContentUris;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Instances;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

public class MainClass {
    /**
     * Parallel lists: entry i of avaiStart and entry i of avaiEnd together form one interval in
     * epoch milliseconds, so every add or remove must touch both lists at the same index.
     */
    ArrayList<Long> avaiStart;
    ArrayList<Long> avaiEnd;
    /**
     * Windows taken from the parameter in modes 1 and 2, which cleanUp checks intervals against.
     * In mode 2 with voting, the free intervals are appended here before these lists become
     * avaiStart and avaiEnd.
     */
    ArrayList<Long> avaiStartLimits;
    ArrayList<Long> avaiEndLimits;
    /**
     * Filled only when voting, from the part of the parameter after '+', one epoch value per
     * dot-separated item.
     */
    ArrayList<Long> starred;
    /**
     * my and added are created only when voting, so any code reaching them must keep that check.
     * cleanUp records the end times of split pieces in my, and added starts out as the end times
     * of this device's free intervals.
     */
    ArrayList<Long> my;
    ArrayList<Long> added;
    /**
     * 1 and 2 select the parameter formats handled in reset; any other value takes the day-list
     * path, and 0 also skips the window check in cleanUp.
     */
    int mode;
    boolean voting;
    /**
     * Set by cleanUp when its window check runs; it keeps its previous value when the check is
     * skipped or finds no intervals.
     */
    boolean pass = true;
    private String param;
    /**
     * Day timestamps that intervals are built from, in the order they were parsed; the first and
     * last of them set the range of the event query.
     */
    private ArrayList<Long> dates;
    /**
     * Ids of the calendars whose events are subtracted, held as strings.
     */
    private ArrayList<String> calendars;
    /**
     * Captured once per reset, so every "already past" test in one run uses the same moment.
     */
    private GregorianCalendar now;

    /**
     * The helper is closed right after the settings read, before any event query runs.
     */
    private MySQLiteHelper mySQLiteHelper;
    private SQLiteDatabase sqLiteDatabase;
    /**
     * Comma-separated calendar ids from the first row of the local calendars table. consider
     * admits an id even when it is hidden, ignore excludes an id, and notJustBusy makes every
     * timed event count rather than only busy ones.
     */
    private ArrayList<String> consider;
    private ArrayList<String> ignore;
    private ArrayList<String> notJustBusy;

    /**
     * Column order matches PROJECTION_START_INDEX and PROJECTION_END_INDEX below, so the array and
     * the indices must change together.
     */
    public static final String[] INSTANCE_PROJECTION = new String[] {
        Instances.BEGIN,
        Instances.END
    };
    private static final int PROJECTION_START_INDEX = 0;
    private static final int PROJECTION_END_INDEX = 1;

    /**
     * Runs the whole computation through reset, so a new instance already holds its result.
     */
    @SuppressWarnings("deprecation")
    public MainClass(String param, int mode, boolean voting) {
        this.param = param;
        this.mode = mode;
        this.voting = voting;
        reset();
    }

    /**
     * Rebuilds every result list from param, mode and voting, discarding earlier changes; with
     * "bypass" all the lists are left empty.
     */
    @SuppressWarnings("unchecked")
    public void reset() {
        avaiStart = new ArrayList<>();
        avaiEnd = new ArrayList<>();
        avaiStartLimits = new ArrayList<>();
        avaiEndLimits = new ArrayList<>();
        calendars = new ArrayList<>();
        dates = new ArrayList<>();

        if (voting) {
            starred = new ArrayList<>();
            my = new ArrayList<>();
            added = new ArrayList<>();
        }

        if (!param.equals("bypass")) {
            if (mode == 1) { //hours
                // Mode 1 format is "s1.s2|e1.e2", optionally followed by "+" and dot-separated
                // starred values. Starts and ends pair by position, so ends needs at least as many
                // items as starts. Example: "100.300|200.400" gives the intervals 100–200 and
                // 300–400, in both the result lists and the limit lists.
                String[] times = param.split("\\+");

                String periodStart = times[0].split("\\|")[0];
                String periodEnd = times[0].split("\\|")[1];

                String[] starts = periodStart.split("\\.");
                String[] ends = periodEnd.split("\\.");

                for (int i = 0; i < starts.length; i++) {
                    avaiStart.add(Long.valueOf(starts[i]));
                    avaiEnd.add(Long.valueOf(ends[i]));
                    avaiStartLimits.add(Long.valueOf(starts[i]));
                    avaiEndLimits.add(Long.valueOf(ends[i]));
                }

                // Starred values are read only when a '+' part is present.
                if (voting && times.length > 1) {
                    String[] stars = times[1].split("\\.");
                    for (String star : stars) {
                        starred.add(Long.valueOf(star));
                    }
                }
            } else {//dates/weeks
                if (mode == 2) {
                    // Same format as mode 1, but here the pairs become only limit windows; the
                    // free intervals come from the calendar below.
                    String[] times = param.split("\\+");

                    String periodStart = times[0].split("\\|")[0];
                    String periodEnd = times[0].split("\\|")[1];

                    String[] starts = periodStart.split("\\.");
                    String[] ends = periodEnd.split("\\.");

                    for (int i = 0; i < starts.length; i++) {
                        // A start is kept only when its day of the year differs from the previous
                        // start's, so several windows on one day yield one date. Example: starts
                        // at 9:00 and 14:00 on one day and at 10:00 the next day add two dates,
                        // the first and the third.
                        if (i == 0) {
                            dates.add(Long.valueOf(starts[i]));
                        } else {
                            GregorianCalendar thisDate = new GregorianCalendar();
                            thisDate.setTimeInMillis(Long.valueOf(starts[i]));
                            GregorianCalendar lastDate = new GregorianCalendar();
                            lastDate.setTimeInMillis(Long.valueOf(starts[i - 1]));
                            if (thisDate.get(Calendar.DAY_OF_YEAR) != lastDate.get(Calendar.DAY_OF_YEAR)) {
                                dates.add(Long.valueOf(starts[i]));
                            }
                        }

                        avaiStartLimits.add(Long.valueOf(starts[i]));
                        avaiEndLimits.add(Long.valueOf(ends[i]));
                    }

                    if (voting && times.length > 1) {
                        String[] stars = times[1].split("\\.");
                        for (String star : stars) {
                            starred.add(Long.valueOf(star));
                        }
                    }
                }

                // Only modes other than 1 reach the database and the calendar reads.
                mySQLiteHelper = new MySQLiteHelper(MyApplication.getAppContext());
                sqLiteDatabase = mySQLiteHelper.getWritableDatabase();

                // Only the first row is read, so the table must hold a row or getString throws.
                Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM calendars", null);
                cursor.moveToFirst();

                consider = new ArrayList<>(Arrays.asList(cursor.getString(0).split(",")));
                ignore = new ArrayList<>(Arrays.asList(cursor.getString(1).split(",")));
                notJustBusy = new ArrayList<>(Arrays.asList(cursor.getString(2).split(",")));

                Cursor mCursor = MyApplication.getAppContext().getContentResolver().query(Calendars.CONTENT_URI,
                        CALENDAR_PROJECTION, null, null, null);
                // A calendar is used unless its id is in ignore. An id in consider is taken even
                // when hidden; any other id is taken only when its VISIBLE column reads "1".
                if (mCursor.moveToFirst()) {
                    do {
                        String id = Long.toString(mCursor.getLong(PROJECTION_ID_INDEX));
                        if (!ignore.contains(id)) {
                            if (consider.contains(id)) {
                                calendars.add(id);
                            } else {
                                String visible = mCursor.getString(PROJECTION_VISIBLE_INDEX);
                                if (visible.equals("1")) {
                                    calendars.add(id);
                                }
                            }
                        }
                    } while (mCursor.moveToNext());
                }
                mCursor.close();

                now = new GregorianCalendar();
                if (mode != 2) {
                    // Day formats for modes other than 2: "M-D.M-D" for every day from the first
                    // to the last, "M-D|M-D" for the same range without weekends, or "M-D,M-D,..."
                    // for single days. A month earlier than the current one counts as next year.
                    // In October, "2-14" means February of next year, while "10-3" stays in this
                    // year even if that day has passed.
                    if (param.contains(".")) {
                        String[] datesTemp = param.split("\\.");

                        String[] dateFrom = datesTemp[0].split("-");
                        int year;
                        if (Integer.parseInt(dateFrom[0]) < (now.get(Calendar.MONTH) + 1)) {
                            year = now.get(Calendar.YEAR) + 1;
                        } else {
                            year = now.get(Calendar.YEAR);
                        }
                        GregorianCalendar calendar = new GregorianCalendar(year,
                                Integer.parseInt(dateFrom[0]) - 1, Integer.parseInt(dateFrom[1]));
                        // The first day is always added; the loop below starts at the day after
                        // it.
                        dates.add(calendar.getTimeInMillis());

                        String[] dateTo = datesTemp[1].split("-");
                        if (Integer.parseInt(dateTo[0]) < (now.get(Calendar.MONTH) + 1)) {
                            year = now.get(Calendar.YEAR) + 1;
                        } else {
                            year = now.get(Calendar.YEAR);
                        }
                        GregorianCalendar calendar1 = new GregorianCalendar(year,
                                Integer.parseInt(dateTo[0]) - 1, Integer.parseInt(dateTo[1]));

                        // Steps one calendar day at a time from the first day up to and including
                        // the end date, so a day of 23 or 25 hours at a clock change still lands on
                        // the next midnight.
                        for (calendar.add(Calendar.DATE, 1); calendar.getTimeInMillis() <= calendar1.getTimeInMillis(); calendar.add(Calendar.DATE, 1)) {
                            dates.add(calendar.getTimeInMillis());
                        }
                    } else if (param.contains("|")) {
                        String[] datesTemp = param.split("\\|");

                        String[] dateFrom = datesTemp[0].split("-");
                        int year;
                        if (Integer.parseInt(dateFrom[0]) < (now.get(Calendar.MONTH) + 1)) {
                            year = now.get(Calendar.YEAR) + 1;
                        } else {
                            year = now.get(Calendar.YEAR);
                        }
                        GregorianCalendar calendar = new GregorianCalendar(year,
                                Integer.parseInt(dateFrom[0]) - 1, Integer.parseInt(dateFrom[1]));
                        dates.add(calendar.getTimeInMillis());

                        String[] dateTo = datesTemp[1].split("-");
                        if (Integer.parseInt(dateTo[0]) < (now.get(Calendar.MONTH) + 1)) {
                            year = now.get(Calendar.YEAR) + 1;
                        } else {
                            year = now.get(Calendar.YEAR);
                        }
                        GregorianCalendar calendar1 = new GregorianCalendar(year,
                                Integer.parseInt(dateTo[0]) - 1, Integer.parseInt(dateTo[1]));

                        // Only the days after the first are filtered, so a range that starts on a
                        // weekend still keeps its first day.
                        for (calendar.add(Calendar.DATE, 1); calendar.getTimeInMillis() <= calendar1.getTimeInMillis(); calendar.add(Calendar.DATE, 1)) {
                            if (calendar.get(GregorianCalendar.DAY_OF_WEEK) != GregorianCalendar.SUNDAY
                                    && calendar.get(GregorianCalendar.DAY_OF_WEEK) != GregorianCalendar.SATURDAY) {
                                dates.add(calendar.getTimeInMillis());
                            }
                        }
                    } else {
                        // Each item gets the same year rule and lands at local midnight of its
                        // day, kept in the given order.
                        String[] datesTemp = param.split(",");

                        for (String aDatesTemp : datesTemp) {
                            String[] dateTemp = aDatesTemp.split("-");
                            int year;
                            if (Integer.parseInt(dateTemp[0]) < (now.get(Calendar.MONTH) + 1)) {
                                year = now.get(Calendar.YEAR) + 1;
                            } else {
                                year = now.get(Calendar.YEAR);
                            }
                            GregorianCalendar calendar = new GregorianCalendar(year,
                                    Integer.parseInt(dateTemp[0]) - 1, Integer.parseInt(dateTemp[1]));
                            dates.add(calendar.getTimeInMillis());
                        }
                    }
                }

                cursor.close();
                // The hours row holds each weekday's start and end as "HH:MM" text, Sunday to
                // Saturday. Each start is in an even column from 0 to 12, and its end is in the
                // odd column after it.
                cursor = sqLiteDatabase.rawQuery("SELECT * FROM hours", null);
                cursor.moveToFirst();

                String Su_start = cursor.getString(0);
                String Mo_start = cursor.getString(2);
                String Tu_start = cursor.getString(4);
                String We_start = cursor.getString(6);
                String Th_start = cursor.getString(8);
                String Fr_start = cursor.getString(10);
                String Sa_start = cursor.getString(12);
                String Su_end = cursor.getString(1);
                String Mo_end = cursor.getString(3);
                String Tu_end = cursor.getString(5);
                String We_end = cursor.getString(7);
                String Th_end = cursor.getString(9);
                String Fr_end = cursor.getString(11);
                String Sa_end = cursor.getString(13);

                for (int i = 0; i < dates.size(); i++) {
                    GregorianCalendar calendarTemp = new GregorianCalendar();
                    calendarTemp.setTimeInMillis(dates.get(i));

                    // Saturday is the default, so the one weekday not matched below uses columns
                    // 12 and 13.
                    String[] start = Sa_start.split(":");
                    String[] end = Sa_end.split(":");

                    if (calendarTemp.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY) {
                        start = Su_start.split(":");
                        end = Su_end.split(":");
                    } else if (calendarTemp.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.MONDAY) {
                        start = Mo_start.split(":");
                        end = Mo_end.split(":");
                    } else if (calendarTemp.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.TUESDAY) {
                        start = Tu_start.split(":");
                        end = Tu_end.split(":");
                    } else if (calendarTemp.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.WEDNESDAY) {
                        start = We_start.split(":");
                        end = We_end.split(":");
                    } else if (calendarTemp.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.THURSDAY) {
                        start = Th_start.split(":");
                        end = Th_end.split(":");
                    } else if (calendarTemp.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.FRIDAY) {
                        start = Fr_start.split(":");
                        end = Fr_end.split(":");
                    }

                    // Hour and minute are set on the date's own calendar, which keeps its day.
                    // minuteRound below drops any seconds carried over from a mode 2 window start.
                    calendarTemp.set(GregorianCalendar.HOUR_OF_DAY, Integer.parseInt(start[0]));
                    calendarTemp.set(GregorianCalendar.MINUTE, Integer.parseInt(start[1]));

                    // A start already past is moved to now, so today's interval begins at the
                    // current minute. The end is not moved, so a day already over gets its end
                    // before its start. For example, hours 9:00–17:00 seen at 18:00 give
                    // 18:00–17:00, which the minimum-length filter then removes because its length
                    // is negative.
                    if (calendarTemp.getTimeInMillis() < now.getTimeInMillis()) {
                        avaiStart.add(minuteRound(now.getTimeInMillis()));
                    } else {
                        avaiStart.add(minuteRound(calendarTemp.getTimeInMillis()));
                    }

                    calendarTemp.set(GregorianCalendar.HOUR_OF_DAY, Integer.parseInt(end[0]));
                    calendarTemp.set(GregorianCalendar.MINUTE, Integer.parseInt(end[1]));

                    avaiEnd.add(minuteRound(calendarTemp.getTimeInMillis()));
                }

                cursor.close();
                // Settings columns 1 to 3 hold minutes of padding before events, minutes of
                // padding after events and the minimum slot length. Each is turned into
                // milliseconds, so 15 minutes becomes 900000.
                cursor = sqLiteDatabase.rawQuery("SELECT * FROM settings", null);
                cursor.moveToFirst();

                int paddingBefore = cursor.getInt(1) * 60 * 1000;
                int paddingAfter = cursor.getInt(2) * 60 * 1000;
                int minimumLength = cursor.getInt(3) * 60 * 1000;
                cursor.close();
                mySQLiteHelper.close();

                // The event query spans from the first interval's start to the last interval's
                // end, and events are fetched only inside this span. With no dates, get(0) throws.
                long limitStart = avaiStart.get(0);
                long limitEnd = avaiEnd.get(avaiEnd.size() - 1);

                for (String calendar : calendars) {
                    String selection;
                    String[] selectionArgs;
                    // Calendars in notJustBusy count every timed event; the others count only
                    // events whose availability is 0, the busy value in CalendarContract. Both
                    // selections skip all-day events.
                    if (notJustBusy.contains(calendar)) {
                        selection = "((" + Instances.CALENDAR_ID + " = ?) AND ("
                                + Instances.ALL_DAY + " = ?))";
                        selectionArgs = new String[]{
                                calendar, "0",
                        };
                    } else {
                        selection = "((" + Instances.CALENDAR_ID + " = ?) AND ("
                                + Instances.AVAILABILITY + " = ?) AND ("
                                + Instances.ALL_DAY + " = ?))";
                        selectionArgs = new String[]{
                                calendar, "0", "0",
                        };
                    }
                    String sortOrder = null;

                    // Construct the query with the desired date range.
                    Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
                    ContentUris.appendId(builder, limitStart);
                    ContentUris.appendId(builder, limitEnd);

                    // Submit the query
                    mCursor =
                            MyApplication.getAppContext().getContentResolver().query(
                                    builder.build(),
                                    INSTANCE_PROJECTION,
                                    selection,
                                    selectionArgs,
                                    sortOrder);

                    if (mCursor.moveToFirst()) {
                        do {
                            // Each event is widened by the padding on both sides before it is cut
                            // out of the intervals.
                            long eventStart = mCursor.getLong(PROJECTION_START_INDEX) - paddingBefore;
                            long eventEnd = mCursor.getLong(PROJECTION_END_INDEX) + paddingAfter;

                            // Walking backwards means a removal at i only shifts entries already
                            // handled, and a piece appended at the end is never tested against the
                            // same event again. An event strictly inside splits the interval: with
                            // a padded event 11:45–13:15, the interval 9:00–17:00 becomes
                            // 9:00–11:45 plus an appended 13:15–17:00. An event overlapping the
                            // end cuts the end, one overlapping the start moves the start, and one
                            // covering the interval removes it. An event that only touches a
                            // boundary changes nothing.
                            for (int i = avaiStart.size() - 1; i >= 0; i--) {
                                if (eventStart > avaiStart.get(i) && eventEnd < avaiEnd.get(i)) {
                                    avaiStart.add(eventEnd);
                                    avaiEnd.add(avaiEnd.get(i));
                                    avaiEnd.set(i, eventStart);
                                } else if (eventStart < avaiEnd.get(i) && eventStart > avaiStart.get(i)) {
                                    avaiEnd.set(i, eventStart);
                                } else if (eventEnd < avaiEnd.get(i) && eventEnd > avaiStart.get(i)) {
                                    avaiStart.set(i, eventEnd);
                                } else if (eventStart <= avaiStart.get(i) && eventEnd >= avaiEnd.get(i)) {
                                    avaiStart.remove(i);
                                    avaiEnd.remove(i);
                                }
                            }
                        } while (mCursor.moveToNext());
                    }
                    mCursor.close();
                }

                // Drops each interval shorter than the minimum length, including any whose end
                // lies before its start; with a minimum of 0, an empty interval is kept.
                for (int i = avaiStart.size() - 1; i >= 0; i--) {
                    if (avaiEnd.get(i) - avaiStart.get(i) < minimumLength) {
                        avaiStart.remove(i);
                        avaiEnd.remove(i);
                    }
                }

                // Clips each free interval to the proposed windows. An interval spanning a whole
                // window becomes that window, and one holding only a window's start or end is cut
                // there. Each window is tested against the result left by the previous one, so the
                // part after a window's end first goes on as a new interval, which later windows
                // clip in turn. Intervals lying inside a window stay as they are, and those clear
                // of all windows are dropped, as nobody proposed them.
                if (mode == 2 && !voting) {
                    for (int i = 0; i < avaiStart.size(); i++) {
                        boolean inWindow = false;
                        for (int j = 0; j < avaiStartLimits.size(); j++) {
                            if (avaiStart.get(i) < avaiEndLimits.get(j) && avaiEndLimits.get(j) < avaiEnd.get(i)) {
                                avaiStart.add(avaiEndLimits.get(j));
                                avaiEnd.add(avaiEnd.get(i));
                            }
                            if (avaiStart.get(i) < avaiStartLimits.get(j) &&
                                    avaiEndLimits.get(j) < avaiEnd.get(i)) {
                                avaiStart.set(i, avaiStartLimits.get(j));
                                avaiEnd.set(i, avaiEndLimits.get(j));
                            } else if (avaiStart.get(i) < avaiStartLimits.get(j) &&
                                    avaiStartLimits.get(j) < avaiEnd.get(i)) {
                                avaiStart.set(i, avaiStartLimits.get(j));
                            } else if (avaiStart.get(i) < avaiEndLimits.get(j) &&
                                    avaiEndLimits.get(j) < avaiEnd.get(i)) {
                                avaiEnd.set(i, avaiEndLimits.get(j));
                            }
                            // An interval counts as proposed once, after clipping by window j, it
                            // lies wholly inside some window.
                            inWindow = inWindow || (avaiStartLimits.get(j) <= avaiStart.get(i) && avaiEnd.get(i) <= avaiEndLimits.get(j));
                        }
                        if (!inWindow) {
                            avaiStart.remove(i);
                            avaiEnd.remove(i);
                            // Steps i back so the entry that moved into slot i after the removal
                            // is not skipped.
                            i--;
                        }
                    }
                }

                // This device's free intervals join the proposed windows: their ends go into added
                // first, then they are appended to the limit lists. From then on avaiStart and
                // avaiEnd are the same list objects as the limit lists, until cleanUp replaces
                // them.
                if (mode == 2 && voting) {
                    for (int i = 0; i < avaiStart.size(); i++) {
                        added.add(avaiEnd.get(i));
                    }
                    for (int i = 0; i < avaiStart.size(); i++) {
                        avaiStartLimits.add(avaiStart.get(i));
                        avaiEndLimits.add(avaiEnd.get(i));
                    }
                    avaiStart = avaiStartLimits;
                    avaiEnd = avaiEndLimits;

                    // Repeat the clean-up until the intervals stop changing
                    ArrayList<Long> testAvaiStart;
                    ArrayList<Long> testAvaiEnd;
                    do {
                        // A cleanUp pass compares each interval only with the pieces it has
                        // already collected, so one pass can leave overlaps behind. The loop
                        // compares value snapshots and stops once a pass changes nothing.
                        testAvaiStart = (ArrayList<Long>) avaiStart.clone();
                        testAvaiEnd = (ArrayList<Long>) avaiEnd.clone();
                        cleanUp(true);
                        Log.d("Availability", "PASS");
                    } while (!avaiStart.equals(testAvaiStart) || !avaiEnd.equals(testAvaiEnd));
                }

                // Sorting happens on every path that reaches the calendar step; mode 1 keeps the
                // parsed order.
                sort();
            }
        }
    }

    /**
     * Sorts starts and ends separately, so pairs stay matched only when the intervals do not
     * overlap. For example, 1–5 and 2–3 would come out as 1–3 and 2–5.
     */
    public void sort() {
        Collections.sort(avaiStart);
        Collections.sort(avaiEnd);
    }

    /**
     * Runs one merge pass into fresh lists. Each interval is compared with the intervals already
     * kept; the first matching case handles it and ends the search. Without voting, overlapping
     * intervals merge, so kept 9–12 followed by 11–14 gives 9–14. Contained intervals and exact
     * duplicates are dropped, and intervals that only touch stay apart. With voting, overlaps are
     * instead cut into pieces one millisecond apart, and the end of each shared piece goes into
     * my. special matters only for exact duplicates.
     */
    public void cleanUp(boolean special) {
        ArrayList<Long> newAvaiStart = new ArrayList<>();
        ArrayList<Long> newAvaiEnd = new ArrayList<>();

        for (int i = 0; i < avaiStart.size(); i++) {
            boolean copied = false;

            for (int j = 0; j < newAvaiStart.size(); j++) {
                // Only the first copy of an exact duplicate is kept. When voting, its end goes
                // into my unless my or added already holds it; with special, a held value is added
                // to my once more and one copy of it is removed from added. Because avaiEnd.get(i)
                // is a Long, remove takes the object overload and deletes an equal value, not an
                // index.
                if (avaiStart.get(i) - newAvaiStart.get(j) == 0 && avaiEnd.get(i) - newAvaiEnd.get(j) == 0) {
                    Log.d("Availability", avaiStart.get(i) + " " + newAvaiStart.get(j) + " "
                            + avaiEnd.get(i) + " " + newAvaiEnd.get(j) + " 4");
                    if (voting) {
                        if (!my.contains(avaiEnd.get(i)) && !added.contains(avaiEnd.get(i))) {
                            Log.d("Availability", "Starring " + avaiEnd.get(i));
                            my.add(avaiEnd.get(i));
                        } else if (special) {
                            my.add(avaiEnd.get(i));
                            added.remove(avaiEnd.get(i));
                        }
                    }
                    copied = true;
                    break;
                } else if (avaiStart.get(i) - newAvaiStart.get(j) == 0 && avaiEnd.get(i) >= newAvaiStart.get(j) && avaiEnd.get(i) <= newAvaiEnd.get(j)) {
                    Log.d("Availability", avaiStart.get(i) + " " + newAvaiStart.get(j) + " "
                            + avaiEnd.get(i) + " " + newAvaiEnd.get(j) + " 5");
                    if (voting) {
                        newAvaiStart.add(avaiEnd.get(i));
                        newAvaiEnd.add(newAvaiEnd.get(j));
                        newAvaiEnd.set(j, avaiEnd.get(i) - 1L);
                        if (!my.contains(avaiEnd.get(i) - 1L) && !added.contains(avaiEnd.get(i) - 1L)) {
                            my.add(avaiEnd.get(i) - 1L);
                        }
                    }
                    copied = true;
                    break;
                } else if (avaiEnd.get(i) - newAvaiEnd.get(j) == 0 && avaiStart.get(i) >= newAvaiStart.get(j) && avaiStart.get(i) <= newAvaiEnd.get(j)) {
                    Log.d("Availability", avaiStart.get(i) + " " + newAvaiStart.get(j) + " "
                            + avaiEnd.get(i) + " " + newAvaiEnd.get(j) + " 6");
                    if (voting) {
                        newAvaiStart.add(newAvaiStart.get(j));
                        newAvaiEnd.add(avaiStart.get(i));
                        newAvaiStart.set(j, avaiStart.get(i) + 1L);
                        if (!my.contains(avaiEnd.get(i)) && !added.contains(avaiEnd.get(i))) {
                            my.add(avaiEnd.get(i));
                        }
                    }
                    copied = true;
                    break;
                } else if (avaiStart.get(i) - newAvaiStart.get(j) == 0) {
                    Log.d("Availability", avaiStart.get(i) + " " + newAvaiStart.get(j) + " "
                            + avaiEnd.get(i) + " " + newAvaiEnd.get(j) + " 7");
                    if (voting) {
                        newAvaiStart.add(newAvaiEnd.get(j) + 1L);
                        newAvaiEnd.add(avaiEnd.get(i));
                        if (!my.contains(newAvaiEnd.get(j)) && !added.contains(newAvaiEnd.get(j))) {
                            my.add(newAvaiEnd.get(j));
                        }
                    } else {
                        newAvaiEnd.set(j, avaiEnd.get(i));
                    }
                    copied = true;
                    break;
                } else if (avaiEnd.get(i) - newAvaiEnd.get(j) == 0) {
                    Log.d("Availability", avaiStart.get(i) + " " + newAvaiStart.get(j) + " "
                            + avaiEnd.get(i) + " " + newAvaiEnd.get(j) + " 8");
                    if (voting) {
                        if (added.contains(avaiEnd.get(i))) {
                            added.remove(avaiEnd.get(i));
                            added.add(newAvaiStart.get(j) - 1L);
                        }
                        newAvaiStart.add(avaiStart.get(i));
                        newAvaiEnd.add(newAvaiStart.get(j) - 1L);
                        if (!my.contains(newAvaiStart.get(j) - 1L) && !added.contains(newAvaiStart.get(j) - 1L)) {
                            my.add(newAvaiStart.get(j) - 1L);
                        }
                    } else {
                        newAvaiStart.set(j, avaiStart.get(i));
                    }
                    copied = true;
                    break;
                } else if (avaiStart.get(i) < newAvaiStart.get(j) && avaiEnd.get(i) > newAvaiEnd.get(j)) {
                    Log.d("Availability", avaiStart.get(i) + " " + newAvaiStart.get(j) + " "
                            + avaiEnd.get(i) + " " + newAvaiEnd.get(j) + " 0");
                    if (!voting) {
                        newAvaiStart.set(j, avaiStart.get(i));
                        newAvaiEnd.set(j, avaiEnd.get(i));
                    } else {
                        newAvaiStart.add(avaiStart.get(i));
                        newAvaiEnd.add(newAvaiStart.get(j) - 1L);
                        if (added.contains(avaiEnd.get(i))) {
                            added.add(newAvaiStart.get(j) - 1L);
                        }
                        newAvaiStart.add(newAvaiEnd.get(j) + 1L);
                        newAvaiEnd.add(avaiEnd.get(i));
                        if (!my.contains(newAvaiEnd.get(j)) && !added.contains(newAvaiEnd.get(j))) {
                            my.add(newAvaiEnd.get(j));
                        }
                    }
                    copied = true;
                    break;
                } else if (avaiStart.get(i) > newAvaiStart.get(j) && avaiEnd.get(i) < newAvaiEnd.get(j)) {
                    Log.d("Availability", avaiStart.get(i) + " " + newAvaiStart.get(j) + " "
                            + avaiEnd.get(i) + " " + newAvaiEnd.get(j) + " 1");
                    if (voting) {
                        Long newAvaiStartBackup = newAvaiStart.get(j);
                        Long newAvaiEndBackup = newAvaiEnd.get(j);
                        newAvaiStart.set(j, avaiStart.get(i) + 1L);
                        newAvaiEnd.set(j, avaiEnd.get(i) - 1L);
                        if (!my.contains(avaiEnd.get(i) - 1L) && !added.contains(avaiEnd.get(i) - 1L)) {
                            my.add(avaiEnd.get(i) - 1L);
                        }
                        newAvaiStart.add(newAvaiStartBackup);
                        newAvaiEnd.add(avaiStart.get(i));
                        newAvaiStart.add(avaiEnd.get(i));
                        newAvaiEnd.add(newAvaiEndBackup);
                    }
                    copied = true;
                    break;
                } else if (avaiStart.get(i) > newAvaiStart.get(j) && avaiStart.get(i) < newAvaiEnd.get(j)) {
                    Log.d("Availability", avaiStart.get(i) + " " + newAvaiStart.get(j) + " "
                            + avaiEnd.get(i) + " " + newAvaiEnd.get(j) + " 2");
                    if (!voting) {
                        newAvaiEnd.set(j, avaiEnd.get(i));
                    } else {
                        newAvaiStart.add(newAvaiEnd.get(j) + 1L);
                        newAvaiEnd.add(avaiEnd.get(i));
                        Long newAvaiEndBackup = newAvaiEnd.get(j);
                        newAvaiEnd.set(j, avaiStart.get(i) - 1L);
                        newAvaiStart.add(avaiStart.get(i));
                        newAvaiEnd.add(newAvaiEndBackup);
                        if (!my.contains(newAvaiEndBackup) && !added.contains(newAvaiEndBackup)) {
                            my.add(newAvaiEndBackup);
                        }
                    }
                    copied = true;
                    break;
                } else if (avaiEnd.get(i) > newAvaiStart.get(j) && avaiEnd.get(i) < newAvaiEnd.get(j)) {
                    Log.d("Availability", avaiStart.get(i) + " " + newAvaiStart.get(j) + " "
                            + avaiEnd.get(i) + " " + newAvaiEnd.get(j) + " 3");
                    if (!voting) {
                        newAvaiStart.set(j, avaiStart.get(i));
                    } else {
                        newAvaiStart.add(avaiStart.get(i));
                        newAvaiEnd.add(newAvaiStart.get(j) - 1L);
                        if (added.contains(avaiEnd.get(i))) {
                            added.remove(avaiEnd.get(i));
                            added.add(newAvaiStart.get(j) - 1L);
                        }
                        Long newAvaiStartBackup = newAvaiStart.get(j);
                        newAvaiStart.set(j, avaiEnd.get(i) + 1L);
                        newAvaiStart.add(newAvaiStartBackup);
                        newAvaiEnd.add(avaiEnd.get(i));
                        if (!my.contains(avaiEnd.get(i)) && !added.contains(avaiEnd.get(i))) {
                            my.add(avaiEnd.get(i));
                        }
                    }
                    copied = true;
                    break;
                }
            }

            // An interval that matched no kept one is copied unchanged.
            if (!copied) {
                newAvaiStart.add(avaiStart.get(i));
                newAvaiEnd.add(avaiEnd.get(i));
            }
        }

        avaiStart = newAvaiStart;
        avaiEnd = newAvaiEnd;

        // Outside mode 0 and voting, pass tells whether every merged interval lies inside one
        // limit window. The loop returns at the first interval that does not, leaving pass false;
        // with no intervals, pass keeps its previous value.
        if (mode != 0 && !voting) {
            for (int i = 0; i < avaiStart.size(); i++) {
                pass = false;
                for (int j = 0; j < avaiStartLimits.size(); j++) {
                    if (avaiStartLimits.get(j) <= avaiStart.get(i) && avaiEnd.get(i) <= avaiEndLimits.get(j)) {
                        pass = true;
                        break;
                    }
                }

                if (!pass) {
                    return;
                }
            }
        }
    }

    /**
     * Column order matches PROJECTION_ID_INDEX and PROJECTION_VISIBLE_INDEX below, so the array
     * and the indices must change together.
     */
    public static final String[] CALENDAR_PROJECTION = new String[]{
            Calendars._ID,
            Calendars.VISIBLE,
    };

    // The indices for the projection array above.
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_VISIBLE_INDEX = 1;

    /**
     * Rounds a non-negative epoch time down to the whole minute by long division, so 1000000123456
     * becomes 1000000080000. Math.floor only receives a value that is already whole.
     */
    private long minuteRound(long time) {
        return (long) (Math.floor(time / 60000) * 60000);
    }
}
