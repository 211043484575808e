/*
 * Runs the main screen of a meeting-time app. A MainClass holds availability windows as the
 * parallel lists avaiStart and avaiEnd, in epoch milliseconds, and AvailabilityAdapter shows them
 * in a SwipeListView where the user can edit, add, split, star or export them. onCreate binds the
 * billing service, opens the SQLite database and reads the launch intent to choose between a
 * Messenger reply flow (ACTION_PICK with thread metadata) and a normal start (extras "extra" and
 * "mode"). The fields startTime, position, addYear/addMonth/addDate and newAvaiFrom carry state
 * from dialogSet or onDateSet into the shared onDialogTimeSet callback, so each picker must be
 * opened through one of those two methods. elimination and vote turn the windows into a request
 * URL plus a compact "extra" string, and GenerateTask downloads the resulting image and shares it
 * to Messenger with that string as metadata.
 */
package com.quabetor.whentomeet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.timepicker.TimePickerBuilder;
import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment;
import com.facebook.FacebookSdk;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Both picker libraries report back here: the date picker calls onDateSet and every time picker
 * calls onDialogTimeSet, whichever method opened it.
 */
public class MainActivity extends FragmentActivity implements TimePickerDialogFragment.TimePickerDialogHandler, CalendarDatePickerDialog.OnDateSetListener {

    /**
     * Anonymous listeners and the inner tasks use these to reach the activity without qualifying
     * this.
     */
    final Context thisContext = this;
    final Activity thisActivity = this;
    /**
     * Holds the metadata of the Messenger thread when the activity is started with ACTION_PICK,
     * and stays empty on a normal start; the dialog listeners build MainClass from it.
     */
    String metadata = "";

