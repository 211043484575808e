/*
 * Checks that a new MySQLiteHelper database starts with the expected default values in each table,
 * and that onUpgrade from 8 to 9 resets the flags table to its defaults while a changed settings
 * value survives.
 */
package com.quabetor.whentomeet;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MySQLiteHelperTest {

    /** One default row a table; an upgrade resets flags and keeps the rest. */
    @Test
    public void createsDefaultsAndUpgradeRebuildsFlagsOnly() {
        MySQLiteHelper helper = new MySQLiteHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals("0", Host.stored("settings", "savedMode"));
        assertEquals("9:00", Host.stored("hours", "We_start"));
        assertEquals("17:00", Host.stored("hours", "We_end"));
        assertEquals("", Host.stored("calendars", "consider"));
        assertEquals("1", Host.stored("flags", "flag3"));

        // Both flags move off their defaults (flag3 from 1 to 7, flag5 from 0 to 1), so the checks
        // after the upgrade can tell a reset table from a kept one.
        db.execSQL("UPDATE flags SET flag3 = 7, flag5 = 1");
        db.execSQL("UPDATE settings SET savedMode = 2");
        helper.onUpgrade(db, 8, 9);
        assertEquals("1", Host.stored("flags", "flag3"));
        assertEquals("0", Host.stored("flags", "flag5"));
        assertEquals("2", Host.stored("settings", "savedMode"));
    }
}
