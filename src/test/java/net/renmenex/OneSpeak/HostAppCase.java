package net.renmenex.OneSpeak;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.renmenex.OneSpeak.example.SimulatedDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.OneSpeakServer;

/**
 * The example host app on Robolectric's device, with the server replacement on the port that its
 * manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostAppCase {
	protected Application app;
	protected SimulatedDevice device;
	protected OneSpeakServer server;

	@Before
	public void startHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		device = new SimulatedDevice();
		// Each test gets a fresh server with the host's key. Tests that need a refusal restart it
		// with another key.
		server = startServer("secret01");
	}

	@After
	public void stopServer() {
		// Stopping after each test frees port 18080 for the next one.
		server.stop();
	}

	protected OneSpeakServer startServer(String key) throws Exception {
		return new OneSpeakServer(18080, Path.of("stubs/spots.csv"), "account01", key);
	}

	/** Sets one of the host's meta-data settings, a text or a number; null removes it. */
	protected void setMeta(String name, Object value) {
		// This changes the package info Robolectric serves, so later meta-data reads through the
		// package manager see the new value.
		Bundle metaData = shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		// Only an Integer is stored as an int. Any other value must be a String or null, or the
		// cast throws.
		if (value instanceof Integer) {
			metaData.putInt("net.renmenex.OneSpeak." + name, (Integer) value);
		} else {
			metaData.putString("net.renmenex.OneSpeak." + name, (String) value);
		}
	}

	/** The requests that the server took on a path */
	protected List<OneSpeakServer.Request> received(String path) {
		List<OneSpeakServer.Request> found = new ArrayList<OneSpeakServer.Request>();
		for (OneSpeakServer.Request request : server.requests) {
			if (request.path().equals(path)) {
				found.add(request);
			}
		}
		return found;
	}

	/** Registers the device through C2DM's answer and the server */
	protected void register(String deviceId) {
		// One broadcast carries the id through the receiver, the service start and the server
		// request. answerC2dm runs them all.
		device.answerC2dm("registration_id", deviceId);
	}

	/** The alarm set for an action, or null */
	protected ScheduledAlarm alarm(String action) {
		AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
			// Alarms are told apart by their saved intent's action, and the first match is
			// returned.
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	protected LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}
}
