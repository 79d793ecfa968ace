/*
 * Runs one AccessRequest on an AsyncTask worker thread and sends it as GET or POST according to
 * its type. Afterwards it invokes the request's callback on the UI thread, if one was set.
 */
package net.renmenex.OneSpeak.Access;

import android.os.AsyncTask;

import net.renmenex.OneSpeak.OneSpeakHelper;

/**
 * リクエスト送信スレッド
 * 
 */
public final class RequestTask extends AsyncTask<AccessRequest, Integer, AccessRequest> {
	
	/** 送信処理 */
	@Override
	protected final AccessRequest doInBackground(AccessRequest... requests) {
		// Only the first request is sent. Any further requests passed to execute are ignored.
		if (requests == null || requests.length == 0) {
			return null;
		}
		
		OneSpeakHelper.logDebug("Access Task Start");
		
		// ターゲットを取得する
		AccessRequest target = requests[0];
		
		// 送信方式別に送信
		switch (target.getType()) {
		case RequestSender.TYPE_GET:
			RequestSender.sendGet(target);
			break;
		default:
			RequestSender.sendPost(target);
			break;
		}
		
		return target;
	}

	/** 完了処理 */
	@Override
	protected final void onPostExecute(AccessRequest request){
		// request is null only when no request was passed.
		
		OneSpeakHelper.logDebug("Access Task Finish");
		
		// コールバックを取得する
		RequestCallback callback = request.getCallback();
		if (callback != null) {
			callback.onComplete();
		}
	}
}
