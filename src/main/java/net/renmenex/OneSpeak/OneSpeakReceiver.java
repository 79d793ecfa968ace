/*
 * Forwards every broadcast it receives to the service under the shared wake lock. It then reports
 * RESULT_OK to the sender for all actions except boot completed, time changed, time zone changed
 * and WiFi update.
 */
package net.renmenex.OneSpeak;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * プッシュ通知を受け取るレシーバ
 */
public final class OneSpeakReceiver extends BroadcastReceiver {
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
    	OneSpeakHelper.logDebug("OneSpeakReceiver.onReceive()");
    	OneSpeakHelper.logDebug("Action=" + intent.getAction());
    	OneSpeakHelper.logDebug("Package=" + intent.getPackage());

        // サービスへ転送
        OneSpeakBaseService.startServiceWithWakeLock(context, intent);

        // システム通知およびWiFi更新通知以外は結果を設定
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) &&
            !Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) &&
            !Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction()) &&
            !OneSpeakBaseService.ONESPEAK_INTENT_WIFI_UPDATE.equals(intent.getAction())) {

            // setResult sets only the result code, with no data or extras, and it matters only for
            // ordered broadcasts.
            setResult(Activity.RESULT_OK, null, null);
        }
    }
}
