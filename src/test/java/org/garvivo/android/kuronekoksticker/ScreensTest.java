/*
 * Drives the app's screens through Robolectric and checks what each one shows, saves and starts.
 * Each test first sets up StampBoard and AppPreferences state using the helpers inherited from
 * TestSupport. It then opens one activity, taps its views, and reads back the board, the
 * preferences, the latest dialog or the next started intent. The gacha tests share drawGacha,
 * which waits for the delayed draw to finish, and the send-screen tests build their launch intents
 * with sendIntent. Started intents are consumed one at a time, so each tap that starts something
 * is followed by its own nextStarted call.
 */
package org.garvivo.android.kuronekoksticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.stamp.StampBoard;

import org.garvivo.android.kuronekoksticker.ui.activity.BookmarkActivity;
import org.garvivo.android.kuronekoksticker.ui.activity.CompleteRateActivity;
import org.garvivo.android.kuronekoksticker.ui.activity.GachaActivity;
import org.garvivo.android.kuronekoksticker.ui.activity.MainActivity;
import org.garvivo.android.kuronekoksticker.ui.activity.SendStampActivity;
import org.garvivo.android.kuronekoksticker.ui.activity.SettingActivity;

public class ScreensTest extends TestSupport {
    /**
     * Sets the activity up, then advances the main looper by two seconds. Any work it posted with
     * a delay of up to two seconds has then run, and its result is on screen before the caller
     * asserts.
     */
    private GachaActivity drawGacha() {
        GachaActivity activity = Robolectric.buildActivity(GachaActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /**
     * Builds the launch intent of SendStampActivity. row picks the creator, and the negative
     * values below pick a list: -1 history, -2 collected, -3 bookmarks. index picks the stamp
     * within it, and the category text is fixed at "List".
     */
    private static Intent sendIntent(int row, int index) {
        return new Intent().putExtra("creator_index", row).putExtra("stamp_index", index).putExtra("category_string", "List");
    }

    @Test
    public void gachaWinShowsAndSavesTheStampThenUnlocksBookmarksAndGivesOneMore() {
        // Fills columns 3 to 11 of every row, then empties two cells again, so a win can only take
        // row 5 column 7 or row 6 column 8.
        fill(3, 11);
        board.setFilled(5, 7, false);
        board.setFilled(6, 8, false);
        // A streak of ten losses makes the next draw a win, as StampBoardTest checks.
        prefs.setContinuouslyLose(10);
        GachaActivity activity = drawGacha();
        assertEquals(activity.getString(R.string.gacha_success), text(activity, R.id.TextMsg));
        assertEquals(View.VISIBLE, visibility(activity, R.id.ImageGetStamp));
        // The win filled exactly one of the two emptied cells, so one stays empty.
        assertEquals(1, board.getEmptyColumns(5).size() + board.getEmptyColumns(6).size());
        // Works out which of the two cells was won, since the test does not fix which one the draw
        // takes.
        int row = board.isFilled(5, 7) ? 5 : 6;
        int column = row == 5 ? 7 : 8;
        assertTrue(prefs.isNewCreator(row));

        // Bookmarks are still locked, so the first tap shows a reward dialog instead of
        // bookmarking.
        click(activity, R.id.ButtonBookmark);
        Dialog reward = latestDialog();
        // Tapping the reward button closes that dialog and unlocks bookmarks, after which a dialog
        // with a close button is showing.
        reward.findViewById(R.id.ButtonReward).performClick();
        assertFalse(reward.isShowing());
        assertTrue(prefs.isBookmarkEnabled());
        assertNotNull(latestDialog().findViewById(R.id.ButtonClose));
        // Now that bookmarks are enabled, the same tap bookmarks the stamp just won.
        click(activity, R.id.ButtonBookmark);
        assertTrue(board.isSelected(row, column));

        View oneMore = activity.findViewById(R.id.ButtonOneMoreStamp);
        // The extra stamp takes the last empty cell, so the board is full and the button hides;
        // the stamp is then shown in a dialog.
        oneMore.performClick();
        assertTrue(board.isFull());
        assertEquals(View.GONE, oneMore.getVisibility());
        assertNotNull(latestDialog().findViewById(R.id.ImageStamp));
    }

    @Test
    public void gachaWinOnTheLastEmptyCellOffersNoOneMoreStamp() {
        // Every cell of columns 0 to 11 except row 4 column 4 is filled, so the forced win takes
        // the last empty cell.
        fill(0, 11);
        board.setFilled(4, 4, false);
        prefs.setContinuouslyLose(10);
        GachaActivity activity = drawGacha();
        assertTrue(board.isFull());
        assertEquals(View.GONE, visibility(activity, R.id.ButtonOneMoreStamp));
    }

    @Test
    public void gachaMissCountsTheLossAndOffersAStampForAVideo() {
        // Only row 0 column 0 is empty, and draws only offer columns 3 to 11, so this draw must
        // miss.
        fill(3, 11);
        board.setFilled(0, 0, false);
        GachaActivity activity = drawGacha();
        assertEquals(activity.getString(R.string.gacha_miss), text(activity, R.id.TextMsg));
        assertEquals(View.GONE, visibility(activity, R.id.ButtonBookmark));
        // The miss starts a losing streak of one, and no bookmark button is offered.
        assertEquals(1, prefs.getContinuouslyLose());

        // After a miss the extra-stamp button carries the lose text. Tapping it still grants the
        // empty cell, here row 0 column 0, and marks creator 0 as new.
        assertEquals(activity.getString(R.string.gacha_one_more_stamp_lose), text(activity, R.id.ButtonOneMoreStamp));
        click(activity, R.id.ButtonOneMoreStamp);
        assertTrue(board.isFilled(0, 0));
        assertTrue(prefs.isNewCreator(0));
    }

    @Test
    public void gachaHintAsksForNotificationsThenExactAlarms() {
        // Exact alarms are refused and notification permission is not yet granted, so the hint
        // starts at the notification step.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ActivityController<GachaActivity> controller = Robolectric.buildActivity(GachaActivity.class).setup();
        GachaActivity activity = controller.get();
        View hint = activity.findViewById(R.id.LayoutHint);
        assertEquals(activity.getString(R.string.hint_notification), text(activity, R.id.text_hint));
        // Each tap on the hint opens the settings screen for the step it currently shows.
        hint.performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStarted().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Pausing and resuming makes the activity check permissions again; with notifications now
        // granted, the hint moves on to exact alarms.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.hint_alarm_schedule), text(activity, R.id.text_hint));
        hint.performClick();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, nextStarted().getAction());

        // Once exact alarms are allowed too, nothing is left to ask, so the hint hides.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        controller.pause().resume();
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void sendScreenFromMainPagesSharesRecordsHistoryAndBookmarks() {
        MainActivity main = open(MainActivity.class, null);
        // Clears whatever MainActivity started during setup, so nextStarted returns the intent
        // from the stamp tap.
        shadowOf(app).clearNextStartedActivities();
        ((ViewGroup) main.findViewById(R.id.GridStamps)).getChildAt(1).performClick();
        // The second grid cell opens the send screen for creator 1, as its category text shows.
        SendStampActivity activity = open(SendStampActivity.class, nextStarted());
        assertEquals("Creator 1", text(activity, R.id.text_stamp_category));
        // After one scroll right, the right button is invisible and the stamp shared below is row
        // 0 column 2.
        click(activity, R.id.ButtonScrollRight);
        assertEquals(View.INVISIBLE, visibility(activity, R.id.ButtonScrollRight));

        click(activity, R.id.ButtonOther);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is a content URI of the app's FileProvider under tmp, named by the
        // stamp's resource id with a png ending.
        assertEquals("content://" + app.getPackageName() + "/tmp/" + StampBoard.stampResourceIds[0][2] + ".png", uri.toString());
        // Sharing puts the stamp at the front of the history.
        assertEquals(2, board.getHistoryAt(0).column);

        click(activity, R.id.ButtonKakao);
        assertEquals("com.kakao.talk", nextStarted().getPackage());

        // While bookmarks are locked, the bookmark tap leaves the stamp unselected; once they are
        // enabled, the same tap selects it.
        click(activity, R.id.ButtonBookmark);
        assertFalse(board.isSelected(0, 2));
        prefs.setBookmarkEnabled(true);
        click(activity, R.id.ButtonBookmark);
        assertTrue(board.isSelected(0, 2));
    }

    @Test
    public void stampTapBeforeAndroid10RequestsStorageAgainOrOpensSettingsOnceNeverAsked() {
        // Overwrites Build.VERSION.SDK_INT with 28 through reflection, so the code takes its
        // pre-Android-10 path, which asks for storage permission.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        MainActivity main = open(MainActivity.class, null);
        View stamp = ((ViewGroup) main.findViewById(R.id.GridStamps)).getChildAt(1);
        stamp.performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // When a rationale should be shown, a tap makes a fresh permission request, a different
        // object from the first one.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Object first = shadowOf(main).getLastRequestedPermission();
        stamp.performClick();
        assertNotSame(first, shadowOf(main).getLastRequestedPermission());

        // With no rationale after the earlier requests, the tap shows a dialog whose positive
        // button opens the app's details in settings instead of asking again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        shadowOf(app).clearNextStartedActivities();
        stamp.performClick();
        latestDialog().findViewById(R.id.ButtonPositive).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void sendScreenListsHistoryAllCollectedAndBookmarks() {
        // Sets up two history entries, the newer being row 0 column 2, and two bookmarks, the
        // newer being row 7 column 1.
        board.recordHistory(0, 1);
        board.recordHistory(0, 2);
        board.setSelected(4, 4, true);
        board.setSelected(7, 1, true);
        // Each case is {list, index, expected row, expected column}. History newest first puts row
        // 0 column 1 at index 1. Entry 29 of the collected list is row 9 column 2. Bookmarks
        // newest first put row 7 column 1 at index 0.
        int[][] cases = {{-1, 1, 0, 1}, {-2, 29, 9, 2}, {-3, 0, 7, 1}};
        for (int[] c : cases) {
            SendStampActivity activity = open(SendStampActivity.class, sendIntent(c[0], c[1]));
            click(activity, R.id.ButtonOther);
            Uri uri = nextStarted().getParcelableExtra(Intent.EXTRA_STREAM);
            assertTrue(uri.toString().endsWith("/" + StampBoard.stampResourceIds[c[2]][c[3]] + ".png"));
        }
    }

    @Test
    public void bookmarkListShowsBookmarksNewestFirstAndOpensThem() {
        open(BookmarkActivity.class, null);
        // Before bookmarks are enabled, the screen offers the reward dialog.
        assertNotNull(latestDialog().findViewById(R.id.ButtonReward));

        prefs.setBookmarkEnabled(true);
        board.setSelected(2, 3, true);
        board.setSelected(4, 5, true);
        BookmarkActivity activity = open(BookmarkActivity.class, null);
        assertEquals(View.GONE, visibility(activity, R.id.TextBookmarkExplanation));
        ViewGroup list = activity.findViewById(R.id.sticker_list);
        assertEquals(2, list.getChildCount());
        // The first row is the newest bookmark and opens the send screen on the bookmark list,
        // creator index -3, at entry 0.
        list.getChildAt(0).performClick();
        Intent intent = nextStarted();
        assertEquals(-3, intent.getIntExtra("creator_index", 0));
        assertEquals(0, intent.getIntExtra("stamp_index", -1));
    }

    @Test
    public void completionScreenShowsRateToOneDecimalAndCollectedStamps() {
        // Brings the collected count to 31 of 120.
        board.setFilled(3, 3, true);
        CompleteRateActivity activity = open(CompleteRateActivity.class, null);
        // 31 / 120 is 25.83 percent, shown to one decimal as 25.8 and saved as the whole number
        // 25.
        assertEquals("Completion 25.8%", text(activity, R.id.TextCompleteRate));
        assertEquals("31 / 120", text(activity, R.id.TextAvailableStamp));
        assertEquals(25, prefs.getLastCompleteRate());
        ViewGroup list = activity.findViewById(R.id.sticker_list);
        // The first collected stamp opens the send screen on the collected list, creator index -2,
        // with the count text as its category.
        list.getChildAt(0).performClick();
        Intent intent = nextStarted();
        assertEquals(-2, intent.getIntExtra("creator_index", 0));
        assertEquals("31 / 120", intent.getStringExtra("category_string"));
    }

    @Test
    public void settingsGachaNotificationToggleChecksPermissionsAndSetsTheAlarm() {
        SettingActivity activity = open(SettingActivity.class, null);
        CheckBox check = activity.findViewById(R.id.CheckGachaNotification);
        // With notifications off, checking the box starts a screen for result with request code 1.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        check.setChecked(true);
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        // With notifications on but POST_NOTIFICATIONS not granted, request code 2 is started
        // instead, and both the box and the preference fall back to off.
        check.setChecked(true);
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertFalse(check.isChecked());
        assertFalse(prefs.isGachaNotificationEnabled());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs.setGameGachaStar(4);
        // Once the permission is granted, checking the box turns the preference on.
        check.setChecked(true);
        assertTrue(prefs.isGachaNotificationEnabled());
        int before = alarms().getScheduledAlarms().size();
        // Unchecking turns the preference off and removes exactly one scheduled alarm.
        check.setChecked(false);
        assertFalse(prefs.isGachaNotificationEnabled());
        assertEquals(before - 1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void settingsSoundReviewShareAndLinks() {
        SettingActivity activity = open(SettingActivity.class, null);
        ((CheckBox) activity.findViewById(R.id.CheckSe)).setChecked(false);
        assertFalse(prefs.isSoundEnabled());

        // The review marker shows until the review row is first tapped. The tap opens the store
        // page by market URI, hides the marker and saves that it was tapped.
        assertEquals(View.VISIBLE, visibility(activity, R.id.ImageReviewAttention));
        click(activity, R.id.LayoutReview);
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted().getDataString());
        assertEquals(View.GONE, visibility(activity, R.id.ImageReviewAttention));
        assertTrue(prefs.isReviewTapped());

        // The share text carries the app's package id, and the info and privacy rows each open a
        // fixed web page.
        click(activity, R.id.LayoutShare);
        assertTrue(nextStarted().getStringExtra(Intent.EXTRA_TEXT).contains("id=" + app.getPackageName()));
        click(activity, R.id.LayoutInfo);
        assertEquals("https://www.instagram.com/sample_creator/", nextStarted().getDataString());
        click(activity, R.id.LayoutPrivacyPolicy);
        assertEquals("https://sticker-maker.example/privacy/policy.html", nextStarted().getDataString());
    }
}
