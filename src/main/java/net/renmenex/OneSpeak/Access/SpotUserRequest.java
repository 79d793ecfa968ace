/*
 * Builds a POST request to the spot user path with the device id from RegistrationPrefs, the given
 * spot id, a timestamp string and a key. The key sent is FormatUtils.md5Hex over
 * FormatUtils.buildTimestampKey for the same Date and device id.
 */
package net.renmenex.OneSpeak.Access;

import android.content.Context;

import java.util.Date;

import net.renmenex.OneSpeak.OneSpeakHelper;
import net.renmenex.OneSpeak.Tool.FormatUtils;
import net.renmenex.OneSpeak.Tool.RegistrationPrefs;

/**
 * スポットユーザ要求
 * 
 */
public final class SpotUserRequest {

	/** 要求パス */
	private static final String PATH = "/api/spot/user";
	/** リクエストタイプ */
	private static final int REQUEST_TYPE = RequestSender.TYPE_POST;
	
	private static final String DEVICE_ID_KEY = "device_id";
	private static final String SPOT_ID_KEY = "spot_id";
	private static final String DATE_KEY = "date";
	private static final String KEY_KEY = "key";

	/**
	 * リクエスト作成
	 * 
	 */
	public static final AccessRequest buildSpotUserRequest(
			Context context, String spotIdStr) {
		AccessRequest request = new AccessRequest();

		String deviceIdStr = RegistrationPrefs.getRegistrationId(context);

		// 現在日付取得
		Date dt = new Date();
		// Using dt for both the date field and the key makes the two values describe the same
		// instant.
		final String dateStr = FormatUtils.formatTimestamp(dt);

		// キー生成
		final String keyStr = FormatUtils.buildTimestampKey(context, dt,
				deviceIdStr);
		final String encKeyStr = FormatUtils.md5Hex(keyStr);

		request.setUrl(OneSpeakHelper.buildServerUrl(context, PATH));
		request.setType(REQUEST_TYPE);

		request.addParam(DEVICE_ID_KEY, deviceIdStr);
		request.addParam(SPOT_ID_KEY, spotIdStr);
		request.addParam(DATE_KEY, dateStr);
		request.addParam(KEY_KEY, encKeyStr);

		return request;
	}
}
