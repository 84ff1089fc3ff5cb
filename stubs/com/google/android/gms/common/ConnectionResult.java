package com.google.android.gms.common;

/**
 * Stand-in for the Google Play services ConnectionResult, which the real client hands to
 * OnConnectionFailedListener. The in-process client never fails to connect, so it holds nothing.
 */
public class ConnectionResult {
}
