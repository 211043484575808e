// Stand-in for the Facebook SDK's entry point (an analytics and sign-in service, not rebuilt).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
        // Nothing to set up: the stand-in reaches no network.
    }
}
