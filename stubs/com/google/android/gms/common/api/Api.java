package com.google.android.gms.common.api;

/**
 * Stand-in for the Google Play services Api token that GoogleApiClient.Builder.addApi takes.
 */
public class Api {
}
