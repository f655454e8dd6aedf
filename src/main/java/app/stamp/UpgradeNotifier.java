package app.stamp;

import android.app.Activity;

import util.RandomUtil;

/**
 * Handles a launch from the upgrade notice.
 */
public class UpgradeNotifier {
    /**
     * Sends the user to the app's store page to update.
     */
    public static void handle(Activity activity) {
        RandomUtil.openPlayStore(activity, activity.getPackageName());
    }
}
