package com.quabetor.whentomeet;

import android.content.Context;
import android.webkit.JavascriptInterface;

public abstract class WebAppInterface {
    Context mContext;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c) {
        mContext = c;
    }

    /** Show a toast from the web page */
    @JavascriptInterface
    public void showToast(String toastString) {
        passToast(toastString);
    }

    public abstract void passToast(String toastString);
    
}
