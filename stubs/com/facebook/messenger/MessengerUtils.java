// Stand-in for the Messenger platform's utilities (Messenger is the host program the app replies
// into; not rebuilt). It hands the image and metadata to Messenger through intents.
package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;

public class MessengerUtils {

    public static final String PACKAGE_NAME = "com.facebook.orca";
    public static final String EXTRA_METADATA = "com.facebook.orca.extra.METADATA";

    /** The thread's parameters; metadata is null when the intent carries none. */
    public static MessengerThreadParams getMessengerThreadParamsForIntent(Intent intent) {
        return new MessengerThreadParams(intent.getStringExtra(EXTRA_METADATA));
    }

    /** Opens Messenger's share with the image and its metadata, to start a new thread. */
    public static void shareToMessenger(Activity activity, int requestCode,
                                        ShareToMessengerParams params) {
        activity.startActivityForResult(intentOf(params).setAction(Intent.ACTION_SEND)
                .setPackage(PACKAGE_NAME), requestCode);
    }

    /** Hands the image and its metadata back to the thread that opened the activity. */
    public static void finishShareToMessenger(Activity activity, ShareToMessengerParams params) {
        activity.setResult(Activity.RESULT_OK, intentOf(params));
        activity.finish();
    }

    private static Intent intentOf(ShareToMessengerParams params) {
        return new Intent()
                .setDataAndType(params.uri, params.mimeType)
                .putExtra(Intent.EXTRA_STREAM, params.uri)
                .putExtra(EXTRA_METADATA, params.metaData);
    }
}
