/*
 * Runs as an IntentService that takes each intent forwarded by OneSpeakReceiver while a shared
 * static wake lock keeps the device awake. It dispatches by action to C2DM registration results,
 * push messages, server registration, location tracking and WiFi access point checks. Location
 * tracking is a self-rescheduling alarm cycle: ACTION_LOCATION_UPDATE requests one fix, and either
 * ACTION_LOCATION_CHANGED or ACTION_LOCATION_UPDATE_TIMEOUT ends that request and schedules the
 * next. A fix can start a WiFi check whose unmatched BSSIDs are retried by alarm. Subclasses
 * supply the notification activity, icon and custom data through the abstract hooks.
 */
package net.renmenex.OneSpeak;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.renmenex.OneSpeak.Access.AccessRequest;
import net.renmenex.OneSpeak.Access.RequestSender;
import net.renmenex.OneSpeak.Database.DatabaseHelper;
import net.renmenex.OneSpeak.Database.LocationTable;
import net.renmenex.OneSpeak.Tool.AlarmCache;
import net.renmenex.OneSpeak.Tool.FormatUtils;
import net.renmenex.OneSpeak.Tool.MetaDataConfig;
import net.renmenex.OneSpeak.Tool.RegistrationPrefs;

import org.apache.http.message.BasicNameValuePair;

/**
 * Intents are handled one at a time, in arrival order, on IntentService's single worker thread.
 * The hooks at the bottom of the class are called from that thread during push handling and device
 * registration.
 */
abstract public class OneSpeakBaseService extends IntentService {

    /** サービス名 */
    private final static String SERVICE_NAME = "net.renmenex.OneSpeak.OneSpeakReceiver";

    /** 設定ファイル名 */
    private final static String PREFERENCES_NAME = "net.renmenex.OneSpeak";

    /** Wake Lock */
    private static WakeLock wakeLock = null;

    /** c2dm 登録結果通知 */
    private final static String ACTION_C2DM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    /** c2dm プッシュ通知 */
    private final static String ACTION_C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** c2dm 登録リトライ */
    private final static String ACTION_C2DM_RETRY = "com.google.android.c2dm.intent.RETRY";

    /** Extra(レジストレーションID) */
    private final static String EXTRA_REGISTRATION_ID = "registration_id";

    /** Extra(登録解除) */
    private final static String EXTRA_UNREGISTERED = "unregistered";

    /** Extra(エラー) */
    private final static String EXTRA_ERROR = "error";

    /** エラー(サービス利用不可) */
    private final static String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    /** プライベート Intent Action - デバイスの端末Id登録通知 */
    public final static String ONESPEAK_INTENT_REGISTRATION = "net.renmenex.OneSpeak.intent.REGISTRATION";

    /** プライベート Intent Extra - デバイスの端末Id */
    public final static String ONESPEAK_EXTRA_REGISTRATION_ID = "device_id";

    /** プライベート Intent Action - ロケーショントラッキング設定 */
    public final static String ONESPEAK_INTENT_LOCATION_TRACKING = "net.renmenex.OneSpeak.intent.LOCATION_TRACKING";

    /** プライベート Intent Extra Key - トラッキング有効 */
    public final static String ONESPEAK_KEY_LOCATION_TRACKING_ENABLED = "net.renmenex.OneSpeak.intent.LOCATION_TRACKING.ENABLED";

    /** 最短の位置情報更新間隔(ms) */
    private final static long LOCATION_MIN_TIME_MS = 2000; // 2sec

    /** 位置情報更新移動最小距離 */
    private final static float LOCATION_MIN_DISTANCE = 1; // 1m

    /** プライベート Intent Action - 位置情報取得 */
    private final static String ACTION_LOCATION_UPDATE = "net.renmenex.OneSpeak.intent.LOCATION_UPDATE";

    /** プライベート Intent Action - 位置情報取得タイムアウト */
    private final static String ACTION_LOCATION_UPDATE_TIMEOUT = "net.renmenex.OneSpeak.intent.LOCATION_UPDATE_TIMEOUT";

