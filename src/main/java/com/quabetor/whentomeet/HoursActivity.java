/*
 * Lets the user edit a start and end time for each day of the week, stored as 24-hour "H:MM"
 * strings in the single row of the hours table. onCreate reads that row into fourteen time
 * buttons, which show 12-hour labels when the device is not set to 24-hour time. Tapping a time
 * button records which button it was and opens a time picker, and the picker's result comes back
 * through onDialogTimeSet. That method writes the column, checks that the day's start is before
 * its end, and rolls the change back if it is not. Tapping a day button asks whether to copy that
 * day's hours to every day, and a yes copies them and rebuilds the screen.
 */
package com.quabetor.whentomeet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.doomonafireball.betterpickers.timepicker.TimePickerBuilder;
import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment;

public class HoursActivity extends FragmentActivity implements TimePickerDialogFragment.TimePickerDialogHandler {

    /**
     * Opened in onCreate and replaced by a new instance after each edit; whichever instance the
     * field holds last is the one onDestroy closes.
     */
    private MySQLiteHelper mySQLiteHelper;
    private SQLiteDatabase sqLiteDatabase;

    final Context thisContext = this;
    /**
     * View id of the start or end button that opened the time picker, so onDialogTimeSet knows
     * which button to relabel.
     */
    int toSet;
    /**
     * Resource name of that same button; the text after "button_" is used directly as the column
     * name, so button_Mo_start writes column Mo_start.
     */
    String toSetString;
    /**
     * Day prefix such as Mo, taken from the day button that was tapped; OkOnClickListener builds
     * its column names from it.
     */
    String toCopy;

    // Get the local default preference for displaying the time
    public String AM_PM (String time) {
        // Input is expected as "H:MM" or "HH:MM" in 24-hour form, and on a 24-hour device it is
        // returned unchanged. Example: 17:00 gives 17 % 12 = 5, and since 17 >= 12 the result is
        // 5:00 PM; 0:30 gives 12:30 AM.
        if (!DateFormat.is24HourFormat(thisContext)) {
            String[] timeArray = time.split(":");
            String hour;
            // Both midnight and noon would come out as 0 under % 12, so they are mapped to 12
            // here.
            if (Integer.parseInt(timeArray[0])==0||Integer.parseInt(timeArray[0])==12) hour="12";
            else hour = Integer.toString(Integer.parseInt(timeArray[0]) % 12);
            if (Integer.parseInt(timeArray[0])>=12) {
                time=hour+":"+timeArray[1]+" PM";
            }
            else {
                time=hour+":"+timeArray[1]+" AM";
            }
        }
        return time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hours);

        mySQLiteHelper = new MySQLiteHelper(this);
        // Writable, because the listeners below update the hours and settings tables through this
        // same handle.
        sqLiteDatabase = mySQLiteHelper.getWritableDatabase();

        // A turned screen brings back the picker or dialog that was open, so what they set comes
        // back too.
        if (savedInstanceState != null) {
            toSet = savedInstanceState.getInt("toSet");
            toSetString = savedInstanceState.getString("toSetString");
            toCopy = savedInstanceState.getString("toCopy");
        }

        Button Su = (Button) findViewById(R.id.button_Su);
        Button Mo = (Button) findViewById(R.id.button_Mo);
        Button Tu = (Button) findViewById(R.id.button_Tu);
        Button We = (Button) findViewById(R.id.button_We);
        Button Th = (Button) findViewById(R.id.button_Th);
        Button Fr = (Button) findViewById(R.id.button_Fr);
        Button Sa = (Button) findViewById(R.id.button_Sa);
        Button Su_start = (Button) findViewById(R.id.button_Su_start);
        Button Mo_start = (Button) findViewById(R.id.button_Mo_start);
        Button Tu_start = (Button) findViewById(R.id.button_Tu_start);
        Button We_start = (Button) findViewById(R.id.button_We_start);
        Button Th_start = (Button) findViewById(R.id.button_Th_start);
        Button Fr_start = (Button) findViewById(R.id.button_Fr_start);
        Button Sa_start = (Button) findViewById(R.id.button_Sa_start);
        Button Su_end = (Button) findViewById(R.id.button_Su_end);
        Button Mo_end = (Button) findViewById(R.id.button_Mo_end);
        Button Tu_end = (Button) findViewById(R.id.button_Tu_end);
        Button We_end = (Button) findViewById(R.id.button_We_end);
        Button Th_end = (Button) findViewById(R.id.button_Th_end);
        Button Fr_end = (Button) findViewById(R.id.button_Fr_end);
        Button Sa_end = (Button) findViewById(R.id.button_Sa_end);

