package org.garvivo.android.kuronekoksticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.List;

import app.stamp.AppPreferences;
import app.stamp.LocalPushScheduler;
import app.stamp.StampBoard;
import app.stamp.StarRefill;

import org.garvivo.android.kuronekoksticker.ui.activity.GachaActivity;
import org.garvivo.android.kuronekoksticker.ui.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static final long DAY = 24 * 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = AppPreferences.getInstance();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private void fire(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms().fireAlarm(alarm);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no alarm " + action);
    }

    private Notification onlyNotification() {
        List<Notification> all = notifications().getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private String textOf(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private Intent contentIntent(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void dailyBonusAlarmPostsFourStampsWhoseLaunchGrantsOne() {
        fire("org.garvivo.android.kuronekoksticker.alarm.BOUNS_NOTIFICATION");
        assertEquals(1, prefs.getLocalPushStatus());
        Notification notification = onlyNotification();
        assertEquals(app.getString(R.string.notification_1day_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        List<StampBoard.Cell> bonus = LocalPushScheduler.getBonusEntries();
        assertEquals(4, bonus.size());
        assertFalse(StampBoard.getInstance().isFilled(bonus.get(0).row, bonus.get(0).column));
        assertTrue(alarms().peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + DAY - 60000L);

        launch(contentIntent(notification));
        assertTrue(StampBoard.getInstance().isFilled(bonus.get(0).row, bonus.get(0).column));
        assertFalse(StampBoard.getInstance().isFilled(bonus.get(1).row, bonus.get(1).column));
        assertTrue(prefs.isNewCreator(bonus.get(0).row));
        Dialog dialog = TestSupport.latestDialog();
        assertEquals(app.getString(R.string.dialog_bouns_1day_title), TestSupport.text(dialog, R.id.TextBonusTitle));
        assertNull(dialog.findViewById(R.id.ImageStamp02));
    }

    @Test
    public void localPushWaitsForItsDayThenStepsByOneAndBeyondTheIntervalBySeven() {
        prefs.setLocalPushStatus(1);
        prefs.setLocalPushStartTime(System.currentTimeMillis() - DAY);
        LocalPushScheduler.rescheduleAll(app);
        assertEquals(1, prefs.getLocalPushStatus());
        assertEquals(0, notifications().size());

        prefs.setLocalPushStartTime(System.currentTimeMillis() - 2 * DAY);
        LocalPushScheduler.rescheduleAll(app);
        assertEquals(2, prefs.getLocalPushStatus());
        assertEquals(app.getString(R.string.notification_local_push_text), textOf(onlyNotification()));
        assertTrue(contentIntent(onlyNotification()).getBooleanExtra("extra_key_is_single", false));

        prefs.setLocalPushStatus(7);
        prefs.setLocalPushStartTime(System.currentTimeMillis() - 13 * DAY);
        LocalPushScheduler.rescheduleAll(app);
        assertEquals(7, prefs.getLocalPushStatus());
        prefs.setLocalPushStartTime(System.currentTimeMillis() - 14 * DAY);
        LocalPushScheduler.rescheduleAll(app);
        assertEquals(14, prefs.getLocalPushStatus());
    }

    @Test
    public void completionOfSeventyFivePercentGetsTheFourStampBonus() {
        TestSupport.fill(3, 8);
        prefs.setLocalPushStatus(1);
        prefs.setLocalPushStartTime(System.currentTimeMillis() - 2 * DAY);
        LocalPushScheduler.rescheduleAll(app);
        Notification notification = onlyNotification();
        assertEquals(app.getString(R.string.notification_local_push_1_text), textOf(notification));
        List<StampBoard.Cell> bonus = LocalPushScheduler.getBonusEntries();

        launch(contentIntent(notification));
        for (StampBoard.Cell cell : bonus) {
            assertTrue(StampBoard.getInstance().isFilled(cell.row, cell.column));
        }
        Dialog dialog = TestSupport.latestDialog();
        assertEquals(app.getString(R.string.dialog_bouns_title), TestSupport.text(dialog, R.id.TextBonusTitle));
        dialog.findViewById(R.id.ButtonGacha).performClick();
        assertEquals(GachaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bonusStampsReadBackOnlyAsFourPairs() {
        prefs.setBonusStamp("0,3&2,5&9,11&4,4");
        List<StampBoard.Cell> cells = LocalPushScheduler.getBonusEntries();
        assertEquals(9, cells.get(2).row);
        assertEquals(11, cells.get(2).column);
        prefs.setBonusStamp("0,3&2,5&9&4,4");
        assertNull(LocalPushScheduler.getBonusEntries());
        prefs.setBonusStamp("0,3&2,5&4,4");
        assertNull(LocalPushScheduler.getBonusEntries());
    }

    @Test
    public void starsComeBackOneEveryFiveMinutesUpToFive() {
        long past = System.currentTimeMillis() - 11 * 60000L;
        prefs.setGameGachaStar(2);
        prefs.setRecoverTimeForStar(past);
        StarRefill.getInstance().start(app);
        assertEquals(4, prefs.getGameGachaStar());
        assertEquals(past + 10 * 60000L, prefs.getRecoverTimeForStar());

        prefs.setRecoverTimeForStar(past - 60 * 60000L);
        StarRefill.getInstance().start(app);
        assertEquals(5, prefs.getGameGachaStar());
    }

    @Test
    public void starsFullAlarmPostsNotificationThatOpensTheAppOrTriesGachaNow() {
        prefs.setGachaNotificationEnabled(true);
        prefs.setGameGachaStar(3);
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        fire("org.garvivo.android.kuronekoksticker.alarm.GACHA_NOTIFICATION");
        Notification notification = onlyNotification();
        assertEquals(app.getString(R.string.notification_gacha_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("action_launch_from_gacha_notification", contentIntent(notification).getAction());

        Intent tryNow = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        shadowOf(app).clearNextStartedActivities();
        launch(tryNow);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(GachaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, prefs.getGameGachaStar());
    }
}
