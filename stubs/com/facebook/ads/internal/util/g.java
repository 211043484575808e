// Stand-in for the ad SDK's platform check (an ad service, not rebuilt): whether the HTTP client
// registers its own https socket factory, which only platforms before Ice Cream Sandwich need.
package com.facebook.ads.internal.util;

import android.os.Build;

public class g {
    public static boolean a() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
