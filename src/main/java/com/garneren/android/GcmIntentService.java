/*
 * Handles push in two paths. The receiver forwards each push broadcast here, onHandleIntent keeps
 * only data messages, and the main thread then either refreshes the visible feed or posts a
 * notification that opens the main screen on the feed. Backend registration is a separate static
 * call that sends the registration id and, on success, sets a flag in Prefs so a repeat call with
 * the same stored id is skipped.
 */
package com.garneren.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garneren.api.AdventureManager;
import com.garneren.api.ApiManager;
import com.garneren.api.JsonObjectPostRequest;
import com.garneren.fragment.FeedFragment;
import com.garneren.util.Lg;
import com.garneren.util.Prefs;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Push: registers the device's registration id with the backend, and handles incoming push messages by
 * refreshing the feed in front or posting a notification that opens it.
 */
public class GcmIntentService extends IntentService {

	/**
	 * The id used to create the channel and to build notifications on Android 8 and later.
	 */
	private static final String CHANNEL_ID = "stories";

	/** Hands the push broadcast on to the service. */
	public static class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast intent itself is retargeted at the service, so its extras, including
			// the message, reach onHandleIntent unchanged.
			context.startService(intent.setClass(context, GcmIntentService.class));
		}
	}

	public GcmIntentService() {
		super("GcmIntentService");
	}

	/** Sends a non-empty registration id to the backend, unless that id is already registered there. */
	public static void registerWithBackendPush(final Context context, final String regId) {
		final Prefs prefs = Prefs.with(context);
		// Skips null or blank ids, and an id equal to the stored one once the registered flag is
		// set; a different id is sent even when the flag is set.
		if (regId == null || regId.trim().length() == 0
				|| (prefs.hasRegisteredPushBackend() && regId.equals(prefs.getRegId()))) {
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put(ApiManager.PARAM_FUNCTION, ApiManager.FN_SET_DEVICE_TOKEN);
		params.put(ApiManager.PARAM_DEVICE_TYPE, ApiManager.PARAM_ANDROID);
		params.put(ApiManager.PARAM_DEVICE_TOKEN, regId);
		JsonObjectPostRequest jsonObjectRequest = new JsonObjectPostRequest(context, ApiManager.BASE_URL, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// MainActivity stores the id itself once registered
						prefs.setRegisteredPushBackend(true);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Lg.e("" + error);
					}
				});

		ApiManager.getInstance(context).addRequest(jsonObjectRequest, 1);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only ordinary data messages go on; other types, such as send errors or deleted-message
		// notices, are dropped.
		if (!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(GoogleCloudMessaging.getInstance(this).getMessageType(intent))) {
			return;
		}
		final String message = intent.getStringExtra("message");
		// The feed fragment is a UI object, so it is looked up and used on the main thread, at the
		// moment the runnable runs, not on this worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				FeedFragment feedFragment = AdventureManager.getCurrentFeedFragment();
				if (feedFragment != null) {
					feedFragment.refreshWithToast(message);
				} else {
					showNotification(message);
				}
			}
		});
	}

	private void showNotification(String message) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(MainActivity.OPEN_FEED, true);
		// FLAG_UPDATE_CURRENT puts this intent's extras into a matching pending intent that
		// already exists, and newer Android versions require a mutability flag such as
		// FLAG_IMMUTABLE.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists does not change it, so this can run
			// before every notification.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Stories", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.stories).setContentTitle("Insync").setContentText(message)
				.setContentIntent(contentIntent).setAutoCancel(true);
		// The fixed id 1 makes each new message replace the previous notification instead of
		// adding another.
		notificationManager.notify(1, builder.build());
	}
}
