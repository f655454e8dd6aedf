/*
 * Runs a callback on the main thread after a delay by posting it to a Handler bound to the main
 * looper, whatever thread calls postDelayed.
 */
package util;

import android.os.Handler;
import android.os.Looper;

public class DelayedTask {
    public interface DelayedTaskCallback {
        void run();
    }

    public static void postDelayed(final DelayedTaskCallback callback, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.run();
            }
        }, delayMillis);
    }
}