    /** プライベート Intent Action - 位置変化通知 */
    private final static String ACTION_LOCATION_CHANGED = "net.renmenex.OneSpeak.intent.LOCATION_CHANGED";

    /** プライベート Intent Extra - ロケーションプロバイダ */
    private final static String EXTRA_LOCATION_PROVIDER = "location_provider";

    /** プライベート Intent Action - WiFiアクセスポイント更新通知 */
    public final static String ONESPEAK_INTENT_WIFI_UPDATE = "net.renmenex.OneSpeak.intent.WIFI_UPDATE";

    /** プライベート Intent Extra - アクセスポイントList  */
    public final static String ONESPEAK_EXTRA_WIFI_BSSID = "bssid";


    public OneSpeakBaseService() {
    	// SERVICE_NAME only names the worker thread that IntentService creates; it does not choose
    	// which service class gets started.
    	super(SERVICE_NAME);
    }

    /**
     * Every branch runs inside try so that the finally releases the wake lock taken in
     * startServiceWithWakeLock, even when a handler throws. An action that matches no branch still
     * releases it.
     */
    @Override
    public final void onHandleIntent(Intent intent) {
    	OneSpeakHelper.logDebug("<<<onHandleIntent>>> : " + intent.getAction());

    	try {
		    Context context = getApplicationContext();
		    String action = intent.getAction();

		    // 登録結果通知
		    if (ACTION_C2DM_REGISTRATION.equals(action)) {
		        handleRegistrationResult(context, intent);
		    }
		    // メッセージ受信
		    else if (ACTION_C2DM_RECEIVE.equals(action)) {
		    	handleReceive(context, intent);
		    }
		    // リトライ要求通知
		    else if (ACTION_C2DM_RETRY.equals(action)) {
		        // Clears this action's AlarmCache entry before acting on it; the same step comes
		        // first for the other alarm-driven actions below.
		        AlarmCache.removeAlarm(context, action);

		        OneSpeakHelper.sendResponseNotification(context);
		    }
		    // デバイスID登録要求通知
		    else if (ONESPEAK_INTENT_REGISTRATION.equals(action)) {
		        AlarmCache.removeAlarm(context, action);

		        registerDevice(context, intent);
		    }
		    // ロケーショントラッキング設定要求通知
		    else if (ONESPEAK_INTENT_LOCATION_TRACKING.equals(action)) {
		        // A missing extra counts as enabled, so a bare LOCATION_TRACKING intent asks for
		        // tracking to start, subject to the checks in setTrackingEnabled.
		        boolean trackingEnabled = intent.getBooleanExtra(
		        		ONESPEAK_KEY_LOCATION_TRACKING_ENABLED, true);
		        setTrackingEnabled(context, trackingEnabled);
		    }
		    // 位置情報設定要求通知
		    else if (ACTION_LOCATION_UPDATE.equals(action)) {
		        AlarmCache.removeAlarm(context, action);

		        requestLocation(context);
		    }
		    // 位置情報タイムアウト通知
		    else if (ACTION_LOCATION_UPDATE_TIMEOUT.equals(action)) {
		        AlarmCache.removeAlarm(context, action);

		        handleLocationUpdateTimeout(context, intent);
		    }
		    // 位置情報変更通知
		    else if (ACTION_LOCATION_CHANGED.equals(action)) {
		        onLocationChanged(context, intent);
		    }
		    // WiFiアクセスポイント更新通知
		    else if (ONESPEAK_INTENT_WIFI_UPDATE.equals(action)) {
		    	AlarmCache.removeAlarm(context, action);

		        handleWifiUpdate(context, intent);
		    }
		    // ブート完了通知
		    else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
		        // After a reboot, tracking is requested again; setTrackingEnabled still decides
		        // from configuration whether it actually starts.
		        setTrackingEnabled(context, true);
		    }
		    // 時刻設定通知 または タイムゾーン変更通知
		    else if (Intent.ACTION_TIME_CHANGED.equals(action) ||
		             Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {

		        // Clock and time zone changes are passed to AlarmCache so that it can set its
		        // stored alarms again.
		        AlarmCache.rescheduleAllAlarms(context);
		    }
    	} finally {
            // Release the power lock, so phone can get back to sleep.
            // The lock is reference counted by default, so multiple
            // messages are ok.
            wakeLock.release();
        }
    }

