/*
 * Wraps the system AlarmManager to set and cancel alarms that also fire in idle mode, choosing
 * exact timing only where the platform permits it.
 */
package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class AlarmScheduler {
    private final AlarmManager alarmManager;

    public AlarmScheduler(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void cancel(PendingIntent intent) {
        alarmManager.cancel(intent);
    }

    public void scheduleAt(int type, long triggerAtMillis, PendingIntent intent) {
        // Below Android 12 (S) exact alarms need no grant; from S on, an app without the grant
        // gets the inexact call instead, which needs no permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, intent);
        } else {
            alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, intent);
        }
    }
}
