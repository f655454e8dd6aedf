/*
 * Checks and asks for the two permissions the stamp notifications rely on: posting notifications
 * and scheduling exact alarms. Before Android 13 (TIRAMISU) posting needs no runtime grant, and
 * before Android 12 (S) exact alarms need none, so both checks return true there. A request either
 * shows the runtime permission dialog or opens a system settings screen.
 */
package app.stamp;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import util.PermissionUtils;

public class NotificationPermission {
    /**
     * Passed with the runtime request so the activity's permission result can be matched to it.
     */
    private static final int REQUEST_CODE_NOTIFICATION = 200;

    public static boolean hasNotificationPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || PermissionUtils.hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Opens the app's notification settings instead of a dialog; the new-task flag lets a
     * non-activity context start it.
     */
    public static void requestNotificationPermission(Context context) {
        Intent intent = notificationSettingsIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean hasAlarmPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    public static void requestAlarmPermission(Context context) {
        // The package URI makes the exact-alarm settings screen open on this app's own entry.
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void requestPermission(Activity activity) {
        // Asks only while not granted, so before Android 13 it never shows a dialog.
        if (!hasNotificationPermission(activity)) {
            PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_NOTIFICATION);
        }
    }

    public static boolean isPermissionGranted(Activity activity) {
        return hasNotificationPermission(activity);
    }

    /**
     * Reads whether the user has notifications switched on for the app, which can be off even when
     * the permission is granted.
     */
    public static boolean isNotificationEnabled(Context context) {
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    public static void openNotificationSettings(Activity activity, int requestCode) {
        // Started for a result, so the activity gets requestCode back when the user leaves the
        // settings screen.
        activity.startActivityForResult(notificationSettingsIntent(activity), requestCode);
    }

    private static Intent notificationSettingsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        return intent;
    }
}
