/*
 * Screen that runs one stamp draw. When the draw animation ends, the board picks the next cell:
 * null shows the miss result, and any other cell is filled, flagged as new and shown as a win.
 * Either result may offer an extra-stamp button, chosen by the remote config key
 * one_more_stamp_button, which turns clickable only once a rewarded ad loads; earning the reward
 * fills a random empty cell and shows it in a dialog. The win result also has a bookmark toggle,
 * gated by preferences. With sound enabled, star refill is resumed, paused, restarted or stopped
 * around the draw.
 */
package org.garvivo.android.kuronekoksticker.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.stamp.AppPreferences;
import app.stamp.NotificationPermission;
import app.stamp.StampBoard;
import app.stamp.StarRefill;
import app.stamp.StickerHelper;

import util.AlertDialogBuilder;
import util.Analytics;
import util.BannerAd;
import util.RandomUtil;
import util.RewardedAdLoader;

import org.garvivo.android.kuronekoksticker.R;
import org.garvivo.android.kuronekoksticker.ui.view.GachaAnimImageView;

public class GachaActivity extends Activity {
    private void setupAdBanner() {
        // The banner is attached into the layout's ad container, so the content view must already
        // be set.
        final LinearLayout parent = (LinearLayout) findViewById(R.id.ad_container);

        final BannerAd bannerAd = new BannerAd(this);

        bannerAd.load();
        bannerAd.attach(parent);
    }

