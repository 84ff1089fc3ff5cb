package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Google Play services Wearable Message API. Nothing in the process sends
 * messages, so its listeners are never called and are not kept.
 */
public class MessageApi {

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    /**
     * Drops the listener, unlike the library, which registers it.
     */
    public void addListener(GoogleApiClient client, MessageListener listener) {
    }

    public void removeListener(GoogleApiClient client, MessageListener listener) {
    }
}
