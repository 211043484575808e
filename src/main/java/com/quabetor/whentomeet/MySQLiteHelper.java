/*
 * Defines the app's SQLite database, named availability at schema version 8, with four single-row
 * tables: settings, hours, calendars and flags. onCreate drops any of these tables that exist and
 * inserts one row of defaults into each, so other code can read the first row without checking for
 * it. onUpgrade rebuilds only the flags table, resetting it to its defaults while the other tables
 * keep their data.
 */
package com.quabetor.whentomeet;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {

    public MySQLiteHelper(Context context) {
        // Raising this version number makes existing databases run onUpgrade when they are next
        // opened.
        super(context, "availability", null, 8);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS settings");
        db.execSQL("DROP TABLE IF EXISTS hours");
        db.execSQL("DROP TABLE IF EXISTS calendars");
        db.execSQL("CREATE TABLE settings (savedMode INTEGER, paddingBefore INTEGER, paddingAfter INTEGER, minimumLength INTEGER, updateEditText INTEGER)");
        db.execSQL("INSERT INTO settings VALUES (\"0\",\"0\",\"0\",\"0\",\"0\");");
        db.execSQL("CREATE TABLE hours (Su_start STRING, Su_end STRING, Mo_start STRING, Mo_end STRING, Tu_start STRING, Tu_end STRING, We_start STRING, We_end STRING, Th_start STRING, Th_end STRING, Fr_start STRING, Fr_end STRING, Sa_start STRING, Sa_end STRING)");
        // Each day defaults to 9:00 to 17:00, stored as 24-hour strings with no leading zero on
        // the hour.
        db.execSQL("INSERT INTO hours VALUES (\"9:00\",\"17:00\",\"9:00\",\"17:00\",\"9:00\",\"17:00\",\"9:00\",\"17:00\",\"9:00\",\"17:00\",\"9:00\",\"17:00\",\"9:00\",\"17:00\");");
        db.execSQL("CREATE TABLE calendars (consider STRING, ignore STRING, notJustBusy STRING)");
        db.execSQL("INSERT INTO calendars VALUES (\"\",\"\",\"\");");
        db.execSQL("DROP TABLE IF EXISTS flags");
        db.execSQL("CREATE TABLE flags (flag0 INTEGER, flag1 INTEGER, flag2 INTEGER, flag3 INTEGER, flag4 INTEGER, flag5 INTEGER, flag6 INTEGER, flag7 INTEGER, flag8 INTEGER, flag9 INTEGER)");
        // flag3 starts at 1, and ThemesActivity reads it as the selected theme.
        db.execSQL("INSERT INTO flags VALUES (\"0\",\"1\",\"0\",\"1\",\"0\",\"0\",\"0\",\"0\",\"0\",\"0\");");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion is not checked, so any upgrade resets every flag, including the theme, to the
        // values below.
        db.execSQL("DROP TABLE IF EXISTS flags");
        db.execSQL("CREATE TABLE flags (flag0 INTEGER, flag1 INTEGER, flag2 INTEGER, flag3 INTEGER, flag4 INTEGER, flag5 INTEGER, flag6 INTEGER, flag7 INTEGER, flag8 INTEGER, flag9 INTEGER)");
        db.execSQL("INSERT INTO flags VALUES (\"0\",\"1\",\"0\",\"1\",\"0\",\"0\",\"0\",\"0\",\"0\",\"0\");");

    }

}
