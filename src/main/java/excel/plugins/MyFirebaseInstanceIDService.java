package excel.plugins;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "FCMPlugin";

    /**
     * Logs the value from FirebaseMessaging.getInstance().getToken() as a string and passes it to
     * FCMPlugin.sendTokenRefresh.
     */
    public void onTokenRefresh() {
        String refreshedToken = String.valueOf(FirebaseMessaging.getInstance().getToken());
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        FCMPlugin.sendTokenRefresh(refreshedToken);
    }
}
