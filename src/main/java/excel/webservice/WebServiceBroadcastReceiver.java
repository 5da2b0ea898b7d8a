/*
 * Passes every broadcast it receives to a listener that it holds only through a weak reference, so
 * registering this receiver does not keep the listener alive.
 */
package excel.webservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

public class WebServiceBroadcastReceiver extends BroadcastReceiver
{
	private WeakReference<WebServiceBroadcastInterface> broadcastReceiver = null;

	public WebServiceBroadcastReceiver(WebServiceBroadcastInterface broadcastReceiver)
	{
		this.broadcastReceiver = new WeakReference<WebServiceBroadcastInterface>(broadcastReceiver);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Once the listener has been garbage collected, get() returns null and the intent is
		// silently dropped.
		WebServiceBroadcastInterface listener = broadcastReceiver != null ? broadcastReceiver.get() : null;
		if (listener != null)
		{
			listener.onWebServiceBroadcastReceived(intent);
		}
	}
}
