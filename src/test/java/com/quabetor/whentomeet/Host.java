package com.quabetor.whentomeet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProvider;
import com.android.vending.billing.BillingService;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import generator.GeneratorServer;

import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of a start under Robolectric, done as a phone and its services would: binds the
 * billing stand-in, registers the calendar stand-in, starts the generator stand-in on a free
 * loopback port and points the generator setting at it.
 */
public class Host {

    static BillingService billing;
    private static HttpServer generator;

    static void setUp() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        billing = new BillingService();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), billing);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        if (generator == null) {
            generator = GeneratorServer.start(0);
        }
        System.setProperty("generator.url",
                "http://127.0.0.1:" + generator.getAddress().getPort() + "/meetcloud/generate.php");
    }

    static long calendar(String name, int visible) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.VISIBLE, visible);
        Uri uri = resolver().insert(CalendarContract.Calendars.CONTENT_URI, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** Tomorrow, when Work is busy 10-11 and free 14-15 and Home is busy 12-13. */
    static long calendarsTomorrow() {
        long tomorrow = System.currentTimeMillis() + 24 * 3600 * 1000L;
        long work = calendar("Work", 1);
        long home = calendar("Home", 1);
        event(work, tomorrow, 10, 11, 0);
        event(work, tomorrow, 14, 15, 1);
        event(home, tomorrow, 12, 13, 0);
        return tomorrow;
    }

    /** A timed event at those hours (24-hour) of the day given in milliseconds. */
    static void event(long calendarId, long day, int from, int to, int availability) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.DTSTART, at(day, from, 0));
        values.put(CalendarContract.Events.DTEND, at(day, to, 0));
        values.put(CalendarContract.Events.AVAILABILITY, availability);
        values.put(CalendarContract.Events.ALL_DAY, 0);
        resolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /** The "M-D" form the date pages send. */
    static String day(long time) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(time);
        return (calendar.get(GregorianCalendar.MONTH) + 1) + "-" + calendar.get(GregorianCalendar.DAY_OF_MONTH);
    }

    static long at(long day, int hour, int minute) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(day);
        calendar.set(GregorianCalendar.HOUR_OF_DAY, hour);
        calendar.set(GregorianCalendar.MINUTE, minute);
        calendar.set(GregorianCalendar.SECOND, 0);
        calendar.set(GregorianCalendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Starts the activity as the app would and lets its purchase check and pending work run. */
    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value of one column of a table's single row, as the app stores it. */
    static String stored(String table, String column) {
        Cursor cursor = new MySQLiteHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM " + table, null);
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    /** Waits until the app's queued AsyncTasks (purchase checks, image downloads) are done. */
    static void afterBackgroundTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        while (!done.await(20, TimeUnit.MILLISECONDS)) {
            idle();
        }
        idle();
    }
}