    // Views may only change on the UI thread, so the purchase check posts this
    final Runnable showAd = new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.ad).setVisibility(View.VISIBLE);
        }
    };

    /**
     * Set to true by IAPTask when a purchase exists, or by onActivityResult after a purchase
     * succeeds; it gates calendar export and is passed to each new adapter.
     */
    private boolean paid = false;
    /**
     * Only the two voting dialog listeners set this; it changes what the send button, a row tap
     * and the add menu item do.
     */
    private boolean voting = false;

    /**
     * Stays null until onServiceConnected runs, and is null again after a disconnect; IAPTask and
     * GetProOnClickListener both call through it.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;

    private AdView adView;

    private MySQLiteHelper mySQLiteHelper;
    private SQLiteDatabase sqLiteDatabase;

    private MainClass mainClass;
    private AvailabilityAdapter adapter;
    /**
     * Lets the list tab listener avoid reading adapter before generate has created it.
     */
    boolean adapterSet;
    SwipeListView swipeListView;
    TextView textView;

    /**
     * Row index saved when the removal dialog (id 7) opens and read by RemoveOnClickListener.
     */
    int toRemove;

    /**
     * True when the next time pick replaces a window's start, false when it replaces the end.
     */
    private boolean startTime;
    int position;
    /**
     * addYear of 0 sends onDialogTimeSet to the edit-existing branch; a date picked through
     * onDateSet makes it nonzero and selects the add branch.
     */
    int addYear,addMonth,addDate;
    /**
     * Zero means the next time pick of an addition is its start; after that pick it holds the
     * rounded start time.
     */
    long newAvaiFrom;
    GregorianCalendar newAvailability;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };

        // Binds to the Play billing service by explicit package; mService is filled in
        // asynchronously by the connection above.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        mySQLiteHelper = new MySQLiteHelper(this);
        sqLiteDatabase = mySQLiteHelper.getWritableDatabase();

        // Sets this settings column to 1; generate sets it back to 0.
        sqLiteDatabase.execSQL("UPDATE settings SET updateEditText = 1");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        textView = (TextView) findViewById(R.id.empty);
        swipeListView = (SwipeListView) findViewById(R.id.swipe_list);

        final ActionBar actionBar = getActionBar();

        // The list tab shows the list, and shows the empty-state text only when an adapter exists
        // and has no rows.
        ActionBar.TabListener listTabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                swipeListView.setVisibility(View.VISIBLE);
                if (adapterSet && adapter.getCount() == 0) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
        };

        // The text tab hides both the list and the empty-state text.
        ActionBar.TabListener textTabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                swipeListView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
            }
            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
        };

        actionBar.addTab(actionBar.newTab().setText(R.string.list).setTabListener(listTabListener));
        actionBar.addTab(actionBar.newTab().setText(R.string.text).setTabListener(textTabListener));

        // ACTION_PICK is the Messenger reply path: the thread's metadata is kept, and MainClass is
        // built from "bypass" until a dialog listener replaces it with one built from the
        // metadata.
        if(Intent.ACTION_PICK.equals(getIntent().getAction())){

            MessengerThreadParams mThreadParams = MessengerUtils.getMessengerThreadParamsForIntent(getIntent());
            metadata = mThreadParams.metadata;

            mainClass = new MainClass("bypass", 0, voting);

            try {
                // GenerateTask sends the extra string as metadata, and both vote and
                // elimination(true) put a "+" into it, so a "+" here marks a voting message and
                // opens dialog 6 instead of 4; a null metadata throws inside the try and opens
                // dialog 8.
                if (metadata.contains("+")) {
                    showDialog(6);
                } else {
                    showDialog(4);
                }
            } catch(Exception e1) {
                showDialog(8);
            }

        } else {

            mainClass = new MainClass(getIntent().getStringExtra("extra"), getIntent().getIntExtra("mode",0), voting);

            // The first column of flags records whether onboarding has been shown; it is shown
            // once, only on a mode-0 start, and flag0 is set before the activity starts.
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM flags", null);
            cursor.moveToFirst();
            int tip = cursor.getInt(0);
            cursor.close();

            if (tip == 0 && getIntent().getIntExtra("mode",0) == 0) {
                Intent intent = new Intent(thisContext, OnboardingActivity.class);
                intent.putExtra("extra", 1);
                sqLiteDatabase.execSQL("UPDATE flags SET flag0 = 1");
                startActivity(intent);
            }

        }

        // In voting the tap sends votes; in modes 1 and 2 it sends an elimination directly; in
        // mode 0 it opens the overlay where the user chooses elimination or voting, and the fab
        // closes it again.
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (voting) {
                    vote();
                } else if (mainClass.mode == 1 || mainClass.mode == 2) {
                    elimination(false);
                } else if (mainClass.mode == 0) {
                    findViewById(R.id.black).setVisibility(View.VISIBLE);
                    findViewById(R.id.fab).setVisibility(View.VISIBLE);
                    findViewById(R.id.decide).setVisibility(View.VISIBLE);
                    findViewById(R.id.send).setVisibility(View.GONE);
                }
            }
        });

        // The icon, title and description of each choice share one listener type, so tapping any
        // of the three has the same effect.
        findViewById(R.id.elimination_icon).setOnClickListener(new EliminationListener());
        findViewById(R.id.elimination).setOnClickListener(new EliminationListener());
        findViewById(R.id.elimination_description).setOnClickListener(new EliminationListener());

        findViewById(R.id.voting_icon).setOnClickListener(new VotingListener());
        findViewById(R.id.voting).setOnClickListener(new VotingListener());
        findViewById(R.id.voting_description).setOnClickListener(new VotingListener());

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.black).setVisibility(View.GONE);
                findViewById(R.id.fab).setVisibility(View.GONE);
                findViewById(R.id.decide).setVisibility(View.GONE);
                findViewById(R.id.send).setVisibility(View.VISIBLE);
            }
        });

        // The banner is loaded at once, but its container becomes visible only through showAd when
        // no purchase is found, and onActivityResult hides it after a purchase.
        RelativeLayout adViewContainer = (RelativeLayout) findViewById(R.id.ad);
        adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_320_50);
        adViewContainer.addView(adView);
        adView.loadAd();

    }

    /**
     * Rebuilds the list from a reset MainClass, using the current voting and paid values, clears
     * the settings update flag and installs the row tap handler; onResume, the reset menu item and
     * the four mode dialog listeners all call it.
     */
    public void generate() {

        mainClass.reset();
        sqLiteDatabase.execSQL("UPDATE settings SET updateEditText = 0");
        adapter = new AvailabilityAdapter(this,mainClass,swipeListView,this, voting, paid);
        adapterSet = true;

        swipeListView.setAdapter(adapter);

        if (adapter.getCount() == 0) {
            showEmptyState();
        } else {
            hideEmptyState();
        }

        // Because the listener captures voting and paid as fields rather than copies, a later
        // purchase or mode change applies to taps without another call to generate.
        swipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
                // Rows are identified by their end timestamp, the same value stored in added when
                // a window is added in voting mode. Example: tapping a window that ends at 12:00
                // toggles 12:00 in my, unless the user added that window, in which case the
                // removal dialog opens instead.
                if (voting) {
                    Long starred = mainClass.avaiEnd.get(position);
                    if (mainClass.added.contains(starred)) {
                        showDialog(7);
                        toRemove = position;
                    } else {
                        if (mainClass.my.contains(starred)) {
                            mainClass.my.remove(starred);
                        } else {
                            mainClass.my.add(starred);
                        }
                        adapter.generate();
                    }
                } else {
                    // Outside voting, a tap exports the window to the calendar only for paid
                    // users; all other users see the pro dialog (id 5).
                    if (!paid) {
                        showDialog(5);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_INSERT)
                                .setData(CalendarContract.Events.CONTENT_URI)
                                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, mainClass.avaiStart.get(position))
                                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, mainClass.avaiEnd.get(position));
                        startActivity(intent);
                    }
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        AppEventsLogger.activateApp(this);
        // Purchases are checked again on every resume, so a purchase made elsewhere hides the ad
        // next time the screen returns.
        new IAPTask().execute();

        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM settings", null);
        cursor.moveToFirst();
        // The list is rebuilt on resume only when the fifth settings column is 1, which onCreate
        // sets.
        if (cursor.getInt(4) == 1) {
            generate();
        }
        cursor.close();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu action first closes the mode-choice overlay and brings back the send button.
        findViewById(R.id.black).setVisibility(View.GONE);
        findViewById(R.id.fab).setVisibility(View.GONE);
        findViewById(R.id.decide).setVisibility(View.GONE);
        findViewById(R.id.send).setVisibility(View.VISIBLE);

        int id = item.getItemId();

        if (id == R.id.action_reset) {
            generate();
        }

        if (id == R.id.action_add) {

            // New windows may be added only in mode 0 or while voting; in the elimination modes 1
            // and 2 the user gets a caution toast instead.
            if (mainClass.mode == 0 || voting) {

                GregorianCalendar now = new GregorianCalendar();
                FragmentManager fm = getSupportFragmentManager();
                // The date picker opens on today's date, and onDateSet continues the add flow by
                // opening the start-time picker.
                CalendarDatePickerDialog calendarDatePickerDialog = CalendarDatePickerDialog.newInstance(this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                calendarDatePickerDialog.show(fm, "fragment_date_picker_name");

                Toast.makeText(getApplicationContext(), getString(R.string.add_availability), Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.caution1), Toast.LENGTH_LONG).show();
            }

        }

        if (id == R.id.action_share) {
            showDialog(2);
        }

        // Reset, add and share are handled above but also fall through to the final else, so for
        // them the return value comes from the superclass.
        if (id == R.id.action_calendars) {
            Intent intent = new Intent(this, CalendarsActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_hours) {
            Intent intent = new Intent(this, HoursActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_themes) {
            Intent intent = new Intent(this, ThemesActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_timing) {
            Intent intent = new Intent(this, TimingActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_about) {
            showDialog(0);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;

    }

    /**
     * Maps dialog ids to content: 0 about, 1 tip, 2 share, 3 generation error, 4 elimination reply
     * choice, 5 pro upgrade, 6 voting reply choice, 7 removal of the user's own window, 8
     * Messenger error. The dialog is built and shown here, and the value returned comes from the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {

            case 0:
                builder.setTitle(R.string.action_about);
                builder.setPositiveButton(R.string.visit, new OkOnClickListener());
                builder.setMessage(getResources().getString(R.string.about));
                builder.setNegativeButton(R.string.close, new CancelOnClickListener());
                builder.setCancelable(true);
                break;

            case 1:
                builder.setTitle(R.string.voila);
                builder.setMessage(getResources().getString(R.string.tip));
                builder.setNegativeButton(R.string.close, new CancelOnClickListener());
                builder.setCancelable(true);
                break;

            case 2:
                builder.setMessage(getResources().getString(R.string.share));
                builder.setPositiveButton(R.string.play_store, new AvailabilityOnClickListener());
                builder.setNegativeButton(R.string.close, new CancelOnClickListener());
                builder.setCancelable(true);
                break;

            case 3:
                builder.setMessage(getResources().getString(R.string.error));
                builder.setPositiveButton("OK", new CancelOnClickListener());
                builder.setCancelable(true);
                break;

            // In dialog 4 the positive button builds MainClass in mode 2 and the negative button
            // builds it in mode 1; dialog 6 makes the same choice with voting switched on.
            case 4:
                builder.setMessage(getResources().getString(R.string.auto));
                builder.setPositiveButton(R.string.im_in, new ImInOnClickListener());
                builder.setNegativeButton(R.string.no_thanks, new NoThanksOnClickListener());
                builder.setCancelable(true);
                break;

            case 5:
                builder.setMessage(getResources().getString(R.string.pro));
                builder.setPositiveButton(R.string.get_pro, new GetProOnClickListener());
                builder.setNegativeButton(R.string.no_thanks, new CancelOnClickListener());
                builder.setCancelable(true);
                break;

            case 6:
                builder.setMessage(getResources().getString(R.string.auto_voting));
                builder.setPositiveButton(R.string.im_in, new VotingImInOnClickListener());
                builder.setNegativeButton(R.string.no_thanks, new VotingNoThanksOnClickListener());
                builder.setCancelable(true);
                break;

            // Close is the positive button and Remove the negative one, so the removal is on the
            // negative side.
            case 7:
                builder.setMessage(getResources().getString(R.string.star_error));
                builder.setPositiveButton(R.string.close, new CancelOnClickListener());
                builder.setNegativeButton(R.string.remove, new RemoveOnClickListener());
                builder.setCancelable(true);
                break;

            case 8:
                builder.setMessage(getResources().getString(R.string.messenger_error));
                builder.setPositiveButton(R.string.close, new CancelOnClickListener());
                builder.setCancelable(true);
                break;

        }

        AlertDialog dialog = builder.create();
        dialog.show();
        return super.onCreateDialog(id);

    }

    /**
     * Starts editing an existing window: it records which bound and which row, and sets addYear to
     * 0 so that onDialogTimeSet takes the edit branch.
     */
    public void dialogSet(boolean startTime, int position) {

        this.startTime = startTime;
        this.position = position;
        addYear = 0;

        TimePickerBuilder tpb = new TimePickerBuilder()
                .setFragmentManager(getSupportFragmentManager())
                .setStyleResId(R.style.BetterPickersDialogFragment_Light);
        tpb.show();

    }

    @Override
    public void onDialogTimeSet(int dialogId, int hour, int min) {

        // Voting edits split a window, other edits move a bound, and a nonzero addYear means a
        // date was picked for a new window.
        if (addYear == 0) {

            if (voting) {

                // Split the selected availability in two at the chosen time
                GregorianCalendar newCalendar = new GregorianCalendar();
                // The chosen hour and minute are applied to the window's start date, so the split
                // point always falls on the day the window starts.
                newCalendar.setTimeInMillis(mainClass.avaiStart.get(position));
                newCalendar.set(Calendar.HOUR_OF_DAY,hour);
                newCalendar.set(Calendar.MINUTE,min);
                long newTime = minuteRound(newCalendar.getTimeInMillis());

                // Both halves must be at least a minute long. Example: for 10:00–12:00, picking
                // 10:00 fails, while picking 11:00 turns the row into 10:00–10:59 and appends
                // 11:00–12:00.
                if (newTime - mainClass.avaiStart.get(position) < 60*1000 || mainClass.avaiEnd.get(position) - newTime < 60*1000) {
                    Toast.makeText(thisContext, R.string.split_error, Toast.LENGTH_LONG).show();
                } else {
                    long newEnd = mainClass.avaiEnd.get(position);
                    mainClass.avaiEnd.set(position, newTime - 60*1000);
                    mainClass.avaiStart.add(newTime);
                    mainClass.avaiEnd.add(newEnd);
                    // A star on the old end timestamp also stars the first half's new end. The
                    // loop runs backwards from the original last index, so entries appended during
                    // it are not visited again.
                    for (int j = mainClass.starred.size() - 1; j >= 0; j--) {
                        if (mainClass.starred.get(j) == newEnd) {
                            mainClass.starred.add(newTime-60*1000);
                        }
                    }
                    // The new half was appended at the end of both lists, so sorting puts it back
                    // into time order before the adapter rebuilds.
                    mainClass.sort();
                    adapter.generate();
                }

            } else {

                // Copies taken before the edit, so the lists can be restored if cleanUp leaves
                // mainClass.pass false.
                ArrayList<Long> avaiStart = (ArrayList<Long>) mainClass.avaiStart.clone();
                ArrayList<Long> avaiEnd = (ArrayList<Long>) mainClass.avaiEnd.clone();

                GregorianCalendar newCalendar = new GregorianCalendar();
                newCalendar.setTimeInMillis(mainClass.avaiStart.get(position));
                newCalendar.set(Calendar.HOUR_OF_DAY,hour);
                newCalendar.set(Calendar.MINUTE,min);
                long newTime = minuteRound(newCalendar.getTimeInMillis());

                if (startTime) {
                    // The new start must fall before the current end. Example: picking 14:00 for a
                    // window that ends at 13:00 shows hours_error and changes nothing.
                    if (newTime < mainClass.avaiEnd.get(position)) {
                        mainClass.avaiStart.set(position, newTime);
                        mainClass.cleanUp(false);
                        adapter.generate();
                    } else {
                        Toast.makeText(thisContext, R.string.hours_error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (newTime > mainClass.avaiStart.get(position)) {
                        mainClass.avaiEnd.set(position, newTime);
                        mainClass.cleanUp(false);
                        adapter.generate();
                    } else {
                        Toast.makeText(thisContext, R.string.hours_error, Toast.LENGTH_LONG).show();
                    }
                }

                // When pass is false, the clones replace the lists and the caution toast explains
                // why the edit was undone; the adapter keeps whatever it built in the step above.
                if (!mainClass.pass) {
                    mainClass.avaiStart = avaiStart;
                    mainClass.avaiEnd = avaiEnd;
                    Toast.makeText(getApplicationContext(), getString(R.string.caution2), Toast.LENGTH_LONG).show();
                }

            }

        } else {

            // The first time pick of an addition stores the start, and the end picker opens 100 ms
            // later from a Handler, so it is shown after this callback has returned.
            if (newAvaiFrom == 0) {

                newAvailability = new GregorianCalendar();
                newAvailability.set(Calendar.YEAR,addYear);
                newAvailability.set(Calendar.MONTH,addMonth);
                newAvailability.set(Calendar.DAY_OF_MONTH,addDate);
                newAvailability.set(Calendar.HOUR_OF_DAY,hour);
                newAvailability.set(Calendar.MINUTE,min);
                newAvaiFrom = minuteRound(newAvailability.getTimeInMillis());

                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        TimePickerBuilder tpb = new TimePickerBuilder()
                                .setFragmentManager(getSupportFragmentManager())
                                .setStyleResId(R.style.BetterPickersDialogFragment_Light);
                        tpb.show();

                        Toast.makeText(getApplicationContext(), getString(R.string.set_end), Toast.LENGTH_SHORT).show();

                    }

                }, 100);

            } else {

                newAvailability = new GregorianCalendar();
                newAvailability.set(Calendar.YEAR,addYear);
                newAvailability.set(Calendar.MONTH,addMonth);
                newAvailability.set(Calendar.DAY_OF_MONTH,addDate);
                newAvailability.set(Calendar.HOUR_OF_DAY,hour);
                newAvailability.set(Calendar.MINUTE,min);

                // The end must be more than one minute after the start, and both are rounded down
                // to the minute. Example: 9:00 to 9:01 is exactly 60,000 ms and is rejected,
                // because the test is a strict greater-than.
                if (minuteRound(newAvailability.getTimeInMillis()) - newAvaiFrom > 60*1000) {

                    mainClass.avaiStart.add(newAvaiFrom);
                    mainClass.avaiEnd.add(minuteRound(newAvailability.getTimeInMillis()));

                    ArrayList<Long> testAvaiStart, testAvaiEnd;

                    // Repeat the clean-up until the lists no longer change
                    do {
                        testAvaiStart = (ArrayList<Long>) mainClass.avaiStart.clone();
                        testAvaiEnd = (ArrayList<Long>) mainClass.avaiEnd.clone();
                        mainClass.cleanUp(false);
                        Log.d("Availability", "PASS");
                    } while (!(mainClass.avaiStart.equals(testAvaiStart) && mainClass.avaiEnd.equals(testAvaiEnd)));

                    mainClass.sort();
                    adapter.generate();

                    // Recording the new window's end timestamp in added lets a later tap on that
                    // row offer removal instead of starring.
                    if (voting) {
                        mainClass.added.add(minuteRound(newAvailability.getTimeInMillis()));
                    }

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.hours_error), Toast.LENGTH_SHORT).show();
                }

            }

        }

    }

    /**
     * Stores the chosen date and clears newAvaiFrom, so the next time pick becomes the start of a
     * new window; the nonzero year routes onDialogTimeSet to its add branch.
     */
    @Override
    public void onDateSet(CalendarDatePickerDialog calendarDatePickerDialog, int year, int monthOfYear, int dayOfMonth) {

        addYear = year;
        addMonth = monthOfYear;
        addDate = dayOfMonth;
        newAvaiFrom = 0;

        TimePickerBuilder tpb = new TimePickerBuilder()
                .setFragmentManager(getSupportFragmentManager())
                .setStyleResId(R.style.BetterPickersDialogFragment_Light);
        tpb.show();

        Toast.makeText(getApplicationContext(), getString(R.string.set_start), Toast.LENGTH_SHORT).show();

    }

    public void showEmptyState(){
        textView.setVisibility(View.VISIBLE);
    }


    public void hideEmptyState(){
        textView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // The ad view is released first; the billing binding is undone only when a connection was
        // made.
        adView.destroy();
        super.onDestroy();
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // 1001 is the request code that GetProOnClickListener passes with the buy intent. The row
        // tap handler reads paid directly, so calendar export works at once.
        if (requestCode == 1001) {

            if (resultCode == RESULT_OK) {

                Toast.makeText(getApplicationContext(), getString(R.string.thank_you), Toast.LENGTH_SHORT).show();
                findViewById(R.id.ad).setVisibility(View.GONE);

                paid = true;

            }

        }

    }

    /**
     * Queries owned in-app items (billing API version 3). Response code 0 with at least one item
     * sets paid; an empty list or any other response code shows the ad.
     */
    public class IAPTask extends AsyncTask<String, String, String> {

        protected String doInBackground(String... params) {

            boolean conclude = false;

            // Retry until the billing service answers
            do {
                try {

                    // Any exception, including one thrown while mService is still null before the
                    // connection arrives, leaves conclude false, and the loop calls again.
                    Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);

                    int response = ownedItems.getInt("RESPONSE_CODE");

                    if (response == 0) {

                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                        if (ownedSkus.size() == 0) {
                            runOnUiThread(showAd);
                            conclude = true;
                        } else {
                            conclude = true;
                            paid = true;
                        }


                    } else {
                        runOnUiThread(showAd);
                        conclude = true;
                    }

                } catch (Exception e) {
                }

            } while (!conclude);

            return null;

        }

    }

    /**
     * Takes one argument of the form "url,extra", downloads the image at url into the external
     * cache, and shares it to Messenger with extra as the message metadata.
     */
    public class GenerateTask extends AsyncTask<String, String, String> {

        protected void onPostExecute(String result) {

            thisActivity.findViewById(R.id.progress_bar).setVisibility(View.GONE);
            // A failed download hands back the folder alone, without the image's name.
            if (!result.endsWith("/output.gif")) {
                showDialog(3);
            }

        }

        protected String doInBackground(String... params) {

            // The argument is split on commas: index 0 is the request URL and index 1 the
            // metadata. The URL and extra that elimination and vote build contain only digits and
            // the characters - . | + & = ?, plus the base URL itself.
            String[] param = params[0].split(",");

            try {
                URL myUrl = new URL(param[0]);

                HttpURLConnection connection =(HttpURLConnection)myUrl.openConnection();
                connection.connect();

                InputStream input = connection.getInputStream();

                // Every run overwrites the same cache file, output.gif.
                OutputStream output = new FileOutputStream(thisContext.getExternalCacheDir().getAbsolutePath() + "/output.gif");

                byte data[] = new byte[4096];
                int count;

                // Copies the response in 4 KB chunks until read signals the end of the stream with
                // -1.
                while ((count = input.read(data)) != -1) {

                    output.write(data, 0, count);

                }

                input.close();
                output.close();

                connection.disconnect();
            } catch(Exception e) {
                Log.e("MainActivity", "Exception", e);
                return thisContext.getExternalCacheDir().getAbsolutePath();
            }


            // The Facebook SDK is initialised just before the share, on the background thread.
            FacebookSdk.sdkInitialize(thisContext);
            String mimeType = "image/gif";

            Uri uri = Uri.fromFile(new File(thisContext.getExternalCacheDir().getAbsolutePath() + "/output.gif"));
            ShareToMessengerParams shareToMessengerParams =
                    ShareToMessengerParams.newBuilder(uri, mimeType).setMetaData(param[1]).build();

            // In mode 0 a new Messenger share starts with request code 1; in the reply modes
            // finishShareToMessenger answers the thread that launched this activity.
            if (mainClass.mode == 0) {
                MessengerUtils.shareToMessenger(
                        thisActivity,
                        1,
                        shareToMessengerParams);
            } else {
                MessengerUtils.finishShareToMessenger(thisActivity, shareToMessengerParams);
            }

            return thisContext.getExternalCacheDir().getAbsolutePath() + "/output.gif";
        }

    }

    /**
     * Builds the generator request for the current windows. voting only decides whether a "+" is
     * appended to extra, which makes the receiving app open the voting dialog. Nothing is sent
     * when there are no windows.
     */
    private void elimination(boolean voting) {

        // The base URL can be overridden with the system property "generator.url"; otherwise the
        // built-in default is used.
        String url = System.getProperty("generator.url", "https://generator.example/meetcloud/generate.php") + "?param=";

        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM flags", null);
        cursor.moveToFirst();

        // param is four values joined with no separator: flags column 3, then 1 for 24-hour time
        // or 0 for 12-hour, then flags columns 1 and 2. Example: 0, a 24-hour clock, 1 and 0 give
        // "0110".
        url += cursor.getInt(3);
        if (!DateFormat.is24HourFormat(thisContext)) {
            url += "0";
        } else {
            url += "1";
        }
        url += cursor.getInt(1);
        url += cursor.getInt(2);
        cursor.close();

        url += "&start=";
        String extra = "";
        // Starts are joined with "-" in the URL and "." in extra. Example: windows 100–150 and
        // 200–250 give "&start=100-200&end=150-250" and extra "100.200|150.250".
        for (int i = 0; i < mainClass.avaiStart.size(); i++) {
            if (i != 0) {
                url += "-";
                extra += ".";
            }
            url += String.valueOf(mainClass.avaiStart.get(i));
            extra += String.valueOf(mainClass.avaiStart.get(i));
        }

        url += "&end=";
        extra += "|";
        for (int i = 0; i < mainClass.avaiEnd.size(); i++) {
            if (i != 0) {
                url += "-";
                extra += ".";
            }
            url += String.valueOf(mainClass.avaiEnd.get(i));
            extra += String.valueOf(mainClass.avaiEnd.get(i));
        }

        // Only the list length is checked; the URL is already built even when the list is empty,
        // and the task starts only when at least one window exists.
        if (mainClass.avaiStart.size() > 0) {

            try {
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                if (voting) {
                    new GenerateTask().execute(url + "," + extra + "+");
                } else {
                    new GenerateTask().execute(url + "," + extra);
                }
            } catch (Exception e) {
                showDialog(3);
            }


        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.no_availabilities), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds the same request as elimination with two more parts, "&starred=" and "&my=". The
     * starred list includes this user's picks, while extra carries starred but not my.
     */
    private void vote() {

        // This user's picks are sent as starred, then the list is restored
        ArrayList<Long> starredBackup = (ArrayList<Long>) mainClass.starred.clone();

        // Example: starred {300} and my {250} give "&starred=300-250&my=250", and extra ends in
        // "+300.250".
        int i;
        for (i = 0; i < mainClass.my.size(); i++) {
            mainClass.starred.add(mainClass.my.get(i));
        }

        String url = System.getProperty("generator.url", "https://generator.example/meetcloud/generate.php") + "?param=";

        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM flags", null);
        cursor.moveToFirst();

        url += cursor.getInt(3);
        if (!DateFormat.is24HourFormat(thisContext)) {
            url += "0";
        } else {
            url += "1";
        }
        url += cursor.getInt(1);
        url += cursor.getInt(2);
        cursor.close();

        url += "&start=";
        String extra = "";
        for (i = 0; i < mainClass.avaiStart.size(); i++) {
            if (i != 0) {
                url += "-";
                extra += ".";
            }
            url += String.valueOf(mainClass.avaiStart.get(i));
            extra += String.valueOf(mainClass.avaiStart.get(i));
        }

        url += "&end=";
        extra += "|";
        for (i = 0; i < mainClass.avaiEnd.size(); i++) {
            if (i != 0) {
                url += "-";
                extra += ".";
            }
            url += String.valueOf(mainClass.avaiEnd.get(i));
            extra += String.valueOf(mainClass.avaiEnd.get(i));
        }

        url += "&starred=";
        extra += "+";
        for (i = 0; i < mainClass.starred.size(); i++) {
            if (i != 0) {
                url += "-";
                extra += ".";
            }
            url += String.valueOf(mainClass.starred.get(i));
            extra += String.valueOf(mainClass.starred.get(i));
        }

        url += "&my=";
        for (i = 0; i < mainClass.my.size(); i++) {
            if (i != 0) {
                url += "-";
            }
            url += String.valueOf(mainClass.my.get(i));
        }

        // Putting back the clone removes the picks added above, so sending several times does not
        // pile up duplicate stars.
        mainClass.starred = starredBackup;

        // As in elimination, the task starts only when at least one window exists.
        if (mainClass.avaiStart.size() > 0) {

            try {
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                new GenerateTask().execute(url + "," + extra);
            } catch (Exception e) {
                showDialog(3);
            }


        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.no_availabilities), Toast.LENGTH_SHORT).show();
        }

    }

    // Truncates a timestamp to the whole minute
    private long minuteRound(long time) {
        // Integer division already drops the remainder before the floor runs. Example: 90,500 ms
        // becomes 1 × 60,000 = 60,000.
        return (long) Math.floor(time / (60 * 1000)) * 60 * 1000;
    }

    /**
     * Positive button of the about dialog; it opens the developer's web page in a browser.
     */
    private final class OkOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/"));
            startActivity(intent);
        }
    }

    /**
     * Share dialog button that opens a store listing in a browser or the store app.
     */
    private final class AvailabilityOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.quabetor.availability"));
            startActivity(intent);
        }
    }

    /**
     * Does nothing itself; AlertDialog dismisses the dialog when any of its buttons is pressed.
     */
    private final class CancelOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {}
    }

    /**
     * Takes the Messenger reply in mode 2 and rebuilds the list from it. The onboarding page with
     * extra 2 is shown once, guarded by flags column 8, which is flag8.
     */
    private final class ImInOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            mainClass = new MainClass(metadata, 2, voting);
            generate();
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM flags", null);
            cursor.moveToFirst();
            if (cursor.getInt(8) == 0) {
                Intent intent = new Intent(thisContext, OnboardingActivity.class);
                intent.putExtra("extra", 2);
                sqLiteDatabase.execSQL("UPDATE flags SET flag8 = 1");
                startActivity(intent);
            }
            cursor.close();
        }
    }

    /**
     * The same as ImInOnClickListener except that MainClass is built in mode 1.
     */
    private final class NoThanksOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            mainClass = new MainClass(metadata, 1, voting);
            generate();
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM flags", null);
            cursor.moveToFirst();
            if (cursor.getInt(8) == 0) {
                Intent intent = new Intent(thisContext, OnboardingActivity.class);
                intent.putExtra("extra", 2);
                sqLiteDatabase.execSQL("UPDATE flags SET flag8 = 1");
                startActivity(intent);
            }
            cursor.close();
        }
    }

    /**
     * Asks the billing service for a buy intent for "pro" and launches it with request code 1001,
     * so onActivityResult sees the outcome. If the call fails, for example while mService is still
     * null, the tap has no effect.
     */
    private final class GetProOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {

            try {
                Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), "pro", "inapp", "");
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Closes the mode-choice overlay and sends a plain elimination.
     */
    private class EliminationListener implements View.OnClickListener {
        public void onClick(View v) {
            findViewById(R.id.black).setVisibility(View.GONE);
            findViewById(R.id.fab).setVisibility(View.GONE);
            findViewById(R.id.decide).setVisibility(View.GONE);
            findViewById(R.id.send).setVisibility(View.VISIBLE);
            elimination(false);
        }
    }

    /**
     * Closes the overlay and sends an elimination marked for voting, so the recipient sees dialog
     * 6.
     */
    private class VotingListener implements View.OnClickListener {
        public void onClick(View v) {
            findViewById(R.id.black).setVisibility(View.GONE);
            findViewById(R.id.fab).setVisibility(View.GONE);
            findViewById(R.id.decide).setVisibility(View.GONE);
            findViewById(R.id.send).setVisibility(View.VISIBLE);
            elimination(true);
        }
    }

    private final class VotingImInOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {

            // voting must be true before MainClass is built, because it is passed to the MainClass
            // and to the adapter that generate creates. The voting onboarding (extra 3) is shown
            // once, guarded by flag7.
            voting = true;

            mainClass = new MainClass(metadata, 2, voting);
            generate();
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM flags", null);
            cursor.moveToFirst();
            if (cursor.getInt(7) == 0) {
                Intent intent = new Intent(thisContext, OnboardingActivity.class);
                intent.putExtra("extra", 3);
                sqLiteDatabase.execSQL("UPDATE flags SET flag7 = 1");
                startActivity(intent);
            }
            cursor.close();

        }
    }

    private final class VotingNoThanksOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {

            // The same as VotingImInOnClickListener except that MainClass is built in mode 1.
            voting = true;

            mainClass = new MainClass(metadata, 1, voting);
            generate();
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM flags", null);
            cursor.moveToFirst();
            if (cursor.getInt(7) == 0) {
                Intent intent = new Intent(thisContext, OnboardingActivity.class);
                intent.putExtra("extra", 3);
                sqLiteDatabase.execSQL("UPDATE flags SET flag7 = 1");
                startActivity(intent);
            }
            cursor.close();

        }
    }

    private final class RemoveOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // avaiEnd.get returns a Long, so this calls remove(Object) and drops the matching
            // timestamp, not an index. It must run before the index-based removals below shift the
            // row away.
            mainClass.added.remove(mainClass.avaiEnd.get(toRemove));
            mainClass.avaiStart.remove(toRemove);
            mainClass.avaiEnd.remove(toRemove);
            adapter.generate();
        }
    }

}
