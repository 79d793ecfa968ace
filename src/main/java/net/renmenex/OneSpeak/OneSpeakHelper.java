package net.renmenex.OneSpeak;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.renmenex.OneSpeak.Access.AccessRequest;
import net.renmenex.OneSpeak.Access.DeviceRegisterRequest;
import net.renmenex.OneSpeak.Access.RequestSender;
import net.renmenex.OneSpeak.Access.ResponseLogRequest;
import net.renmenex.OneSpeak.Access.SpotListRequest;
import net.renmenex.OneSpeak.Access.SpotUserRequest;
import net.renmenex.OneSpeak.Database.DatabaseHelper;
import net.renmenex.OneSpeak.Database.LocationTable;
import net.renmenex.OneSpeak.Database.ResponseNotificationTable;
import net.renmenex.OneSpeak.Tool.MetaDataConfig;
import net.renmenex.OneSpeak.Tool.RegistrationPrefs;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Shared work of the SDK: settings, C2DM registration, server requests and notifications.
 */
public final class OneSpeakHelper {
	private static final String LOG_TAG = "OneSpeak";

	/** Extra that marks an activity started from a OneSpeak notification */
	static final String EXTRA_BOOT_BY_NOTIFICATION = "net.renmenex.OneSpeak.BOOT_BY_NOTIFICATION";

	private OneSpeakHelper() {
	}

	public static final void logDebug(String message) {
		Log.d(LOG_TAG, message);
	}

	/**
	 * The server name is the base URL of the OneSpeak server; nothing runs without it.
	 */
	public static final boolean isValidServerName(Context context) {
		String name = MetaDataConfig.getConnectionId(context);
		// A null or empty connection id counts as unset, and every request URL is built on it.
		return name != null && name.length() > 0;
	}

	public static final String buildServerUrl(Context context, String path) {
		// This is plain concatenation. The base has no trailing slash and the path starts with
		// "/", e.g. base + "/api/spot/list".
		return MetaDataConfig.getConnectionId(context) + path;
	}

	public static final boolean isDeviceRegistered(Context context) {
		// An empty stored id counts as not registered.
		return RegistrationPrefs.getRegistrationId(context).length() > 0;
	}

	public static final boolean isPushNotificationEnabled(Context context) {
		return RegistrationPrefs.isPushNotificationEnabled(context);
	}

	public static final boolean isSpotNotificationEnabled(Context context) {
		return RegistrationPrefs.isSpotNotificationEnabled(context);
	}

