// Stand-in for the ad SDK's response handler (an ad service, not rebuilt): it gets the reply's
// status and body, or the failure.
package com.facebook.ads.internal.http;

public abstract class c {
    public abstract void a(int statusCode, String body);

    public abstract void a(Throwable error);
}
