// Stand-in for the ad SDK's User-Agent helper (an ad service, not rebuilt): the platform's agent.
package com.facebook.ads.internal.util;

import android.content.Context;
import android.os.Build;

public class h {
    public static String a(Context context, com.facebook.ads.internal.e config) {
        return System.getProperty("http.agent", "Android/" + Build.VERSION.RELEASE);
    }
}
