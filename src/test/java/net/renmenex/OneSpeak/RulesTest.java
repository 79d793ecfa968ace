/*
 * Checks the layers the jobs rest on directly, rather than through a job: spot list changes, spot
 * field checks, geofence matching, the database upgrade, the alarm cache, meta-data settings, the
 * HTTP senders and the request key. Each test uses the host app and server set up by HostAppCase.
 * Database work goes through DatabaseHelper connections that each test opens and closes. Spot
 * changes come from a bare AccessRequest whose response is set by hand.
 */
package net.renmenex.OneSpeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.renmenex.OneSpeak.Access.AccessRequest;
import net.renmenex.OneSpeak.Access.RequestSender;
import net.renmenex.OneSpeak.Access.SpotListRequest;
import net.renmenex.OneSpeak.Database.DatabaseHelper;
import net.renmenex.OneSpeak.Database.LocationTable;
import net.renmenex.OneSpeak.Database.VersionTable;
import net.renmenex.OneSpeak.Tool.AlarmCache;
import net.renmenex.OneSpeak.Tool.FormatUtils;
import net.renmenex.OneSpeak.Tool.MetaDataConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The rules that the jobs rest on, with their error paths. */
public class RulesTest extends HostAppCase {
	private SQLiteDatabase db() {
		return new DatabaseHelper(app).getWritableDatabase();
	}

	/**
	 * Feeds a server response straight into applySpotChanges, with no HTTP, by setting it on an
	 * empty request.
	 */
	private void applySpotChanges(String response) {
		AccessRequest request = new AccessRequest();
		request.setResponse(response);
		SpotListRequest.applySpotChanges(app, request);
	}