    private void showMissResult() {
        // Swaps the draw layout for the result layout shared by both outcomes.
        findViewById(R.id.LayoutGacha).setVisibility(View.GONE);
        findViewById(R.id.LayoutGachaEnd).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.TextMsg)).setText(R.string.gacha_miss);

        ((ImageView) findViewById(R.id.ImageGetStamp)).setVisibility(View.GONE);

        // Only the values lose and both show the button on a miss; any other value, including an
        // empty one, hides it.
        final String setting = FirebaseRemoteConfig.getInstance().getString("one_more_stamp_button");
        if (TextUtils.equals(setting, "lose") || TextUtils.equals(setting, "both")) {
            showOneMoreStampButton(R.string.gacha_one_more_stamp_lose);
        } else {
            findViewById(R.id.ButtonOneMoreStamp).setVisibility(View.GONE);
        }
        // A miss has no stamp to bookmark.
        findViewById(R.id.ButtonBookmark).setVisibility(View.GONE);
    }

    private void showOneMoreStampButton(int descriptionResource) {
        final Button buttonOneMoreStamp = (Button) findViewById(R.id.ButtonOneMoreStamp);
        // A full board has no empty cell for the extra stamp to take, so the button is hidden
        // instead.
        if (StampBoard.getInstance().isFull()) {
            // hide the button for complete
            buttonOneMoreStamp.setVisibility(View.GONE);
        } else {
            // setText with a resource id selects the win or lose wording passed in by the caller.
            buttonOneMoreStamp.setText(descriptionResource);
            buttonOneMoreStamp.setVisibility(View.VISIBLE);
            buttonOneMoreStamp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener below runs only when the user earns the ad's reward, not when
                    // the ad is merely shown or dismissed.
                    RewardedAdLoader.getInstance().show(GachaActivity.this,
                        new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(RewardItem rewardItem) {
                                // Hidden first so the reward grants a single extra stamp per
                                // result screen.
                                buttonOneMoreStamp.setVisibility(View.GONE);

                                // pick cell
                                StampBoard.Cell cell = StampBoard.getInstance().pickRandomEmptyCell();
                                // set the cell
                                StampBoard.getInstance().setFilled(cell.row, cell.column, true);
                                // Same bookkeeping as a normal win: the cell is filled and its row
                                // flagged through setNewCreator.
                                AppPreferences.getInstance().setNewCreator(cell.row, true);

                                LayoutInflater layoutInflater = LayoutInflater.from(GachaActivity.this);
                                // Inflated with no parent because the dialog builder hosts it as a
                                // custom view.
                                final View dialogLayout = layoutInflater.inflate(R.layout.dialog_got_one_more_stamp, null);

                                final AlertDialogBuilder dialog = new AlertDialogBuilder(GachaActivity.this);
                                dialog.setCustomView(dialogLayout);

                                ImageView imageStamp = (ImageView) dialogLayout.findViewById(R.id.ImageStamp);
                                // The dialog shows the newly filled cell's image, looked up by row
                                // and column.
                                imageStamp.setImageResource(StampBoard.stampResourceIds[cell.row][cell.column]);

                                // Touching outside does not close the dialog; the back button in
                                // its layout cancels it.
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();

                                dialogLayout.findViewById(R.id.ButtonBack).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.cancel();
                                        }
                                    });

                                AppPreferences appPrefs = AppPreferences.getInstance();
                                // With sound enabled, star refill is stopped, as on a normal win.
                                if (appPrefs.isSoundEnabled()) {
                                    StarRefill.getInstance().stop(getApplicationContext());
                                }
                            }
                        });
                }
            });
            // setOnClickListener makes the button clickable; it stays unclickable until the ad loads.
            buttonOneMoreStamp.setClickable(false);

            // When the ad is ready the button gets its active background and becomes clickable; on
            // a failed load it stays unclickable with its old background.
            RewardedAdLoader.AdLoadListener listener =
                    new RewardedAdLoader.AdLoadListener() {
                        @Override
                        public void onAdLoaded() {
                            buttonOneMoreStamp.setBackgroundResource(R.drawable.btn_normal_invert_selector);
                            buttonOneMoreStamp.setClickable(true);
                        }

                        @Override
                        public void onAdFailedToLoad() {

                        }
                    };
            RewardedAdLoader.getInstance().loadAd(this, listener);
        }
    }

    private void showWinResult(final StampBoard.Cell cell) {
        findViewById(R.id.LayoutGacha).setVisibility(View.GONE);
        findViewById(R.id.LayoutGachaEnd).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.TextMsg)).setText(R.string.gacha_success);

        // show stamp
        ((ImageView) findViewById(R.id.ImageGetStamp)).setImageResource(StampBoard.stampResourceIds[cell.row][cell.column]);

        final String setting = FirebaseRemoteConfig.getInstance().getString("one_more_stamp_button");
        // Only win and both show the button on a win; the result uses the win wording resource.
        if (TextUtils.equals(setting, "win") || TextUtils.equals(setting, "both")) {
            showOneMoreStampButton(R.string.gacha_one_more_stamp_win);
        } else {
            // Any other value hides the button after a win.
            findViewById(R.id.ButtonOneMoreStamp).setVisibility(View.GONE);
        }

        // setup bookmark button
        final ImageButton bookmarkButton = (ImageButton)findViewById(R.id.ButtonBookmark);
        // The toggle starts with the unselected icon.
        bookmarkButton.setImageResource(R.drawable.btn_bookmarklist);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // while bookmarks are locked, show the reward dialog instead
                AppPreferences prefs = AppPreferences.getInstance();
                // When enabled, each tap flips the cell's selected state on the board and swaps
                // the icon to match; when locked, no state changes and the reward dialog opens.
                if (prefs.isBookmarkEnabled()) {
                    if (StampBoard.getInstance().isSelected(cell.row, cell.column)) {
                        // unselect
                        bookmarkButton.setImageResource(R.drawable.btn_bookmarklist);
                        StampBoard.getInstance().setSelected(cell.row, cell.column, false);
                    } else {
                        // select
                        bookmarkButton.setImageResource(R.drawable.btn_bookmarklist_on);
                        StampBoard.getInstance().setSelected(cell.row, cell.column, true);
                    }
                } else {
                    loadRewardedAd();
                }
            }
        });
    }

    private void setupContent() {
        setContentView(R.layout.activity_gacha);

        findViewById(R.id.ImageBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        AppPreferences appPrefs = AppPreferences.getInstance();
        // Star refill is only resumed, paused, restarted or stopped when sound is enabled in
        // preferences.
        if (appPrefs.isSoundEnabled()) {
            // resume star refill
            StarRefill.getInstance().resume();
        }


        GachaAnimImageView animView = (GachaAnimImageView) findViewById(R.id.GachaAnimView);
        animView.setOnListener(new GachaAnimImageView.AnimationListener() {
            @Override
            public void onAnimationEnd() {
                AppPreferences appPrefs = AppPreferences.getInstance();
                boolean soundEnabled = appPrefs.isSoundEnabled();

                if (soundEnabled) {
                    // Refill is paused while the draw resolves, then restarted after a miss or
                    // stopped after a win.
                    StarRefill.getInstance().pause(getApplicationContext());
                }

                // pick cell
                StampBoard.Cell cell = StampBoard.getInstance().pickNextCell();
                // A null cell from pickNextCell is the miss case; nothing on the board changes.
                if (cell == null) {
                    if (soundEnabled) {
                        StarRefill.getInstance().restart(getApplicationContext());
                    }
                    showMissResult();
                } else {
                    if (soundEnabled) {
                        StarRefill.getInstance().stop(getApplicationContext());
                    }
                    // set the cell
                    StampBoard.getInstance().setFilled(cell.row, cell.column, true);
                    AppPreferences.getInstance().setNewCreator(cell.row, true);

                    // The cell is saved before the result is shown, so a full board hides the
                    // extra-stamp button.
                    showWinResult(cell);
                }
            }
        });

        // The listener is set before starting so it is in place when the animation ends.
        animView.start();

        findViewById(R.id.LayoutHint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap asks for one missing permission, notification before alarm, and logs
                // which one was requested; with both granted a tap does nothing.
                if (!NotificationPermission.hasNotificationPermission(getApplicationContext())) {
                    NotificationPermission.requestNotificationPermission(getApplicationContext());
                    Analytics.getInstance().logTap("permission", "notification");
                } else if (!NotificationPermission.hasAlarmPermission(GachaActivity.this)) {
                    NotificationPermission.requestAlarmPermission(getApplicationContext());
                    Analytics.getInstance().logTap("permission", "alarm");
                }
            }
        });
    }

    private void loadRewardedAd() {
        // Opens the reward dialog; after a reward, the extra-stamp ad is reloaded so the button
        // can be used again.
        StickerHelper.showRewardDialog(GachaActivity.this, new StickerHelper.RewardCallback() {
            @Override
            public void onRewarded() {
                final Button buttonOneMoreStamp = (Button) findViewById(R.id.ButtonOneMoreStamp);
                // A hidden button means the extra stamp was already taken or was never offered, so
                // no new ad is loaded.
                if (buttonOneMoreStamp.getVisibility() != View.VISIBLE) {
                    return;
                }

                // load rewarded ad for one more stamp
                buttonOneMoreStamp.setClickable(false);
                // As in showOneMoreStampButton, the button stays unclickable until this listener
                // reports a loaded ad.
                RewardedAdLoader.AdLoadListener listener =
                        new RewardedAdLoader.AdLoadListener() {
                            @Override
                            public void onAdLoaded() {
                                buttonOneMoreStamp.setBackgroundResource(R.drawable.btn_normal_invert_selector);
                                buttonOneMoreStamp.setClickable(true);
                            }

                            @Override
                            public void onAdFailedToLoad() {

                            }
                        };
                RewardedAdLoader.getInstance().loadAd(GachaActivity.this, listener);
            }

        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content is set before the banner, whose setup looks up the ad container in this layout.
        setupContent();
        setupAdBanner();

        super.onCreate(savedInstanceState);
        // ステータスバーの色
        RandomUtil.setStatusBarColor(this, R.color.stamp_statusbar_color);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hint priority matches the tap handler: notification permission first, then alarm; the
        // hint hides only when both are granted, and each shown hint is logged.
        if (!NotificationPermission.hasNotificationPermission(getApplicationContext())) {
            findViewById(R.id.LayoutHint).setVisibility(View.VISIBLE);

            TextView textHint = (TextView)findViewById(R.id.text_hint);
            textHint.setText(R.string.hint_notification);

            Analytics.getInstance().logShow("permission_message", "notification");
        } else if (!NotificationPermission.hasAlarmPermission(this)) {
            findViewById(R.id.LayoutHint).setVisibility(View.VISIBLE);

            TextView textHint = (TextView)findViewById(R.id.text_hint);
            textHint.setText(R.string.hint_alarm_schedule);

            Analytics.getInstance().logShow("permission_message", "alarm");
        } else {
            findViewById(R.id.LayoutHint).setVisibility(View.GONE);
        }
    }
}
