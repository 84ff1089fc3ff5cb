package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Google Play services Wearable Data API, working inside the one process: a put
 * item is handed, as one TYPE_CHANGED event, to every DataListener added through a connected
 * client.
 */
public class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
        client.dataListeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        client.dataListeners.remove(listener);
    }

    public void putDataItem(GoogleApiClient client, PutDataRequest request) {
        DataItem item = new DataItem(request.getUri(), request.getDataMap());
        // Calls each listener at once on the caller's thread and returns nothing; the library
        // delivers later and returns a PendingResult.
        for (DataListener listener : GoogleApiClient.connectedDataListeners()) {
            listener.onDataChanged(new DataEventBuffer(new DataEvent(DataEvent.TYPE_CHANGED, item)));
        }
    }
}
