// Stand-in for the phone's calendar provider (a device service, not rebuilt). It keeps calendars
// and events put in through the ContentResolver in an in-memory SQLite database and answers the
// Calendars and Instances queries from them, the time range and the selection applied.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class CalendarProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT,"
                + " visible INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER,"
                + " dtstart INTEGER, dtend INTEGER, availability INTEGER DEFAULT 0,"
                + " allDay INTEGER DEFAULT 0)");
        // An instance is an event seen through its begin and end.
        db.execSQL("CREATE VIEW instances AS SELECT _id, calendar_id, dtstart AS \"begin\","
                + " dtend AS \"end\", availability, allDay FROM events");
        return true;
    }

    /** content://com.android.calendar/calendars or /events. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(uri.getPathSegments().get(0), null, values));
    }

    /** /calendars, or /instances/when/begin/end: the instances that overlap that range. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (!path.get(0).equals("instances")) {
            return db.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
        }
        String range = "\"begin\" < ? AND \"end\" > ?";
        String[] args = selectionArgs == null ? new String[0] : selectionArgs;
        String[] allArgs = new String[args.length + 2];
        allArgs[0] = path.get(3);
        allArgs[1] = path.get(2);
        System.arraycopy(args, 0, allArgs, 2, args.length);
        return db.query("instances", projection,
                selection == null ? range : range + " AND (" + selection + ")",
                allArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
