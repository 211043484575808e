// Stand-in for the Facebook app-events logger (an analytics service, not rebuilt).
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
        // Logs nothing and reaches no network.
    }

    public static void deactivateApp(Context context) {
        // Logs nothing and reaches no network.
    }
}
