package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Google Play services Wearable Node API. Phone and watch share one process here,
 * so no peer comes or goes and its listeners are never called and are not kept.
 */
public class NodeApi {

    public interface NodeListener {
        void onPeerConnected(Node peer);

        void onPeerDisconnected(Node peer);
    }

    /**
     * Drops the listener, unlike the library, which registers it.
     */
    public void addListener(GoogleApiClient client, NodeListener listener) {
    }

    public void removeListener(GoogleApiClient client, NodeListener listener) {
    }
}
