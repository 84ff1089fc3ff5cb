package com.google.android.gms.wearable;

/** Stand-in for the Google Play services Wearable Node: a device of the wearable network. */
public interface Node {
    String getId();
}
