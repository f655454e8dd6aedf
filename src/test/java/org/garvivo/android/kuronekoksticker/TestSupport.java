package org.garvivo.android.kuronekoksticker;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import app.stamp.AppPreferences;
import app.stamp.StampBoard;
import util.RewardedAdLoader;

/**
 * Shared steps of the tests.
 */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Robolectric creates a new Application with empty preferences for each test but keeps the
     * app's singletons: start from a board loaded from those preferences and no ad loaded. The star
     * refill counts from now, so that no star comes back while a test runs. FileProvider keeps the
     * roots that it read, in the storage folder of an earlier test.
     */
    static void resetSingletons() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        AppPreferences.getInstance().setRecoverTimeForStar(System.currentTimeMillis());
        fresh(StampBoard.class);
        fresh(RewardedAdLoader.class);
        StampBoard.getInstance().load();
    }

    private static void fresh(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, constructor.newInstance());
    }

    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void fill(int fromColumn, int toColumn) {
        for (int row = 0; row < 10; row++) {
            for (int column = fromColumn; column <= toColumn; column++) {
                StampBoard.getInstance().setFilled(row, column, true);
            }
        }
    }
}
