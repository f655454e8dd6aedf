/*
 * Robolectric tests of the app's notifications and star refill. Alarms are fired by action through
 * the shadow AlarmManager, the posted notification is read back, and its intents reopen
 * MainActivity. The tests cover the daily bonus, the local push day steps, the four-stamp bonus,
 * reading stored bonus stamps, star recovery, and the stars-full alarm with its try-now action.
 */
package org.garvivo.android.kuronekoksticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;

import app.stamp.LocalPushScheduler;
import app.stamp.StampBoard;
import app.stamp.StarRefill;

import org.garvivo.android.kuronekoksticker.ui.activity.GachaActivity;
import org.garvivo.android.kuronekoksticker.ui.activity.MainActivity;

public class NotificationTest extends TestSupport {
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600000L;

    @Before
    public void allowNotifications() {
        // Runs before each test, so code that posts notifications sees the permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Fires the first scheduled alarm with the action, then idles the main looper so work the
     * receiver posts can run; throws if no alarm carries that action.
     */
    private void fire(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (action.equals(alarmAction(alarm))) {
                alarms().fireAlarm(alarm);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no alarm " + action);
    }

    private Notification onlyNotification() {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Fails unless exactly one notification has been posted.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String extra(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    private static Intent contentIntent(Notification notification) {
        // The intent the content PendingIntent would launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Sets the push step and moves the start time daysAgo days back, then reschedules so the push
     * is judged against that age.
     */
    private void pushDay(int status, int daysAgo) {
        prefs.setLocalPushStatus(status);
        prefs.setLocalPushStartTime(System.currentTimeMillis() - daysAgo * DAY);
        LocalPushScheduler.rescheduleAll(app);
    }

    @Test
    public void dailyBonusAlarmPostsFourStampsWhoseLaunchGrantsOne() {
        fire("org.garvivo.android.kuronekoksticker.alarm.BOUNS_NOTIFICATION");
        // Firing the bonus alarm sets the push status to 1.
        assertEquals(1, prefs.getLocalPushStatus());
        Notification notification = onlyNotification();
        assertEquals(app.getString(R.string.notification_1day_title), extra(notification, Notification.EXTRA_TITLE));
        List<StampBoard.Cell> bonus = LocalPushScheduler.getBonusEntries();
        assertEquals(4, bonus.size());
        assertFalse(board.isFilled(bonus.get(0).row, bonus.get(0).column));
        // The bonus alarm is set again about a day ahead, within one minute.
        assertTrue(alarms().peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + DAY - 60000L);

        // Opening from the notification fills the first bonus cell but not the second, and marks
        // that cell's row as a new creator.
        open(MainActivity.class, contentIntent(notification));
        assertTrue(board.isFilled(bonus.get(0).row, bonus.get(0).column));
        assertFalse(board.isFilled(bonus.get(1).row, bonus.get(1).column));
        assertTrue(prefs.isNewCreator(bonus.get(0).row));
        Dialog dialog = latestDialog();
        assertEquals(app.getString(R.string.dialog_bouns_1day_title), text(dialog, R.id.TextBonusTitle));
        // The one-day dialog has no second stamp image.
        assertNull(dialog.findViewById(R.id.ImageStamp02));
    }

    @Test
    public void localPushWaitsForItsDayThenStepsByOneAndBeyondTheIntervalBySeven() {
        // At status 1 the push waits until day 2, and at 7 until day 14: the numbers fit a push
        // that is due once the days since start reach the next status, 1 + 1 = 2 and 7 + 7 = 14.
        pushDay(1, 1);
        assertEquals(1, prefs.getLocalPushStatus());
        pushDay(1, 2);
        assertEquals(2, prefs.getLocalPushStatus());
        assertEquals(app.getString(R.string.notification_local_push_text), extra(onlyNotification(), Notification.EXTRA_TEXT));
        assertTrue(contentIntent(onlyNotification()).getBooleanExtra("extra_key_is_single", false));

        pushDay(7, 13);
        assertEquals(7, prefs.getLocalPushStatus());
        pushDay(7, 14);
        assertEquals(14, prefs.getLocalPushStatus());
    }

    @Test
    public void completionOfSeventyFivePercentGetsTheFourStampBonus() {
        // A board filled this far gets the four-stamp text instead of the plain push text.
        fill(3, 8);
        pushDay(1, 2);
        Notification notification = onlyNotification();
        assertEquals(app.getString(R.string.notification_local_push_1_text), extra(notification, Notification.EXTRA_TEXT));
        List<StampBoard.Cell> bonus = LocalPushScheduler.getBonusEntries();

        // Opening from this notification fills all four bonus cells, unlike the one-day bonus.
        open(MainActivity.class, contentIntent(notification));
        for (StampBoard.Cell cell : bonus) {
            assertTrue(board.isFilled(cell.row, cell.column));
        }
        Dialog dialog = latestDialog();
        assertEquals(app.getString(R.string.dialog_bouns_title), text(dialog, R.id.TextBonusTitle));
        dialog.findViewById(R.id.ButtonGacha).performClick();
        assertEquals(GachaActivity.class.getName(), started());
    }

    @Test
    public void bonusStampsReadBackOnlyAsFourPairs() {
        // Pairs are row,column joined by &; the third pair, 9,11, has column 11.
        prefs.setBonusStamp("0,3&2,5&9,11&4,4");
        assertEquals(11, LocalPushScheduler.getBonusEntries().get(2).column);
        // A lone 9, or only three pairs, makes the whole read come back null.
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
        // 11 minutes since the recovery time gives two stars at five minutes each, 2 → 4, and the
        // recovery time moves on 10 minutes, keeping the spare minute toward the next star.
        assertEquals(4, prefs.getGameGachaStar());
        assertEquals(past + 10 * 60000L, prefs.getRecoverTimeForStar());

        // 71 minutes would give 14 stars, but the count stops at 5.
        prefs.setRecoverTimeForStar(past - 60 * 60000L);
        StarRefill.getInstance().start(app);
        assertEquals(5, prefs.getGameGachaStar());
    }

    @Test
    public void starsFullAlarmPostsNotificationThatOpensTheAppOrTriesGachaNow() {
        prefs.setGachaNotificationEnabled(true);
        prefs.setGameGachaStar(3);
        // Pausing the main screen with 3 stars and the setting on schedules the stars-full alarm.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        fire("org.garvivo.android.kuronekoksticker.alarm.GACHA_NOTIFICATION");
        Notification notification = onlyNotification();
        assertEquals(app.getString(R.string.notification_gacha_title), extra(notification, Notification.EXTRA_TITLE));
        // Tapping the notification opens the app with this action.
        assertEquals("action_launch_from_gacha_notification", contentIntent(notification).getAction());

        // The first action's intent reopens MainActivity; within 700 ms of main looper time the
        // gacha is expected to start and spend one star, 3 → 2.
        Intent tryNow = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // Clears earlier starts so that started sees the gacha.
        shadowOf(app).clearNextStartedActivities();
        open(MainActivity.class, tryNow);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(GachaActivity.class.getName(), started());
        assertEquals(2, prefs.getGameGachaStar());
    }
}
