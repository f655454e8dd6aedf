/*
 * Gives every test a known starting state and short helpers. Before each test, and whenever a test
 * calls it again to mimic a restart, resetSingletons does four things. It clears FileProvider's
 * cached roots, restarts the star refill clock, replaces the StampBoard and RewardedAdLoader
 * singletons, and reloads the board from preferences. The other helpers read views, the showing
 * dialog, started intents and scheduled alarms through Robolectric shadows.
 */
package org.garvivo.android.kuronekoksticker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import app.stamp.AppPreferences;
import app.stamp.StampBoard;
import util.RewardedAdLoader;

/**
 * Robolectric gives each test new, empty preferences but keeps the app's singletons and
 * FileProvider's cached roots: reload them, and count the star refill from now.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken once per test instance; unlike StampBoard, it is not replaced by resetSingletons.
     */
    final AppPreferences prefs = AppPreferences.getInstance();
    /**
     * Points to the new StampBoard after every resetSingletons, so tests must read the board
     * through this field rather than keep an older reference.
     */
    StampBoard board;

    @Before
    public void resetSingletons() throws Exception {
        // Reflection reaches FileProvider's private static cache; clearing it makes the next URI
        // lookup read the provider's roots again.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        prefs.setRecoverTimeForStar(System.currentTimeMillis());
        // Replacing the instances before getInstance makes board the fresh object, and load then
        // refills it from the saved preferences.
        fresh(StampBoard.class);
        fresh(RewardedAdLoader.class);
        board = StampBoard.getInstance();
        board.load();
    }

    /**
     * The type needs a no-argument constructor and a static field named instance. The new object
     * is stored in that field, so the next getInstance returns it.
     */
    private static void fresh(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, constructor.newInstance());
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Each call takes the next started intent off Robolectric's queue and gives null when none is
     * left.
     */
    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Works only for explicit intents: an implicit one has no component, so getComponent gives
     * null.
     */
    String started() {
        return nextStarted().getComponent().getClassName();
    }

    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    String alarmAction(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getAction();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one was dismissed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * The view must be a TextView, or the cast throws.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Both bounds are inclusive and all ten rows are filled, so fill(3, 11) sets 90 cells.
     */
    void fill(int fromColumn, int toColumn) {
        for (int row = 0; row < 10; row++) {
            for (int column = fromColumn; column <= toColumn; column++) {
                board.setFilled(row, column, true);
            }
        }
    }
}