    /**
     * Called from the broadcast receiver. It takes the shared partial wake lock before handing the
     * intent to the service, and onHandleIntent releases it once per intent in its finally. The
     * lock is created lazily on the first call. The same Intent object, with its action and
     * extras, is redirected to the class named by the package name plus .OneSpeakService.
     */
    final static void startServiceWithWakeLock(Context context, Intent intent) {
    	if (wakeLock == null) {
            // This is called from BroadcastReceiver, there is no init.
            PowerManager pm = (PowerManager) context.getSystemService(
                Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, PREFERENCES_NAME);
        }
        // Don't hold a wake lock for very long, just enough to get the service
        // to launch.
        wakeLock.acquire();
        String packageName = context.getPackageName();
        intent.setClassName(context, packageName + ".OneSpeakService");
        context.startService(intent);
    }

    /**
     * The unregistered extra takes precedence over error. Only when neither extra is present is
     * the result treated as a successful registration.
     */
    private final static void handleRegistrationResult(Context context, Intent intent) {
        String deviceRegistrationID = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);
        String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);

        if (unregistered != null) {
        	OneSpeakHelper.logDebug("[Unregistered]");

            RegistrationPrefs.clearRegistrationId(context);
        }
        else if (error != null) {
        	OneSpeakHelper.logDebug("[Registration Error]");
        	OneSpeakHelper.logDebug("error=" + error);

        	// Any error clears the stored ID. Only SERVICE_NOT_AVAILABLE also schedules a retry;
        	// other errors leave the device unregistered with no retry.
        	RegistrationPrefs.clearRegistrationId(context);
        	// サービス利用不可の場合
        	if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
        		// リトライまでの間隔を取得（初回はデフォルト値を取得）
        		long backoff = RegistrationPrefs.getBackoff(context);

        		// 指数バックオフでリトライ
        		AlarmCache.addAlarm(context, ACTION_C2DM_RETRY, null,
        				backoff);

        		// Doubles the stored backoff for the next failure. For example, a stored 30000
        		// schedules this retry after 30000 and saves 60000, then 120000 after the next
        		// error; this method never resets it.
        		RegistrationPrefs.setBackoff(context, backoff << 1);
            }
        }
        else {
        	OneSpeakHelper.logDebug("[Registered]");

    		// レジストレーションID登録通知
    		Intent registrationIntent = new Intent(ONESPEAK_INTENT_REGISTRATION);
    		// Success is not handled inline. A REGISTRATION intent carrying the new ID goes back
    		// through startServiceWithWakeLock, so registerDevice runs later as a separate step
    		// under the wake lock.
    		registrationIntent.addCategory(context.getApplicationContext().getPackageName());
    		registrationIntent.putExtra(ONESPEAK_EXTRA_REGISTRATION_ID, deviceRegistrationID);

    		startServiceWithWakeLock(context, registrationIntent);
        }
    }

    /**
     * Does nothing while OneSpeakHelper reports push notifications disabled. Otherwise the
     * subclass hooks and toastHandler are passed to OneSpeakHelper.onReceiveMessage, and
     * onReceiveCustomData runs only when that call returns a non-null Bundle.
     */
    private final void handleReceive(Context context, Intent intent) {
    	// 通知許可設定
	    boolean enabled = OneSpeakHelper.isPushNotificationEnabled(context);
	    if(enabled) {
            final Class<?> mainActivityClass = bootFromNotificationActivityClass();
            int applicationIcon = applicationIcon();
            long[] vibrationPattern = notificationVibrate();
            Uri notificationSound = notificationSound();
	        // プッシュ通知取得
	        Bundle notification = OneSpeakHelper.onReceiveMessage(
	        		context,
	        		intent,
	        		mainActivityClass,
	        		intentFlags(),
	        		applicationIcon,
	        		vibrationPattern,
	        		notificationSound,
	        		toastHandler);

	        // カスタムデータ送信
	        if (notification != null) {
	            this.onReceiveCustomData(context, notification);
	        }
	    }
    }

    /**
     * Combines three values for OneSpeakHelper.registerWithServer: the stored registration ID, the
     * device_id extra and the subclass's custom data. On the path from handleRegistrationResult,
     * the device_id extra holds the C2DM registration_id just received.
     */
    private final void registerDevice(Context context, Intent intent) {

    	OneSpeakHelper.logDebug("[RegistDevice]");

        String deviceRegistrationID = RegistrationPrefs.getRegistrationId(context);
        String deviceId = intent.getStringExtra(ONESPEAK_EXTRA_REGISTRATION_ID);
        Bundle dataBundle = new Bundle();
        this.customDataForOneSpeak(context, dataBundle);

        // Flattens the subclass's Bundle into name/value pairs. Bundle.getString returns null for
        // a value that is not a String, so such entries are sent with a null value.
        List<BasicNameValuePair> customData = new ArrayList<BasicNameValuePair>();
        Set<String> keySet = dataBundle.keySet();
        for(String key: keySet) {
        	String value = dataBundle.getString(key);
        	customData.add(new BasicNameValuePair(key, value));
        }

        OneSpeakHelper.registerWithServer(context, deviceId, deviceRegistrationID, customData);

    }

    /**
     * Tracking starts only when three things hold: enable is true, the metadata turns on spot
     * notification or GPS tracking, and OneSpeakHelper reports spot notification enabled. Every
     * other combination stops it; for example, GPS tracking configured with spot notification
     * switched off still stops tracking.
     */
    private final void setTrackingEnabled(Context context, boolean enable) {
        boolean trackingEnabled = enable;

        OneSpeakHelper.logDebug("trackingEnabled=" + trackingEnabled);

        // ロケーショントラッキングは有効か
        if (trackingEnabled) {
           	// スポット通知あるいはGPSの動態管理が有効かチェック
            if (MetaDataConfig.isSpotNotificationEnabled(context) ||
            		MetaDataConfig.isSendGPSTrackingEnabled(context)) {
            	// スポット情報通知設定
            	OneSpeakHelper.logDebug("spotNotificationEnabled");
	            if (OneSpeakHelper.isSpotNotificationEnabled(context)) {
		        	// 位置情報の即時取得
	            	OneSpeakHelper.logDebug("trackingEnabled");
		        	trackingEnabled = true;
	            }
	            else {
	            	trackingEnabled = false;
	            }
            }
            else {
            	trackingEnabled = false;
            }
        }

        // The stop path runs even if tracking never started, so the listener and all related
        // alarms are cleared unconditionally.
        if (trackingEnabled) {
        	startTracking(context);
        }
        else {
        	stopTracking(context);
        }
    }

    private final void startTracking(Context context) {

    	OneSpeakHelper.logDebug("startTracking");
    	// Starting is just the first location request; the alarm cycle keeps tracking going
    	// afterwards.
    	this.requestLocation(context);
    }

    /**
     * Requests location from any hardware is available. If GPS is available,
     * GPS location is requested. If not and network is available, network
     * location is requested. Otherwise since there is no location provider,
     * doesn't request location.
     */
    private final void requestLocation(Context context) {
    	// GPS is preferred over network. When neither provider is enabled, or there is no
    	// LocationManager, the next request is still scheduled so the cycle keeps polling.
    	OneSpeakHelper.logDebug("locationUpdate");

        LocationManager locationManager =
            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
        	// GPS or Network のロケーションプロバイダ取得
            String provider = null;
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }

            // 位置情報更新要求
            if (provider != null) {
                startLocationUpdates(context, provider);
                return;
            }
        }

        // ロケーションプロバイダなし => 次のロケーショントラッキング地点をセットして終了
        scheduleNextLocationUpdate(context);
    }

    /**
     * 位置情報インテント登録
     */
    private final void startLocationUpdates(Context context, String provider) {
    	// Pending WiFi rechecks are cancelled only when WiFi notification is configured. The fix
    	// that ends this request starts a fresh WiFi lookup in onLocationChanged.
    	OneSpeakHelper.logDebug("requestLocationUpdates");

    	// WiFiアクセスポイント更新停止
        boolean enabled = MetaDataConfig.isWiFiNotificationEnabled(context);
        if(enabled) {
        	stopWifiUpdate(context);
        }

        // 位置情報変更通知インテント作成
		Intent intent = new Intent(ACTION_LOCATION_CHANGED);
		// The action and package category here must match stopLocationUpdates exactly. That way
		// getBroadcast with request code 0 yields the same PendingIntent, and removeUpdates can
		// cancel this registration.
		intent.addCategory(context.getApplicationContext().getPackageName());

		// ペンディングインテント作成
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
		        PendingIntent.FLAG_UPDATE_CURRENT);

		// 位置情報取得リスナ登録
        LocationManager locationManager =
            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // 位置情報取得
        locationManager.requestLocationUpdates(provider, LOCATION_MIN_TIME_MS,
                LOCATION_MIN_DISTANCE, pendingIntent);

		// タイムアウト設定
		OneSpeakHelper.logDebug("setTimeoutAlerm");
		// The provider travels in the timeout alarm's data so that handleLocationUpdateTimeout can
		// tell a GPS timeout from a network one.
		Bundle data = new Bundle();
		data.putString(EXTRA_LOCATION_PROVIDER, provider);

		// 位置情報取得タイムアウト設定
		long interval = 0;
		// The configured GPS timeout is multiplied by 1000, so 60 becomes 60000, while network
		// always gets 30000. Callers in this class pass only GPS or network, so the default of 0
		// is not reached.
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			interval = MetaDataConfig.getGPSTrackingTimeout(context)*1000;
		}
		else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			interval = 30*1000;
		}
		OneSpeakHelper.logDebug("  interval=" + interval);

		// アラーム追加
		AlarmCache.addAlarm(context, ACTION_LOCATION_UPDATE_TIMEOUT, data, interval);
    }

    /**
     * Cancels location update timeout alarm.
     */
    private static void cancelTimeoutAlarm(Context context) {

    	// Only the timeout alarm is cancelled here; the location listener stays registered unless
    	// stopLocationUpdates is also called.
    	OneSpeakHelper.logDebug("cancelTimeoutAlerm");

        // アラーム削除
		AlarmCache.cancelAlarm(context, ACTION_LOCATION_UPDATE_TIMEOUT);
    }

    /**
     * Runs when no fix arrived in time, and removes the listener first. A GPS timeout falls back
     * to the network provider, with its own 30000 timeout, if network is enabled. A network
     * timeout, or a GPS timeout without network, ends this request and schedules the next one.
     */
    private final void handleLocationUpdateTimeout(Context context, Intent intent) {
    	OneSpeakHelper.logDebug("locationUpdateTimeout");

    	stopLocationUpdates(context);

        LocationManager locationManager =
            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // GPSタイムアウト => ネットワークで再取得
        if (LocationManager.GPS_PROVIDER.equals(intent.getStringExtra(EXTRA_LOCATION_PROVIDER)) &&
            locationManager != null &&
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            startLocationUpdates(context, LocationManager.NETWORK_PROVIDER);
        } else {
			// 次の位置情報取得設定
        	scheduleNextLocationUpdate(context);
        }
    }

    /**
     * The next request is an ACTION_LOCATION_UPDATE alarm set at the configured spot tracking
     * interval times 1000. It carries no data, so requestLocation chooses the provider afresh each
     * time.
     */
    private static void scheduleNextLocationUpdate(Context context) {
    	OneSpeakHelper.logDebug("setNextUpdateInterval");

		// 次の位置情報取得設定
		AlarmCache.addAlarm(context, ACTION_LOCATION_UPDATE, null,
		        MetaDataConfig.getSpotTrackingInterval(context)*1000);
    }

    /**
     * Builds an Intent equal to the one in startLocationUpdates so that getBroadcast returns the
     * matching PendingIntent. If no listener is registered, removeUpdates simply removes nothing.
     */
    private static void stopLocationUpdates(Context context) {
    	OneSpeakHelper.logDebug("removeLocationUpdates");

    	// 位置情報変更通知インテント作成
		Intent intent = new Intent(ACTION_LOCATION_CHANGED);
		intent.addCategory(context.getApplicationContext().getPackageName());

		// ペンディングインテント作成
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
		        PendingIntent.FLAG_UPDATE_CURRENT);

		// 位置情報取得リスナ解除
        LocationManager locationManager =
            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        locationManager.removeUpdates(pendingIntent);
    }

    /**
     * Clears the listener, the next-request alarm, any WiFi recheck alarm and the timeout alarm.
     * No part of the location or WiFi cycle fires again until tracking is restarted.
     */
    private final void stopTracking(Context context) {
    	OneSpeakHelper.logDebug("stopTracking");

    	stopLocationUpdates(context);
    	AlarmCache.cancelAlarm(context, ACTION_LOCATION_UPDATE);
    	// WiFiアクセスポイント更新停止
    	AlarmCache.cancelAlarm(context, ONESPEAK_INTENT_WIFI_UPDATE);
        cancelTimeoutAlarm(context);
    }

    /**
     * Each fix ends the current request: the timeout is cancelled and the listener removed, so
     * only one fix is processed per request despite the 2 s / 1 m update settings. The fix is used
     * only when the device is registered, and each of its three uses has its own metadata flag.
     * The next request is scheduled even when no Location is present.
     */
    public final void onLocationChanged(Context context, Intent intent) {
        OneSpeakHelper.logDebug("onLocationChanged");

        // 位置情報取得タイムアウトキャンセル
        cancelTimeoutAlarm(context);
        // 位置情報リスナ解除
        stopLocationUpdates(context);

        // スポット情報通知チェック及び位置情報更新
        Bundle extras = intent.getExtras();
        Location location = (Location)extras.get(LocationManager.KEY_LOCATION_CHANGED);
        if (location != null) {
        	OneSpeakHelper.logDebug("  Latitude :" + location.getLatitude());
        	OneSpeakHelper.logDebug("  Longitude:" + location.getLongitude());

        	boolean isTracking = OneSpeakHelper.isDeviceRegistered(context);
        	if(isTracking) {
				// GPSの動態管理の場合はサーバへ緯度経度を送信
				if(MetaDataConfig.isSendGPSTrackingEnabled(context)) {
					sendNewLocation(
					context, location.getLatitude(), location.getLongitude());
				}
				// スポット通知設定時はスポットメッセージを確認
				if(MetaDataConfig.isSpotNotificationEnabled(context)) {
					OneSpeakHelper.sendSpotMessages(
							context, location.getLatitude(), location.getLongitude());
				}

				// WiFi通知設定時はWiFiアクセスポイント検出
				if(MetaDataConfig.isWiFiNotificationEnabled(context)) {
					checkWiFiAccessPoint(
							context, location.getLatitude(), location.getLongitude());
				}
        	}
        }
        scheduleNextLocationUpdate(context);
    }

    /**
     * 現在の緯度経度をサーバへ送信
     */
    private static void sendNewLocation(Context context, double latitude, double longitude) {
    	// Posts the fix to /api/user/track. The date parameter and the MD5 key both come from the
    	// same Date, and the key also mixes in the registration ID through
    	// FormatUtils.buildTimestampKey.
    	OneSpeakHelper.logDebug("[sendNewLocation]");

    	AccessRequest request = new AccessRequest();
    	String deviceRegistrationID = RegistrationPrefs.getRegistrationId(context);
    	Date date = new Date();
    	String dateString = FormatUtils.formatTimestamp(date);
    	String keySource = FormatUtils.buildTimestampKey(context, date, deviceRegistrationID);
    	String key = FormatUtils.md5Hex(keySource);

    	request.setUrl(OneSpeakHelper.buildServerUrl(context, "/api/user/track"));
    	request.setType(RequestSender.TYPE_POST);
    	request.addParam("device_id", deviceRegistrationID);
    	request.addParam("latitude", String.valueOf(latitude));
    	request.addParam("longitude", String.valueOf(longitude));
    	request.addParam("date", dateString);
    	request.addParam("key", key);

    	RequestSender.send(request);
    }

    /**
     * 周辺のWiFiアクセスポイントを検索し、あればWiFi更新を通知
     */
    private static void checkWiFiAccessPoint(Context context, double latitude, double longitude) {
    	// Looks up stored access points near the coordinates in LocationTable and closes the
    	// database before broadcasting. With at least one match, the BSSID list goes out as
    	// WIFI_UPDATE, an action OneSpeakReceiver forwards to the service; with no matches,
    	// nothing is sent.
    	OneSpeakHelper.logDebug("checkWiFiAccessPoint");
    	OneSpeakHelper.logDebug("  latitude :" + latitude);
    	OneSpeakHelper.logDebug("  longitude:" + longitude);

    	DatabaseHelper helper = new DatabaseHelper(context);
    	SQLiteDatabase db = helper.getWritableDatabase();
    	if (db != null) {
    		ArrayList<String> bssidList = LocationTable.findWifiMatches(db, latitude, longitude);
    		db.close();
    		if (bssidList.size() > 0) {
    			OneSpeakHelper.logDebug("startWiFiUpdate");
    			Intent wifiIntent = new Intent(ONESPEAK_INTENT_WIFI_UPDATE);
    			wifiIntent.addCategory(context.getApplicationContext().getPackageName());
    			wifiIntent.putStringArrayListExtra(ONESPEAK_EXTRA_WIFI_BSSID, bssidList);
    			context.sendBroadcast(wifiIntent);
    		}
    	}
    }

    /**
     * WiFiアクセスポイント検出
     */
    private final void handleWifiUpdate(Context context, Intent intent) {
    	// Compares each wanted BSSID with the current scan results and sends one spot message per
    	// BSSID found. Unseen BSSIDs, including null entries, are retried together in a single
    	// alarm. Nothing happens while WiFi is not enabled. If startScan fails or there are no
    	// results, the list is dropped without rescheduling.
    	OneSpeakHelper.logDebug("WiFiUpdate");
    	ArrayList<String> bssidList = intent.getStringArrayListExtra(ONESPEAK_EXTRA_WIFI_BSSID);
    	if(bssidList == null || bssidList.size() == 0) {
    		return;
    	}

    	ArrayList<String> nextBSSID = new ArrayList<String>();

		WifiManager manager = (WifiManager)getSystemService(WIFI_SERVICE);
		final int wifiState = manager.getWifiState();
		if(wifiState == WifiManager.WIFI_STATE_ENABLED) {
	    	OneSpeakHelper.logDebug("Scan Access Point");
			if(manager.startScan()) {
				List<ScanResult> results = manager.getScanResults();
				if((results != null)&&(results.size() > 0)) {
					for(String bssid: bssidList) {
				    	OneSpeakHelper.logDebug("Search:" + bssid);

				    	boolean isFound = false;
						if(bssid != null) {
							for(ScanResult result: results) {
								String nowId = result.BSSID;
								// break stops at the first matching result, so a BSSID listed
								// twice in the scan triggers only one message.
								if((nowId != null)&&(nowId.equals(bssid))) {
									isFound = true;
							    	OneSpeakHelper.logDebug("       Found");
									OneSpeakHelper.sendWiFiSpotMessage(context, bssid);
									break;
								}
							}
						}
						if(isFound == false) {
					    	OneSpeakHelper.logDebug("       Not Found");
					    	// 見つからない場合は再設定のリストに登録
					    	nextBSSID.add(bssid);
						}
					}
				}
			}
			// Example: for the wanted list [A, B, C] and a scan that sees A and C, messages go out
			// for A and C, and only [B] is retried.
			if(nextBSSID.size() > 0) {
				scheduleNextWifiUpdate(context, nextBSSID);
			}
		}
    }

    /**
     * The remaining BSSIDs travel in the alarm's data under the same key that handleWifiUpdate
     * reads, at the WiFi interval times 1000. The retries continue until the list empties or a
     * scan yields nothing. They also stop when stopWifiUpdate or stopTracking cancels the alarm.
     */
    private static void scheduleNextWifiUpdate(Context context, ArrayList<String> bssidList) {
    	OneSpeakHelper.logDebug("sendNextWiFiUpdate");

		// 次のWiFi更新設定
        Bundle data = new Bundle();
        data.putStringArrayList(ONESPEAK_EXTRA_WIFI_BSSID, bssidList);
		AlarmCache.addAlarm(context, ONESPEAK_INTENT_WIFI_UPDATE, data,
				MetaDataConfig.getWiFiTrackingInterval(context)*1000);
    }

    private static void stopWifiUpdate(Context context) {
    	OneSpeakHelper.logDebug("stopWiFiUpdate");

    	// WiFi更新停止設定
    	AlarmCache.cancelAlarm(context, ONESPEAK_INTENT_WIFI_UPDATE);
    }

    /**
     * プッシュ通知によって起動するアクティビティクラスを設定する
     *
     * @return アクティビティのクラス
     */
    abstract public Class<?> bootFromNotificationActivityClass();

    /**
     * IntentFlagsを設定する（デフォルト）
     */
    public int intentFlags() {
    	// Overridable; the default 0 is passed unchanged to OneSpeakHelper.onReceiveMessage along
    	// with the other hooks.
    	return 0;
    }

    /**
     * 通知のアイコンを設定する
     *
     * @return アプリケーションアイコン
     */
    abstract public int applicationIcon();

    /**
     * 通知のバイブレーションパターンを設定する（デフォルト）
     *
     * @return バイブレーションパターン
     */
    public long[] notificationVibrate() {
        // Overridable; the default null is passed as-is to OneSpeakHelper.onReceiveMessage, and
        // notificationSound below works the same way.
        return null;
    }

    /**
     * 通知の音を設定する（デフォルト）
     *
     * @return 音
     */
    public Uri notificationSound() {
        return null;
    }

    /**
     * OneSpeakにカスタムデータを送信する
     *
     * @param context プッシュ通知受信時に要求されたコンテキスト
     * @param params カスタムデータ(key-value)
     */
    abstract public void customDataForOneSpeak(Context context, Bundle params);

    /**
     * 通知をディスパッチした際に呼び出される
     *
     * @param context プッシュ通知受信時に要求されたコンテキスト
     * @param customData カスタムデータ(key-value)
     */
    abstract public void onReceiveCustomData(Context context, Bundle customData);

    /**
     * Created when the service instance is constructed, so it binds to that thread's Looper, which
     * is the main thread for a service. OneSpeakHelper receives it so that a toast can be posted
     * from onHandleIntent's worker thread.
     */
    private final Handler toastHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		Bundle data = msg.getData();
    		String message = data.getString(TOAST_MESSAGE_KEY);
    		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    	}
    };

    /**
     * Senders must put the toast text in the Message's data Bundle under this key, since
     * toastHandler reads it from there.
     */
    public final static String TOAST_MESSAGE_KEY = "message";

}
