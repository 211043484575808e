// Stand-in for the ad SDK's ad-quality config (an ad service, not rebuilt): a.java only passes it
// on to h.
package com.facebook.ads.internal;

public class e {
}
