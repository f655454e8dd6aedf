/*
 * Builds and posts the app's local push: a channel, a tap intent that opens MainActivity with a
 * given action, and an expanded view that shows up to four stamp images. Every builder here names
 * CHANNEL_ID, so createChannel has to have run before a post can show.
 */
package app.stamp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.List;

import org.garvivo.android.kuronekoksticker.R;
import org.garvivo.android.kuronekoksticker.ui.activity.MainActivity;

public class NotificationScheduler {
    public static final String CHANNEL_ID = "kuroneko_sticker";
    /**
     * The same id on every post, so a new local push replaces the one on screen.
     */
    private static final int LOCAL_PUSH_NOTIFICATION_ID = 1;
    /**
     * Slots of the expanded layout; drawables past the fourth are dropped.
     */
    private static final int[] STAMP_VIEW_IDS = {R.id.ImageStamp01, R.id.ImageStamp02, R.id.ImageStamp03, R.id.ImageStamp04};

    public static void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    public static void showNotification(Context context, String action, int titleResId, int textResId,
                                        List<Integer> drawables, boolean useDialogAction) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(action);
        // Inverted flag: true when no dialog action is wanted.
        intent.putExtra("extra_key_is_single", !useDialogAction);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Pending intents with request code 0 and the same action are shared, and
        // FLAG_UPDATE_CURRENT rewrites their extras with this call's.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        RemoteViews stampViews = new RemoteViews(context.getPackageName(), R.layout.notification_stamps);
        // Stops at the shorter list, e.g. two drawables fill ImageStamp01 and 02 and leave the
        // other two as laid out.
        for (int i = 0; i < drawables.size() && i < STAMP_VIEW_IDS.length; i++) {
            stampViews.setImageViewResource(STAMP_VIEW_IDS[i], drawables.get(i));
        }

        Notification notification = newBuilder(context)
                .setContentTitle(context.getString(titleResId))
                .setContentText(context.getString(textResId))
                .setCustomBigContentView(stampViews)
                .setContentIntent(contentIntent)
                .build();
        context.getSystemService(NotificationManager.class).notify(LOCAL_PUSH_NOTIFICATION_ID, notification);
    }

    /**
     * Shared base for every notification of the app, also used by KStickerAlarmReceiver: system
     * star icon, cancelled on tap.
     */
    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID).setSmallIcon(android.R.drawable.star_on).setAutoCancel(true);
    }
}
