/*
 * Shows one of four help panels, chosen by the int extra named "extra", and closes when the ok
 * button is tapped. Each case makes its own panel visible and hides the other three.
 */
package com.quabetor.whentomeet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class OnboardingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        Intent intent = getIntent();
        // A missing extra defaults to 0, which selects the date picker panel.
        int ob = intent.getIntExtra("extra", 0);

        // A value outside 0 to 3 matches no case, so every panel keeps the visibility set in the
        // layout.
        switch(ob) {
            case 0:
                findViewById(R.id.ob_date_picker).setVisibility(View.VISIBLE);
                findViewById(R.id.ob_main).setVisibility(View.GONE);
                findViewById(R.id.ob_elimination).setVisibility(View.GONE);
                findViewById(R.id.ob_voting).setVisibility(View.GONE);
                break;

            case 1:
                findViewById(R.id.ob_date_picker).setVisibility(View.GONE);
                findViewById(R.id.ob_main).setVisibility(View.VISIBLE);
                findViewById(R.id.ob_elimination).setVisibility(View.GONE);
                findViewById(R.id.ob_voting).setVisibility(View.GONE);
                break;

            case 2:
                findViewById(R.id.ob_date_picker).setVisibility(View.GONE);
                findViewById(R.id.ob_main).setVisibility(View.GONE);
                findViewById(R.id.ob_elimination).setVisibility(View.VISIBLE);
                findViewById(R.id.ob_voting).setVisibility(View.GONE);
                break;

            case 3:
                findViewById(R.id.ob_date_picker).setVisibility(View.GONE);
                findViewById(R.id.ob_main).setVisibility(View.GONE);
                findViewById(R.id.ob_elimination).setVisibility(View.GONE);
                findViewById(R.id.ob_voting).setVisibility(View.VISIBLE);
                break;

        }

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // finish closes this screen without setting a result for the caller.
                finish();
            }
        });

    }

}
