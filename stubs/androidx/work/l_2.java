package androidx.work;

import android.util.Log;

/**
 * Stand-in for WorkManager's obfuscated logger, which can't be had here: f gives a tag, and the
 * logger from c writes debug messages to the Android log.
 */
public class l_2 {
    private static final l_2 instance = new l_2();

    public static String f(String name) {
        return "WM-" + name;
    }

    public static l_2 c() {
        return instance;
    }

    public void a(String tag, String message) {
        Log.d(tag, message);
    }
}
