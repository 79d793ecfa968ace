package net.renmenex.OneSpeak.example;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import net.renmenex.OneSpeak.OneSpeakBaseService;

/**
 * The host app's side of the SDK's service: what a push opens, its icon, and the custom data.
 */
public class OneSpeakService extends OneSpeakBaseService {
	@Override
	public Class<?> bootFromNotificationActivityClass() {
		return MainActivity.class;
	}

	@Override
	public int applicationIcon() {
		return android.R.drawable.stat_notify_chat;
	}

	@Override
	public void customDataForOneSpeak(Context context, Bundle params) {
		// These pairs go to the server with the device registration. The tests read user_name back
		// from that request.
		params.putString("user_name", "example user");
		params.putString("app_version", "1.0");
	}

	@Override
	public void onReceiveCustomData(Context context, Bundle customData) {
		// The tests look for custom_data in this log under this tag.
		Log.i("OneSpeakExample", "onReceiveCustomData: " + customData);
	}
}
