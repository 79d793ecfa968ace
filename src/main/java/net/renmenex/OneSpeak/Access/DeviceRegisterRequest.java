/*
 * Builds a POST request to the device register path with a fixed set of device, date and key
 * fields, followed by any extra fields from the caller. The date string and the key both come from
 * one Date, so the two values describe the same instant. Extra fields whose names match a fixed
 * field are dropped, so the fixed values always win.
 */
package net.renmenex.OneSpeak.Access;

import android.content.Context;

import java.util.Date;
import java.util.List;

import net.renmenex.OneSpeak.OneSpeakHelper;
import net.renmenex.OneSpeak.Tool.FormatUtils;

import org.apache.http.NameValuePair;

/**
 * 端末登録リクエスト
 * 
 */
public final class DeviceRegisterRequest {

	/** 要求パス */
	private static final String PATH = "/api/device/register";
	/** リクエストタイプ */
	private static final int REQUEST_TYPE = RequestSender.TYPE_POST;

	/**
	 * Names of the fixed form fields. The filter loop below also uses them to drop caller fields.
	 */
	private static final String PLATFORM_KEY = "platform";
	private static final String PLATFORM_ANDROID = "android";
	private static final String DEVICE_ID_KEY = "device_id";
	private static final String DEVICE_ID_OLD_KEY = "device_id_old";
	private static final String DATE_KEY = "date";
	private static final String KEY_KEY = "key";
	private static final String SERVICE_KEY = "service";
	private static final String SERVICE_VALUE = "1";
	private static final String NOTIFICATION_ID_KEY = "notification_id";

	/**
	 * 端末
	 * 
	 */
	public static final AccessRequest buildRegisterRequest(Context context,
			String deviceId, String deviceOldId,
			List<NameValuePair> otherInfo, String notificationId) {
		AccessRequest request = new AccessRequest();

		// 現在日付取得
		Date dt = new Date();
		final String dateStr = FormatUtils.formatTimestamp(dt);

		// キー生成
		final String keyStr = FormatUtils.buildTimestampKey(context, dt,
				deviceId);
		// The key that is sent is FormatUtils.md5Hex applied to the key string, which was built
		// from the same Date as dateStr.
		final String encKeyStr = FormatUtils.md5Hex(keyStr);

		request.setUrl(OneSpeakHelper.buildServerUrl(context, PATH));
		request.setType(REQUEST_TYPE);

		request.addParam(PLATFORM_KEY, PLATFORM_ANDROID);
		request.addParam(DEVICE_ID_KEY, deviceId);
		request.addParam(DEVICE_ID_OLD_KEY, deviceOldId);
		request.addParam(DATE_KEY, dateStr);
		request.addParam(KEY_KEY, encKeyStr);
		request.addParam(SERVICE_KEY, SERVICE_VALUE);
		request.addParam(NOTIFICATION_ID_KEY, notificationId);

		// Caller fields keep their order and come after the fixed ones. For example, otherInfo
		// [device_id=x, model=y] adds only model=y. Names outside the fixed set are added even
		// when repeated.
		for (int i = 0; i < otherInfo.size(); i++) {
			NameValuePair param = otherInfo.get(i);
			String name = param.getName();
			String value = param.getValue();

			if (PLATFORM_KEY.equals(name)) {
				continue;
			}
			if (DEVICE_ID_KEY.equals(name)) {
				continue;
			}
			if (DEVICE_ID_OLD_KEY.equals(name)) {
				continue;
			}
			if (DATE_KEY.equals(name)) {
				continue;
			}
			if (KEY_KEY.equals(name)) {
				continue;
			}
			if (SERVICE_KEY.equals(name)) {
				continue;
			}
			if (NOTIFICATION_ID_KEY.equals(name)) {
				continue;
			}

			request.addParam(name, value);
		}

		return request;
	}
}
