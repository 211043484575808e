/*
 * Screen for three timing settings kept in the settings table and two flags in the flags table;
 * every slider or checkbox change is written straight to the database, and slider changes also set
 * updateEditText to 1. Padding sliders move in 5-minute steps and the minimum-length slider in
 * 10-minute steps, converting both ways between progress and stored minutes. The sliders start
 * disabled and are enabled only when IAPTask, run on every onResume, finds an owned in-app item or
 * a purchase returns RESULT_OK. The billing service is bound asynchronously in onCreate, and
 * mService is set only in the connection callback.
 */
package com.quabetor.whentomeet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class TimingActivity extends Activity {

	/**
	 * One writable database opened in onCreate is shared by the slider listeners and
	 * onCheckboxClicked.
	 */
	private SQLiteDatabase sqLiteDatabase;
	private MySQLiteHelper mySQLiteHelper;
	/**
	 * Set only by the connection callbacks: null until the bind completes and again after a
	 * disconnect.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;

	// Views may only change on the UI thread, so the purchase check posts these
	final Runnable showPro = new Runnable() {
		@Override
		public void run() {
			findViewById(R.id.pro).setVisibility(View.VISIBLE);
			findViewById(R.id.get_pro).setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Undoes the disabling done in onCreate once ownership is known.
	 */
	final Runnable enableTiming = new Runnable() {
		@Override
		public void run() {
			findViewById(R.id.minimum_length_seekbar).setEnabled(true);
			findViewById(R.id.padding_before_seekbar).setEnabled(true);
			findViewById(R.id.padding_after_seekbar).setEnabled(true);
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timing);

		// Sliders stay disabled until IAPTask or onActivityResult confirms a purchase.
		findViewById(R.id.minimum_length_seekbar).setEnabled(false);
		findViewById(R.id.padding_before_seekbar).setEnabled(false);
		findViewById(R.id.padding_after_seekbar).setEnabled(false);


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

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, which bindService requires from API 21.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		mySQLiteHelper = new MySQLiteHelper(this);
		sqLiteDatabase = mySQLiteHelper.getWritableDatabase();

		SeekBar paddingBeforeSeekBar = (SeekBar) findViewById(R.id.padding_before_seekbar);
		SeekBar paddingAfterSeekBar = (SeekBar) findViewById(R.id.padding_after_seekbar);
		SeekBar minimumLengthSeekBar = (SeekBar) findViewById(R.id.minimum_length_seekbar);

		final TextView paddingBeforeMeter = (TextView) findViewById(R.id.padding_before_meter);
		final TextView paddingAfterMeter = (TextView) findViewById(R.id.padding_after_meter);
		final TextView minimumLengthMeter = (TextView) findViewById(R.id.minimum_length_meter);

		paddingBeforeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// For example progress 6 shows and stores 30 minutes; the UPDATE has no WHERE
				// clause, so every row of settings gets the value.
				paddingBeforeMeter.setText(progress * 5 + " minutes");
				sqLiteDatabase.execSQL("UPDATE settings SET paddingBefore = " + progress * 5);
				// fromUser is ignored, so the setProgress calls later in onCreate also run this
				// listener whenever they change the value, rewriting it and setting
				// updateEditText.
				sqLiteDatabase.execSQL("UPDATE settings SET updateEditText = 1");
			}
		});

		paddingAfterSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				paddingAfterMeter.setText(progress * 5 + " minutes");
				sqLiteDatabase.execSQL("UPDATE settings SET paddingAfter = " + progress * 5);
				sqLiteDatabase.execSQL("UPDATE settings SET updateEditText = 1");			}
		});

		minimumLengthSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// Ten-minute steps: progress 3 shows and stores 30 minutes.
				minimumLengthMeter.setText(progress * 10 + " minutes");
				sqLiteDatabase.execSQL("UPDATE settings SET minimumLength = " + progress * 10);
				sqLiteDatabase.execSQL("UPDATE settings SET updateEditText = 1");
			}
		});

		// Only the first row is read, and columns are taken by position, so indexes 1 to 3 must
		// stay paddingBefore, paddingAfter and minimumLength.
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM settings", null);
		cursor.moveToFirst();
		int paddingBefore = cursor.getInt(1);
		int paddingAfter = cursor.getInt(2);
		int minimumLength = cursor.getInt(3);
		paddingBeforeMeter.setText(paddingBefore + " minutes");
		paddingAfterMeter.setText(paddingAfter + " minutes");
		minimumLengthMeter.setText(minimumLength + " minutes");
		// Integer division: a stored 32 becomes progress 6, and the listener then writes back 30.
		paddingBeforeSeekBar.setProgress(paddingBefore / 5);
		paddingAfterSeekBar.setProgress(paddingAfter / 5);
		minimumLengthSeekBar.setProgress(minimumLength / 10);

		cursor.close();
		cursor = sqLiteDatabase.rawQuery("SELECT * FROM flags", null);
		cursor.moveToFirst();
		// Read by position at indexes 1 and 2, while onCheckboxClicked writes flag1 and flag2 by
		// name.
		int today = cursor.getInt(1);
		int british = cursor.getInt(2);
		cursor.close();
		CheckBox checkBoxToday = (CheckBox) findViewById(R.id.checkbox_today);
		CheckBox checkBoxBritish = (CheckBox) findViewById(R.id.checkbox_british);
		// Only the value 1 checks a box; any other value leaves it as the layout set it.
		if (today == 1)
			checkBoxToday.setChecked(true);
		if (british == 1)
			checkBoxBritish.setChecked(true);

		// Let the window draw the system bar backgrounds instead of a translucent status bar
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		findViewById(R.id.get_pro).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Billing API version 3 for the in-app item "pro"; request code 1001 below is
					// the one onActivityResult matches.
					Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), "pro", "inapp", "");
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					startIntentSenderForResult(pendingIntent.getIntentSender(),
							1001, new Intent(), 0, 0, 0);
				} catch (Exception e) {
				}
			}
		});

	}

	/**
	 * Stores the clicked box's new state as 1 or 0; the UPDATEs have no WHERE clause, so every row
	 * of flags is set.
	 */
	public void onCheckboxClicked(View view) {
		// Is the view now checked?
		boolean checked = ((CheckBox) view).isChecked();
		
		// Check which checkbox was clicked
		switch(view.getId()) {
		case R.id.checkbox_today:
			if (checked)
				sqLiteDatabase.execSQL("UPDATE flags SET flag1 = 1");
			else
				sqLiteDatabase.execSQL("UPDATE flags SET flag1 = 0");

			break;
		case R.id.checkbox_british:
			if (checked)
				sqLiteDatabase.execSQL("UPDATE flags SET flag2 = 1");
			else
				sqLiteDatabase.execSQL("UPDATE flags SET flag2 = 0");
			break;
		}
	}

	/**
	 * Asks the billing service for owned in-app items: an empty list or a nonzero response shows
	 * the pro views, while any owned item, whatever its SKU, enables the sliders. A thrown
	 * exception, such as mService still being null before the bind completes, is caught and the
	 * call is retried at once until it returns.
	 */
	public class IAPTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			boolean done = false;
			// Retry until the billing service has answered
			while (!done) {
				try {
					Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
					int response = ownedItems.getInt("RESPONSE_CODE");
					// A RESPONSE_CODE of 0 means the billing request succeeded.
					if (response == 0) {
						ArrayList<String> ownedSkus =
								ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						if (ownedSkus.size() == 0) {
							runOnUiThread(showPro);
						} else {
							runOnUiThread(enableTiming);
						}
						done = true;
					} else {
						runOnUiThread(showPro);
						done = true;
					}
				} catch (Exception e) {}
			}
			return null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new task each time because an AsyncTask instance can run only once; the check repeats
		// on every return to this screen.
		new IAPTask().execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only when the service has connected and not since disconnected.
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 matches the request code used by the get_pro button; on success the screen is
		// unlocked directly without querying purchases again.
		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(getApplicationContext(), getString(R.string.thank_you), Toast.LENGTH_SHORT).show();
				findViewById(R.id.pro).setVisibility(View.GONE);
				findViewById(R.id.get_pro).setVisibility(View.GONE);
				findViewById(R.id.minimum_length_seekbar).setEnabled(true);
				findViewById(R.id.padding_before_seekbar).setEnabled(true);
				findViewById(R.id.padding_after_seekbar).setEnabled(true);
			}
		}
	}

}
