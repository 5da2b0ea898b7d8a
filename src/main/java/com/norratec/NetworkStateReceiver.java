/*
 * Turns connectivity broadcasts into notifications: each broadcast carrying extras registers one
 * more ConnectivityManager network callback, which records whether a network became available or
 * was lost and pushes that state to every added listener and Handler. Listeners get
 * networkAvailable or networkUnavailable; Handlers get a Message whose what field is the state
 * value.
 */
package com.norratec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver {
    public static final String CONNECTIVITY_ACTION_LOLLIPOP = "com.example.CONNECTIVITY_ACTION_LOLLIPOP";
    protected List<NetworkStateReceiverListener> listeners = new ArrayList<NetworkStateReceiverListener>();
    /**
     * -1 means no callback has fired yet, 1 available, 0 lost.
     */
    protected int connected = -1;
    protected List<Handler> handlers = new ArrayList<Handler>();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Broadcasts without extras are ignored, so no callback is registered for them.
        if(intent == null || intent.getExtras() == null)
            return;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        manager.registerNetworkCallback(
                builder.build(),
                new ConnectivityManager.NetworkCallback() {
                                @Override
                                public void onAvailable(Network network) {
                                    connected = 1;
                                    notifyStateToAll();
                                }
                                @Override
                                public void onLost(Network network) {
                                    connected = 0;
                                    notifyStateToAll();
                                }
                            }
        );

    }

    private void notifyStateToAll() {
        if (listeners != null) {
            for(NetworkStateReceiverListener listener : listeners)
                notifyState(listener);
        }
        if (handlers != null) {
            for(Handler listener : handlers)
                notifyState(listener);
        }
    }

    private void notifyState(Handler listener) {
        // The state becomes the message's what; -1 is not filtered here, but this is reached only
        // after connected is set to 1 or 0.
        Message msg = Message.obtain(listener, connected);
        msg.sendToTarget();
    }

    private void notifyState(NetworkStateReceiverListener listener) {
        // Listeners hear nothing until a state is known.
        if(connected == -1)
            return;

        if(connected == 1) {
            listener.networkAvailable();
        }
        else {
            listener.networkUnavailable();
        }
    }

    public void addListener(NetworkStateReceiverListener l) {
        if (l != null)
            listeners.add(l);
    }

    public void addHandler(Handler h) {
        if (h != null)
            handlers.add(h);
    }

    public void removeListener(NetworkStateReceiverListener l) {
        listeners.remove(l);
    }

    public interface NetworkStateReceiverListener {
        public void networkAvailable();
        public void networkUnavailable();
    }
}
