package net.renmenex.OneSpeak.Access;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * リクエスト情報
 * 
 */
public final class AccessRequest {
	
	/** 要求URL */
	private String url = null;
	/** リクエストタイプ（1:POST、2:GET） */
	private int type = RequestSender.TYPE_POST;
	/** リクエストパラメータ */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	/** 応答 */
	private String response = null;
	/** 送信の成否 */
	private boolean success = false;
	/** コールバック */
	private RequestCallback callback = null;

	/**
	 * 要求URL登録
	 * 
	 * @param urlStr
	 *            要求URL
	 */
	public final void setUrl(String urlStr) {
		url = urlStr;
	}

	/**
	 * 要求URL取得
	 * 
	 * @return 要求URL
	 */
	public final String getUrl() {
		return url;
	}

	/**
	 * リクエストタイプ登録
	 * 
	 * @param typeInt
	 *            リクエストタイプ
	 */
	public final void setType(int typeInt) {
		type = typeInt;
	}

	/**
	 * リクエストタイプ取得
	 * 
	 * @return リクエストタイプ
	 */
	public final int getType() {
		return type;
	}

	/**
	 * リクエストパラメータ登録
	 * 
	 * @param key
	 *            キー
	 * @param value
	 *            値
	 */
	public final void addParam(String key, String value) {
		// Duplicate keys are appended, not replaced, so both are sent.
		BasicNameValuePair param = new BasicNameValuePair(key, value);
		params.add(param);
	}

	/**
	 * リクエストパラメータ取得
	 * 
	 */
	public final List<NameValuePair> getParams() {
		// This returns the live list, so changes made by callers affect the request itself.
		return params;
	}

	/**
	 * 応答登録
	 * 
	 */
	public final void setResponse(String responseStr) {
		response = responseStr;
	}

	/**
	 * 応答取得
	 * 
	 */
	public final String getResponse() {
		return response;
	}

	/**
	 * 送信の成否登録
	 * 
	 */
	public final void setSuccess(boolean successFlag) {
		success = successFlag;
	}

	/**
	 * 送信の成否取得
	 * 
	 * @return 送信の成否
	 */
	public final boolean isSuccess() {
		return success;
	}

	/**
	 * コールバック登録
	 * 
	 * @param requestCallback
	 *            コールバック
	 */
	public final void setCallback(RequestCallback requestCallback) {
		callback = requestCallback;
	}

	/**
	 * コールバック取得
	 * 
	 * @return コールバック
	 */
	public final RequestCallback getCallback() {
		return callback;
	}
}
