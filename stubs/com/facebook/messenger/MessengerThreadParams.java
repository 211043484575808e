// Stand-in for the Messenger platform's thread parameters (Messenger is the host program the app
// replies into; not rebuilt).
package com.facebook.messenger;

public class MessengerThreadParams {

    /** The metadata of the message the thread opened the app with, or null. */
    public final String metadata;

    public MessengerThreadParams(String metadata) {
        this.metadata = metadata;
    }
}
