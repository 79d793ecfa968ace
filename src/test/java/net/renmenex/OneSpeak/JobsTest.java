/*
 * Drives each job through the entry points a host app uses: OneSpeak calls, broadcasts and alarms.
 * SimulatedDevice runs every service start these cause, and the server from HostAppCase records
 * each request with its status. Assertions read the outcome from Robolectric's shadows
 * (notifications, toasts, location requests, alarms), from the server's records via received, and
 * from the SDK's preferences and database. Many tests call register first so the server accepts
 * dev-1's later requests; before that it answers 403, which
 * openedFromANotificationKeepsTheIdUntilItIsSent relies on.
 */
package net.renmenex.OneSpeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;

import net.renmenex.OneSpeak.Database.DatabaseHelper;
import net.renmenex.OneSpeak.Database.ResponseNotificationTable;
import net.renmenex.OneSpeak.Tool.RegistrationPrefs;
import net.renmenex.OneSpeak.example.MainActivity;
import net.renmenex.OneSpeak.example.SimulatedDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubs.OneSpeakServer.Request;

/** One test a job of shared/JOBS.md, from where the host app starts it. */
public class JobsTest extends HostAppCase {
	/**
	 * Actions of the SDK's alarms and broadcasts; tests look up scheduled alarms by these through
	 * HostAppCase.alarm.
	 */
	private static final String LOCATION_UPDATE = "net.renmenex.OneSpeak.intent.LOCATION_UPDATE";
	private static final String LOCATION_UPDATE_TIMEOUT = "net.renmenex.OneSpeak.intent.LOCATION_UPDATE_TIMEOUT";
	private static final String WIFI_UPDATE = "net.renmenex.OneSpeak.intent.WIFI_UPDATE";
	private static final String RETRY = "com.google.android.c2dm.intent.RETRY";

	private List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	/**
	 * Counts the PendingIntents registered for updates from a provider: 1 means tracking asked
	 * that provider once, and 0 means it has stopped.
	 */
	private int locationRequests(String provider) {
		return shadowOf(locationManager()).getLocationUpdatePendingIntents(provider).size();
	}

	/**
	 * Fires the alarm as AlarmManager would, then runs the service starts its broadcast caused, so
	 * the job is done before the next assertion.
	 */
	private void fireAlarm(ScheduledAlarm alarm) {
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		device.runServices();
	}

	/**
	 * Runs the service starts that turning tracking on causes, so location requests and alarms
	 * exist when the test checks them.
	 */
	private void startTracking() {
		OneSpeak.setTrackingEnabled(app, true);
		device.runServices();
	}

	/** The user taps the latest notification: the host's activity starts with its intent. */
	private void openLatestNotification() {
		List<Notification> all = notifications();
		// Takes the content intent of the newest notification, the one a user would tap, and
		// starts MainActivity with it as the status bar would.
		Intent opened = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
		Robolectric.buildActivity(MainActivity.class, opened).setup();
		device.runServices();
	}

	private List<String> pendingNotificationIds() {
		// Opens its own database connection and closes it after the read.
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		List<String> ids = ResponseNotificationTable.getPendingNotificationIds(db);
		db.close();
		return ids;
	}

