/*
 * Robolectric tests of the main screen, built on TestSupport's helpers. Each test sets
 * preferences, opens MainActivity, clicks views, then checks the screens started, the dialogs
 * shown, the preferences saved and the alarms scheduled. They cover the alarms set at start, the
 * stamp tabs and grid, the uncollected-stamp and gacha dialogs, star counts, the reward video's
 * three-hour wait, the stars-full alarm and the upgrade launch.
 */
package org.garvivo.android.kuronekoksticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import app.stamp.NotificationScheduler;

import org.garvivo.android.kuronekoksticker.ui.activity.BookmarkActivity;
import org.garvivo.android.kuronekoksticker.ui.activity.CompleteRateActivity;
import org.garvivo.android.kuronekoksticker.ui.activity.GachaActivity;
import org.garvivo.android.kuronekoksticker.ui.activity.MainActivity;
import org.garvivo.android.kuronekoksticker.ui.activity.SendStampActivity;
import org.garvivo.android.kuronekoksticker.ui.activity.SettingActivity;

public class MainScreenTest extends TestSupport {
    /**
     * Action of the stars-full alarm; after resume the test checks that no scheduled alarm still
     * carries it.
     */
    private static final String GACHA_ALARM = "org.garvivo.android.kuronekoksticker.alarm.GACHA_NOTIFICATION";

