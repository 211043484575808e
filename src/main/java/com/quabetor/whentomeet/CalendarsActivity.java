/*
 * Lets the user choose, on a bundled web page, how each device calendar is treated, and keeps
 * those choices in the calendars table of the local database. onCreate reads three comma-separated
 * ID lists from the first row of that table. It then queries the device calendars and passes each
 * one's ID, name and current setting to the page in the URL. The page reports every change through
 * the "Android" JavaScript bridge. passToast updates the lists, writes all three back to the table
 * and sets the updateEditText flag in settings. The lists are filled in onCreate before the page
 * loads and are then shared with the bridge callback.
 */
package com.quabetor.whentomeet;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

public class CalendarsActivity extends Activity {

    private MySQLiteHelper mySQLiteHelper;
    private SQLiteDatabase sqLiteDatabase;

    final Context thisContext = this;
    /**
     * Calendar IDs kept as strings, matching the comma-separated text stored in the database and
     * the IDs the page sends back.
     */
    ArrayList<String> consider;
    ArrayList<String> ignore;
    ArrayList<String> notJustBusy;

    /**
     * Only the ID and display name are fetched; the two index constants below must follow this
     * order.
     */
    public static final String[] CALENDAR_PROJECTION = new String[]{
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME          // 1
    };

    // The indices for the projection array above.
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendars);

        mySQLiteHelper = new MySQLiteHelper(this);
        sqLiteDatabase = mySQLiteHelper.getWritableDatabase();

        final WebView myWebView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Each call from the page carries one change, which is applied to the in-memory lists and
        // then saved in full.
        myWebView.addJavascriptInterface(new WebAppInterface(this) {
            @Override
            public void passToast (String toastString) {
                // Manage the consider, ignore, notJustBusy

                // Process the incoming string
                String[] toastArray = toastString.split("=");
                // The first character is the message type and the text up to "=" after it is the
                // calendar ID, so "a42=c" gives type "a", ID "42" and value "c".
                String type = toastString.substring(0,1);
                String id = toastArray[0].substring(1);
                String val = toastArray[1];

                // Make the necessary changes to lists
                if (type.equals("a")) {
                    // Type "a" moves the calendar into one state: "a" takes it out of both lists,
                    // "c" puts it only in consider and "i" puts it only in ignore; the contains
                    // checks keep each ID at most once.
                    switch (val.charAt(0)) {
                        case 'a':
                            if (consider.contains(id)) {
                                consider.remove(id);
                            }
                            if (ignore.contains(id)) {
                                ignore.remove(id);
                            }
                            break;
                        case 'c':
                            if (!consider.contains(id)) {
                                consider.add(id);
                            }
                            if (ignore.contains(id)) {
                                ignore.remove(id);
                            }
                            break;
                        case 'i':
                            if (consider.contains(id)) {
                                consider.remove(id);
                            }
                            if (!ignore.contains(id)) {
                                ignore.add(id);
                            }
                            break;
                    }
                } else {
                    // Every type other than "a" toggles notJustBusy: "1" adds the ID and any other
                    // value removes it.
                    if (val.equals("1")) {
                        if (!notJustBusy.contains(id)) {
                            notJustBusy.add(id);
                        }
                    } else {
                        if (notJustBusy.contains(id)) {
                            notJustBusy.remove(id);
                        }
                    }
                }

                // Convert lists to csv strings
                String considerString = TextUtils.join(",", consider);
                String ignoreString = TextUtils.join(",", ignore);
                String notJustBusyString = TextUtils.join(",", notJustBusy);

                // Save
                sqLiteDatabase.execSQL("UPDATE calendars SET consider = ?", new Object[]{considerString});
                // These UPDATE statements have no WHERE clause, so every row of calendars gets the
                // same lists, while onCreate reads only the first row.
                sqLiteDatabase.execSQL("UPDATE calendars SET ignore = ?", new Object[]{ignoreString});
                sqLiteDatabase.execSQL("UPDATE calendars SET notJustBusy = ?", new Object[]{notJustBusyString});

                // The helper is reopened on the application context and the field replaced, so
                // later callbacks write through the new database; the updateEditText flag is then
                // set to 1 in settings.
                mySQLiteHelper.close();
                mySQLiteHelper = new MySQLiteHelper(MyApplication.getAppContext());
                sqLiteDatabase = mySQLiteHelper.getWritableDatabase();
                sqLiteDatabase.execSQL("UPDATE settings SET updateEditText = 1");
            }
        }, "Android");

        String param = "";

        // Pull the results from the database
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM calendars", null);
        cursor.moveToFirst();
        // Columns 0, 1 and 2 of the first calendars row hold the consider, ignore and notJustBusy
        // lists, and the query assumes that row exists.
        consider = new ArrayList<>(Arrays.asList(cursor.getString(0).split(",")));
        ignore = new ArrayList<>(Arrays.asList(cursor.getString(1).split(",")));
        notJustBusy = new ArrayList<>(Arrays.asList(cursor.getString(2).split(",")));
        cursor.close();

        // Pull the calendars from the phone
        Cursor mCursor = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                CALENDAR_PROJECTION, null, null, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " ASC");

        // Calendars arrive sorted by display name, so the page receives them in that order.
        if (mCursor.moveToFirst()) {
            do {
                long id = mCursor.getLong(PROJECTION_ID_INDEX);
                // Tildes in names become hyphens because the tilde separates fields in the
                // parameter built below.
                String displayName = mCursor.getString(PROJECTION_DISPLAY_NAME_INDEX).replace("~", "-");

                // Manage the consider, ignore, notJustBusy
                String setting = "";
                // The setting is "c" if considered, "i" if ignored, "ci" if in both lists and "a"
                // if in neither, followed by "0" when the ID is in notJustBusy and "1" otherwise.
                if (consider.contains(String.valueOf(id))) {
                    setting = "c";
                }
                setting += ignore.contains(String.valueOf(id)) ? "i" : "";
                if (setting.equals("")) {
                    setting = "a";
                }
                setting += notJustBusy.contains(String.valueOf(id)) ? "0" : "1";

                // Each calendar adds id~name~setting~~, so calendar 7 named "Work" that is only
                // considered and not in notJustBusy adds "7~Work~c1~~".
                param += String.valueOf(id) + "~" + URLEncoder.encode(displayName) + "~" + setting + "~~";

            } while (mCursor.moveToNext());
        }
        mCursor.close();

        // The whole list goes to the page as one query parameter, built only after the stored
        // lists were read.
        myWebView.loadUrl("file:///android_asset/9.html?param=" + param);

        // From API 21 the window draws its own system bar backgrounds instead of a translucent
        // status bar.
        if(Build.VERSION.SDK_INT >= 21){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

    }

}
