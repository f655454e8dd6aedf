/*
 * Broadcast receiver whose onReceive takes no action for any intent or context it receives.
 */
package org.garvivo.android.kuronekoksticker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
