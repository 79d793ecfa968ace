/*
 * Runs one scenario of the example host app from start to end and prints each step. The host's
 * activity starts the SDK, and the C2DM REGISTER it asks for is answered with an id. A push is
 * then delivered, and the notifications, toast and host log lines it produced are printed,
 * followed by a simulated GPS fix. SimulatedDevice plays the system and C2DM, while OneSpeakServer
 * answers the SDK's HTTP requests and records the devices it has registered.
 */
package net.renmenex.OneSpeak.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import java.nio.file.Path;

import net.renmenex.OneSpeak.OneSpeak;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.OneSpeakServer;

/**
 * Starts the server replacement and runs the example host app on Robolectric's device, playing
 * the device and C2DM only, and prints what the SDK did. Not a test: run it with
 * mvn test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		// The server takes the port the host's meta-data points at and spots from stubs/spots.csv.
		// Its account and key must match what the SDK signs with, or it answers 403, as JobsTest
		// shows with another key.
		OneSpeakServer server = new OneSpeakServer(18080, Path.of("stubs/spots.csv"), "account01", "secret01");
		try {
			Application app = RuntimeEnvironment.getApplication();
			SimulatedDevice device = new SimulatedDevice();

			System.out.println("== the user opens the host app");
			Robolectric.buildActivity(MainActivity.class).setup();
			// The activity's onCreate only queues service starts. runServices carries them out and
			// hands back those meant for C2DM, and only a REGISTER is answered with an id.
			for (Intent c2dm : device.runServices()) {
				System.out.println("== C2DM is asked: " + c2dm.getAction() + " sender=" + c2dm.getStringExtra("sender"));
				if (SimulatedDevice.C2DM_REGISTER.equals(c2dm.getAction())) {
					device.answerC2dm("registration_id", "APA91-example-device");
				}
			}
			System.out.println("== registered: " + OneSpeak.isRegistered(app));

			System.out.println("== C2DM delivers a push");
			device.push("n-001", "Welcome", "Hello from OneSpeak", "coupon=42");
			NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			for (Notification notification : shadowOf(manager).getAllNotifications()) {
				System.out.println("== notification posted: title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " message=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OneSpeakExample")) {
				System.out.println("== " + item.msg);
			}

			System.out.println("== a GPS fix at Tokyo Station");
			device.fix(LocationManager.GPS_PROVIDER, 35.6813, 139.7670);
			System.out.println("== registered: " + OneSpeak.isRegistered(app)
					+ ", devices on the server: " + server.devices.keySet());
		} finally {
			// Stops in finally so the port is freed even when a step throws, since the next run
			// binds the same port.
			server.stop();
		}
	}
}
