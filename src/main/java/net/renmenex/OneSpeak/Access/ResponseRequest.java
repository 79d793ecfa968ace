/*
 * Builds a POST request to the response path, with the device id from RegistrationPrefs and the
 * given notification id as form fields. The builder is private, so only code inside this class can
 * create the request.
 */
package net.renmenex.OneSpeak.Access;

import android.content.Context;

import net.renmenex.OneSpeak.OneSpeakHelper;
import net.renmenex.OneSpeak.Tool.RegistrationPrefs;

/**
 * 応答請求
 * 
 */
public final class ResponseRequest {

	/** 要求パス */
	private static final String PATH = "/api/device/response";
	/** リクエストタイプ */
	private static final int REQUEST_TYPE = RequestSender.TYPE_POST;

	private static final String DEVICE_ID_KEY = "device_id";
	private static final String NOTIFICATION_ID_KEY = "notification_id";

	/**
	 * リクエスト作成
	 * 
	 */
	private static AccessRequest buildResponseRequest(Context context, String notificationId) {
		AccessRequest request = new AccessRequest();
		
		String deviceId = RegistrationPrefs.getRegistrationId(context);
		
		request.setUrl(OneSpeakHelper.buildServerUrl(context, PATH));
		request.setType(REQUEST_TYPE);
		
		request.addParam(DEVICE_ID_KEY, deviceId);
		request.addParam(NOTIFICATION_ID_KEY, notificationId);
		
		return request;
	}
}
