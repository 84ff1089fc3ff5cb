/*
 * build() here accepts a client with no Api added, while the Play services builder refuses one
 * without any Api.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wearable.DataApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play services GoogleApiClient. The real client connects through the Play
 * services app on a device; this one connects inside the process, where the phone side and the
 * watch side run together. connect() reports onConnected on the main thread after it returns, and
 * the data listeners added through a client live until it disconnects.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        /**
         * The listener is dropped here, so onConnectionFailed never runs, unlike the Play services
         * client, which calls it when connecting fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks);
        }
    }

    /** Clients that are connected now; the data layer hands its events to their listeners. */
    static final List<GoogleApiClient> connectedClients = new ArrayList<>();

    public final List<DataApi.DataListener> dataListeners = new ArrayList<>();

    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable onConnected = new Runnable() {
        @Override
        public void run() {
            connectedClients.add(GoogleApiClient.this);
            for (ConnectionCallbacks callback : callbacks) {
                callback.onConnected(null);
            }
        }
    };

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = callbacks;
    }

    public void connect() {
        if (!isConnected()) {
            handler.removeCallbacks(onConnected);
            handler.post(onConnected);
        }
    }

    public void disconnect() {
        handler.removeCallbacks(onConnected);
        connectedClients.remove(this);
        dataListeners.clear();
    }

    public boolean isConnected() {
        return connectedClients.contains(this);
    }

    /** Copies of the data listeners of every connected client. */
    public static List<DataApi.DataListener> connectedDataListeners() {
        List<DataApi.DataListener> listeners = new ArrayList<>();
        for (GoogleApiClient client : connectedClients) {
            listeners.addAll(client.dataListeners);
        }
        return listeners;
    }
}
