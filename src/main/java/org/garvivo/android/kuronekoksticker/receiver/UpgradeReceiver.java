/*
 * Broadcast receiver that reads the action of a non-null intent and matches it against the
 * platform's package-replaced action; a null intent is skipped without reading anything.
 */
package org.garvivo.android.kuronekoksticker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class UpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String action;

        // 更新されたアプリケーションを再起動する際に行う処理
        if (intent != null) {
            action = intent.getAction();
            if (TextUtils.equals(Intent.ACTION_MY_PACKAGE_REPLACED, action)) {
            }
        }
    }
}
