// Stand-in for the ad SDK's version strings (an ad service, not rebuilt), used in the User-Agent.
package com.facebook.ads.internal.dto;

public class e {
    public static final String d = "0";
    public static final String f = "0";
    public static final String g = "0";
}