    /**
     * Clears the activities started during launch, so nextStarted and started see only what the
     * test's own clicks open.
     */
    private MainActivity start() {
        MainActivity activity = open(MainActivity.class, null);
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    /**
     * The child at the given index in the view group with groupId, e.g. tab 3 or grid cell 10.
     */
    private static View child(MainActivity activity, int groupId, int index) {
        return ((ViewGroup) activity.findViewById(groupId)).getChildAt(index);
    }

    @Test
    public void appStartSetsUpChannelPushStartStarRefillAndDailyBonusAlarm() {
        // This test opens no screen before its checks.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(NotificationScheduler.CHANNEL_ID));
        assertTrue(prefs.getLocalPushStartTime() > 0);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals("org.garvivo.android.kuronekoksticker.alarm.BOUNS_NOTIFICATION", alarmAction(alarm));
        // The daily bonus alarm is set about a day ahead, more than 23 hours after now.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 23 * 3600000L);
    }

    @Test
    public void mainScreenShowsStampsAndStarsAndOpensTheOtherScreens() {
        prefs.setGameGachaStar(3);
        MainActivity activity = start();
        // Without the permission granted, the launch asks for notification posting.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(11, ((ViewGroup) activity.findViewById(R.id.LayoutTabs)).getChildCount());
        // Tab 0 is the history tab, so tab 1, selected here, is the first creator.
        assertTrue(child(activity, R.id.LayoutTabs, 1).isSelected());
        assertEquals("★ 3 / 5", text(activity, R.id.TextStarCount));
        assertEquals(12, ((ViewGroup) activity.findViewById(R.id.GridStamps)).getChildCount());
        assertEquals(1f, child(activity, R.id.GridStamps, 2).getAlpha(), 0f);
        assertEquals(0.25f, child(activity, R.id.GridStamps, 3).getAlpha(), 0f);

        child(activity, R.id.GridStamps, 2).performClick();
        Intent intent = nextStarted();
        assertEquals(SendStampActivity.class.getName(), intent.getComponent().getClassName());
        // The default of -9 tells a missing extra apart from real values such as -1 for history;
        // tab 1 maps to creator_index 0 and the label Creator 1.
        assertEquals(0, intent.getIntExtra("creator_index", -9));
        assertEquals(2, intent.getIntExtra("stamp_index", -9));
        assertEquals("Creator 1", intent.getStringExtra("category_string"));
        click(activity, R.id.ButtonBookmarkList);
        assertEquals(BookmarkActivity.class.getName(), started());
        click(activity, R.id.ButtonCompleteRate);
        assertEquals(CompleteRateActivity.class.getName(), started());
        click(activity, R.id.ButtonSetting);
        assertEquals(SettingActivity.class.getName(), started());
    }

    @Test
    public void tabKeepsTheChosenCategoryAndDropsItsNewMark() {
        // Creator index 2 shows on tab 3, one place on because tab 0 is history, labelled Creator
        // 3.
        prefs.setNewCreator(2, true);
        MainActivity activity = start();
        TextView tab = (TextView) child(activity, R.id.LayoutTabs, 3);
        assertEquals("Creator 3 NEW", tab.getText().toString());
        tab.performClick();
        // The chosen tab's position, 3 here, is saved as the header position.
        assertEquals(3, prefs.getHeaderPosition());
        assertEquals("Creator 3", ((TextView) child(activity, R.id.LayoutTabs, 3)).getText().toString());
    }

    @Test
    public void historyTabOpensTheSendScreenOnTheHistoryListOnlyForAFilledSlot() {
        // One history entry, so only cell 0 of the history grid is filled.
        board.recordHistory(4, 7);
        prefs.setHeaderPosition(0);
        MainActivity activity = start();
        child(activity, R.id.GridStamps, 1).performClick();
        // Clicking an empty history cell starts nothing.
        assertNull(nextStarted());
        child(activity, R.id.GridStamps, 0).performClick();
        Intent intent = nextStarted();
        // creator_index -1 marks the history list, and stamp_index is the entry's place in it.
        assertEquals(-1, intent.getIntExtra("creator_index", -9));
        assertEquals(0, intent.getIntExtra("stamp_index", -9));
    }

    @Test
    public void uncollectedStampDialogPagesThroughEmptyStampsAndTriesGacha() {
        prefs.setGameGachaStar(2);
        MainActivity activity = start();
        child(activity, R.id.GridStamps, 10).performClick();
        Dialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.protect_stamp_message), text(dialog, R.id.TextMessage));
        View right = dialog.findViewById(R.id.ButtonScrollRight);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ButtonScrollLeft).getVisibility());
        right.performClick();
        // One step right lands on the entry tagged 8, and with no entry further on, the right
        // arrow is hidden.
        assertEquals(8, dialog.findViewById(R.id.ImageIcon).getTag());
        assertEquals(View.INVISIBLE, right.getVisibility());
        // BannerAd clears the container before adding, so it holds one placeholder.
        assertEquals(1, ((ViewGroup) dialog.findViewById(R.id.ad_container)).getChildCount());

        dialog.findViewById(R.id.ButtonPositive).performClick();
        assertFalse(dialog.isShowing());
        // Trying gacha from the dialog closes it and spends one of the two stars.
        assertEquals(1, prefs.getGameGachaStar());
    }

    @Test
    public void gachaWithoutStarsShowsNotEnoughStarDialog() {
        prefs.setGameGachaStar(0);
        // A reward video recorded just now keeps the reward ad from loading during this test.
        prefs.setLastRewardVideoTime(System.currentTimeMillis());
        MainActivity activity = start();
        child(activity, R.id.GridStamps, 5).performClick();
        latestDialog().findViewById(R.id.ButtonPositive).performClick();
        // With zero stars the positive button leads to the not-enough-star dialog and starts no
        // gacha.
        assertEquals(activity.getString(R.string.gacha_not_enough_star), text(latestDialog(), R.id.TextMessage));
        assertNull(nextStarted());
    }

    @Test
    public void rewardVideoRefillsFiveStarsAndSaysSo() {
        prefs.setGameGachaStar(0);
        // The controller is kept so the test can pause and resume the activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(View.GONE, visibility(activity, R.id.LayoutGacha));
        // The reward text is showing, so the reward ad has loaded.
        assertEquals(View.VISIBLE, visibility(activity, R.id.TextRewardVideoText));

        click(activity, R.id.ButtonRewardVideo);
        // The refill is checked only after the pause and resume: stars at 5, the reward time
        // saved, and the rewarded dialog up.
        controller.pause().resume();
        assertEquals(5, prefs.getGameGachaStar());
        assertTrue(prefs.getLastRewardVideoTime() > 0);
        assertEquals("★ 5 / 5", text(activity, R.id.TextStarCount));
        assertEquals(View.VISIBLE, visibility(activity, R.id.LayoutGacha));
        assertEquals(activity.getString(R.string.reward_rewarded_meesage), text(latestDialog(), R.id.TextMessage));
    }

    @Test
    public void rewardVideoWaitsThreeHoursAfterTheLastOne() {
        prefs.setGameGachaStar(0);
        // Two hours ago gives loadAdDelayed a delay of 3 h − 2 h = 1 h, so the ad is not loaded
        // and the reward text stays hidden.
        prefs.setLastRewardVideoTime(System.currentTimeMillis() - 2 * 3600000L);
        MainActivity activity = start();
        View text = activity.findViewById(R.id.TextRewardVideoText);
        assertEquals(View.GONE, text.getVisibility());
        click(activity, R.id.ButtonRewardVideo);
        // show ignores the click while no ad is loaded, so the stars stay at 0.
        assertEquals(0, prefs.getGameGachaStar());

        // 61 minutes passes the one-hour delay, so the delayed load runs and the reward text
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertEquals(View.VISIBLE, text.getVisibility());
        click(activity, R.id.ButtonRewardVideo);
        assertEquals(5, prefs.getGameGachaStar());
    }

    @Test
    public void starsFullAlarmIsSetOnLeavingAndClearedOnReturn() {
        prefs.setGachaNotificationEnabled(true);
        prefs.setGameGachaStar(2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(GACHA_ALARM, alarmAction(alarm));
        // Three missing stars at five minutes (300000 ms) each put the alarm 15 minutes ahead,
        // with one minute of slack.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 3 * 300000L) < 60000L);

        controller.resume();
        // Returning to the screen removes the stars-full alarm; other alarms may remain.
        for (ShadowAlarmManager.ScheduledAlarm left : alarms().getScheduledAlarms()) {
            assertNotEquals(GACHA_ALARM, alarmAction(left));
        }
    }

    @Test
    public void gachaButtonSpendsAStarOpensTheGachaAndDropsTheFreeBadge() {
        prefs.setGameGachaStar(4);
        MainActivity activity = start();
        // The free badge shows before the first gacha.
        assertEquals(View.VISIBLE, visibility(activity, R.id.ImageFreePop));
        click(activity, R.id.ButtonGacha);
        // One star spent: 4 becomes 3.
        assertEquals("★ 3 / 5", text(activity, R.id.TextStarCount));
        assertEquals(GachaActivity.class.getName(), started());
        assertEquals(View.GONE, visibility(activity, R.id.ImageFreePop));
        assertFalse(prefs.isFirstGacha());
    }

    @Test
    public void upgradeNoticeLaunchOpensTheStorePage() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Launching with action_upgrade_notify opens the market page for this package, the form
        // RandomUtil.openPlayStore builds.
        open(MainActivity.class, new Intent("action_upgrade_notify"));
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }
}
