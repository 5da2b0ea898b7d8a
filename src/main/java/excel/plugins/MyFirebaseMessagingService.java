/*
 * Turns Firebase Cloud Messaging pushes into local system notifications, but only for the user a
 * push is addressed to. onMessageReceived takes the title and body from the notification part. It
 * then parses the data payload's "message" entry as nested JSON and compares its userId with the
 * stored login details. sendNotification builds a notification whose tap reopens SarasMobileApp,
 * with the raw message string attached as an extra. Each notification and its PendingIntent share
 * one random id, so successive pushes show side by side instead of replacing one another.
 */
package excel.plugins;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import excel.k12teacherapp.SarasMobileApp;
import excel.serversync.Constants;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "FCMPlugin";

	/////////////////// This is for Notification Lauching ////////////

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Log.d(TAG, "==> MyFirebaseMessagingService onMessageReceived");
		// Title and body stay empty for data-only pushes; they are overwritten only when a
		// notification part exists.
		String title = "";
		String body = "";
		if (message.getNotification() != null) {
			title = message.getNotification().getTitle();
			body = message.getNotification().getBody();

			Log.d(TAG, "\tNotification Title: " + message.getNotification().getTitle());
			Log.d(TAG, "\tNotification Message: " + message.getNotification().getBody());
		}

		if (message != null) {

			try {
				// The "message" value is itself JSON text, for example
				// {"message":"{\"userId\":\"42\"}"}, so it is parsed a second time to reach
				// userId. A missing key or malformed text throws JSONException, and the push is
				// logged and dropped.
				JSONObject jsoninside = new JSONObject(message.getData());
				String messageData = jsoninside.getString("message");
				JSONObject jsonObjInside = new JSONObject(messageData);
				String notificationUserId = jsonObjInside.getString("userId");
				// UserId and isUserLoggedIn must both be present in the decrypted login details,
				// or the catch below drops the push.
				JSONObject userLoginDetailsData = Constants.getUserLoginDetailsDataDecrypt(this);
				String userId = userLoginDetailsData.getString("UserId");

				String isUserLoggedIn = userLoginDetailsData.getString("isUserLoggedIn");
				Log.d(TAG, "==> UserId =" + userId);
				Log.d(TAG, "==> notiificationUserId =" + notificationUserId);
				// Only notify the user the message is addressed to, and only while logged in
				if (userId.equalsIgnoreCase(notificationUserId)
						&& isUserLoggedIn.equalsIgnoreCase("1")) {
					sendNotification(title, body, messageData, notificationUserId);
				}
			} catch (JSONException e) {
				Log.e(TAG, "Fail to handle notification", e);
			}

		}

	}

	private void sendNotification(String title, String message, String messageData, String notiificationUserId) {

		Intent intent = null;

		intent = new Intent(this, SarasMobileApp.class);
		intent.putExtra("message", messageData);

		// CLEAR_TOP finishes any activities above an existing SarasMobileApp instance, so the tap
		// lands on that instance rather than stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		SecureRandom secureRandom = new SecureRandom();
		// nextInt(5223564) yields 0 to 5223563, so adding 1 gives an id from 1 to 5223564. Using
		// the id as the request code keeps each PendingIntent distinct, and FLAG_ONE_SHOT lets it
		// fire only once.
		int id = secureRandom.nextInt(5223564) + 1;
		PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
				PendingIntent.FLAG_ONE_SHOT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The small icon is the app's own icon, and auto-cancel removes the notification once it
		// is tapped.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(this.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(id /* ID of notification */, notificationBuilder.build());
	}

}
