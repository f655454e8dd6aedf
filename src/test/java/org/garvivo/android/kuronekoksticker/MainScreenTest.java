package org.garvivo.android.kuronekoksticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import app.stamp.AppPreferences;
import app.stamp.NotificationScheduler;
import app.stamp.StampBoard;

import org.garvivo.android.kuronekoksticker.ui.activity.BookmarkActivity;
import org.garvivo.android.kuronekoksticker.ui.activity.CompleteRateActivity;
import org.garvivo.android.kuronekoksticker.ui.activity.GachaActivity;
import org.garvivo.android.kuronekoksticker.ui.activity.MainActivity;
import org.garvivo.android.kuronekoksticker.ui.activity.SendStampActivity;
import org.garvivo.android.kuronekoksticker.ui.activity.SettingActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String GACHA_ALARM = "org.garvivo.android.kuronekoksticker.alarm.GACHA_NOTIFICATION";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = AppPreferences.getInstance();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private View stamp(MainActivity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.GridStamps)).getChildAt(index);
    }

    @Test
    public void appStartSetsUpChannelPushStartStarRefillAndDailyBonusAlarm() {
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(NotificationScheduler.CHANNEL_ID));
        assertTrue(prefs.getLocalPushStartTime() > 0);
        assertTrue(prefs.getRecoverTimeForStar() > 0);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals("org.garvivo.android.kuronekoksticker.alarm.BOUNS_NOTIFICATION",
                shadowOf(alarm.operation).getSavedIntent().getAction());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 23 * 3600000L);
    }

    @Test
    public void mainScreenShowsTabsStarsAndOpensSendScreenForACollectedStamp() {
        prefs.setGameGachaStar(3);
        MainActivity activity = start(null);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(11, ((ViewGroup) activity.findViewById(R.id.LayoutTabs)).getChildCount());
        assertTrue(((ViewGroup) activity.findViewById(R.id.LayoutTabs)).getChildAt(1).isSelected());
        assertEquals("★ 3 / 5", TestSupport.text(activity, R.id.TextStarCount));
        assertEquals(12, ((ViewGroup) activity.findViewById(R.id.GridStamps)).getChildCount());
        assertEquals(1f, stamp(activity, 2).getAlpha(), 0f);
        assertEquals(0.25f, stamp(activity, 3).getAlpha(), 0f);

        stamp(activity, 2).performClick();
        Intent intent = nextStarted();
        assertEquals(SendStampActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("creator_index", -9));
        assertEquals(2, intent.getIntExtra("stamp_index", -9));
        assertEquals("Creator 1", intent.getStringExtra("category_string"));
    }

    @Test
    public void tabKeepsTheChosenCategoryAndDropsItsNewMark() {
        prefs.setNewCreator(2, true);
        MainActivity activity = start(null);
        TextView tab = (TextView) ((ViewGroup) activity.findViewById(R.id.LayoutTabs)).getChildAt(3);
        assertEquals("Creator 3 NEW", tab.getText().toString());
        tab.performClick();
        assertEquals(3, prefs.getHeaderPosition());
        assertFalse(prefs.isNewCreator(2));
        assertEquals("Creator 3", ((TextView) ((ViewGroup) activity.findViewById(R.id.LayoutTabs)).getChildAt(3)).getText().toString());
    }

    @Test
    public void historyTabOpensTheSendScreenOnTheHistoryListOnlyForAFilledSlot() {
        StampBoard.getInstance().recordHistory(4, 7);
        prefs.setHeaderPosition(0);
        MainActivity activity = start(null);
        stamp(activity, 1).performClick();
        assertNull(nextStarted());
        stamp(activity, 0).performClick();
        Intent intent = nextStarted();
        assertEquals(-1, intent.getIntExtra("creator_index", -9));
        assertEquals(0, intent.getIntExtra("stamp_index", -9));
    }

    @Test
    public void buttonsOpenBookmarkCompletionAndSettingsScreens() {
        MainActivity activity = start(null);
        activity.findViewById(R.id.ButtonBookmarkList).performClick();
        assertEquals(BookmarkActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.ButtonCompleteRate).performClick();
        assertEquals(CompleteRateActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.ButtonSetting).performClick();
        assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void uncollectedStampDialogPagesThroughEmptyStampsAndTriesGacha() {
        prefs.setGameGachaStar(2);
        MainActivity activity = start(null);
        stamp(activity, 10).performClick();
        Dialog dialog = TestSupport.latestDialog();
        assertEquals(activity.getString(R.string.protect_stamp_message), TestSupport.text(dialog, R.id.TextMessage));
        View left = dialog.findViewById(R.id.ButtonScrollLeft);
        View right = dialog.findViewById(R.id.ButtonScrollRight);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        right.performClick();
        assertEquals(8, dialog.findViewById(R.id.ImageIcon).getTag());
        assertEquals(View.INVISIBLE, right.getVisibility());
        assertEquals(1, ((ViewGroup) dialog.findViewById(R.id.ad_container)).getChildCount());

        dialog.findViewById(R.id.ButtonPositive).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, prefs.getGameGachaStar());
    }

    @Test
    public void gachaWithoutStarsShowsNotEnoughStarDialog() {
        prefs.setGameGachaStar(0);
        prefs.setLastRewardVideoTime(System.currentTimeMillis());
        MainActivity activity = start(null);
        stamp(activity, 5).performClick();
        TestSupport.latestDialog().findViewById(R.id.ButtonPositive).performClick();
        Dialog dialog = TestSupport.latestDialog();
        assertEquals(activity.getString(R.string.gacha_not_enough_star), TestSupport.text(dialog, R.id.TextMessage));
        assertEquals(0, prefs.getGameGachaStar());
        assertNull(nextStarted());
    }

    @Test
    public void rewardVideoRefillsFiveStarsAndSaysSo() {
        prefs.setGameGachaStar(0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.LayoutGacha).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.TextRewardVideoText).getVisibility());

        activity.findViewById(R.id.ButtonRewardVideo).performClick();
        controller.pause().resume();
        assertEquals(5, prefs.getGameGachaStar());
        assertTrue(prefs.getLastRewardVideoTime() > 0);
        assertEquals("★ 5 / 5", TestSupport.text(activity, R.id.TextStarCount));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LayoutGacha).getVisibility());
        assertEquals(activity.getString(R.string.reward_rewarded_meesage), TestSupport.text(TestSupport.latestDialog(), R.id.TextMessage));
    }

    @Test
    public void rewardVideoWaitsThreeHoursAfterTheLastOne() {
        prefs.setGameGachaStar(0);
        prefs.setLastRewardVideoTime(System.currentTimeMillis() - 2 * 3600000L);
        MainActivity activity = start(null);
        View text = activity.findViewById(R.id.TextRewardVideoText);
        assertEquals(View.GONE, text.getVisibility());
        activity.findViewById(R.id.ButtonRewardVideo).performClick();
        assertEquals(0, prefs.getGameGachaStar());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertEquals(View.VISIBLE, text.getVisibility());
        activity.findViewById(R.id.ButtonRewardVideo).performClick();
        assertEquals(5, prefs.getGameGachaStar());
    }

    @Test
    public void starsFullAlarmIsSetOnLeavingAndClearedOnReturn() {
        prefs.setGachaNotificationEnabled(true);
        prefs.setGameGachaStar(2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(GACHA_ALARM, shadowOf(alarm.operation).getSavedIntent().getAction());
        long expected = System.currentTimeMillis() + 3 * 300000L;
        assertTrue(Math.abs(alarm.getTriggerAtMs() - expected) < 60000L);

        controller.resume();
        for (ShadowAlarmManager.ScheduledAlarm left : alarms().getScheduledAlarms()) {
            assertFalse(GACHA_ALARM.equals(shadowOf(left.operation).getSavedIntent().getAction()));
        }
    }

    @Test
    public void gachaButtonSpendsAStarOpensTheGachaAndDropsTheFreeBadge() {
        prefs.setGameGachaStar(4);
        MainActivity activity = start(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ImageFreePop).getVisibility());
        activity.findViewById(R.id.ButtonGacha).performClick();
        assertEquals(3, prefs.getGameGachaStar());
        assertEquals("★ 3 / 5", TestSupport.text(activity, R.id.TextStarCount));
        assertEquals(GachaActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.ImageFreePop).getVisibility());
        assertFalse(prefs.isFirstGacha());
    }

    @Test
    public void upgradeNoticeLaunchOpensTheStorePage() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(MainActivity.class, new Intent("action_upgrade_notify")).setup();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }
}
