package net.renmenex.OneSpeak.example;

import android.app.Activity;
import android.os.Bundle;

import net.renmenex.OneSpeak.OneSpeak;

/**
 * The host app's activity: starts OneSpeak and registers the device once.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// startOneSpeak runs first, with the launch intent. C2DM is asked only while no id is
		// stored.
		OneSpeak.startOneSpeak(getApplicationContext(), getIntent());
		if (!OneSpeak.isRegistered(getApplicationContext())) {
			OneSpeak.registOneSpeak(getApplicationContext());
		}
	}
}