	private boolean spotReported(String spotId) {
		for (Request request : received("/api/spot/user")) {
			// Only a report the server accepted with 200 counts; refused reports are recorded in
			// received as well.
			if (spotId.equals(request.params().get("spot_id")) && request.status() == 200) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startTracksAndRegistersARegisteredDeviceAgain() {
		// With connectionID removed the SDK has no server base URL, so start must ask C2DM for
		// nothing and request no location updates.
		register("dev-1");
		setMeta("connectionID", null);
		OneSpeak.startOneSpeak(app, new Intent(Intent.ACTION_MAIN));
		assertTrue(device.runServices().isEmpty());
		assertEquals(0, locationRequests(LocationManager.GPS_PROVIDER));

		// Once the URL is back, a device that is already registered still gets a fresh REGISTER,
		// and GPS updates are requested once.
		setMeta("connectionID", "http://127.0.0.1:18080");
		OneSpeak.startOneSpeak(app, new Intent(Intent.ACTION_MAIN));
		List<Intent> c2dm = device.runServices();
		assertEquals(1, c2dm.size());
		assertEquals(SimulatedDevice.C2DM_REGISTER, c2dm.get(0).getAction());
		assertEquals(1, locationRequests(LocationManager.GPS_PROVIDER));
	}

	@Test
	public void registerStoresTheIdThatTheServerTook() {
		// Registration takes two steps: regist only sends C2DM's REGISTER with the host's sender
		// id. The device counts as registered once C2DM answers and the server accepts the id.
		OneSpeak.registOneSpeak(app);
		Intent c2dm = device.runServices().get(0);
		assertEquals(SimulatedDevice.C2DM_REGISTER, c2dm.getAction());
		assertEquals("123456789012", c2dm.getStringExtra("sender"));
		assertFalse(OneSpeak.isRegistered(app));

		// C2DM's answer is posted to /api/device/register with the id and the host service's
		// custom data, such as user_name; on 200 the id is stored.
		register("dev-1");
		Request request = received("/api/device/register").get(0);
		assertEquals(200, request.status());
		assertEquals("dev-1", request.params().get("device_id"));
		assertEquals("example user", request.params().get("user_name"));
		assertTrue(OneSpeak.isRegistered(app));
		assertEquals("dev-1", RegistrationPrefs.getRegistrationId(app));
	}

	@Test
	public void registrationThatTheServerRefusesIsNotStored() throws Exception {
		// The old stub must stop first to free the port. The new one checks another key, so the
		// SDK's request is refused with 403 and the id is not kept.
		server.stop();
		server = startServer("another-key");
		register("dev-1");
		assertEquals(403, received("/api/device/register").get(0).status());
		assertFalse(OneSpeak.isRegistered(app));
	}

	@Test
	public void serviceNotAvailableRetriesAfterTheBackoffAndDoublesIt() {
		register("dev-1");
		// SERVICE_NOT_AVAILABLE schedules a RETRY alarm one backoff ahead, here 30000 ms from now,
		// and the stored backoff doubles to 60000. The test also expects isRegistered to turn
		// false.
		device.answerC2dm("error", "SERVICE_NOT_AVAILABLE");
		assertFalse(OneSpeak.isRegistered(app));
		ScheduledAlarm retry = alarm(RETRY);
		assertEquals(SystemClock.elapsedRealtime() + 30000, retry.triggerAtTime);
		assertEquals(60000, RegistrationPrefs.getBackoff(app));
	}

	@Test
	public void unregisterClearsTheIdWhenC2dmAnswers() {
		register("dev-1");
		// UNREGISTER alone changes nothing stored; the id is cleared only when C2DM answers with
		// unregistered naming the package.
		OneSpeak.unregistOneSpeak(app);
		assertEquals(SimulatedDevice.C2DM_UNREGISTER, device.runServices().get(0).getAction());
		assertTrue(OneSpeak.isRegistered(app));
		device.answerC2dm("unregistered", app.getPackageName());
		assertFalse(OneSpeak.isRegistered(app));
	}

	@Test
	public void pushOffPostsNothing() {
		// With push off, a delivered push leaves the status bar empty; turning it back on is read
		// back by getPushEnabled.
		OneSpeak.setPushEnabled(app, false);
		assertFalse(OneSpeak.getPushEnabled(app));
		device.push("n-1", "Sale", "50% off", "coupon=42");
		assertTrue(notifications().isEmpty());

		OneSpeak.setPushEnabled(app, true);
		assertTrue(OneSpeak.getPushEnabled(app));
	}

	@Test
	public void trackingOnRequestsLocationAndOffStopsIt() {
		// Turning tracking on asks GPS for updates and sets a LOCATION_UPDATE_TIMEOUT alarm;
		// turning it off must remove both.
		startTracking();
		assertTrue(OneSpeak.getTrackingEnabled(app));
		assertEquals(1, locationRequests(LocationManager.GPS_PROVIDER));
		assertNotNull(alarm(LOCATION_UPDATE_TIMEOUT));

		OneSpeak.setTrackingEnabled(app, false);
		device.runServices();
		assertFalse(OneSpeak.getTrackingEnabled(app));
		assertEquals(0, locationRequests(LocationManager.GPS_PROVIDER));
		assertNull(alarm(LOCATION_UPDATE_TIMEOUT));
	}

	@Test
	public void pushPostsANotificationThatOpensTheHostActivity() {
		// One push posts one notification whose tap opens MainActivity with the push's id, its
		// custom data and the boot-by-notification flag. It also shows the message as a toast and
		// hands the custom data to the host's onReceiveCustomData, which logs it.
		device.push("n-1", "Sale", "50% off", "coupon=42");
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("50% off", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("n-1", opens.getStringExtra(OneSpeak.ONESPEAK_EXTRA_NOTIFICATION_ID));
		assertEquals("coupon=42", opens.getStringExtra(OneSpeak.ONESPEAK_EXTRA_CUSTOM_DATA));
		assertTrue(opens.getBooleanExtra("net.renmenex.OneSpeak.BOOT_BY_NOTIFICATION", false));
		assertEquals("50% off", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowLog.getLogsForTag("OneSpeakExample").get(0).msg.contains("custom_data=coupon=42"));

		// With no message, OneSpeakHelper.onReceiveMessage returns null before building a
		// notification, so the count stays at 1.
		device.push("n-2", "Sale", null, "coupon=42");
		assertEquals(1, notifications().size());
	}

	@Test
	public void openedFromANotificationSendsTheResponseLogAtOnceInRealtime() throws Exception {
		// With realtime measurement on, opening from a notification sends the response log at
		// once, but off the test thread. The test therefore polls up to 100 times 50 ms, about 5
		// s.
		setMeta("realtimeMeasurementEnabled", "yes");
		register("dev-1");
		device.push("n-1", "Sale", "50% off", "coupon=42");
		openLatestNotification();
		for (int wait = 0; wait < 100 && received("/api/device/response_log").isEmpty(); wait++) {
			Thread.sleep(50);
		}
		Request log = received("/api/device/response_log").get(0);
		assertEquals("GET", log.method());
		assertEquals("n-1", log.params().get("notification_id"));
		assertEquals(200, log.status());
		assertTrue(RegistrationPrefs.isBootByNotification(app));
		assertTrue(pendingNotificationIds().isEmpty());
		// Runs whatever the sending left posted on the main looper before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openedFromANotificationKeepsTheIdUntilItIsSent() {
		// Without realtime, the id waits in the database until a RETRY broadcast, addressed to the
		// host's package as C2DM would, sends it.
		Intent retry = new Intent(RETRY).addCategory(app.getPackageName());
		device.push("n-1", "Sale", "50% off", "coupon=42");
		openLatestNotification();
		assertTrue(received("/api/device/response_log").isEmpty());
		assertEquals(List.of("n-1"), pendingNotificationIds());
		device.broadcast(retry);
		// Before registration the server refuses the log with 403, and the id stays pending for a
		// later try.
		assertEquals(403, received("/api/device/response_log").get(0).status());
		assertEquals(List.of("n-1"), pendingNotificationIds());

		register("dev-1");
		// Registration carries the pending ids along, joined by commas and here just n-1, and
		// marks them handled once the server takes it.
		assertEquals("n-1", received("/api/device/register").get(0).params().get("notification_id"));
		assertTrue(pendingNotificationIds().isEmpty());

		device.push("n-2", "Sale", "60% off", "coupon=43");
		openLatestNotification();
		device.broadcast(retry);
		// The second log comes from a registered device, so it succeeds and empties the pending
		// list.
		Request log = received("/api/device/response_log").get(1);
		assertEquals("n-2", log.params().get("notification_id"));
		assertEquals(200, log.status());
		assertTrue(pendingNotificationIds().isEmpty());
	}

	@Test
	public void aFixIsTrackedAndTheNextOneScheduled() {
		register("dev-1");
		startTracking();
		// The fix goes to /api/user/track with the coordinates as decimal text. The next
		// LOCATION_UPDATE alarm is set 120000 ms ahead, matching the host's spotTrackingInterval
		// of 120 read in RulesTest, and the GPS timeout alarm is cleared.
		device.fix(LocationManager.GPS_PROVIDER, 35.0, 135.0);
		Request track = received("/api/user/track").get(0);
		assertEquals(200, track.status());
		assertEquals("35.0", track.params().get("latitude"));
		assertEquals("135.0", track.params().get("longitude"));
		assertEquals(SystemClock.elapsedRealtime() + 120000, alarm(LOCATION_UPDATE).triggerAtTime);
		assertNull(alarm(LOCATION_UPDATE_TIMEOUT));
	}

	@Test
	public void aGpsTimeoutFallsBackToTheNetwork() {
		// Enables the network provider so the fallback has a provider to request.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		startTracking();
		device.fix(LocationManager.GPS_PROVIDER, 35.0, 135.0);
		// The fix cleared the timeout alarm, so the update alarm must fire first to set a new one.
		// Firing that timeout then swaps the GPS request for a network request.
		fireAlarm(alarm(LOCATION_UPDATE));
		fireAlarm(alarm(LOCATION_UPDATE_TIMEOUT));
		assertEquals(0, locationRequests(LocationManager.GPS_PROVIDER));
		assertEquals(1, locationRequests(LocationManager.NETWORK_PROVIDER));
	}

	@Test
	public void aFixInsideASpotSyncsTheListAndReportsTheSpot() {
		register("dev-1");
		startTracking();
		// These coordinates lie in the tokyo-station spot of the server's spot file. The fix syncs
		// the spot list first, then reports only the spots it lies in.
		device.fix(LocationManager.GPS_PROVIDER, 35.6813, 139.7670);
		assertEquals(200, received("/api/spot/list").get(0).status());
		assertTrue(spotReported("tokyo-station"));
		assertFalse(spotReported("osaka-station"));
	}

	@Test
	public void aWifiSpotIsReportedWhenItsAccessPointIsSeen() {
		register("dev-1");
		startTracking();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The scan shows an unrelated access point. After the fix the SDK broadcasts WIFI_UPDATE
		// with the BSSID it looks for, reports nothing, and sets a WIFI_UPDATE alarm 10000 ms
		// ahead to look again.
		shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("other", "66:77:88:99:aa:bb", "", -50, 2412)));
		device.fix(LocationManager.GPS_PROVIDER, 35.6815, 139.7660);
		Intent look = shadowOf(app).getBroadcastIntents().stream()
				.filter(sent -> WIFI_UPDATE.equals(sent.getAction())).findFirst().get();
		assertEquals(List.of("00:11:22:33:44:55"), look.getStringArrayListExtra("bssid"));
		assertFalse(spotReported("marunouchi-cafe"));
		ScheduledAlarm again = alarm(WIFI_UPDATE);
		assertEquals(SystemClock.elapsedRealtime() + 10000, again.triggerAtTime);

		// Once the cafe's BSSID appears in the scan results, firing that alarm reports
		// marunouchi-cafe.
		shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("cafe", "00:11:22:33:44:55", "", -50, 2412)));
		fireAlarm(again);
		assertTrue(spotReported("marunouchi-cafe"));
	}

	@Test
	public void bootStartsTrackingAndTimeSetSetsTheAlarmsAgain() {
		AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The RETRY alarm is cached while the clock runs an hour ahead, then removed from
		// AlarmManager and the clock put back, so only the SDK's own record can set it again.
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
		device.answerC2dm("error", "SERVICE_NOT_AVAILABLE");
		manager.cancel(alarm(RETRY).operation);
		ShadowPausedSystemClock.reset();
		// Boot alone starts tracking with one GPS request and a timeout alarm. That alarm is then
		// cancelled to check that TIME_CHANGED restores it.
		device.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1, locationRequests(LocationManager.GPS_PROVIDER));
		ScheduledAlarm timeout = alarm(LOCATION_UPDATE_TIMEOUT);
		manager.cancel(timeout.operation);
		assertNull(alarm(LOCATION_UPDATE_TIMEOUT));

		// After a time change, the timeout alarm returns at its earlier trigger time, and the test
		// expects RETRY to be set for the current elapsed time.
		device.broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		assertEquals(timeout.triggerAtTime, alarm(LOCATION_UPDATE_TIMEOUT).triggerAtTime);
		assertEquals(SystemClock.elapsedRealtime(), alarm(RETRY).triggerAtTime);
	}
}
