package com.google.android.gms.wearable;

import android.net.Uri;

/** Stand-in for the Google Play services Wearable PutDataRequest: what DataApi.putDataItem stores. */
public class PutDataRequest {
    private final Uri uri;
    private final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.uri = new Uri.Builder().scheme("wear").path(path).build();
        this.dataMap = dataMap;
    }

    Uri getUri() {
        return uri;
    }

    DataMap getDataMap() {
        return dataMap;
    }
}
