/*
 * Reads configuration from the application's manifest meta-data through PackageManager, looking it
 * up again on each call. Flag getters return true only when the string value is exactly yes.
 * Interval and timeout getters read integers with a default and raise non-positive results to 1.
 * Any lookup failure is printed and treated as an absent value, so callers get null, false or the
 * default instead of an exception.
 */
package net.renmenex.OneSpeak.Tool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class MetaDataConfig {
	
	private static final String SENDER_ID_KEY					= "net.renmenex.OneSpeak.senderID";
	private static final String ACCOUNT_ID_KEY					= "net.renmenex.OneSpeak.accountID";
	private static final String KEY_KEY							= "net.renmenex.OneSpeak.key";
	private static final String CONNECTION_ID_KEY				= "net.renmenex.OneSpeak.connectionID";
	private static final String SPOT_NOTIFICATION_ENABLED_KEY	= "net.renmenex.OneSpeak.spotNotificationEnabled";
	private static final String WIFI_NOTIFICATION_ENABLED_KEY	= "net.renmenex.OneSpeak.WiFiNotificationEnabled";
	private static final String SPOT_TRACKING_INTERVAL_KEY		= "net.renmenex.OneSpeak.spotTrackingInterval";
	private static final String WIFI_TRACKING_INTERVAL_KEY		= "net.renmenex.OneSpeak.WiFiTrackingInterval";
	private static final String GPS_TRACKING_TIMEOUT_KEY		= "net.renmenex.OneSpeak.GPSTrackingTimeout";
	private static final String NOTIFY_MULTI_ENABLED_KEY		= "net.renmenex.OneSpeak.notifyMultiEnabled";
	private static final String SEND_GPS_TRACKING_ENABLED_KEY	= "net.renmenex.OneSpeak.sendGPSTrackingEnabled";
	private static final String EFFECT_MEASUREMENT_ENABLED_KEY	= "net.renmenex.OneSpeak.effectMeasurementEnabled";
	private static final String REALTIME_MEASUREMENT_ENABLED_KEY= "net.renmenex.OneSpeak.realtimeMeasurementEnabled";
	
	private static final String ENABLED_VALUE					= "yes";

	public static final String getSenderId(Context context){
		// For example, a stored value x123 returns 123, while a value one character long or an
		// absent value returns null.
		String senderId = readMetaDataString(context, SENDER_ID_KEY);
		// the stored value carries a one-character prefix before the actual id
		if(senderId != null && senderId.length() > 1)
			senderId = senderId.substring(1);
		else
			senderId = null;
		return senderId;
	}

	public static final String getAccountId(Context context){
		return readMetaDataString(context, ACCOUNT_ID_KEY);
	}
	
	public static final String getKey(Context context){
		return readMetaDataString(context, KEY_KEY);
	}
	
	public static final String getConnectionId(Context context) {
		return readMetaDataString(context, CONNECTION_ID_KEY);
	}
	
	public static final boolean isSpotNotificationEnabled(Context context){
		String prop = readMetaDataString(context, SPOT_NOTIFICATION_ENABLED_KEY);
		// The match is case-sensitive and a missing key gives null, so Yes, true or no entry all
		// read as disabled.
		if(ENABLED_VALUE.equals(prop))
			return true;
		return false;
	}
	
	public static final boolean isWiFiNotificationEnabled(Context context){
		String prop = readMetaDataString(context, WIFI_NOTIFICATION_ENABLED_KEY);
		if(ENABLED_VALUE.equals(prop))
			return true;
		return false;
	}
	
	public static final int getSpotTrackingInterval(Context context){
		// Missing or non-integer meta-data gives 60. Zero or a negative value such as -5 becomes
		// 1, so callers never see a value below 1.
		int interval = readMetaDataInt(context, SPOT_TRACKING_INTERVAL_KEY, 60);
		interval = (interval > 0) ? interval : 1;
		return interval;
	}
	
	public static final int getWiFiTrackingInterval(Context context){
		// Same rule, with a default of 5.
		int interval = readMetaDataInt(context, WIFI_TRACKING_INTERVAL_KEY, 5);
		interval = (interval > 0) ? interval : 1;
		return interval;
	}
	
	public static final int getGPSTrackingTimeout(Context context){
		// Same clamping, with a default of 60.
		int timeout = readMetaDataInt(context, GPS_TRACKING_TIMEOUT_KEY, 60);
		timeout = (timeout > 0) ? timeout : 1;
		return timeout;
	}
	
	public static final boolean isNotifyMultiEnabled(Context context) {
		String prop = readMetaDataString(context, NOTIFY_MULTI_ENABLED_KEY);
		if (ENABLED_VALUE.equals(prop))
			return true;
		return false;
	}

	public static final boolean isSendGPSTrackingEnabled(Context context) {
		String prop = readMetaDataString(context, SEND_GPS_TRACKING_ENABLED_KEY);
		if (ENABLED_VALUE.equals(prop))
			return true;
		return false;
	}
	
	public static final boolean isEffectMeasurementEnabled(Context context) {
		String prop = readMetaDataString(context, EFFECT_MEASUREMENT_ENABLED_KEY);
		if (ENABLED_VALUE.equals(prop))
			return true;
		return false;
	}
	
	public static final boolean isRealtimeMeasurementEnabled(Context context) {
		String prop = readMetaDataString(context, REALTIME_MEASUREMENT_ENABLED_KEY);
		if (ENABLED_VALUE.equals(prop))
			return true;
		return false;
	}
	
	private static final String readMetaDataString(Context context, String key){
		String packageName = context.getApplicationContext().getPackageName();
		ApplicationInfo appInfo;
		String value = null;
		try {
			PackageManager pm = context.getPackageManager();
			appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if (appInfo != null) {
				Bundle aBundle = appInfo.metaData;
				if (aBundle != null){
					// getString returns null when the manifest value was parsed as a number or
					// boolean, so such entries read as absent.
					value = aBundle.getString(key);	
				}
			}
		}catch (Exception e) {
			// Catches NameNotFoundException among others; value then stays null.
			e.printStackTrace();
		}
		return value;
	}
	
	private static final int readMetaDataInt(Context context, String key, int defaultValue){
		String packageName = context.getApplicationContext().getPackageName();
		ApplicationInfo appInfo;
		int value = defaultValue;
		try {
			PackageManager pm = context.getPackageManager();
			appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if (appInfo != null) {
				Bundle aBundle = appInfo.metaData;
				if (aBundle != null){
					// Only an Integer entry is read. Other types fall back to defaultValue, as
					// does a missing bundle or a failed lookup.
					value = aBundle.getInt(key, defaultValue);	
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
}
