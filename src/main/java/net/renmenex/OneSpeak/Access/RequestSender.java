/*
 * Sends an AccessRequest over HTTP using a new Apache HttpClient for each call, and writes the
 * outcome back into that same request object. send picks GET or POST and runs synchronously.
 * sendAsync hands the request to a RequestTask, so the network work runs off the calling thread
 * and the request's callback fires afterwards. Both senders store the response body from readBody.
 * They mark success only for status 200 with a readable body.
 */
package net.renmenex.OneSpeak.Access;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

import net.renmenex.OneSpeak.OneSpeakHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * リクエスト送信
 * 
 */
public final class RequestSender {

	/** リクエストタイプ：POST */
	public static final int TYPE_POST = 1;
	/** リクエストタイプ：GET */
	public static final int TYPE_GET = 2;

	/**
	 * リクエストを送信する
	 * 
	 * @param request
	 *            リクエスト情報
	 * @return 送信の成否判定
	 */
	public static final boolean send(AccessRequest request) {
		// Any type other than TYPE_GET is sent as POST, including unknown values.
		switch (request.getType()) {
		case TYPE_GET:
			return sendGet(request);
		default:
			return sendPost(request);
		}
	}

	/**
	 * リクエストを送信する
	 * 
	 * @param request
	 *            リクエスト情報
	 */
	public static final void sendAsync(AccessRequest request) {
		// The task calls sendGet or sendPost itself. The caller gets no return value and learns
		// the outcome from the request's success flag and callback.
		RequestTask task = new RequestTask();
		task.execute(request);
	}

	/**
	 * リクエストを送信する
	 * 
	 * @param request
	 *            リクエスト情報
	 * @return 送信の成否判定
	 */
	public static final boolean sendPost(final AccessRequest request) {
		HttpClient httpClient = new DefaultHttpClient();

		final List<NameValuePair> params = request.getParams();

		String urlStr = request.getUrl();

		// データ送信
		HttpPost httpPost = new HttpPost(urlStr);

		OneSpeakHelper.logDebug("URL=" + urlStr);

		// Success is reset first, so a request reused from an earlier send cannot report a stale
		// result if this attempt throws.
		request.setSuccess(false);
		try {
			// Parameters go in the body as a UTF-8 form-encoded entity, in the order they were
			// added.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse httpResponse = httpClient.execute(httpPost);

			// 応答を取得
			String respStr = readBody(httpResponse);
			// The body is stored even for non-200 statuses, so callers can read an error response
			// while isSuccess stays false.
			request.setResponse(respStr);

			StatusLine statusLine = httpResponse.getStatusLine();
			final int httpResultCode = statusLine.getStatusCode();

			OneSpeakHelper.logDebug("HTTP Result Code="
					+ statusLine.getStatusCode());

			// 結果取得
			if (httpResultCode == HttpURLConnection.HTTP_OK && respStr != null) {
				request.setSuccess(true);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Aborting and shutting down the connection manager releases this call's client. Each
			// send builds its own client, so nothing is reused between requests.
			httpPost.abort();
			httpClient.getConnectionManager().shutdown();
		}

		return request.isSuccess();
	}

	/**
	 * リクエストを送信する
	 * 
	 * @param request
	 *            リクエスト情報
	 * @return 送信の成否判定
	 */
	public static final boolean sendGet(final AccessRequest request) {
		HttpClient httpClient = new DefaultHttpClient();

		final List<NameValuePair> params = request.getParams();

		// 送信URLを作成する
		StringBuilder urlSb = new StringBuilder();
		urlSb.append(request.getUrl());

		// The query string is built by plain concatenation in insertion order. For example, the
		// URL plus [device_id=abc, notification_id=7] becomes url?device_id=abc&notification_id=7.
		// With no parameters the URL is used unchanged.
		if (params != null && !params.isEmpty()) {
			urlSb.append("?");

			for (int i = 0; i < params.size(); i++) {
				NameValuePair nvp = params.get(i);

				if (i > 0) {
					urlSb.append("&");
				}
				urlSb.append(nvp.getName());
				urlSb.append("=");
				urlSb.append(nvp.getValue());
			}
		}

		OneSpeakHelper.logDebug("URL=" + urlSb.toString());

		// データ送信
		HttpGet httpGet = new HttpGet(urlSb.toString());

		request.setSuccess(false);
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);

			// 応答を取得
			String respStr = readBody(httpResponse);
			request.setResponse(respStr);

			StatusLine statusLine = httpResponse.getStatusLine();
			final int httpResultCode = statusLine.getStatusCode();

			OneSpeakHelper.logDebug("HTTP Result Code="
					+ statusLine.getStatusCode());

			// 結果取得
			if (httpResultCode == HttpURLConnection.HTTP_OK && respStr != null) {
				request.setSuccess(true);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpGet.abort();
			httpClient.getConnectionManager().shutdown();
		}

		return request.isSuccess();
	}

	/**
	 * 返って来たレスポンスを文字列で取得
	 * 
	 * @return 応答文字列
	 */
	private static final String readBody(HttpResponse httpResponse) {

		// Reads the whole entity into memory in 8192-byte chunks and decodes it as UTF-8. An
		// IOException yields null, which both senders treat as failure.
		final int bufSize = 8192;
		byte[] buf = new byte[bufSize];
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		// バイナリの状態で読込
		int readSize = 0;
		try {
			HttpEntity entity = httpResponse.getEntity();
			InputStream in = entity.getContent();

			while ((readSize = in.read(buf, 0, bufSize)) != -1) {
				if (readSize > 0) {
					bout.write(buf, 0, readSize);
				}
			}

			// 取得したバイナリを文字列に変換する
			return bout.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
}
