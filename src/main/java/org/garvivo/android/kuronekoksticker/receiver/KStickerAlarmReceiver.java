/*
 * Dispatches on the alarm's action string. The bonus action hands off to
 * LocalPushScheduler.rescheduleAll. The gacha action posts a notification built on
 * NotificationScheduler's shared builder. Any other action is ignored.
 */
package org.garvivo.android.kuronekoksticker.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.stamp.LocalPushScheduler;
import app.stamp.NotificationScheduler;

import org.garvivo.android.kuronekoksticker.R;
import org.garvivo.android.kuronekoksticker.ui.activity.MainActivity;

/**
 * Target of the daily bonus alarm, which steps the local push, and of the gacha alarm, which tells
 * the user that the stars are full.
 */
public class KStickerAlarmReceiver extends BroadcastReceiver {
    /**
     * Differs from the local push id, so this notice and the local push can show side by side.
     */
    private static final int GACHA_NOTIFICATION_ID = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("org.garvivo.android.kuronekoksticker.alarm.BOUNS_NOTIFICATION".equals(action)) {
            LocalPushScheduler.rescheduleAll(context);
        } else if ("org.garvivo.android.kuronekoksticker.alarm.GACHA_NOTIFICATION".equals(action)) {
            Notification notification = NotificationScheduler.newBuilder(context)
                    .setContentTitle(context.getString(R.string.notification_gacha_title))
                    .setContentText(context.getString(R.string.notification_gacha_text))
                    .setContentIntent(launchIntent(context, "action_launch_from_gacha_notification"))
                    .addAction(new Notification.Action.Builder(null, context.getString(R.string.notification_gacha_try_now),
                            launchIntent(context, "action_launch_from_gacha_try_now")).build())
                    .build();
            context.getSystemService(NotificationManager.class).notify(GACHA_NOTIFICATION_ID, notification);
        }
    }

    private static PendingIntent launchIntent(Context context, String action) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both pending intents use request code 0 but differ in action, so they stay separate.
        // FLAG_UPDATE_CURRENT refreshes an existing one. FLAG_IMMUTABLE stops whoever fires the
        // pending intent from filling in the intent.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
