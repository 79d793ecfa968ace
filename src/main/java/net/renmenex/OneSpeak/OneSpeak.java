package net.renmenex.OneSpeak;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import net.renmenex.OneSpeak.Access.AccessRequest;
import net.renmenex.OneSpeak.Access.RequestSender;
import net.renmenex.OneSpeak.Access.RequestTask;
import net.renmenex.OneSpeak.Database.DatabaseHelper;
import net.renmenex.OneSpeak.Tool.MetaDataConfig;
import net.renmenex.OneSpeak.Tool.RegistrationPrefs;

/**
 * Static entry points for the host app; every public setter and starter does nothing unless the
 * configured server name is valid.
 */
public final class OneSpeak {
	/**
	 * Key for additional data value of OneSpeak
	 */
	public static final String ONESPEAK_EXTRA_CUSTOM_DATA = "net.renmenex.OneSpeak.custom_data";

	/**
	 * Key for title of notification of OneSpeak.
	 */
	public static final String ONESPEAK_EXTRA_NOTIFICATION_TITLE = "net.renmenex.OneSpeak.notification_title";

	/**
	 * Key for message of notification of OneSpeak.
	 */
	public static final String ONESPEAK_EXTRA_NOTIFICATION_MESSAGE = "net.renmenex.OneSpeak.notification_message";

	/**
	 * Key for notification ID of OneSpeak.
	 */
	public static final String ONESPEAK_EXTRA_NOTIFICATION_ID = "net.renmenex.OneSpeak.notification_id";


	/**
	 * Starts OneSpeak related background process
	 * This will notice existing of notification to server.
	 *
	 * @param context application context
	 * @param intent Intent which starts OneSpeak especially for detecting boot by user
	 * 		if previous instance of the intent contains extra data whose label is "net.renmenex.OneSpeak.BOOT_BY_NOTIFICATION",
	 *		we can say the app is boot by user
	 */
	public static final void startOneSpeak(Context context, Intent intent) {
		OneSpeakHelper.logDebug("[StartOneSpeak]");
		if(OneSpeakHelper.isValidServerName(context)) {
			// effect measurement
			if(MetaDataConfig.isEffectMeasurementEnabled(context)) {
				OneSpeakHelper.logDebug("effectMeasurementEnabled=yes");
				
				// reset boot status
				RegistrationPrefs.setBootByNotification(context, false);

				// detect further user's action to get NOTIFICATION_ID,
				// that is included as extra data in the intent
				Bundle extras = intent.getExtras();
				// getExtras returns null when the intent carries no extras, as with a plain
				// launcher start.
				if(extras != null) {
					if(extras.containsKey(OneSpeakHelper.EXTRA_BOOT_BY_NOTIFICATION)) {
						OneSpeakHelper.logDebug("hasExtras");

						// getBoolean returns false when the value under this key is not a boolean,
						// so such an intent counts as a normal boot.
						boolean state = extras.getBoolean(OneSpeakHelper.EXTRA_BOOT_BY_NOTIFICATION);
						String id = extras.getString(OneSpeak.ONESPEAK_EXTRA_NOTIFICATION_ID);
	
						// log it to server as response notification.
						if(state && id != null && id.length() > 0) {
							OneSpeakHelper.logDebug("ONESPEAK_BOOT_BY_NOTIFICATION");
							OneSpeakHelper.logDebug("notification_id="+id);
	
							// set boot status
							RegistrationPrefs.setBootByNotification(context, true);
	
							responseNotification(context, id);
						}
					}
				}
			}

			// start location tracking service.
			Intent startService = new Intent(OneSpeakBaseService.ONESPEAK_INTENT_LOCATION_TRACKING);
			// Starting the service always asks to enable tracking, whatever the stored spot
			// notification preference is.
			startService.putExtra(OneSpeakBaseService.ONESPEAK_KEY_LOCATION_TRACKING_ENABLED, true);
			OneSpeakBaseService.startServiceWithWakeLock(context, startService);

			// register again if device is already registered.
			if(OneSpeakHelper.isDeviceRegistered(context)) {
				// Registration repeats on each start only for an already registered device; a new
				// device registers through registOneSpeak.
				OneSpeakHelper.registerDevice(context);
			}
		}
	}

