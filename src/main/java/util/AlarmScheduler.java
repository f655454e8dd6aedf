package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Sets and clears the app's alarms.
 */
public class AlarmScheduler {
    private final AlarmManager alarmManager;

    public AlarmScheduler(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Cancels the alarm of this pending intent; callers clear an alarm with it before setting a new
     * one or instead of it.
     */
    public void schedule(PendingIntent intent) {
        alarmManager.cancel(intent);
    }

    /**
     * Sets the alarm, exact where the app may schedule exact alarms.
     */
    public void scheduleAt(int type, long triggerAtMillis, PendingIntent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, intent);
        } else {
            alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, intent);
        }
    }
}
