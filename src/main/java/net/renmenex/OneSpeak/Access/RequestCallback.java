package net.renmenex.OneSpeak.Access;

/**
 * リクエスト完了コールバック
 * 
 */
public interface RequestCallback {

	/**
	 * リクエスト完了通知
	 * 
	 */
	public void onComplete();
}