	/** Spot ids with their latitudes, and last the spot list's version */
	private List<String> spotsAndVersion() {
		// Each row reads as id@latitude, ordered by id, so one list comparison covers both the
		// spots and the stored version.
		List<String> rows = new ArrayList<String>();
		SQLiteDatabase db = db();
		Cursor cursor = db.rawQuery("SELECT LOCATION_ID, LATITUDE FROM LOCATION_LIST_TBL ORDER BY LOCATION_ID", null);
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(0) + "@" + cursor.getDouble(1));
		}
		cursor.close();
		rows.add(VersionTable.getVersion(db, 2));
		db.close();
		return rows;
	}

	@Test
	public void spotChangesApplyWholeOrNotAtAll() {
		// Rows are split by CRLF here and by LF below. Each holds an action letter, id, type,
		// latitude, longitude, BSSID and two numbers. The too-short row is skipped and the rest
		// kept, giving s1, s2 and version v1.
		applySpotChanges("UPDATE,v1\r\na,s1,1,10.0,20.0,,100,60\r\na,s2,2,10.0,20.0,aa:bb,100,60\r\na,short,1,10.0\r\n");
		assertEquals(List.of("s1@10.0", "s2@10.0", "v1"), spotsAndVersion());

		// m moves s1 to latitude 11.0, d removes s2, and the version becomes v2.
		applySpotChanges("UPDATE,v2\nm,s1,1,11.0,21.0,,100,60\nd,s2,2,10.0,20.0,aa:bb,100,60\n");
		assertEquals(List.of("s1@11.0", "v2"), spotsAndVersion());

		// The m row gives s1 type 2 with no BSSID, a combination insertLocation refuses below. Its
		// failure drops the whole batch: s3 is not added and the version stays v2.
		applySpotChanges("UPDATE,v3\na,s3,1,10.0,20.0,,100,60\nm,s1,2,12.0,20.0,,100,60\n");
		assertEquals(List.of("s1@11.0", "v2"), spotsAndVersion());
	}

	@Test
	public void spotFieldsAreValidated() {
		SQLiteDatabase db = db();
		// Type 2 needs a BSSID, numbers must parse, ids must be unique on insert and must exist on
		// update; each broken rule returns false.
		assertFalse(LocationTable.insertLocation(db, "w1", "2", "10.0", "20.0", "", "100", "60"));
		assertFalse(LocationTable.insertLocation(db, "g1", "1", "north", "20.0", null, "100", "60"));
		assertTrue(LocationTable.insertLocation(db, "g1", "1", "10.0", "20.0", null, "100", "60"));
		assertFalse(LocationTable.insertLocation(db, "g1", "1", "10.0", "20.0", null, "100", "60"));
		assertFalse(LocationTable.updateLocation(db, "g1", "1", "10.0", "20.0", null, "100", "soon"));
		assertFalse(LocationTable.updateLocation(db, "g2", "1", "10.0", "20.0", null, "100", "60"));
		db.close();
	}

	@Test
	public void geofencesMatchWhereTheyAreTheNearestOrAllAndNotAgainTooSoon() {
		SQLiteDatabase db = db();
		// a sits on the point, b and c lie 0.003 degrees off in latitude and longitude, and far
		// lies 0.1 degrees off. All except far wait 3600 before matching again.
		LocationTable.insertLocation(db, "a", "1", "10.0", "20.0", null, "1000", "3600");
		LocationTable.insertLocation(db, "b", "1", "10.003", "20.0", null, "1000", "3600");
		LocationTable.insertLocation(db, "c", "1", "10.0", "20.003", null, "1000", "3600");
		LocationTable.insertLocation(db, "far", "1", "10.1", "20.0", null, "1000", "0");
		// Latitude and longitude are swapped here, which puts the point elsewhere, so nothing
		// matches.
		assertEquals(List.of(), LocationTable.findGeofenceMatches(db, 20.0, 10.0, true));
		// With multiple matches off, only the nearest spot, a, is returned, and it is marked as
		// notified.
		assertEquals(List.of("a"), LocationTable.findGeofenceMatches(db, 10.0, 20.0, false));
		// With multiple matches on, every spot in range is returned except a, which was notified
		// too recently. The next call then finds b and c held back as well.
		assertEquals(List.of("b", "c"), LocationTable.findGeofenceMatches(db, 10.0, 20.0, true));
		assertEquals(List.of(), LocationTable.findGeofenceMatches(db, 10.0, 20.0, true));
		db.close();
	}

	@Test
	public void aVersionOneDatabaseGainsTypeAndBssid() {
		// The test relies on this being the file DatabaseHelper opens, and builds it with the
		// version 1 table that lacks the type and BSSID columns.
		File path = app.getDatabasePath("_OS_database.db");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE LOCATION_LIST_TBL (LOCATION_ID TEXT UNIQUE, LATITUDE REAL, LONGITUDE REAL,"
				+ " RADIUS REAL, MESSAGE TEXT, REPEAT_DURATION INTEGER, LAST_NOTIFY INTEGER)");
		old.setVersion(1);
		old.close();

		SQLiteDatabase db = db();
		// Opening through DatabaseHelper must upgrade the table so a WiFi spot with a BSSID can be
		// stored and found again.
		assertTrue(LocationTable.insertLocation(db, "w1", "2", "10.0", "20.0", "aa:bb", "100", "60"));
		assertEquals("w1", LocationTable.getLocationIdByBssid(db, "aa:bb"));
		db.close();
	}

	@Test
	public void cachedAlarmsAreSetAgainUntilForgotten() {
		Bundle extras = new Bundle();
		extras.putString("bssid", "aa:bb");
		// A carries an extra. B is only forgotten by removeAlarm, so it stays set. C is cancelled
		// and forgotten, so it is gone at once.
		AlarmCache.addAlarm(app, "A", extras, 5000);
		AlarmCache.addAlarm(app, "B", null, 6000);
		AlarmCache.addAlarm(app, "C", null, 7000);
		AlarmCache.removeAlarm(app, "B");
		AlarmCache.cancelAlarm(app, "C");
		assertNull(alarm("C"));

		AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(alarm("A").operation);
		manager.cancel(alarm("B").operation);
		// With the set alarms cleared, rescheduling from the cache restores only A, 5000 ms from
		// now and with its bssid extra.
		AlarmCache.rescheduleAllAlarms(app);
		ScheduledAlarm again = alarm("A");
		assertEquals(SystemClock.elapsedRealtime() + 5000, again.triggerAtTime);
		assertEquals("aa:bb", shadowOf(again.operation).getSavedIntent().getStringExtra("bssid"));
		assertNull(alarm("B"));
		assertNull(alarm("C"));
	}

	@Test
	public void intervalsFallBackAndOnlyYesEnables() {
		// The host sets 120. Removed settings fall back to 60, 5 and 60, and zero or negative ones
		// are raised to 1.
		assertEquals(120, MetaDataConfig.getSpotTrackingInterval(app));
		setMeta("spotTrackingInterval", null);
		setMeta("WiFiTrackingInterval", null);
		setMeta("GPSTrackingTimeout", null);
		assertEquals(60, MetaDataConfig.getSpotTrackingInterval(app));
		assertEquals(5, MetaDataConfig.getWiFiTrackingInterval(app));
		assertEquals(60, MetaDataConfig.getGPSTrackingTimeout(app));
		setMeta("spotTrackingInterval", 0);
		setMeta("WiFiTrackingInterval", -5);
		setMeta("GPSTrackingTimeout", 0);
		assertEquals(1, MetaDataConfig.getSpotTrackingInterval(app));
		assertEquals(1, MetaDataConfig.getWiFiTrackingInterval(app));
		assertEquals(1, MetaDataConfig.getGPSTrackingTimeout(app));

		// The host's value enables spot notification, while YES in capitals and a missing value
		// both read as off.
		assertTrue(MetaDataConfig.isSpotNotificationEnabled(app));
		setMeta("spotNotificationEnabled", "YES");
		assertFalse(MetaDataConfig.isSpotNotificationEnabled(app));
		setMeta("spotNotificationEnabled", null);
		assertFalse(MetaDataConfig.isSpotNotificationEnabled(app));
	}

	@Test
	public void senderSaysFalseForARefusalAnUnreachableServerAndACutBody() throws Exception {
		// A device id the server never registered is refused with 403, and send returns false.
		AccessRequest refused = new AccessRequest();
		refused.setUrl("http://127.0.0.1:18080/api/spot/user");
		refused.addParam("device_id", "never-registered");
		assertFalse(RequestSender.send(refused));
		assertEquals(403, received("/api/spot/user").get(0).status());

		int freePort;
		// Binds a free port and then releases it, so nothing should be listening there when the
		// request is sent.
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		AccessRequest unreachable = new AccessRequest();
		unreachable.setUrl("http://127.0.0.1:" + freePort + "/api/spot/user");
		assertFalse(RequestSender.send(unreachable));

		// This listener reads the request headers up to the blank line, then promises 100 body
		// bytes but sends only six and closes. send must return false and keep no partial
		// response.
		try (ServerSocket cutting = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket socket = cutting.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					while (!in.readLine().isEmpty()) {
					}
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nUPDATE".getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}).start();
			AccessRequest cut = new AccessRequest();
			cut.setUrl("http://127.0.0.1:" + cutting.getLocalPort() + "/api/spot/user");
			cut.setType(RequestSender.TYPE_GET);
			assertFalse(RequestSender.send(cut));
			assertNull(cut.getResponse());
		}
	}

	@Test
	public void anAsyncRequestCallsBackAndAPostKeepsItsAnswer() throws Exception {
		// The flag lives in an array so the lambda can set it. Each wait idles the main looper so
		// a callback posted there can run, at most 100 times 50 ms.
		boolean[] completed = {false};
		AccessRequest request = new AccessRequest();
		request.setUrl("http://127.0.0.1:18080/api/spot/user");
		request.setCallback(() -> completed[0] = true);
		RequestSender.sendAsync(request);
		for (int wait = 0; wait < 100 && !completed[0]; wait++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(completed[0]);

		// The POST asks for the spot list with a registered device id. Its kept answer begins with
		// the UPDATE header that applySpotChanges reads.
		register("dev-1");
		HttpRequest post = new HttpRequest();
		post.setUrl("http://127.0.0.1:18080/api/spot/list");
		post.addParam("device_id", "dev-1");
		assertTrue(HttpPoster.send(post));
		assertTrue(post.getResponse().startsWith("UPDATE,"));
	}

	@Test
	public void theKeyIsTheMd5OfDateDeviceTimeAccountAndKey() throws Exception {
		// The timestamp formats as date and time separated by a space. The key source puts the
		// device id between the date and time parts, then appends the account and key the server
		// was started with in HostAppCase. md5Hex gives the lowercase hex digest of that source.
		Date date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse("2026/01/02 03:04:05");
		assertEquals("2026/01/02 03:04:05", FormatUtils.formatTimestamp(date));
		String source = FormatUtils.buildTimestampKey(app, date, "dev-1");
		assertEquals("2026/01/02dev-103:04:05account01secret01", source);
		assertEquals("d80f6151472cd282343daf376df38a4e", FormatUtils.md5Hex(source));
	}
}