	/**
	 * Reports a notification that booted the app. Sends it to the server right away,
	 * or records it as pending in the database.
	 *
	 * @param context application context
	 * @param id notification ID
	 */
	private static void responseNotification(Context context, String id) {
		OneSpeakHelper.logDebug("[ResponseNotification]");
		// Immediate mode sends one request per boot; otherwise the ID is stored with IS_PENDING
		// set to 1 and no request is made here.
		if(MetaDataConfig.isRealtimeMeasurementEnabled(context)) {
			AccessRequest request = new AccessRequest();
			String deviceId = RegistrationPrefs.getRegistrationId(context);
			request.setUrl(OneSpeakHelper.buildServerUrl(context, "/api/device/response_log"));
			request.setType(RequestSender.TYPE_GET);
			request.addParam("device_id", deviceId);
			request.addParam("notification_id", id);
			OneSpeakHelper.logDebug("Access");
			new RequestTask().execute(request);
		}
		else {
			OneSpeakHelper.logDebug("Record ID");
			DatabaseHelper helper = new DatabaseHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			if(db != null) {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("NOTIFICATION_ID", id);
				values.put("IS_PENDING", 1);
				// insert returns the new row ID, or -1 on failure; only a successful insert
				// commits, otherwise endTransaction rolls the row back.
				if(db.insert("RESPONSE_NOTIFICATION_TBL", null, values) >= 0L) {
					db.setTransactionSuccessful();
				}
				// endTransaction runs whether or not the insert succeeded, so the transaction is
				// always closed before the database is closed.
				db.endTransaction();
				db.close();
			}
		}
	}

    /**
     * Register current device for getting push/spot notifications from server.
     *
     * @param context application context
     */
    public static final void registOneSpeak(Context context) {
    	OneSpeakHelper.registerDevice(context);
    }

    /**
     * Check current device is registered or not.
     *
     * @param context application context
     */
    public static final boolean isRegistered(Context context) {
    	return OneSpeakHelper.isDeviceRegistered(context);
    }

    /**
     * Requests removal of current device from C2DM.
     *
     * @param context application context
     */
    public static final void unregistOneSpeak(Context context) {
		OneSpeakHelper.logDebug("[UnregistOneSpeak]");
		if(OneSpeakHelper.isValidServerName(context)) {
			// Unregistration is requested from the C2DM service and runs asynchronously; this
			// method does not wait for or check the result.
			Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
			unregIntent.setPackage("com.google.android.gsf");
			unregIntent.putExtra("app",
					PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			context.startService(unregIntent);
		}
    }

    /**
     * Enable/disable push notification. Changed value in runtime is not
     * reported to server.
     *
     * @param context application context
     */
    public static final void setPushEnabled(final Context context, final boolean enabled) {
    	// With an invalid server name the preference is left unchanged and the call is silently
    	// ignored.
    	if(OneSpeakHelper.isValidServerName(context)) {
			SharedPreferences prefs = context.getSharedPreferences("net.renmenex.OneSpeak", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
	    	ed.putBoolean("push_notification_enabled", enabled);
			// commit writes synchronously, so a following getPushEnabled reads the new value.
			ed.commit();
    	}
    }

    /**
     * Get availability of push notification.
     *
     * @param context application context
     */
    public static final boolean getPushEnabled(final Context context) {
    	return OneSpeakHelper.isPushNotificationEnabled(context);
    }
    
    
	/**
	 * Enable/disable geolocation tracking.
	 *
	 * @param context application context
	 */
	public static final void setTrackingEnabled(final Context context, final boolean enabled) {
		if(!OneSpeakHelper.isValidServerName(context)) {
			return;
		}

		// save to shared preference
		SharedPreferences prefs = context.getSharedPreferences("net.renmenex.OneSpeak", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("spot_notification_enabled", enabled);
		// The preference is saved before the service is told, so a service reading it sees the new
		// value.
		ed.commit();
		
		// start service or cancel it.
		final Intent locationTrackingService = new Intent(OneSpeakBaseService.ONESPEAK_INTENT_LOCATION_TRACKING);
		// The same intent action both starts and stops tracking; the extra alone selects which.
		locationTrackingService.putExtra(OneSpeakBaseService.ONESPEAK_KEY_LOCATION_TRACKING_ENABLED, enabled);
		OneSpeakBaseService.startServiceWithWakeLock(context, locationTrackingService);
	}
	
    /**
     * Get availability of spot notification.
     *
     * @param context application context
     */    
	public static final boolean getTrackingEnabled(final Context context) {
    	return OneSpeakHelper.isSpotNotificationEnabled(context);
	}	
}