	/**
	 * Asks C2DM for a registration id; the answer comes back as a REGISTRATION broadcast.
	 */
	public static final void registerDevice(Context context) {
		logDebug("[RegisterDevice]");
		// Without a server name, nothing is asked of C2DM.
		if (isValidServerName(context)) {
			Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			regIntent.setPackage("com.google.android.gsf");
			// The "app" extra identifies this package to C2DM.
			regIntent.putExtra("app",
					PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			regIntent.putExtra("sender", MetaDataConfig.getSenderId(context));
			context.startService(regIntent);
		}
	}

	/**
	 * Registers the C2DM id with the OneSpeak server, together with the pending notification ids,
	 * and keeps the id once the server has taken it.
	 */
	public static final void registerWithServer(Context context, String deviceId,
			String oldDeviceId, List<BasicNameValuePair> customData) {
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		// Pending ids are read before the request, so exactly the ids that went out are marked.
		// Ids added meanwhile stay pending.
		ArrayList<String> pendingIds = ResponseNotificationTable.getPendingNotificationIds(db);
		AccessRequest request = DeviceRegisterRequest.buildRegisterRequest(context, deviceId,
				oldDeviceId, new ArrayList<NameValuePair>(customData),
				TextUtils.join(",", pendingIds));
		// Only on success are the id kept, the backoff reset and the ids marked. On refusal or
		// failure they stay pending for the next registration or response log.
		if (RequestSender.send(request)) {
			RegistrationPrefs.setRegistrationId(context, deviceId);
			RegistrationPrefs.resetBackoff(context);
			ResponseNotificationTable.markNotificationsHandled(db, pendingIds);
		}
		db.close();
	}

	/**
	 * Sends each pending notification id to the server as a response log.
	 */
	public static final void sendResponseNotification(Context context) {
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		ArrayList<String> sentIds = new ArrayList<String>();
		// Each id is sent on its own, and only the ids the server took are marked. A refused id
		// stays pending until a later send succeeds.
		for (String id : ResponseNotificationTable.getPendingNotificationIds(db)) {
			if (RequestSender.send(ResponseLogRequest.buildResponseLogRequest(context, id))) {
				sentIds.add(id);
			}
		}
		ResponseNotificationTable.markNotificationsHandled(db, sentIds);
		db.close();
	}

	/**
	 * Shows a received push in the status bar and as a toast.
	 *
	 * @return the push's data under the OneSpeak extra keys, or null for a push without message
	 */
	public static final Bundle onReceiveMessage(Context context, Intent intent,
			Class<?> activityClass, int intentFlags, int icon, long[] vibrate, Uri sound,
			Handler toastHandler) {
		String notificationId = intent.getStringExtra("notification_id");
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		// A push without a message gets no notification, no toast and no data.
		if (message == null) {
			return null;
		}
		Bundle data = new Bundle();
		data.putString(OneSpeak.ONESPEAK_EXTRA_NOTIFICATION_ID, notificationId);
		data.putString(OneSpeak.ONESPEAK_EXTRA_NOTIFICATION_TITLE, title);
		data.putString(OneSpeak.ONESPEAK_EXTRA_NOTIFICATION_MESSAGE, message);
		data.putString(OneSpeak.ONESPEAK_EXTRA_CUSTOM_DATA, intent.getStringExtra("custom_data"));

		Intent openIntent = new Intent(context, activityClass);
		openIntent.setFlags(intentFlags);
		openIntent.putExtras(data);
		// This extra marks the activity start as coming from a notification.
		openIntent.putExtra(EXTRA_BOOT_BY_NOTIFICATION, true);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras. A tap therefore opens the latest push's data.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(icon)
				.setTicker(message)
				.setContentTitle(title)
				.setContentText(message)
				.setVibrate(vibrate)
				.setSound(sound)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.build();
		NotificationManager manager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 means each push replaces the notification shown before.
		manager.notify(0, notification);

		// The toast goes through the handler so that it is shown on the handler's thread, not on
		// the caller's.
		Message toast = toastHandler.obtainMessage();
		Bundle toastData = new Bundle();
		toastData.putString(OneSpeakBaseService.TOAST_MESSAGE_KEY, message);
		toast.setData(toastData);
		toastHandler.sendMessage(toast);
		return data;
	}

	/**
	 * Brings the spot list up to date and reports the due spots that the location lies in.
	 */
	public static final void sendSpotMessages(Context context, double latitude, double longitude) {
		// The spot list is synced first, so matching uses the newest spots. A failed sync keeps
		// the stored list, and matching still runs.
		AccessRequest listRequest = SpotListRequest.buildSpotListRequest(context);
		if (RequestSender.send(listRequest)) {
			SpotListRequest.applySpotChanges(context, listRequest);
		}
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		// The notifyMulti setting picks between every spot containing the point and only the
		// nearest one.
		ArrayList<String> spotIds = LocationTable.findGeofenceMatches(db, latitude, longitude,
				MetaDataConfig.isNotifyMultiEnabled(context));
		// The database is closed before the network requests, so none is held open during them.
		db.close();
		for (String spotId : spotIds) {
			// The result is ignored, so a failed spot report is not retried.
			RequestSender.send(SpotUserRequest.buildSpotUserRequest(context, spotId));
		}
	}

	/**
	 * Reports the WiFi spot whose access point was seen.
	 */
	public static final void sendWiFiSpotMessage(Context context, String bssid) {
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		String spotId = LocationTable.getLocationIdByBssid(db, bssid);
		db.close();
		// An unknown BSSID gives null, and nothing is sent.
		if (spotId != null) {
			RequestSender.send(SpotUserRequest.buildSpotUserRequest(context, spotId));
		}
	}
}
