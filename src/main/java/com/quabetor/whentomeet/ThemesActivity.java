/*
 * Lets the user pick one of nine themes by tapping an image button, and stores the choice as 1 to
 * 9 in column flag3 of the single-row flags table. After each write, update reads the flags row
 * again and dims every button except the one matching the stored value, so the highlight follows
 * the database rather than the tap. A credits button opens a web page with whatever app handles
 * viewing it. The database helper is opened in onCreate and closed in onDestroy.
 */
package com.quabetor.whentomeet;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

public class ThemesActivity extends Activity {

    private MySQLiteHelper mySQLiteHelper;
    private SQLiteDatabase sqLiteDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);

        mySQLiteHelper = new MySQLiteHelper(this);
        // Must be opened before update runs, because update queries through this handle.
        sqLiteDatabase = mySQLiteHelper.getWritableDatabase();

        // Called before the listeners are set, so the saved choice is highlighted when the screen
        // first appears.
        update();

        ImageButton imageButton1 = (ImageButton) findViewById(R.id.t1);
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.t2);
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.t3);
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.t4);
        ImageButton imageButton5 = (ImageButton) findViewById(R.id.t5);
        ImageButton imageButton6 = (ImageButton) findViewById(R.id.t6);
        ImageButton imageButton7 = (ImageButton) findViewById(R.id.t7);
        ImageButton imageButton8 = (ImageButton) findViewById(R.id.t8);
        ImageButton imageButton9 = (ImageButton) findViewById(R.id.t9);

        // Each of the nine listeners writes its own number (t1 writes 1 and so on up to t9 writing
        // 9) and then refreshes the highlights.
        imageButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // With no WHERE clause, this sets flag3 on the table's only row.
                sqLiteDatabase.execSQL("UPDATE flags SET flag3 = 1");
                update();
            }
        });

        imageButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                sqLiteDatabase.execSQL("UPDATE flags SET flag3 = 2");
                update();
            }
        });

        imageButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                sqLiteDatabase.execSQL("UPDATE flags SET flag3 = 3");
                update();
            }
        });

        imageButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                sqLiteDatabase.execSQL("UPDATE flags SET flag3 = 4");
                update();
            }
        });

        imageButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                sqLiteDatabase.execSQL("UPDATE flags SET flag3 = 5");
                update();
            }
        });

        imageButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                sqLiteDatabase.execSQL("UPDATE flags SET flag3 = 6");
                update();
            }
        });

        imageButton7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                sqLiteDatabase.execSQL("UPDATE flags SET flag3 = 7");
                update();
            }
        });

        imageButton8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                sqLiteDatabase.execSQL("UPDATE flags SET flag3 = 8");
                update();
            }
        });

        imageButton9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The last button writes 9, the highest value update matches.
                sqLiteDatabase.execSQL("UPDATE flags SET flag3 = 9");
                update();
            }
        });

        Button credits = (Button) findViewById(R.id.credits);
        credits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW hands the address to whichever installed app handles it, usually a
                // browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://credits.example/index.html"));
                startActivity(intent);
            }
        });

        // On API 21 and above, the window draws its own system bar backgrounds and turns off a
        // translucent status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

    }

    @Override
    protected void onDestroy() {
        // Closes the helper opened in onCreate.
        mySQLiteHelper.close();
        super.onDestroy();
    }

    /**
     * Rereads the stored theme instead of taking a parameter, so every caller gets the value just
     * written.
     */
    public void update() {
        // Index 3 of SELECT * is flag3, by the column order the helper declares.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM flags", null);
        cursor.moveToFirst();

        // A value outside 1 to 9 matches no button, so all nine stay dimmed.
        int theme = cursor.getInt(3);
        cursor.close();

        ImageButton imageButton = (ImageButton) findViewById(R.id.t1);
        // Alpha 128 is about half opacity and 255 is fully opaque; every button is set one way or
        // the other, so the previous highlight is cleared.
        if (theme!=1) imageButton.getBackground().setAlpha(128);
        else imageButton.getBackground().setAlpha(255);
        imageButton = (ImageButton) findViewById(R.id.t2);
        if (theme!=2) imageButton.getBackground().setAlpha(128);
        else imageButton.getBackground().setAlpha(255);
        imageButton = (ImageButton) findViewById(R.id.t3);
        if (theme!=3) imageButton.getBackground().setAlpha(128);
        else imageButton.getBackground().setAlpha(255);
        imageButton = (ImageButton) findViewById(R.id.t4);
        if (theme!=4) imageButton.getBackground().setAlpha(128);
        else imageButton.getBackground().setAlpha(255);
        imageButton = (ImageButton) findViewById(R.id.t5);
        if (theme!=5) imageButton.getBackground().setAlpha(128);
        else imageButton.getBackground().setAlpha(255);
        imageButton = (ImageButton) findViewById(R.id.t6);
        if (theme!=6) imageButton.getBackground().setAlpha(128);
        else imageButton.getBackground().setAlpha(255);
        imageButton = (ImageButton) findViewById(R.id.t7);
        if (theme!=7) imageButton.getBackground().setAlpha(128);
        else imageButton.getBackground().setAlpha(255);
        imageButton = (ImageButton) findViewById(R.id.t8);
        if (theme!=8) imageButton.getBackground().setAlpha(128);
        else imageButton.getBackground().setAlpha(255);
        imageButton = (ImageButton) findViewById(R.id.t9);
        // t9 is compared with 9 in the same way as the eight buttons above.
        if (theme!=9) imageButton.getBackground().setAlpha(128);
        else imageButton.getBackground().setAlpha(255);

    }

}
