/*
 * Main screen: hosts a WebView showing one numbered bundled HTML page per action-bar list entry
 * and launches MainActivity with the string that page sends back. On first run it sets a flag and
 * opens onboarding; the last chosen page is restored from the settings table and saved again on
 * every selection. It binds the in-app billing service and checks purchases in the background on
 * each resume, making the ad container visible when nothing is owned or the check does not report
 * success. When launched by a Messenger pick intent it keeps the thread metadata and offers a
 * dialog whose buttons open MainActivity with mode 2 or 1. The menu leads to scratch mode,
 * calendars, hours, themes, timing and an About dialog.
 */
package com.quabetor.whentomeet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;

import java.util.ArrayList;

public class DatePickerActivity extends Activity {

    private AdView adView;

    /**
     * Stays null until onServiceConnected runs, and is set back to null on disconnect.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;

    private MySQLiteHelper mySQLiteHelper;
    private SQLiteDatabase sqLiteDatabase;

    final Context thisContext = this;

    /**
     * Holds the Messenger thread metadata when launched from a pick intent, and stays empty
     * otherwise.
     */
    String metadata = "";

    // Views may only change on the UI thread, so the purchase check posts this
    final Runnable showAd = new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.ad).setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_picker);

        // IAB stuff
        mServiceConn = new ServiceConnection() {
            // The binder is wrapped so IAPTask can call the billing interface once the connection
            // completes.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };

        // The intent is tied to the store app's package so only that package's billing service can
        // be bound.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        mySQLiteHelper = new MySQLiteHelper(this);
        sqLiteDatabase = mySQLiteHelper.getWritableDatabase();

        // Show Onboarding screen if first time opening
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM flags", null);
        cursor.moveToFirst();
        // Column 5 of flags is the onboarding flag; it is set to 1 before onboarding starts so it
        // opens only once.
        if (cursor.getInt(5) == 0) {
            sqLiteDatabase.execSQL("UPDATE flags SET flag5 = 1");
            Intent intent = new Intent(thisContext, OnboardingActivity.class);
            startActivity(intent);
        }

        cursor.close();
        cursor = sqLiteDatabase.rawQuery("SELECT * FROM settings", null);
        cursor.moveToFirst();
        // Column 0 of settings is the index of the last chosen page.
        int savedMode = cursor.getInt(0);
        cursor.close();

        //* Enable navigation spinner
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        String[] navArray = getResources().getStringArray(R.array.action_list);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActionBar().getThemedContext(), android.R.layout.simple_spinner_dropdown_item, navArray);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        //* Open WebView
        final WebView myWebView = (WebView) findViewById(R.id.webview);
        // Selecting entry n loads asset "n.html" and stores n as savedMode, so the list order must
        // match the page numbering.
        ActionBar.OnNavigationListener callback = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition,
                                                    long itemId) {
                myWebView.loadUrl("file:///android_asset/" + itemPosition + ".html");
                sqLiteDatabase.execSQL("UPDATE settings SET savedMode = " + itemPosition);
                return false;
            }
        };

        //* Load settings
        actionBar.setListNavigationCallbacks(adapter, callback);
        // The callback is registered first, so selecting the saved entry goes through it and loads
        // that page.
        actionBar.setSelectedNavigationItem(savedMode);

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        //* Initialize javascript stuff
        myWebView.addJavascriptInterface(new WebAppInterface(this) {
            // Whatever string the page sends is forwarded as the "extra" with mode 0.
            @Override
            public void passToast (String toastString) {
                // Show the MainActivity
                Intent intent = new Intent(thisContext, MainActivity.class);
                intent.putExtra("extra", toastString);
                intent.putExtra("mode", 0);
                startActivity(intent);
            }
        }, "Android");

        if(Build.VERSION.SDK_INT >= 21){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        //* Initialize ad banner
        RelativeLayout adViewContainer = (RelativeLayout) findViewById(R.id.ad);
        // A 320x50 banner is built into the ad container and loaded here; making the container
        // visible is left to the purchase check.
        adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_320_50);
        adViewContainer.addView(adView);
        adView.loadAd();

        // Check if calling intent is from Facebook Messenger
        Intent launchIntent = getIntent();
        // Only a pick action carries Messenger thread parameters; their metadata is kept for the
        // dialog buttons before dialog 1 is shown.
        if (Intent.ACTION_PICK.equals(launchIntent.getAction())) {
            MessengerThreadParams mThreadParams =
                    MessengerUtils.getMessengerThreadParamsForIntent(launchIntent);
            metadata = mThreadParams.metadata;
            showDialog(1);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);

        // Check if purchased
        IAPTask iapTask = new IAPTask();
        // A new task runs on every resume, so the ad state is checked again each time the screen
        // returns.
        iapTask.execute();
    }

    @Override
    public void onDestroy() {
        // The service is unbound only if a connection was made and not since lost.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_date_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_scratch) {
            Intent intent = new Intent(thisContext, MainActivity.class);
            // The literal "bypass" is sent as the extra and no mode is set.
            intent.putExtra("extra", "bypass");
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_calendars) {
            Intent intent = new Intent(this, CalendarsActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_hours) {
            Intent intent = new Intent(this, HoursActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_themes) {
            Intent intent = new Intent(this, ThemesActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_timing) {
            Intent intent = new Intent(this, TimingActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_about) {
            showDialog(0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 0 is About and dialog 1 is offered after a Messenger pick; each is built and
        // shown inside this method.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert;

        switch(id) {
            // About
            case 0:
                builder.setTitle(R.string.action_about);
                builder.setPositiveButton(R.string.visit, new OkOnClickListener());
                builder.setMessage(getResources().getString(R.string.about));
                builder.setNegativeButton(R.string.close, new CancelOnClickListener());
                builder.setCancelable(true);

                alert = builder.create();
                alert.show();
                break;
            // Extra on start
            case 1:
                builder.setPositiveButton(R.string.im_in, new ImInOnClickListener());
                builder.setMessage(getResources().getString(R.string.auto));
                builder.setNegativeButton(R.string.no_thanks, new NoThanksOnClickListener());
                builder.setCancelable(true);

                alert = builder.create();
                alert.show();
                break;
        }

        return super.onCreateDialog(id);
    }

    private final class OkOnClickListener implements Dialog.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Opens a web page in the device's browser.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/"));
            startActivity(intent);
        }
    }

    private final class CancelOnClickListener implements Dialog.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Do nothing
        }
    }

    private final class ImInOnClickListener implements Dialog.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Accepting sends the Messenger metadata with mode 2.
            Intent intent = new Intent(thisContext, MainActivity.class);
            intent.putExtra("extra", metadata);
            intent.putExtra("mode", 2);
            startActivity(intent);
        }
    }

    private final class NoThanksOnClickListener implements Dialog.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Declining still opens MainActivity with the same metadata, but with mode 1.
            Intent intent = new Intent(thisContext, MainActivity.class);
            intent.putExtra("extra", metadata);
            intent.putExtra("mode", 1);
            startActivity(intent);
        }
    }

    /**
     * Runs the purchase query off the UI thread and posts showAd back to the UI thread when an ad
     * should appear.
     */
    public class IAPTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            boolean complete = false;
            // Retry until the billing service gives an answer
            do {
                try {
                    // Billing API version 3, item type "inapp", and a null continuation token to
                    // ask for the first page; while mService is null this throws and the loop
                    // tries again.
                    Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // Response 0 means success, so only then is the owned list read; an empty list
                    // shows the ad.
                    if (response == 0) {
                        ArrayList<String> ownedSkus =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        if (ownedSkus.size() == 0) {
                            runOnUiThread(showAd);
                            complete = true;
                        } else {
                            complete = true;
                        }
                    } else {
                        // Any other response code also shows the ad and ends the loop.
                        runOnUiThread(showAd);
                        complete = true;
                    }
                } catch (Exception e) {
                }
            } while (!complete);
            return null;
        }
    }
}
