/*
 * Runs as a FirebaseMessagingService, which Firebase calls whenever the device's registration
 * token is replaced.
 */
package excel.plugins;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    /**
     * Tag under which the refreshed token is written to logcat.
     */
    private static final String TAG = "FCMPlugin";

    /**
     * Logs the new token and passes it to FCMPlugin.sendTokenRefresh.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        FCMPlugin.sendTokenRefresh(refreshedToken);
    }
}
