/*
 * Hands the activity and its package name to RandomUtil.openPlayStore.
 */
package app.stamp;

import android.app.Activity;

import util.RandomUtil;

public class UpgradeNotifier {
    public static void handle(Activity activity) {
        RandomUtil.openPlayStore(activity, activity.getPackageName());
    }
}
