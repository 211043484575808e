// Stand-in for the Messenger platform's share parameters (Messenger is the host program the app
// replies into; not rebuilt).
package com.facebook.messenger;

import android.net.Uri;

public class ShareToMessengerParams {

    public final Uri uri;
    public final String mimeType;
    public final String metaData;

    private ShareToMessengerParams(Builder builder) {
        uri = builder.uri;
        mimeType = builder.mimeType;
        metaData = builder.metaData;
    }

    public static Builder newBuilder(Uri uri, String mimeType) {
        return new Builder(uri, mimeType);
    }

    public static class Builder {
        private final Uri uri;
        private final String mimeType;
        private String metaData;

        Builder(Uri uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }

        public Builder setMetaData(String metaData) {
            this.metaData = metaData;
            return this;
        }

        /**
         * Builds with any uri and mime type, even null, unlike the Messenger SDK, which rejects
         * null or unsupported ones.
         */
        public ShareToMessengerParams build() {
            return new ShareToMessengerParams(this);
        }
    }
}
