package com.google.android.gms.wearable;

/** Stand-in for the Google Play services Wearable PutDataMapRequest: a data map to put at a path. */
public class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        // Passes the live map; the library snapshots it as bytes here.
        return new PutDataRequest(path, dataMap);
    }
}
