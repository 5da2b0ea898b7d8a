package excel.webservice;

import android.content.Intent;

/**
 * Listener that WebServiceBroadcastReceiver forwards each received broadcast to.
 */
public interface WebServiceBroadcastInterface
{
	void onWebServiceBroadcastReceived(Intent intent);
}
