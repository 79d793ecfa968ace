/*
 * Builds a GET request to the response log path with two query fields: the device id read from
 * RegistrationPrefs and the given notification id. This class only builds the request.
 * RequestSender does the sending and appends both fields to the URL.
 */
package net.renmenex.OneSpeak.Access;

import android.content.Context;

import net.renmenex.OneSpeak.OneSpeakHelper;
import net.renmenex.OneSpeak.Tool.RegistrationPrefs;

/**
 * 応答ログ登録要求
 * 
 */
public final class ResponseLogRequest {

	/** 要求パス */
	private static final String PATH = "/api/device/response_log";
	/** リクエストタイプ */
	private static final int REQUEST_TYPE = RequestSender.TYPE_GET;

	private static final String DEVICE_ID_KEY = "device_id";
	private static final String NOTIFICATION_ID_KEY = "notification_id";

	/**
	 * リクエスト作成
	 * 
	 */
	public static final AccessRequest buildResponseLogRequest(
			Context context, String notificationId) {
		AccessRequest request = new AccessRequest();
		
		String deviceId = RegistrationPrefs.getRegistrationId(context);
		
		request.setUrl(OneSpeakHelper.buildServerUrl(context, PATH));
		request.setType(REQUEST_TYPE);
		
		request.addParam(DEVICE_ID_KEY, deviceId);
		request.addParam(NOTIFICATION_ID_KEY, notificationId);
		
		return request;
	}
}
