/*
 * Schedules and shows the app's reminder notifications. scheduleDailyBonus sets an alarm one day
 * ahead that broadcasts to KStickerAlarmReceiver. rescheduleAll cancels that alarm, then runs
 * scheduleLocalPush, which advances a stored status counter and shows a plain or bonus
 * notification, and finally arms the next day. A bonus notification picks four empty board cells
 * and saves them as an '&'-joined string in AppPreferences; getBonusEntries parses that string
 * back into cells. The status counter and the push start time both come from AppPreferences, so
 * its init must have run first.
 */
package app.stamp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

import util.AlarmScheduler;
import util.Analytics;

import org.garvivo.android.kuronekoksticker.R;
import org.garvivo.android.kuronekoksticker.receiver.KStickerAlarmReceiver;

public class LocalPushScheduler {

    public static void cancelBonusNotification(Context context) {
        AlarmScheduler scheduler = new AlarmScheduler(context);
        // Cancelling works because createBonusPendingIntent rebuilds the same intent that was
        // scheduled: same receiver, action, package and request code 0.
        PendingIntent intent = createBonusPendingIntent(context);
        scheduler.cancel(intent);
    }

    /**
     * ボーナで選ばれたスタンプをかえす
     */
    public static List<StampBoard.Cell> getBonusEntries() {
        List<StampBoard.Cell> entries = new ArrayList<>();
        String bonus = AppPreferences.getInstance().getBonusStamp();
        // Expects exactly four "row,column" pairs. Any other count, a pair without exactly two
        // parts or a non-numeric part yields null rather than a partial list.
        String[] data = bonus.split("&");

        if (data.length == 4) {
            for (int i = 0; i < 4; i++) {
                String[] row = data[i].split(",");

                if (row.length != 2) {
                    return null;
                }

                try {
                    int rowIndex = Integer.parseInt(row[0]);
                    int cellIndex = Integer.parseInt(row[1]);
                    StampBoard.Cell entry = StampBoard.getInstance().newCell(rowIndex, cellIndex);
                    entries.add(entry);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return entries;
        }
        return null;
    }

    public static PendingIntent createBonusPendingIntent(Context context) {
        Intent intent = new Intent(context, KStickerAlarmReceiver.class);
        intent.setAction("org.garvivo.android.kuronekoksticker.alarm.BOUNS_NOTIFICATION");
        intent.setPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for this action, and FLAG_IMMUTABLE is
        // required for PendingIntents on newer Android versions.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static boolean isIntervalElapsed(int day) {
        long last = AppPreferences.getInstance().getLocalPushStartTime();
        long miss = System.currentTimeMillis() - last;
        // day counts whole days since the stored start time, e.g. day 3 needs 3 * 86,400,000 =
        // 259,200,000 ms. Math.abs also counts a start time in the future once the gap is that
        // large.
        return Math.abs(miss) >= day * MS_IN_DAY;
    }

    public static void logDialogEvent(int stage) {
        Analytics.getInstance().logEvent("dialog", "local_push_" + stage);
    }

    public static void logNotificationEvent(int stage) {
        Analytics.getInstance().logEvent("notification", "local_push_" + stage);
    }

    private static void showNotification(Context context, int titleResId, int textResId) {
        LocalPushScheduler.showBonusNotification(context, titleResId, textResId, false);
    }

    private static void showBonusNotification(Context context, int titleResId, int textResId, boolean useDialogAction) {
        // Nothing is shown or saved when pickFourEmptyCells returns null.
        List<StampBoard.Cell> entries = StampBoard.getInstance().pickFourEmptyCells();
        if (entries != null) {
            // Saved before showing, so getBonusEntries later reads back the same four cells whose
            // stamps the notification displays.
            saveBonusStamps(entries);

            List<Integer> drawables = new ArrayList<>();
            drawables.add(StampBoard.stampResourceIds[entries.get(0).row][entries.get(0).column]);
            drawables.add(StampBoard.stampResourceIds[entries.get(1).row][entries.get(1).column]);
            drawables.add(StampBoard.stampResourceIds[entries.get(2).row][entries.get(2).column]);
            drawables.add(StampBoard.stampResourceIds[entries.get(3).row][entries.get(3).column]);

            NotificationScheduler.showNotification(context, "action_local_push_bouns", titleResId, textResId, drawables, useDialogAction);
            // Logs the status that scheduleLocalPush has already advanced, e.g. "local_push_1"
            // after the first push.
            logNotificationEvent(AppPreferences.getInstance().getLocalPushStatus());
        }
    }

    public static void scheduleAll(Context context) {
        // Unlike rescheduleAll, this only re-arms the daily alarm and shows nothing now.
        LocalPushScheduler.cancelBonusNotification(context);
        LocalPushScheduler.scheduleDailyBonus(context);
    }

    public static void rescheduleAll(Context context) {
        LocalPushScheduler.cancelBonusNotification(context);

        LocalPushScheduler.scheduleLocalPush(context);
        LocalPushScheduler.scheduleDailyBonus(context);
    }

    private static void saveBonusStamps(List<StampBoard.Cell> entries) {
        int size = entries.size();

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            StampBoard.Cell entry = entries.get(i);

            // Each cell becomes "row,column", and '&' goes only between cells, so four cells give
            // three separators, the form getBonusEntries requires.
            String item = entry.row + "," + entry.column;
            builder.append(item);
            if (i != size - 1) {
                builder.append("&");
            }
        }
        AppPreferences.getInstance().setBonusStamp(builder.toString());
    }

    public static void scheduleDailyBonus(Context context) {

        long now = System.currentTimeMillis();
        PendingIntent intent = createBonusPendingIntent(context);

        AlarmScheduler scheduler = new AlarmScheduler(context);
        // RTC_WAKEUP uses wall-clock time and wakes the device; the alarm fires one day from now,
        // not at a fixed time of day.
        scheduler.scheduleAt(AlarmManager.RTC_WAKEUP, now + MS_IN_DAY, intent);
    }

    private static void scheduleLocalPush(Context context) {
        // The status counter records progress and also sets the wait: below the remote
        // "notification_interval" it grows by one per push, and from there on by 7.
        int status = AppPreferences.getInstance().getLocalPushStatus();

        // 0->1
        if (status == 0) {
            AppPreferences.getInstance().setLocalPushStatus(1);
            LocalPushScheduler.showNotification(context, R.string.notification_1day_title, R.string.notification_1day_text);
            return;
        }

        final long INTERVAL_COUNT = FirebaseRemoteConfig.getInstance().getLong("notification_interval");
        // Example with notification_interval 3: status 1 needs 2 days since the start time and
        // becomes 2, and status 2 needs 3 days and becomes 3. From 3 the else branch needs 10 days
        // and sets 10, then 17, and so on.
        if (status < INTERVAL_COUNT) {
            int next = status + 1;
            // 所定の日数が経過していなければなにもしない
            if (!LocalPushScheduler.isIntervalElapsed(next)) {
                return;
            }

            // The status is saved before the completion check, so the step is used up whichever
            // notification follows.
            AppPreferences.getInstance().setLocalPushStatus(next);
            // 完成率が 75 未満なら通常の通知
            int complete = StampBoard.getInstance().getCompletionPercent();
            // At 75 percent or more, control falls through to the bonus notification at the end,
            // which uses the dialog action.
            if (complete < 75) {
                LocalPushScheduler.showNotification(context, R.string.notification_local_push_title, R.string.notification_local_push_text);
                return;
            }
        } else {
            int next = status + 6 + 1;
            // 所定の日数が経過していなければなにもしない
            if (!LocalPushScheduler.isIntervalElapsed(next)) {
                return;
            }

            AppPreferences.getInstance().setLocalPushStatus(next);

            // 完成率が 75 未満なら通常の通知
            int complete = StampBoard.getInstance().getCompletionPercent();
            if (complete < 75) {
                LocalPushScheduler.showNotification(context, R.string.notification_local_push_title, R.string.notification_local_push_text);
                return;
            }
        }
        LocalPushScheduler.showBonusNotification(context, R.string.notification_local_push_title, R.string.notification_local_push_1_text, true);
    }

    /**
     * 86,400,000 ms; the product fits in int before it widens to long.
     */
    private static final long MS_IN_DAY = 24 * 60 * 60 * 1000; // 一日
}
