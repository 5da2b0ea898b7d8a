package excel.k12teacherapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches connectivity changes, from startListening until stopListening, and posts the registered
 * message to each registered Handler; getNetworkInfo gives the state seen last, or the one the broadcast carried when none is known.
 */
public class NetworkConnectivityListener {

	private final Map<Handler, Integer> handlers = new HashMap<Handler, Integer>();
	private Context context;
	private NetworkInfo networkInfo;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			networkInfo = readNetworkInfo();
			if (networkInfo == null) {
				networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			}
			for (Map.Entry<Handler, Integer> entry : handlers.entrySet()) {
				Message.obtain(entry.getKey(), entry.getValue()).sendToTarget();
			}
		}
	};

	public void registerHandler(Handler target, int what) {
		handlers.put(target, what);
	}

	public void startListening(Context context) {
		this.context = context;
		networkInfo = readNetworkInfo();
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/** Unregisters the receiver and forgets the handlers; the owner calls it when it is destroyed. */
	public void stopListening() {
		context.unregisterReceiver(receiver);
		handlers.clear();
	}

	public NetworkInfo getNetworkInfo() {
		return networkInfo;
	}

	/** The active network, or else the Wi-Fi or first known one, which then reads as disconnected. */
	private NetworkInfo readNetworkInfo() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null) {
			info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		if (info == null && manager.getAllNetworkInfo().length > 0) {
			info = manager.getAllNetworkInfo()[0];
		}
		return info;
	}
}
