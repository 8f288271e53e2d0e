/*
 * Play services stand-in: the client that ShadowGoogleApiClientBuilder builds. connect() succeeds
 * at once and calls onConnected on each registered callback; the rest does nothing.
 */
package com.cyrivia.playservices;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StandInGoogleApiClient extends GoogleApiClient {

    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;

    StandInGoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = new ArrayList<>(callbacks);
    }

    @Override public void connect() {
        connected = true;
        // connect() in Play services returns at once and calls onConnected later; here each
        // callback runs inside connect() itself.
        for (ConnectionCallbacks c : new ArrayList<>(callbacks))
            c.onConnected(null);
    }
    @Override public ConnectionResult blockingConnect() { connect(); return ConnectionResult.RESULT_SUCCESS; }
    @Override public ConnectionResult blockingConnect(long time, TimeUnit unit) { return blockingConnect(); }
    @Override public void disconnect() { connected = false; }
    @Override public void reconnect() { disconnect(); connect(); }
    @Override public boolean isConnected() { return connected; }
    @Override public boolean isConnecting() { return false; }
    @Override public boolean hasConnectedApi(Api<?> api) { return connected; }
    @Override public ConnectionResult getConnectionResult(Api<?> api) { return ConnectionResult.RESULT_SUCCESS; }
    @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { throw new UnsupportedOperationException(); }
    @Override public void stopAutoManage(FragmentActivity activity) { }
    @Override public void registerConnectionCallbacks(ConnectionCallbacks c) { callbacks.add(c); }
    @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks c) { return callbacks.contains(c); }
    @Override public void unregisterConnectionCallbacks(ConnectionCallbacks c) { callbacks.remove(c); }
    /**
     * Listeners are dropped here, unlike Play services, so isConnectionFailedListenerRegistered
     * below stays false.
     */
    @Override public void registerConnectionFailedListener(OnConnectionFailedListener l) { }
    @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener l) { return false; }
    @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener l) { }
    @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
}
