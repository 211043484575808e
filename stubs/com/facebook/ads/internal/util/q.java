// Stand-in for the ad SDK's https socket factory (an ad service, not rebuilt), made from a
// KeyStore of trusted certificates.
package com.facebook.ads.internal.util;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.security.KeyStore;

public class q extends SSLSocketFactory {
    public q(KeyStore trustStore) throws Exception {
        super(trustStore);
    }
}
