/*
 * Keeps registration and notification state in one private SharedPreferences file, written with
 * commit so each setter finishes its write before returning. The registration id uses the empty
 * string for no id. Setting and clearing it both record the wall-clock time of the change. Backoff
 * and the notification switches fall back to defaults when never written.
 */
package net.renmenex.OneSpeak.Tool;

import android.content.Context;
import android.content.SharedPreferences;

public final class RegistrationPrefs {
    private static final String PREFS_NAME = "net.renmenex.OneSpeak";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_BOOT_BY_NOTIFICATION = "boot_by_notification";
    private static final String KEY_PUSH_NOTIFICATION_ENABLED = "push_notification_enabled";
    private static final String KEY_SPOT_NOTIFICATION_ENABLED = "spot_notification_enabled";
    
    private static final String KEY_LAST_REGISTRATION_CHANGE = "last_registration_change";
    private static final String KEY_BACKOFF = "backoff";
    /**
     * Value getBackoff returns until setBackoff stores another, and the value resetBackoff writes
     * back.
     */
    private static final long DEFAULT_BACKOFF = 30000;

    public final static void setRegistrationId(Context context, String regId){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_REGISTRATION_ID, regId);
        // Uses System.currentTimeMillis, so the stamp is wall-clock time, unlike the
        // elapsedRealtime values AlarmCache uses.
        editor.putLong(KEY_LAST_REGISTRATION_CHANGE, System.currentTimeMillis());
        editor.commit();
    }

    public final static String getRegistrationId(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns the empty string both when no id was ever stored and after clearRegistrationId,
        // so callers cannot tell the two apart.
        return prefs.getString(KEY_REGISTRATION_ID, "");
    }
    
    public final static void clearRegistrationId(Context context){
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_REGISTRATION_ID, "");
        // Clearing still updates the change time, just as setting a new id does.
        editor.putLong(KEY_LAST_REGISTRATION_CHANGE, System.currentTimeMillis());
        editor.commit();
    }
    
    @SuppressWarnings("unused")
	private static long getLastRegistrationChange(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	return prefs.getLong(KEY_LAST_REGISTRATION_CHANGE, 0);
    }
    
    public final static void resetBackoff(Context context) {
    	// Writes the default explicitly rather than removing the key; getBackoff returns the same
    	// value either way.
    	setBackoff(context, DEFAULT_BACKOFF);
    }

    public final static void setBackoff(Context context, long backoff) {
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putLong(KEY_BACKOFF, backoff);
    	editor.commit();
    }
    
    public final static long getBackoff(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	return prefs.getLong(KEY_BACKOFF, DEFAULT_BACKOFF);
    }
    
    public final static void setBootByNotification(Context context, boolean value) {
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_BOOT_BY_NOTIFICATION, value);
        editor.commit();
    }
    
    public final static boolean isBootByNotification(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	// Defaults to false, so the flag reads as unset until setBootByNotification(true) is
    	// called.
    	return prefs.getBoolean(KEY_BOOT_BY_NOTIFICATION, false);
    }
    
    public final static void setPushNotificationEnabled(Context context, boolean enabled){
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_PUSH_NOTIFICATION_ENABLED, enabled);
        editor.commit();
    }
    
    public final static boolean isPushNotificationEnabled(Context context){
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	// Defaults to true: push notifications count as enabled until they are turned off.
    	return prefs.getBoolean(KEY_PUSH_NOTIFICATION_ENABLED, true);
    }
    
    /**
     * A preference stored here, separate from the manifest flag that
     * MetaDataConfig.isSpotNotificationEnabled reads; this class does not combine the two.
     */
    public final static void setSpotNotificationEnabled(Context context, boolean enabled){
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_SPOT_NOTIFICATION_ENABLED, enabled);
        editor.commit();
    }
    
    public final static boolean isSpotNotificationEnabled(Context context){
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	// Also defaults to true when never written.
    	return prefs.getBoolean(KEY_SPOT_NOTIFICATION_ENABLED, true);
    }
}
