/*
 * Builds a POST request to the user track path that reports a position: the device id, latitude,
 * longitude, a timestamp and a key. The key is FormatUtils.md5Hex over the key built from the same
 * Date as the timestamp, so both describe one instant.
 */
package net.renmenex.OneSpeak.Access;

import android.content.Context;

import java.util.Date;

import net.renmenex.OneSpeak.OneSpeakHelper;
import net.renmenex.OneSpeak.Tool.FormatUtils;
import net.renmenex.OneSpeak.Tool.RegistrationPrefs;

/**
 * ユーザ追跡要求
 * 
 */
public final class UserTrackRequest {

	/** 要求パス */
	private static final String PATH = "/api/user/track";
	/** リクエストタイプ */
	private static final int REQUEST_TYPE = RequestSender.TYPE_POST;
	
	private static final String DEVICE_ID_KEY = "device_id";
	private static final String LATITUDE_KEY = "latitude";
	private static final String LONGITUDE_KEY = "longitude";
	private static final String DATE_KEY = "date";
	private static final String KEY_KEY = "key";

	/**
	 * リクエスト作成
	 * 
	 */
	public static final AccessRequest buildUserTrackRequest(
			Context context, double latitude, double longitude) {
		AccessRequest request = new AccessRequest();

		String deviceIdStr = RegistrationPrefs.getRegistrationId(context);

		// 現在日付取得
		Date dt = new Date();
		final String dateStr = FormatUtils.formatTimestamp(dt);

		// キー生成
		final String keyStr = FormatUtils.buildTimestampKey(context, dt,
				deviceIdStr);
		final String encKeyStr = FormatUtils.md5Hex(keyStr);

		request.setUrl(OneSpeakHelper.buildServerUrl(context, PATH));
		request.setType(REQUEST_TYPE);

		request.addParam(DEVICE_ID_KEY, deviceIdStr);
		// Coordinates are sent in String.valueOf form. For example, 35.5 becomes "35.5", while
		// very small values use Java's exponent notation, such as 1.0E-4.
		request.addParam(LATITUDE_KEY, String.valueOf(latitude));
		request.addParam(LONGITUDE_KEY, String.valueOf(longitude));
		request.addParam(DATE_KEY, dateStr);
		request.addParam(KEY_KEY, encKeyStr);

		return request;
	}
}
