package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import java.util.Random;

/**
 * Small helpers shared by the screens: random numbers, the status bar colour and links.
 */
public class RandomUtil {
    private static final Random random = new Random();

    /**
     * Returns a random number strictly between lower and upper, so randomInt(size, -1) gives an
     * index below size.
     */
    public static int randomInt(int upper, int lower) {
        // nextInt needs a positive bound, so upper must be at least lower + 2. For example, (5,
        // -1) gives bound 5 and results 0 to 4.
        return lower + 1 + random.nextInt(upper - lower - 1);
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        // The flag must be set for the status bar colour to take effect.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(activity.getColor(colorRes));
    }

    public static void openPlayStore(Activity activity, String packageName) {
        try {
            // Tries the store app first. If nothing handles market links, it falls back to the web
            // page.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            openUrl(activity, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
