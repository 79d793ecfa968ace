package net.renmenex.OneSpeak.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the device and C2DM for the example host app under Robolectric: delivers broadcasts,
 * location fixes and pushes, and runs each start of the host's OneSpeakService as the system
 * would. What the SDK asks of C2DM is handed back to the caller, who answers as C2DM.
 */
public final class SimulatedDevice {
	public static final String C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	public static final String C2DM_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs every pending start of the host's OneSpeakService, and what those starts send on.
	 *
	 * @return the other service starts, such as C2DM's REGISTER and UNREGISTER
	 */
	public List<Intent> runServices() {
		List<Intent> others = new ArrayList<Intent>();
		// Idling first lets broadcasts already sent reach their receivers and queue their service
		// starts.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Starts not aimed at the host's OneSpeakService by class name are handed back
			// unanswered. This includes implicit ones with no component, such as C2DM's REGISTER.
			if (intent.getComponent() == null
					|| !OneSpeakService.class.getName().equals(intent.getComponent().getClassName())) {
				others.add(intent);
				continue;
			}
			// Create, handle and destroy make one run of the service per start. onHandleIntent
			// runs on this thread, so its work is done when it returns.
			ServiceController<OneSpeakService> service =
					Robolectric.buildService(OneSpeakService.class, intent).create();
			service.get().onHandleIntent(intent);
			service.destroy();
			// Idling again queues whatever the handled intent sent on. The loop ends only when no
			// start is left.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return others;
	}

	/** Sends a broadcast as the system would, and runs what it starts. */
	public List<Intent> broadcast(Intent intent) {
		app.sendBroadcast(intent);
		return runServices();
	}

	/** C2DM's answer to REGISTER or UNREGISTER, with one extra: registration_id, error or unregistered */
	public List<Intent> answerC2dm(String extra, String value) {
		Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		// The host's package name as category marks the broadcast for this app.
		answer.addCategory(app.getPackageName());
		answer.putExtra(extra, value);
		return broadcast(answer);
	}

	/** A push as C2DM delivers it */
	public List<Intent> push(String notificationId, String title, String message, String customData) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.addCategory(app.getPackageName());
		push.putExtra("notification_id", notificationId);
		push.putExtra("title", title);
		push.putExtra("message", message);
		push.putExtra("custom_data", customData);
		return broadcast(push);
	}

	/** A location fix from a provider, delivered to whoever asked for updates */
	public List<Intent> fix(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		return runServices();
	}
}