        // The hours table has one row with columns in start/end pairs from Sunday, so even indexes
        // are start times and odd indexes are end times (0 Su_start, 1 Su_end, 2 Mo_start, and so
        // on).
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM hours", null);
        // The helper inserts this row when it creates the database, so moveToFirst lands on it.
        cursor.moveToFirst();
        Su_start.setText(AM_PM(cursor.getString(0)));
        Mo_start.setText(AM_PM(cursor.getString(2)));
        Tu_start.setText(AM_PM(cursor.getString(4)));
        We_start.setText(AM_PM(cursor.getString(6)));
        Th_start.setText(AM_PM(cursor.getString(8)));
        Fr_start.setText(AM_PM(cursor.getString(10)));
        Sa_start.setText(AM_PM(cursor.getString(12)));
        Su_end.setText(AM_PM(cursor.getString(1)));
        Mo_end.setText(AM_PM(cursor.getString(3)));
        Tu_end.setText(AM_PM(cursor.getString(5)));
        We_end.setText(AM_PM(cursor.getString(7)));
        Th_end.setText(AM_PM(cursor.getString(9)));
        Fr_end.setText(AM_PM(cursor.getString(11)));
        Sa_end.setText(AM_PM(cursor.getString(13)));
        cursor.close();

        final View.OnClickListener onClickListenerCopy = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A day button's resource name ends in button_ plus the day, so for button_Mo
                // element 1 of the split is Mo.
                String[] tocopy = view.getResources().getResourceName(view.getId()).split("button_");
                toCopy = tocopy[1];
                // Dialog id 0 is built in onCreateDialog, and the answer is handled by
                // OkOnClickListener or CancelOnClickListener.
                showDialog(0);
            }
        };

        final View.OnClickListener onClickListenerSet = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Access TimePickerBuilder
                toSet = view.getId();
                // The id and name go into fields because the picker's callback receives only a
                // reference, hour and minute; onSaveInstanceState also keeps them across a
                // rotation.
                toSetString = view.getResources().getResourceName(view.getId());
                TimePickerBuilder tpb = new TimePickerBuilder()
                        .setFragmentManager(getSupportFragmentManager())
                        .setStyleResId(R.style.BetterPickersDialogFragment_Light);
                // The chosen time arrives in onDialogTimeSet, which this activity implements.
                tpb.show();
            }

        };

        // Day buttons lead to the copy prompt; the start and end buttons below open the picker.
        Su.setOnClickListener(onClickListenerCopy);
        Mo.setOnClickListener(onClickListenerCopy);
        Tu.setOnClickListener(onClickListenerCopy);
        We.setOnClickListener(onClickListenerCopy);
        Th.setOnClickListener(onClickListenerCopy);
        Fr.setOnClickListener(onClickListenerCopy);
        Sa.setOnClickListener(onClickListenerCopy);

        Su_start.setOnClickListener(onClickListenerSet);
        Mo_start.setOnClickListener(onClickListenerSet);
        Tu_start.setOnClickListener(onClickListenerSet);
        We_start.setOnClickListener(onClickListenerSet);
        Th_start.setOnClickListener(onClickListenerSet);
        Fr_start.setOnClickListener(onClickListenerSet);
        Sa_start.setOnClickListener(onClickListenerSet);
        Su_end.setOnClickListener(onClickListenerSet);
        Mo_end.setOnClickListener(onClickListenerSet);
        Tu_end.setOnClickListener(onClickListenerSet);
        We_end.setOnClickListener(onClickListenerSet);
        Th_end.setOnClickListener(onClickListenerSet);
        Fr_end.setOnClickListener(onClickListenerSet);
        Sa_end.setOnClickListener(onClickListenerSet);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

    }

    @Override
    public void onDialogTimeSet(int reference, int hourOfDay, int minute) {

        // Minutes are zero-padded but hours are not, which matches stored values such as 9:00; 9
        // hours and 5 minutes give 9:05.
        String time_24h = Integer.toString(hourOfDay)+":"+String.format("%02d",minute);

        String time_12h;
        if (!DateFormat.is24HourFormat(this)) {
            // Same 12-hour rule as AM_PM: 0 and 12 show as 12, and 14 shows as 2.
            if (hourOfDay != 0 && hourOfDay != 12) time_12h = Integer.toString(hourOfDay % 12);
            else time_12h = "12";
            time_12h += ":" + String.format("%02d", minute);
            if (hourOfDay >= 12) {
                time_12h += " PM";
            } else {
                time_12h += " AM";
            }
        }
        else time_12h = time_24h;

        // Depends on toSet and toSetString, set by the tap that opened this picker or restored
        // after a rotation.
        Button buttonToSet = (Button)findViewById(toSet);
        // For button_Th_end, toSetArray[1] is Th_end (the column) and toSetDay[0] is Th (the day).
        String[] toSetArray = toSetString.split("button_");
        String[] toSetDay = toSetArray[1].split("_");
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT " + toSetArray[1] + " FROM hours", null);
        cursor.moveToFirst();
        // The old value is kept so the write can be undone if the new range is rejected.
        String prev = cursor.getString(0);
        cursor.close();
        // The new time is written first so that the query below reads the updated start/end pair.
        sqLiteDatabase.execSQL("UPDATE hours SET " + toSetArray[1] + " = \"" + time_24h + "\"");
        cursor = sqLiteDatabase.rawQuery("SELECT " + toSetDay[0] + "_start," + toSetDay[0] + "_end FROM hours", null);
        cursor.moveToFirst();
        // Removing the colon gives numbers that compare like times: 9:00 becomes 900 and 17:00
        // becomes 1700, so 900 < 1700 passes, while an end of 8:30 gives 900 >= 830 and fails.
        String start = cursor.getString(0).replace(":","");
        String end = cursor.getString(1).replace(":","");
        cursor.close();
        // If the start is equal to or after the end, prev is restored and a warning is shown, and
        // the button keeps its old label.
        if (Integer.parseInt(start)>=Integer.parseInt(end)) {
            sqLiteDatabase.execSQL("UPDATE hours SET " + toSetArray[1] + " = \"" + prev + "\"");
            Toast.makeText(thisContext, R.string.hours_error, Toast.LENGTH_LONG).show();
        }
        else buttonToSet.setText(time_12h);

        // Flag that the EditText needs updating
        mySQLiteHelper.close();
        // The fields now hold the reopened helper, which later edits use and onDestroy closes.
        mySQLiteHelper = new MySQLiteHelper(MyApplication.getAppContext());
        sqLiteDatabase = mySQLiteHelper.getWritableDatabase();
        // This runs whether the new time was kept or rolled back.
        sqLiteDatabase.execSQL("UPDATE settings SET updateEditText = 1");

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored at the start of onCreate, so a picker or prompt still open after a rotation
        // acts on the same button or day.
        outState.putInt("toSet", toSet);
        outState.putString("toSetString", toSetString);
        outState.putString("toCopy", toCopy);
    }

    @Override
    protected void onDestroy() {
        // Closes the helper the field holds at this point, which may be the one reopened after an
        // edit.
        mySQLiteHelper.close();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 0, the copy prompt, is built here; any other id is passed to the superclass.
        switch(id) {
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton("Yes", new OkOnClickListener());
                builder.setMessage("Apply to all?");
                builder.setNegativeButton("No", new CancelOnClickListener());
                // Cancelable, so backing out leaves the hours unchanged, the same as No.
                builder.setCancelable(true);
                return builder.create();
        }
        return super.onCreateDialog(id);

    }

    /**
     * No makes no change; the dialog simply closes.
     */
    private final class CancelOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {}
    }

    private final class OkOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // With toCopy set to Mo, this reads Mo_start and Mo_end, which are then written to
            // every day, including Monday itself.
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT " + toCopy + "_start," + toCopy + "_end FROM hours", null);
            cursor.moveToFirst();
            String start = cursor.getString(0);
            String end = cursor.getString(1);
            cursor.close();
            // With no WHERE clause, each statement updates the table's only row.
            sqLiteDatabase.execSQL("UPDATE hours SET Su_start = \"" + start + "\"");
            sqLiteDatabase.execSQL("UPDATE hours SET Mo_start = \"" + start + "\"");
            sqLiteDatabase.execSQL("UPDATE hours SET Tu_start = \"" + start + "\"");
            sqLiteDatabase.execSQL("UPDATE hours SET We_start = \"" + start + "\"");
            sqLiteDatabase.execSQL("UPDATE hours SET Th_start = \"" + start + "\"");
            sqLiteDatabase.execSQL("UPDATE hours SET Fr_start = \"" + start + "\"");
            sqLiteDatabase.execSQL("UPDATE hours SET Sa_start = \"" + start + "\"");
            sqLiteDatabase.execSQL("UPDATE hours SET Su_end = \"" + end + "\"");
            sqLiteDatabase.execSQL("UPDATE hours SET Mo_end = \"" + end + "\"");
            sqLiteDatabase.execSQL("UPDATE hours SET Tu_end = \"" + end + "\"");
            sqLiteDatabase.execSQL("UPDATE hours SET We_end = \"" + end + "\"");
            sqLiteDatabase.execSQL("UPDATE hours SET Th_end = \"" + end + "\"");
            sqLiteDatabase.execSQL("UPDATE hours SET Fr_end = \"" + end + "\"");
            sqLiteDatabase.execSQL("UPDATE hours SET Sa_end = \"" + end + "\"");

            // Flag that the EditText needs updating
            mySQLiteHelper.close();
            mySQLiteHelper = new MySQLiteHelper(MyApplication.getAppContext());
            sqLiteDatabase = mySQLiteHelper.getWritableDatabase();
            sqLiteDatabase.execSQL("UPDATE settings SET updateEditText = 1");
            // recreate runs onCreate again, so all fourteen labels are reloaded from the updated
            // row.
            recreate();
        }
    }

}
