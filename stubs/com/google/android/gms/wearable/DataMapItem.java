package com.google.android.gms.wearable;

/** Stand-in for the Google Play services Wearable DataMapItem: a data item read as a data map. */
public class DataMapItem {
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        // Shares the item's map; the library parses a new one from its bytes.
        return new DataMapItem(dataItem.dataMap);
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
