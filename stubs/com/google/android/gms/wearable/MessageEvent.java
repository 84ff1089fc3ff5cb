package com.google.android.gms.wearable;

/** Stand-in for the Google Play services Wearable MessageEvent: a message from another node. */
public interface MessageEvent {
}
